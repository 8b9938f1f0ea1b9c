// Stand-in for the webMethods Integration Server's NSPackage: the package a namespace node belongs to.
package com.wm.lang.ns;

public class NSPackage
{
	private final String name;

	public NSPackage(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
