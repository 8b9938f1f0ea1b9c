// Stand-in for the webMethods Integration Server's audit runtime: the context ids of the current request.
package com.wm.app.b2b.server;

public class AuditRuntime
{
	private final String[] contextStack;

	AuditRuntime(String contextId)
	{
		this.contextStack = new String[] { contextId };
	}

	public String[] getContextStack()
	{
		return contextStack;
	}
}
