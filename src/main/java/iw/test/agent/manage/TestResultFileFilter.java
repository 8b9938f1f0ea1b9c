package iw.test.agent.manage;

import java.io.File;
import java.io.FileFilter;

/**
 * Implements a {@link FileFilter} which only accepts file names that match the test result file naming convention.
 * 
 */
final class TestResultFileFilter implements FileFilter
{
		public final boolean accept(File pathname)
		{
			// Directories are excluded even when their name fits the pattern, e.g. a folder named
			// test-input.xml.
			if (pathname.isDirectory() == false && pathname.getName().matches("^test-(input|output|error).xml"))
			{
				return true;
			}

			return false;
		}
}
