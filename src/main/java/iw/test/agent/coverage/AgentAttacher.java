/*
 * Attaches an instrumentation agent to the running server JVM by running a platform-specific
 * script from the IwTestAgent package. The script receives the Java home, the server process id, a
 * flag for whether the attach API class is missing, and the path of a fresh temporary copy of the
 * instrumentation jar. One shared instance comes from getInstance, and every attach call runs
 * under a single static lock. Before copying, older temporary jars whose names start with
 * iw-instrumentation are removed from the temp directory.
 */
package iw.test.agent.coverage;

import ch.qos.logback.classic.Level;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;

import service.test.agent.logging;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * Coverage Attacher
 * <p>
 * Utility class to attach to current JVM
 * </p>
 *
 */
public final class AgentAttacher {

    /**
     * Synchronization lock object.
     */
    private static final Object lock = new Object();

    private static AgentAttacher instance;

    /**
     * Creates the instance if necessary.
     * @return instance
     */
    public static AgentAttacher getInstance() {
        if (instance == null) {
            instance = new AgentAttacher();
        }
        return instance;
    }

    /**
     * Attaches agent.
     * @throws ServiceException if copying the instrumentation jar or running the script fails
     */
    public final void attach() throws ServiceException {

        synchronized (lock) {
            // True when com.sun.tools.attach.VirtualMachine cannot be loaded; the script gets it
            // as the text "true" or "false".
            boolean jdk6;
            try {
                Class.forName("com.sun.tools.attach.VirtualMachine");
                jdk6 = false;
            } catch (ClassNotFoundException e) {
                jdk6 = true;
            }

            final String pid = Server.getProcessId();
            final String workingDir = System.getProperty("user.dir");
            String javaHome = System.getProperty("java.home");
            final String javaTmpDir = System.getProperty("java.io.tmpdir");

            // Relative to the server's working directory; on Windows the .bat variant replaces it.
            String fileName = workingDir + "/packages/IwTestAgent/bin/attach-agent.sh";
            final boolean windows = System.getProperty("os.name").contains("Windows");

            // get parent directory of JRE
            final int idx = javaHome.indexOf("jre");
            // Cuts from the first "jre" match and drops the separator before it, e.g.
            // "/opt/java/jre" gives idx 10 and "/opt/java".
            if (idx > 0) {
                javaHome = javaHome.substring(0, idx - 1);
            }

            try {
                if (windows) {
                    fileName = workingDir + "/packages/IwTestAgent/bin/attach-agent.bat";
                } else {
                    // Mode 554 gives owner and group read and execute, and others read only.
                    final Process chmod = new ProcessBuilder("chmod", "554", fileName).start();
                    chmod.waitFor(5, TimeUnit.SECONDS);
                    final int exitValue = chmod.exitValue();
                    // A non-zero exit ends attach quietly after a warning; no exception reaches
                    // the caller.
                    if (exitValue != 0) {
                        logging.logMessage(
                                "iw.test.agent.coverage",
                                Level.WARN,
                                "Could not change file permission; exit code: " + chmod.exitValue() + "; command: chmod 554 " + fileName);
                        return;
                    } else {
                        logging.logMessage(
                                "iw.test.agent.coverage",
                                Level.DEBUG,
                                "Successfully changed file permissions: chmod 554 " + fileName);

                    }
                }
                logging.logMessage(
                        "iw.test.agent.coverage",
                        Level.INFO,
                        "Calling script " + fileName + " " + javaHome + " " + pid);

                final File javaTmpDirectory = new File(javaTmpDir);
                final FileFilter filter = new InstrumentationFileFilter(this);
                final File[] files = javaTmpDirectory.listFiles(filter);
                // Each call creates a new uniquely named temp jar, so copies left by earlier calls
                // are cleared here; failed deletes are ignored.
                for (File file : files) {
                    file.delete();
                }
                // The temp file already exists once created, which is why the copy below must use
                // REPLACE_EXISTING.
                Path path = Files.createTempFile("iw-instrumentation", ".jar");
                // Resolved against the process working directory, like the script path.
                Path sourceFile = FileSystems.getDefault().getPath("packages/IwTestAgent/resources/lib/iw-instrumentation.jar");
                Files.copy(sourceFile, path, StandardCopyOption.REPLACE_EXISTING);
               
                // launch Attacher (its output is not read: discard it, so that a full pipe cannot block it)
                Process attacher = new ProcessBuilder(fileName, javaHome, pid, String.valueOf(jdk6), path.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                // If the script is still running after five seconds, it is left running and only a
                // warning is logged.
                boolean result = attacher.waitFor(5L, TimeUnit.SECONDS);
                if (result) {
                    logging.logMessage(
                            "iw.test.agent.coverage",
                            Level.INFO,
                            "Exit value: " + attacher.exitValue());
                } else {
                    logging.logMessage(
                            "iw.test.agent.coverage",
                            Level.WARN,
                            "Attacher did not return in a timely fashion.");
                }
            } catch (IOException e) {
                // Covers failures from starting chmod or the script and from copying the jar.
                throw new ServiceException(e);
            } catch (InterruptedException e) {
                // Raised when the thread is interrupted while waiting on chmod or the script.
                throw new ServiceException(e);
            }
        }
    }
}
