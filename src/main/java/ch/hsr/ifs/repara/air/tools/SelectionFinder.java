package ch.hsr.ifs.repara.air.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class SelectionFinder {

   /**
    * The elements of the active window's structured selection, in selection order. Empty with no
    * active window or another kind of selection.
    */
   public static List<Object> getSelection() {
      IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      if (window != null) {
         ISelection selection = window.getSelectionService().getSelection();
         if (selection instanceof IStructuredSelection) {
            return new ArrayList<Object>(((IStructuredSelection) selection).toList());
         }
      }
      return Collections.emptyList();
   }
}
