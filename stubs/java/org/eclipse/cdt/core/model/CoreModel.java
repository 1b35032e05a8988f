// Stand-in for CDT's CoreModel: the served class cannot load outside a running Eclipse workspace.
// It answers with the model that the host stand-in (host.EclipseHost) puts in cmodel, built over
// the real project folder.
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;

public abstract class CoreModel {

   private static CoreModel cmodel;

   public static CoreModel getDefault() {
      return cmodel;
   }

   public abstract ICModel getCModel();

   public abstract ICProjectDescription getProjectDescription(IProject project);
}
