/*
 * Answers property-tester queries for UI contributions. "cProjectSelected" is true when the
 * current selection resolves to a project, and "sourceFileSelected" is true when it holds at least
 * one C/C++ source translation unit. Any other property is false.
 */
package ch.hsr.ifs.repara.air.tools;

import org.eclipse.core.expressions.PropertyTester;

public class ProjectDiscoverableTester extends PropertyTester {

    private static final String C_PROJECT_SELECTED = "cProjectSelected";
    private static final String SOURCE_FILE_SELECTED = "sourceFileSelected";

    public ProjectDiscoverableTester() {}

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (property.equals(C_PROJECT_SELECTED)) {
            if (ProjectFinder.getSelectedProject().isPresent()) {
                return true;
            }

            return false;
        } else if (property.equals(SOURCE_FILE_SELECTED)) {
            return !ProjectFinder.getSelectedCppFiles().isEmpty();
        }
        return false;
    }

}
