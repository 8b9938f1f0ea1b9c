package iw.test.agent.manage;

import java.io.File;
import java.io.FileFilter;

/**
 * Implements a {@link FileFilter} which accepts directories whose name equals the filter given in the constructor
 * (with colons replaced by dots), or, without a filter, whose name consists of at least two dot-separated word parts.
 * 
 */
final class NamedPackageFilter implements FileFilter
{
		private String filter;

		NamedPackageFilter(String filter)
		{
			this.filter = filter;
		}

		public final boolean accept(File pathname)
		{
			if (filter == null || filter.equals(""))
			{
				// Without a filter at least one dot between word runs is required, e.g. a.b or
				// a.b.c; plain "a" fails.
				if (pathname.isDirectory() && pathname.getName().matches("^(\\w+\\.)*(\\w+)\\.(\\w+)$"))
				{
					return true;
				}
			}
			else
			{
				// A colon-separated filter such as a:b matches a directory named a.b.
				if (pathname.isDirectory() && pathname.getName().equals(filter.replace(":", ".")))
				{
					return true;
				}
			}

			return false;
		}
}
