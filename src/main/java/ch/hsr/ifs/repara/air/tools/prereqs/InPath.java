/*
 * Condition that passes when the program, launched with its arguments, exits with status zero. A
 * failure to launch, or an interrupt while waiting, counts as failing.
 */
package ch.hsr.ifs.repara.air.tools.prereqs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InPath implements Condition {

	private final String program;
	private final List<String> args;

	public InPath(String program, List<String> args) {
		this.program = program;
		this.args = args;
	}

	public InPath(String program) {
		this(program, Collections.emptyList());
	}

	@Override
	public boolean check() {
		try {
			final Process exec = createProcess();
			// Blocks until the external program exits.
			if (exec.waitFor() == 0) {
				return true;
			} else {
				return false;
			}
		} catch (IOException | InterruptedException e) {
			return false;
		}
	}


	/**
	 * Builds the command as the program followed by its arguments, which ProcessBuilder resolves
	 * through PATH. stderr is merged into stdout so that subclasses read a single stream.
	 */
	protected Process createProcess() throws IOException {
		ArrayList<String> cmd = new ArrayList<>();
		cmd.add(program);
		args.forEach(arg -> cmd.add(arg));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectErrorStream(true);
		return pb.start();
	}
}
