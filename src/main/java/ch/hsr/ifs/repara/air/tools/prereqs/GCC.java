/*
 * Prerequisite that holds when g++, gcov and gprof each run with -v and exit with status zero. The
 * checks run in that order and stop at the first failure. It offers no fixes, so the dialog
 * reports a manual fix.
 */
package ch.hsr.ifs.repara.air.tools.prereqs;

import java.util.Arrays;

public class GCC extends Prerequisite {

	public GCC() {
		addCondition(new InPath("g++", Arrays.asList("-v")));
		addCondition(new InPath("gcov", Arrays.asList("-v")));
		addCondition(new InPath("gprof", Arrays.asList("-v")));

	}
	
	@Override
	public String getHelp() {
		return "Install and add to PATH: GCC >= 5.3.0 (including gcov and gprof)";
	}
	
	@Override
	public String getName() {
		return "GCC";
	}
}
