// Stand-in for the webMethods Integration Server's UnknownServiceException: no such service.
package com.wm.app.b2b.server;

public class UnknownServiceException extends ServiceException
{
	public UnknownServiceException(String service)
	{
		super("Service '" + service + "' not found");
	}
}
