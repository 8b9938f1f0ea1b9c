package iw.test.agent.manage;

import java.io.File;
import java.io.FileFilter;

/**
 * Implements a {@link FileFilter} which only accepts directories whose name matches
 * the qualified namespace convention.
 *
 */
final class QualifiedDirFilter implements FileFilter
{
    public final boolean accept(File pathname)
    {
        // Accepts the same names as PackageDirFilter: two or more dot-separated word parts, e.g.
        // a.b.
        if (pathname.isDirectory() && pathname.getName().matches("^(\\w+\\.)+(\\w+)$"))
        {
            return true;
        }

        return false;
    }
}
