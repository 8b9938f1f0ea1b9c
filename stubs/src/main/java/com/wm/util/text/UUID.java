// Stand-in for the webMethods Integration Server's UUID generator.
package com.wm.util.text;

public class UUID
{
	public static String generate()
	{
		return java.util.UUID.randomUUID().toString();
	}
}
