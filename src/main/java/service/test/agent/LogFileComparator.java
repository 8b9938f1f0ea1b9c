package service.test.agent;

import java.io.File;
import java.util.Comparator;

/**
 * LogFileComparator compares two files. Expects File objects as arguments. 
 * iwtest.log should float to top, everything else is sorted by name in
 * descending order.
 */
final class LogFileComparator implements Comparator {

	@Override
	public final int compare(Object a, Object b) {
		File f1 = (File)a;
		File f2 = (File)b;
		
		// iwtest.log sorts ahead of every other file.
		if (f1.getName().equals("iwtest.log")) {
			return -1;
		} else if (f2.getName().equals("iwtest.log")) {
			return 1;
		} else {		
			// The arguments are swapped for descending order, so iwtest.log.2 comes before
			// iwtest.log.1.
			return f2.getName().compareTo(f1.getName());
		}
	}

}
