/*
 * Turns the user's selection in the active workbench window into workspace objects: a project, or
 * C/C++ source translation units. It handles both a structured selection and a text selection in
 * an editor. It also lists the entries below a filesystem path and maps a project to its CDT C
 * project. The selection lookups return an empty Optional or list when there is no active window
 * or nothing matches.
 */
package ch.hsr.ifs.repara.air.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.model.ITranslationUnitHolder;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.ResourceUtil;

public class ProjectFinder {

   /**
    * For a structured selection, returns the first project found among the selected elements. For
    * a text selection, returns the project of the file shown in the active editor. Any other
    * selection type gives empty.
    */
   public static Optional<IProject> getSelectedProject() {
      IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

      if (window != null) {
         ISelection selection = window.getSelectionService().getSelection();
         if (selection instanceof IStructuredSelection) {
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            Object[] selectedElements = structuredSelection.toArray();
            return findCommonProject(selectedElements);
         } else if (selection instanceof ITextSelection) {

            IWorkbenchPage activePage = window.getActivePage();
            IEditorPart activeEditor = activePage.getActiveEditor();
            if (activeEditor != null) {
               IFile editorFile = ResourceUtil.getFile(activeEditor.getEditorInput());
               // Editor inputs that do not resolve to a workspace file give null here, and so the
               // result is empty.
               if (editorFile != null) {
                  return Optional.ofNullable(editorFile.getProject());
               }
            }
         }
      }
      return Optional.empty();
   }


   public static ICProject getCProject(IProject project) {
      // Looks up the C project by the workspace project's name in the CDT model.
      return CoreModel.getDefault().getCModel().getCProject(project.getName());
   }


   /**
    * Takes the selected elements that are ITranslationUnits from a structured selection, or the
    * active editor's unit for a text selection. Units whose isSourceUnit is false are dropped.
    * Returns a new list, which is empty if nothing qualifies.
    */
   public static List<ITranslationUnit> getSelectedCppFiles() {
      ArrayList<ITranslationUnit> selectedTUs = new ArrayList<>();
      IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

      if (window != null) {
         ISelection selection = window.getSelectionService().getSelection();
         if (selection instanceof IStructuredSelection) {
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            Object[] selectedElements = structuredSelection.toArray();
            for (Object selectedElement : selectedElements) {
               if (selectedElement instanceof ITranslationUnit) {
                  ITranslationUnit translationUnit = (ITranslationUnit) selectedElement;
                  if (translationUnit.isSourceUnit())
                     selectedTUs.add(translationUnit);
               }
            }
         }

         if (selection instanceof ITextSelection) {

            IWorkbenchPage activePage = window.getActivePage();
            IEditorPart activeEditor = activePage.getActiveEditor();
            if (activeEditor instanceof ITranslationUnitHolder) {
               ITranslationUnitHolder tuHolder = (ITranslationUnitHolder) activeEditor;
               ITranslationUnit translationUnit = tuHolder.getTranslationUnit();
               if (translationUnit.isSourceUnit()) {
                  selectedTUs.add(translationUnit);
               }
            }
         }
      }
      return selectedTUs;
   }

   public static List<String> getAllFilesIn(Path destinationPath) {
      try {
         // Files.walk yields the root itself first, so skip(1) drops it. The remaining paths are
         // made relative to the root and include directories. For example, root /x holding a/b.txt
         // gives "a" and then "a/b.txt", because the walk is depth-first.
         return Files.walk(destinationPath)
                     .skip(1)
                     .map(p -> destinationPath.relativize(p).toString())
                     .collect(Collectors.toList());
      } catch (IOException e) {
         Activator.log(e);
      }
      return Collections.emptyList();
   }

   private static Optional<IProject> findCommonProject(Object[] selectedElements) {
      // distinct followed by findFirst gives the project of the first element that maps to one,
      // even when later elements belong to other projects.
      return Arrays.stream(selectedElements).flatMap(ProjectFinder::findProject).distinct().findFirst();
   }

   /**
    * Returns a stream of zero or one project, so flatMap can drop elements that are neither C
    * model elements nor projects.
    */
   private static Stream<IProject> findProject(Object selectedElement) {

      if (selectedElement instanceof ICElement) {
         ICElement icElement = (ICElement) selectedElement;
         return Stream.of(icElement.getCProject().getProject());
      } else if (selectedElement instanceof IProject) {
         return Stream.of((IProject) selectedElement);
      } else {
         return Stream.empty();
      }

   }
}
