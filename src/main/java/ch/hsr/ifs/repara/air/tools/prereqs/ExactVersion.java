/*
 * Condition that runs the program like InPath, but also requires the first line of output to
 * contain the version text. The program must exit with status zero as well.
 */
package ch.hsr.ifs.repara.air.tools.prereqs;

import ch.hsr.ifs.repara.air.tools.Activator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

public class ExactVersion extends InPath {

	private final String version;

	public ExactVersion(String program, List<String> args, String version) {
		super(program, args);
		this.version = version;
	}

	@Override
	public boolean check() {
		try {
			Process process = createProcess();
			process.waitFor();
			// createProcess merges stderr into stdout, so a version printed on stderr is read here
			// too.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream())); OutputStream os = process.getOutputStream()) {
				String readLine = br.readLine();
				// This is a substring match, so output such as "Python 2.7.18" satisfies "2.7".
				if((process.waitFor() == 0) && readLine.contains(version)) {
					return true;
				} else {
					return false;
				}
			}
		} catch (IOException | InterruptedException e) {
			// Launch or wait failures are logged and count as unmet.
			Activator.log(e);
			return false;
		}
	}

}
