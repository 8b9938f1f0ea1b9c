package iw.test.agent.coverage;

import java.io.File;
import java.io.FileFilter;

/**
 * Instrumentation file filter
 * <p>
 * Returns all files (and directories) which start with iw-instrumentation.
 * </p>
 */
final class InstrumentationFileFilter implements FileFilter {

    /**
     * Constructs a file filter for files and directories.
     * @param agentAttacher not used
     */
    InstrumentationFileFilter(final AgentAttacher agentAttacher) {
    }

    /**
     * Accepts files whose name starts with iw-instrumentation.
     * @param file
     *            file to check
     * @return whether the file name starts with iw-instrumentation
     */
    @Override
    public boolean accept(final File file) {
        // A prefix match, so directories are accepted too. It must stay equal to the
        // createTempFile prefix, or stale copies are not removed.
        return file.getName().startsWith("iw-instrumentation");
    }
}
