// Stand-in for the webMethods Integration Server's PackageManager: the packages the server loaded.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class PackageManager
{
	private static final Map<String, Package> packages = new ConcurrentSkipListMap<String, Package>();

	public static Package getPackage(String name)
	{
		return packages.get(name);
	}

	public static Package[] getAllPackages()
	{
		return packages.values().toArray(new Package[0]);
	}

	static void add(Package pkg)
	{
		packages.put(pkg.getName(), pkg);
	}
}
