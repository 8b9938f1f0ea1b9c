package iw.test.agent.manage;

import java.io.File;
import java.io.FileFilter;

/**
 * Implements a {@link FileFilter} which accepts directories whose name consists of at least two dot-separated
 * word parts.
 * 
 */
final class PackageDirFilter implements FileFilter
{
		public final boolean accept(File pathname)
		{
			// At least one dot between word runs: a.b and a.b.c pass, while a, .a and a. fail.
			if (pathname.isDirectory() && pathname.getName().matches("^(\\w+\\.)*(\\w+)\\.(\\w+)$"))
			{
				return true;
			}

			return false;
		}
}
