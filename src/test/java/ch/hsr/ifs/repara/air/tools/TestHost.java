/*
 * Shares one EclipseHost over a temporary workspace among all tests in the JVM and builds project
 * folders in that workspace from path, content pairs. Two ready-made projects sit on top of that:
 * a small C++ project, and one whose Debug/app is compiled with -pg by running make. It also
 * searches SWT control trees depth first for tests that drive dialogs. host() must run before
 * workspace is used, which is why project() calls it first.
 */
package ch.hsr.ifs.repara.air.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import host.EclipseHost;

/**
 * One host stand-in for the test JVM, over a temporary workspace, and the projects in it.
 */
public class TestHost {

   public static final String COMMAND = "ch.hsr.ifs.repara.air.tools.";
   /**
    * Created once, lazily, and never reset, so tests share the workspace and must use distinct
    * project names.
    */
   private static EclipseHost host;
   private static Path workspace;

   public static synchronized EclipseHost host() throws Exception {
      // synchronized so that tests running in parallel create only one host and one temporary
      // workspace.
      if (host == null) {
         workspace = Files.createTempDirectory("workspace");
         host = new EclipseHost(EclipseHost.pluginJar(), workspace);
      }
      return host;
   }

   /** A project folder holding the files given as path, content pairs. */
   public static Path project(String name, String... files) throws Exception {
      host();
      Path folder = workspace.resolve(name);
      // files alternates path and content: ("src/a.cpp", "int x;") writes one file. An odd count
      // throws ArrayIndexOutOfBoundsException on the last path, and existing files are
      // overwritten.
      for (int i = 0; i < files.length; i += 2) {
         Files.createDirectories(folder.resolve(files[i]).getParent());
         Files.writeString(folder.resolve(files[i]), files[i + 1]);
      }
      return folder;
   }

   /** Two C++ sources and a header. */
   public static Path cppProject(String name) throws Exception {
      return project(name, "src/a.cpp", "int twice(int x) {\n   return 2 * x;\n}\n",
            "src/b.cpp", "#include \"b.h\"\n\nint main() {\n   return twice(1);\n}\n", "src/b.h", "int twice(int x);\n");
   }

   /** A project built with -pg in Debug/, whose inner() takes the most time, called by outer(). */
   public static Path akiProject(String name) throws Exception {
      Path folder = project(name, "src/main.cpp", "#include <cstdio>\n#include <cstdlib>\n"
            + "double inner(int n) { double s = 0; for (int i = 0; i < n; i++) s += (i % 7) * 0.5; return s; }\n"
            + "double outer(int r, int n) { double t = 0; for (int i = 0; i < r; i++) t += inner(n); return t; }\n"
            + "int main(int argc, char **argv) {\n"
            + "  if (argc < 3) { fprintf(stderr, \"usage: app rounds size\\n\"); return 2; }\n"
            + "  return outer(atoi(argv[1]), atoi(argv[2])) < 0;\n}\n",
            "Debug/makefile", "app: ../src/main.cpp\n\tg++ -O0 -g -pg -o app ../src/main.cpp\n",
            "execfile.aki", "30 2000000\n");
      // Builds Debug/app with -pg, so running it writes gmon.out; the test fails unless make exits
      // with 0, so make and g++ must be on the PATH.
      assertEquals(0, new ProcessBuilder("make", "-s").directory(folder.resolve("Debug").toFile()).inheritIO().start().waitFor());
      return folder;
   }

   public static String read(Path file) throws IOException {
      return Files.readString(file);
   }

   /** The first control below the composite that matches. */
   @SuppressWarnings("unchecked")
   public static <T extends Control> T find(Composite composite, Class<T> type, Predicate<T> matches) {
      // Searches depth first in child order, so a match deep inside an earlier child wins over a
      // later sibling; null when nothing matches.
      for (Control child : composite.getChildren()) {
         if (type.isInstance(child) && matches.test((T) child)) {
            return (T) child;
         }
         // A Composite that matches is returned before its own children are searched.
         if (child instanceof Composite) {
            T found = find((Composite) child, type, matches);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }
}
