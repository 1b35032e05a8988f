/*
 * Prerequisite that inspects three GNU C++ compiler debugging options: code coverage, gprof and
 * prof. They are read from the first build configuration that has a tool derived from the GNU C++
 * compiler. It holds only when all three options were found and each reads true. Its single fix
 * sets every found option to true and saves the managed build info.
 */
package ch.hsr.ifs.repara.air.tools.prereqs;

import ch.hsr.ifs.repara.utils.helpers.BetterOptional;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;

public class CompilerFlags extends Prerequisite {

	private static final String GCOV_ID = "gnu.cpp.compiler.option.debugging.codecov";
	private static final String GPROF_ID = "gnu.cpp.compiler.option.debugging.gprof";
	private static final String PROF_ID = "gnu.cpp.compiler.option.debugging.prof";
	private static final String COMPILER_ID = "cdt.managedbuild.tool.gnu.cpp.compiler";
	private final IProject project;

	public CompilerFlags(IProject project) {
		this.project = project;
	}

	@Override
	public boolean isSatisfied() {
		List<IOption> compilerFlags = getCompilerFlags();
		// Each option's boolean value, read through the BetterOptional helpers, is ANDed into the
		// seed.
		return compilerFlags.stream()
				.flatMap(BetterOptional.toStream(BetterOptional.exceptionsCaught(IOption::getBooleanValue)))
				.reduce(compilerFlags.size() == 3, (a, b) -> a && b);

	}

	@Override
	public String getHelp() {
		return "the following compiler flags must be set: -fprofile-arcs -ftest-coverage -pg -g";
	}

	private List<IOption> getCompilerFlags() {
		if (ManagedBuildManager.canGetBuildInfo(project)) {
			IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
			IManagedProject managedProject = buildInfo.getManagedProject();
			// The method returns on the first configuration with a matching tool, so later
			// configurations are never inspected or changed.
			for (IConfiguration configuration : managedProject.getConfigurations()) {
				ITool[] toolsBySuperClassId = configuration.getToolsBySuperClassId(COMPILER_ID);
				if (toolsBySuperClassId.length != 0) {
					ITool compiler = toolsBySuperClassId[0];
					IOption gcov = compiler.getOptionBySuperClassId(GCOV_ID);
					IOption gprof = compiler.getOptionBySuperClassId(GPROF_ID);
					IOption prof = compiler.getOptionBySuperClassId(PROF_ID);
					return Arrays.asList(gcov, gprof, prof);
				}
			}
		}
		return Collections.emptyList();
	}

	@Override
	public String getName() {
		return "Compiler Flags";
	}

	@Override
	public List<Fix> getFixes() {
		return Arrays.asList(() -> {
			// Each setValue call is wrapped by BetterOptional.catchAny before being passed to
			// forEach.
			getCompilerFlags().forEach(BetterOptional.catchAny(option -> option.setValue(true)));
			// Saving writes the changed options back to the project's build settings.
			ManagedBuildManager.saveBuildInfo(project, true);
		});

	}

}
