package service.test.agent;

import java.io.File;
import java.io.FileFilter;

/**
 * Takes and returns only iw test log files
 */
final class LogFileFilter implements FileFilter {

	@Override
	public final boolean accept(File f) {
	
		// only take plain ole files
		if (!f.isFile()) {
			return false;
		}
		
		// the name must start with iwtest.log and must not end in .zip
		if (!f.getName().startsWith("iwtest.log") || (f.getName().endsWith(".zip"))) {
			return false;
		}
		
		// Accepts rotated logs such as iwtest.log.1; zipped archives are left out.
		return true;
	}

}
