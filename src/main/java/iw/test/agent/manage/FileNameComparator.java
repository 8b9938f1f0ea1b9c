package iw.test.agent.manage;

import java.io.File;
import java.util.Comparator;

/**
 * Implements a {@link Comparator} of {@link File} instances.
 * 
 */
final class FileNameComparator implements Comparator
{
	public final int compare(Object obj1, Object obj2)
	{
		File file1 = (File)obj1;
		File file2 = (File)obj2;

		String name1 = file1.getName();
		String name2 = file2.getName();
		// Uses only the final name element, case-sensitively; equal names in different folders
		// compare as 0.
		return name1.compareTo(name2);
	}
}
