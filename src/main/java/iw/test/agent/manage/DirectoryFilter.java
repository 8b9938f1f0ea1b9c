package iw.test.agent.manage;

import java.io.File;
import java.io.FileFilter;

/**
 * Implements {@link FileFilter} interface to accept all directories.
 *
 */
final class DirectoryFilter implements FileFilter
{
    public final boolean accept(File file)
    {
        // Accepts every directory whatever its name; plain files are rejected.
        return file.isDirectory();
    }
}
