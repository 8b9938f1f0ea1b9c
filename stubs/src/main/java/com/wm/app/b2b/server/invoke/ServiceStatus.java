// Stand-in for the webMethods Integration Server's ServiceStatus: what the invoke chain decided.
package com.wm.app.b2b.server.invoke;

import com.wm.data.IData;

public class ServiceStatus
{
	private final boolean topService;
	private IData returnValue;

	public ServiceStatus(boolean topService)
	{
		this.topService = topService;
	}

	public boolean isTopService()
	{
		return topService;
	}

	public IData getReturnValue()
	{
		return returnValue;
	}

	// A link that sets the return value answers for the service, which then does not run.
	public void setReturnValue(IData returnValue)
	{
		this.returnValue = returnValue;
	}
}
