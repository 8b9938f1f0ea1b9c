package iw.test.agent.manage;

import java.io.File;
import java.io.FileFilter;

/**
 * Implements a {@link FileFilter} which accepts directories whose name is exactly 32 word characters.
 * 
 */
final class HashDirFilter implements FileFilter
{
		public final boolean accept(File pathname)
		{
			// Exactly 32 letters, digits or underscores; dotted, shorter or longer names and plain
			// files are rejected.
			if (pathname.isDirectory() && pathname.getName().matches("^\\w{32}$"))
			{
				return true;
			}

			return false;
		}
}
