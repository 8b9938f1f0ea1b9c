package iw.test.agent.manage;

import java.io.File;
import java.util.Comparator;

/**
 * Implements a {@link Comparator} of {@link File} objects using the value of their last modified dates.
 * 
 */
final class LastModifiedComparator implements Comparator
{
	public final int compare(Object obj1, Object obj2)
	{
		File file1 = (File)obj1;
		File file2 = (File)obj2;

		long mod1 = file1.lastModified();
		long mod2 = file2.lastModified();

		// Explicit comparisons avoid the overflow of casting a long difference to int; missing
		// files report 0 and sort first.
		if (mod1 < mod2) return -1;
		if (mod1 > mod2) return 1;
		return 0;
	}
}
