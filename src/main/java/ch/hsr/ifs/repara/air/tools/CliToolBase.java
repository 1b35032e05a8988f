/*
 * Gives subclasses helpers that unpack files shipped inside this plug-in's bundle into a project's
 * folders on disk: a single executable or a whole bundle directory tree. They also create project
 * directories and refresh the workspace so those directories become visible. IOExceptions and
 * CoreExceptions are logged through Activator rather than thrown, so callers get no failure
 * signal.
 */
package ch.hsr.ifs.repara.air.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;

public class CliToolBase {

   /**
    * Copies the bundle entry at pathInArchive to executableDirectory/executableName inside the
    * project, creating missing parent folders and marking the file executable.
    */
   protected void copyExecutable(IProject project, String executableDirectory, String executableName, String pathInArchive) {
      Bundle bundle = Activator.getDefault().getBundle();
      URL packedExecutable = bundle.getEntry(pathInArchive);
      Path path = Paths.get(project.getFolder(executableDirectory).getFile(executableName).getLocation().toOSString());
      try {
         copyFile(packedExecutable, path);
      } catch (IOException e) {
         Activator.log(e);
      }
   }

   /**
    * Replaces the destination's contents wholesale. The folder is deleted recursively and
    * recreated, then each bundle entry below dirInBundle is copied to the path under it that
    * BundleHelper.relativize derives from the root entry.
    */
   protected void extract(IProject project, String dirInBundle, String projectRelativeDestinationDirectory) {
      Bundle bundle = Activator.getDefault().getBundle();
      URL packedRootURL = bundle.getEntry(dirInBundle);
      Enumeration<URL> filesToCopy = bundle.findEntries(dirInBundle, "*", true);

      Path destinationPath = Paths.get(project.getFolder(projectRelativeDestinationDirectory).getLocation().toOSString());
      try {
         deleteAll(destinationPath);
         destinationPath.toFile().mkdirs();
         while (filesToCopy.hasMoreElements()) {
            URL file = filesToCopy.nextElement();

            Path path = Paths.get(destinationPath.toString(), BundleHelper.relativize(packedRootURL, file));
            // Entries whose URL path ends in "/" are directories. They are skipped because
            // copyFile creates each file's parent folders itself.
            if (!file.getFile().endsWith("/")) {
               copyFile(file, path);
            }
         }
      } catch (IOException e) {
         Activator.log(e);
      }
   }

   private void copyFile(URL archiveFile, Path destination) throws IOException {
      File copiedFile = destination.toFile();
      copiedFile.getParentFile().mkdirs();
      // setExecutable runs after createNewFile because it needs the file to exist.
      copiedFile.createNewFile();
      copiedFile.setExecutable(true);
      FileOutputStream fileWriter = new FileOutputStream(copiedFile);
      InputStream openStream = archiveFile.openStream();
      IOUtils.copy(openStream, fileWriter);
      fileWriter.close();
      openStream.close();
   }

   /**
    * Deletes the tree bottom-up, including destinationPath itself. Files are removed as they are
    * visited, and each directory only in postVisitDirectory, after all its entries are gone, since
    * Files.delete fails on a non-empty directory. A missing path does nothing.
    */
   private void deleteAll(Path destinationPath) throws IOException {
      if (destinationPath.toFile().exists()) {
         Files.walkFileTree(destinationPath, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
               Files.delete(dir);
               return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
               Files.delete(file);
               return FileVisitResult.CONTINUE;
            }
         });
      }
   }

   protected void createDirectory(IProject project, String projectRelativeDir, IProgressMonitor monitor) {
      File dir = project.getFolder(projectRelativeDir).getLocation().toFile();
      dir.mkdirs();
      try {
         // The folder is created directly on disk, so the workspace is refreshed to pick it up as
         // a resource.
         project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
      } catch (CoreException e) {
         Activator.log(e);
      }
   }

   public static String toolDirectory() {
      return ReparaToolsConfig.getToolsDirectory();
   }

}
