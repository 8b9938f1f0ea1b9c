package iw.test.agent.manage;

import java.io.File;
import java.io.FileFilter;

/**
 * Implements a {@link FileFilter} which only accepts directory names that match the simple namespace convention.
 * 
 */
final class SimpleDirFilter implements FileFilter
{
	public final boolean accept(File pathname)
	{
		// A single word run only, so any dot, hyphen or space rejects the name.
		if (pathname.isDirectory() && pathname.getName().matches("^\\w+$"))
		{
			return true;
		}

		return false;
	}
}
