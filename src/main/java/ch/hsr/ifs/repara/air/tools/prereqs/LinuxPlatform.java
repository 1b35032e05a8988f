/*
 * Prerequisite that holds only when the running JVM reports Linux. It has no fixes, so the dialog
 * asks for manual action.
 */
package ch.hsr.ifs.repara.air.tools.prereqs;

import org.apache.commons.lang3.SystemUtils;

public class LinuxPlatform extends Prerequisite {

	@Override
	public String getHelp() {
		return "REPARA tools only work on Linux";
	}

	@Override
	public boolean isSatisfied() {
		return SystemUtils.IS_OS_LINUX;
	}

	@Override
	public String getName() {
		return "Platform: Linux";
	}
}
