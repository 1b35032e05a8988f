// Stand-in for the host program, Eclipse with CDT, which no registry serves whole. It does the
// host's part in a plain JVM: it starts the built plug-in as Eclipse would (the Bundle-Activator
// of its MANIFEST.MF, with a Bundle serving the jar's entries and a preference store kept in the
// workspace folder), makes the named paths the workbench selection, offers and runs the commands
// that plugin.xml registers, or opens its preference page. The real SWT/JFace, Jobs and
// MessageConsole run; the workbench is a Mockito mock and Workspace answers for the workspace and
// the C model.
//
// Usage: eclipse-host <command id>|preferences <project folder> [selected paths...]
package host;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EclipseHost {

   public static final String PREFERENCES = "preferences";

   private final Display display = Display.getDefault();
   private final Element plugin;
   private final List<IConsole> consoles = Collections.synchronizedList(new ArrayList<>());
   private final PreferenceStore store;
   private final Workbench workbench = mock(Workbench.class);
   private ISelection selection = StructuredSelection.EMPTY;
   private Workspace workspace;

   public static void main(String[] args) throws Exception {
      if (args.length < 2) {
         System.out.println("usage: eclipse-host <command id>|preferences <project folder> [selected paths...]");
         System.exit(2);
      }
      Path project = Paths.get(args[1]).toAbsolutePath().normalize();
      EclipseHost host = new EclipseHost(pluginJar(), project.getParent());
      host.open(project, Arrays.copyOfRange(args, 2, args.length));
      if (args[0].equals(PREFERENCES)) {
         host.preferences().open();
      } else if (!host.run(args[0])) {
         System.out.println("Command " + args[0] + " is not available for this selection.");
      }
      host.finish();
      for (IConsole console : host.consoles) {
         System.out.println("=== Console: " + console.getName() + " ===");
         System.out.println(host.console(console.getName()));
      }
      System.exit(0);
   }

   /**
    * Where the build puts the plug-in jar, unless the system property plugin.jar names it.
    */
   public static Path pluginJar() {
      return Paths.get(System.getProperty("plugin.jar", "target/ch.hsr.ifs.repara.air.tools-1.0.0.jar")).toAbsolutePath();
   }

   /**
    * Starts the workbench and the plug-in in the jar; its preferences are kept in the workspace folder.
    */
   public EclipseHost(Path jar, Path workspaceFolder) throws Exception {
      JarFile bundleJar = new JarFile(jar.toFile());
      plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(bundleJar.getInputStream(bundleJar.getEntry("plugin.xml"))).getDocumentElement();

      IWorkbenchWindow window = mock(IWorkbenchWindow.class);
      ISelectionService selectionService = mock(ISelectionService.class);
      when(selectionService.getSelection()).thenAnswer(call -> selection);
      when(window.getSelectionService()).thenReturn(selectionService);
      IWorkbenchPage page = mock(IWorkbenchPage.class);
      when(page.openEditor(any(IEditorInput.class), any())).thenAnswer(call -> {
         System.out.println("Editor opened on " + ResourceUtil.getFile((IEditorInput) call.getArgument(0)).getLocation());
         return null;
      });
      when(window.getActivePage()).thenReturn(page);
      IEditorDescriptor textEditor = mock(IEditorDescriptor.class);
      when(textEditor.getId()).thenReturn("org.eclipse.ui.DefaultTextEditor");
      IEditorRegistry editors = mock(IEditorRegistry.class);
      when(editors.getDefaultEditor(anyString(), any())).thenReturn(textEditor);
      when(editors.getDefaultEditor(anyString())).thenReturn(textEditor);
      when(workbench.getDisplay()).thenReturn(display);
      when(workbench.isRunning()).thenReturn(true);
      when(workbench.getActiveWorkbenchWindow()).thenReturn(window);
      when(workbench.getEditorRegistry()).thenReturn(editors);
      setStatic(Workbench.class, "instance", workbench);
      if (RegistryFactory.getRegistry() == null) { // no extensions but the plug-in's, which the host reads itself
         IExtensionRegistry registry = mock(IExtensionRegistry.class);
         // Every extension point yields no configuration elements, unlike a running Eclipse, where
         // installed plug-ins contribute elements.
         when(registry.getConfigurationElementsFor(anyString())).thenReturn(new IConfigurationElement[0]);
         RegistryFactory.setDefaultRegistryProvider(() -> registry);
      }

      IConsoleManager consoleManager = mock(IConsoleManager.class);
      when(consoleManager.getConsoles()).thenAnswer(call -> consoles.toArray(new IConsole[0]));
      doAnswer(call -> consoles.addAll(Arrays.asList((IConsole[]) call.getArgument(0)))).when(consoleManager)
            .addConsoles(any());
      new ConsolePlugin() {
         @Override
         public IConsoleManager getConsoleManager() {
            return consoleManager;
         }
      };

      Bundle bundle = mock(Bundle.class);
      String symbolicName = bundleJar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
      when(bundle.getSymbolicName()).thenReturn(symbolicName.split(";")[0]);
      when(bundle.getState()).thenReturn(Bundle.ACTIVE);
      when(bundle.getEntry(anyString())).thenAnswer(call -> {
         String path = strip(call.getArgument(0));
         return bundleJar.getEntry(path) == null ? null : entry(jar, bundleJar.getEntry(path).getName());
      });
      // The pattern and recurse arguments are ignored, and every jar entry below the path is
      // returned, folder entries included. Bundle.findEntries instead filters names by the pattern
      // and searches subfolders only when recurse is true.
      when(bundle.findEntries(anyString(), anyString(), any(Boolean.class))).thenAnswer(call -> { // all, recursively
         String prefix = strip(call.getArgument(0)) + "/";
         List<URL> entries = new ArrayList<>();
         for (String name : bundleJar.stream().map(e -> e.getName()).collect(Collectors.toList())) {
            String below = name.startsWith(prefix) ? name.substring(prefix.length()) : "";
            if (!below.isEmpty()) {
               entries.add(entry(jar, name));
            }
         }
         return entries.isEmpty() ? null : Collections.enumeration(entries);
      });
      BundleContext context = mock(BundleContext.class);
      when(context.getBundle()).thenReturn(bundle);
      // osgi.os is the lower-cased os.name, such as linux, whereas Eclipse uses its own constants,
      // such as win32 and macosx.
      when(context.getProperty("osgi.os")).thenReturn(System.getProperty("os.name").toLowerCase());
      Field platformContext = InternalPlatform.class.getDeclaredField("context");
      platformContext.setAccessible(true);
      platformContext.set(InternalPlatform.getDefault(), context);

      File preferences = workspaceFolder.resolve(symbolicName.split(";")[0] + ".prefs").toFile();
      store = new PreferenceStore(preferences.getPath());
      if (preferences.exists()) {
         store.load();
      }
      String activatorClass = bundleJar.getManifest().getMainAttributes().getValue("Bundle-Activator");
      AbstractUIPlugin activator = (AbstractUIPlugin) spy(Class.forName(activatorClass).getDeclaredConstructor().newInstance());
      // Preferences come from a PreferenceStore file in the workspace folder, unlike
      // AbstractUIPlugin, which keeps its store in the instance scope.
      doReturn(store).when(activator).getPreferenceStore();
      ((BundleActivator) activator).start(context);
   }

   /**
    * Opens the project folder and selects the given paths in it, or the project when none is given.
    */
   public void open(Path project, String... selected) {
      workspace = new Workspace(project);
      select(selected);
   }

   public void select(String... selected) {
      selectElements(selected.length == 0 ? new Object[] { workspace.project }
            : Arrays.stream(selected).map(workspace::element).toArray());
   }

   public void selectElements(Object... elements) {
      selection = new StructuredSelection(elements);
   }

   /**
    * Runs the command when it is offered: false when it is not.
    */
   public boolean run(String commandId) throws Exception {
      IHandler command = handler(commandId);
      if (!offered(commandId, command)) {
         return false;
      }
      // The event carries no application context, so HandlerUtil finds no selection in it, unlike
      // the workbench, which passes its evaluation context.
      command.execute(new ExecutionEvent(null, Collections.emptyMap(), null, null));
      return true;
   }

   /**
    * Whether the popup menu offers the command: plugin.xml's visibleWhen holds and its handler is enabled.
    */
   public boolean offered(String commandId) throws Exception {
      return offered(commandId, handler(commandId));
   }

   private boolean offered(String commandId, IHandler command) {
      NodeList visibleWhen = find("command", "commandId", commandId).getElementsByTagName("visibleWhen");
      return (visibleWhen.getLength() == 0 || holds((Element) visibleWhen.item(0))) && command.isEnabled();
   }

   private IHandler handler(String commandId) throws ReflectiveOperationException {
      Element handler = find("handler", "commandId", commandId);
      return (IHandler) Class.forName(handler.getAttribute("class")).getDeclaredConstructor().newInstance();
   }

   /**
    * A preference dialog with the page that plugin.xml registers, not yet open.
    */
   public PreferenceDialog preferences() throws Exception {
      Element page = find("page", "class", null);
      IWorkbenchPreferencePage preferencePage = (IWorkbenchPreferencePage) Class.forName(page.getAttribute("class"))
            .getDeclaredConstructor().newInstance();
      preferencePage.init(workbench);
      preferencePage.setTitle(page.getAttribute("name"));
      PreferenceManager manager = new PreferenceManager();
      manager.addToRoot(new PreferenceNode(page.getAttribute("id"), preferencePage));
      PreferenceDialog dialog = new PreferenceDialog(null, manager);
      dialog.setBlockOnOpen(true);
      return dialog;
   }

   /**
    * Keeps the display running while a window is open or a job is left, then saves the preferences.
    */
   public void finish() throws IOException, InterruptedException {
      boolean settled = false;
      while (!settled) {
         while (display.readAndDispatch()) {
            // dispatch all that is queued
         }
         boolean idle = display.getShells().length == 0 && Job.getJobManager().find(null).length == 0;
         Thread.sleep(idle ? 100 : 20);
         settled = idle && !display.readAndDispatch() && Job.getJobManager().find(null).length == 0;
      }
      if (store.needsSaving()) {
         store.save();
      }
   }

   /**
    * The text of the console of that name, empty when there is none.
    */
   public String console(String name) {
      return consoles.stream().filter(c -> c.getName().equals(name)).findFirst()
            .map(c -> ((TextConsole) c).getDocument().get()).orElse("");
   }

   private boolean holds(Element expression) {
      List<Boolean> results = new ArrayList<>();
      for (int i = 0; i < expression.getChildNodes().getLength(); i++) {
         if (expression.getChildNodes().item(i) instanceof Element) {
            results.add(holds((Element) expression.getChildNodes().item(i)));
         }
      }
      switch (expression.getTagName()) {
         case "test":
            String property = expression.getAttribute("property");
            int dot = property.lastIndexOf('.');
            Element tester = find("propertyTester", "namespace", property.substring(0, dot));
            try {
               PropertyTester test = (PropertyTester) Class.forName(tester.getAttribute("class")).getDeclaredConstructor()
                     .newInstance();
               // The receiver is the whole selection, the tester gets no arguments and no expected
               // value is compared. Eclipse instead passes the expression's args and compares the
               // result with its value attribute.
               return test.test(selection, property.substring(dot + 1), new Object[0], null);
            } catch (ReflectiveOperationException e) {
               throw new IllegalStateException(e);
            }
         case "or":
            return results.contains(true);
         default:
            // Every other element counts as an and over its children, not and instanceof included,
            // and a childless one holds. In Eclipse, by contrast, not negates its child and
            // instanceof checks the type.
            return !results.contains(false);
      }
   }

   private Element find(String tag, String attribute, String value) {
      NodeList elements = plugin.getElementsByTagName(tag);
      for (int i = 0; i < elements.getLength(); i++) {
         Element element = (Element) elements.item(i);
         if (value == null || value.equals(element.getAttribute(attribute))) {
            return element;
         }
      }
      throw new IllegalArgumentException("plugin.xml has no " + tag + " with " + attribute + " " + value);
   }

   private static String strip(String path) {
      return path.replaceAll("^/+|/+$", "");
   }

   private static URL entry(Path jar, String name) throws IOException {
      return new URL("jar:" + jar.toUri() + "!/" + name);
   }

   static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
   }
}
