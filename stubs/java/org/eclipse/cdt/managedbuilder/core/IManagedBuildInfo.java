// Stand-in for CDT managed build (org.eclipse.cdt.managedbuilder.core), which no registry serves:
// only the members this plug-in calls. See ManagedBuildManager.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {
   IManagedProject getManagedProject();
}
