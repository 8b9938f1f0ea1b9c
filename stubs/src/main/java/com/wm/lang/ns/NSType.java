// Stand-in for the webMethods Integration Server's NSType: the kind of a namespace node.
package com.wm.lang.ns;

public class NSType
{
	private final String type;

	public NSType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	public String toString()
	{
		return type;
	}
}
