// Stand-in for the webMethods Integration Server's dependency filter (the agent imports it under this top-level name).
package com.wm.app.b2b.server.ns;

public class NSDependencyManager$NSFilter
{
	public static NSDependencyManager$NSFilter create()
	{
		return new NSDependencyManager$NSFilter();
	}
}
