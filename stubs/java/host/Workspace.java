// Part of the host stand-in (see EclipseHost): the workspace and CDT's C model of one project,
// Mockito mocks that answer from the real project folder and the real compiler, as CDT's
// built-in settings provider finds them. Source files listed under "excluded" in the project's
// .cproject.properties are excluded from the build.
package host;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICContainer;
import org.eclipse.cdt.core.model.ICModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IIncludeReference;
import org.eclipse.cdt.core.model.ISourceRoot;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFileDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;

public class Workspace {

   private static final List<String> SOURCES = Arrays.asList("c", "cpp", "cc", "cxx", "c++", "C");
   private static final List<String> HEADERS = Arrays.asList("h", "hpp", "hh", "hxx", "inc");
   private static final Map<String, List<ICLanguageSettingEntry>> builtInMacros = new HashMap<>();
   private static List<String> builtInIncludes;

   final Path folder;
   final IProject project;
   final ICProject cProject;

   public Workspace(Path folder) {
      this.folder = folder.toAbsolutePath().normalize();
      project = mock(IProject.class);
      when(project.getName()).thenReturn(this.folder.getFileName().toString());
      IWorkspaceRoot root = mock(IWorkspaceRoot.class);
      when(root.getLocation()).thenReturn(IPath.fromFile(this.folder.getParent().toFile()));
      when(project.getParent()).thenReturn(root);
      describe(project, "");
      when(project.getFile(anyString())).thenAnswer(call -> file(call.getArgument(0)));
      when(project.getFolder(anyString())).thenAnswer(call -> folder(call.getArgument(0)));
      try {
         doAnswer(call -> visit(call.getArgument(0))).when(project).accept(any(IResourceVisitor.class));

         cProject = mock(ICProject.class);
         ICModel model = mock(ICModel.class);
         when(model.getLocationURI()).thenReturn(this.folder.getParent().toUri());
         when(model.getCProject(project.getName())).thenReturn(cProject);
         when(cProject.getProject()).thenReturn(project);
         when(cProject.getParent()).thenReturn(model);
         when(cProject.getLocationURI()).thenReturn(this.folder.toUri());
         when(cProject.getIncludeReferences()).thenAnswer(call -> includeReferences());
         ISourceRoot sourceRoot = mock(ISourceRoot.class);
         Path src = this.folder.resolve("src");
         when(sourceRoot.getLocationURI()).thenReturn((Files.isDirectory(src) ? src : this.folder).toUri());
         when(cProject.getSourceRoots()).thenReturn(new ISourceRoot[] { sourceRoot });

         CoreModel coreModel = mock(CoreModel.class);
         when(coreModel.getCModel()).thenReturn(model);
         ICProjectDescription description = mock(ICProjectDescription.class);
         ICConfigurationDescription configuration = configuration();
         when(description.getActiveConfiguration()).thenReturn(configuration);
         when(coreModel.getProjectDescription(project)).thenReturn(description);
         EclipseHost.setStatic(CoreModel.class, "cmodel", coreModel);
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * The C model element for a path of the project: a translation unit for sources and headers,
    * a binary for an executable file, and otherwise the file itself.
    */
   public Object element(String relative) {
      Path path = folder.resolve(relative).normalize();
      String name = path.getFileName().toString();
      String extension = name.substring(name.lastIndexOf('.') + 1);
      IFile file = file(folder.relativize(path).toString());
      if (name.contains(".") && (SOURCES.contains(extension) || HEADERS.contains(extension))) {
         ITranslationUnit unit = mock(ITranslationUnit.class);
         when(unit.isSourceUnit()).thenReturn(SOURCES.contains(extension));
         when(unit.getCProject()).thenReturn(cProject);
         when(unit.getResource()).thenReturn(file);
         when(unit.getLocation()).thenReturn(IPath.fromFile(path.toFile()));
         when(unit.getLocationURI()).thenReturn(path.toUri());
         when(unit.getPath()).thenReturn(IPath.fromPortableString("/" + folder.getFileName() + "/" + folder.relativize(path)));
         return unit;
      }
      if (Files.isRegularFile(path) && Files.isExecutable(path)) {
         IBinary binary = mock(IBinary.class);
         ICContainer parent = mock(ICContainer.class);
         when(parent.getLocationURI()).thenReturn(path.getParent().toUri());
         when(binary.getParent()).thenReturn(parent);
         when(binary.getCProject()).thenReturn(cProject);
         when(binary.getLocationURI()).thenReturn(path.toUri());
         when(binary.getResource()).thenReturn(file);
         return binary;
      }
      return file;
   }

   IFile file(String relative) {
      IFile file = mock(IFile.class);
      describe(file, relative);
      try {
         // Unlike IFile.create in Eclipse, which throws a CoreException when the resource already
         // exists, this stub overwrites an existing file through REPLACE_EXISTING, and it ignores
         // the force and monitor arguments.
         doAnswer(call -> Files.copy((InputStream) call.getArgument(0), location(relative),
               StandardCopyOption.REPLACE_EXISTING)).when(file).create(any(InputStream.class), anyBoolean(), any());
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
      return file;
   }

   IFolder folder(String relative) {
      IFolder folder = mock(IFolder.class);
      describe(folder, relative);
      when(folder.getFile(anyString())).thenAnswer(call -> file(relative + "/" + call.getArgument(0)));
      return folder;
   }

   private void describe(IResource resource, String relative) {
      Path location = location(relative);
      when(resource.getName()).thenReturn(location.getFileName().toString());
      when(resource.getLocation()).thenReturn(IPath.fromFile(location.toFile()));
      when(resource.getLocationURI()).thenReturn(location.toUri());
      when(resource.getProjectRelativePath()).thenReturn(IPath.fromPortableString(relative));
      when(resource.getFullPath()).thenReturn(IPath.fromPortableString("/" + folder.getFileName() + "/" + relative));
      // Unlike Eclipse, where exists() reflects the workspace tree and a file made outside the
      // workspace counts only after a refresh, this stub checks the disk on each call.
      when(resource.exists()).thenAnswer(call -> Files.exists(location));
      when(resource.getProject()).thenReturn(project);
   }

   private Path location(String relative) {
      return relative.isEmpty() ? folder : folder.resolve(relative);
   }

   /**
    * Unlike IResource.accept in Eclipse, which visits the project itself first and skips the
    * members of any container whose visit returns false, this stub never passes the project to the
    * visitor and ignores the visitor's return value, so it visits every file and folder under the
    * project folder.
    */
   private Object visit(IResourceVisitor visitor) throws Exception {
      try (Stream<Path> paths = Files.walk(folder)) {
         for (Path path : paths.skip(1).collect(Collectors.toList())) {
            String relative = folder.relativize(path).toString();
            visitor.visit(Files.isDirectory(path) ? folder(relative) : file(relative));
         }
      }
      return null;
   }

   private ICConfigurationDescription configuration() throws Exception {
      ICConfigurationDescription configuration = mock(ICConfigurationDescription.class,
            withSettings().extraInterfaces(ILanguageSettingsProvidersKeeper.class));
      ILanguageSettingsProvider builtIns = mock(ILanguageSettingsProvider.class);
      when(builtIns.getSettingEntries(any(), any(), anyString()))
            .thenAnswer(call -> macros(call.getArgument(2)));
      when(((ILanguageSettingsProvidersKeeper) configuration).getLanguageSettingProviders())
            .thenReturn(Arrays.asList(builtIns));
      List<String> excluded = excluded();
      when(configuration.createFileDescription(any(IPath.class), any())).thenAnswer(call -> {
         ICFileDescription description = mock(ICFileDescription.class, RETURNS_DEFAULTS);
         String relative = ((IPath) call.getArgument(0)).toPortableString();
         when(description.isExcluded()).thenReturn(excluded.contains(relative));
         return description;
      });
      return configuration;
   }

   private List<String> excluded() throws IOException {
      Properties settings = new Properties();
      Path file = folder.resolve(ManagedBuildManager.SETTINGS_FILE);
      if (Files.exists(file)) {
         try (Reader reader = Files.newBufferedReader(file)) {
            settings.load(reader);
         }
      }
      return Arrays.asList(settings.getProperty("excluded", "").trim().split("\\s+"));
   }

   private static synchronized List<ICLanguageSettingEntry> macros(String languageId) throws IOException {
      if (!builtInMacros.containsKey(languageId)) {
         boolean cpp = languageId.endsWith("g++");
         List<ICLanguageSettingEntry> macros = new ArrayList<>();
         for (String line : compiler(cpp ? "g++" : "gcc", "-dM", "-E", "-x", cpp ? "c++" : "c", "/dev/null")) {
            String[] define = line.split(" ", 3);
            if (define.length >= 2 && define[0].equals("#define")) {
               macros.add(new CMacroEntry(define[1], define.length > 2 ? define[2] : "", ICSettingEntry.BUILTIN));
            }
         }
         builtInMacros.put(languageId, macros);
      }
      return builtInMacros.get(languageId);
   }

   private static synchronized IIncludeReference[] includeReferences() throws IOException {
      if (builtInIncludes == null) {
         List<String> lines = compiler("g++", "-E", "-v", "-x", "c++", "/dev/null");
         int start = lines.indexOf("#include <...> search starts here:");
         int end = lines.indexOf("End of search list.");
         builtInIncludes = start < 0 || end < start ? new ArrayList<>()
               : lines.subList(start + 1, end).stream().map(String::trim).collect(Collectors.toList());
      }
      return builtInIncludes.stream().map(include -> {
         IIncludeReference reference = mock(IIncludeReference.class);
         when(reference.getPath()).thenReturn(IPath.fromOSString(Path.of(include).normalize().toString()));
         return reference;
      }).toArray(IIncludeReference[]::new);
   }

   private static List<String> compiler(String... command) throws IOException {
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
         return reader.lines().collect(Collectors.toList());
      }
   }
}
