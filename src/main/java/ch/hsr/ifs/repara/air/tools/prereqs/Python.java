/*
 * Prerequisite that passes when "python --version" exits with status zero and the first line of
 * its output contains "2.7". It offers no fixes.
 */
package ch.hsr.ifs.repara.air.tools.prereqs;

import java.util.Arrays;

public class Python extends Prerequisite {

	public Python() {
		addCondition(new ExactVersion("python", Arrays.asList("--version"), "2.7"));
	}

	@Override
	public String getHelp() {
		return "Python 2.7+ is required and must be available in PATH";
	}

	@Override
	public String getName() {
		return "Python 2.7";
	}
}
