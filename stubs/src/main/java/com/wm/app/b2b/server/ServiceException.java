// Stand-in for the webMethods Integration Server's ServiceException: a service's failure (unchecked here).
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

public class ServiceException extends ServerException
{
	public ServiceException(String message)
	{
		super(message);
	}

	public ServiceException(Throwable cause)
	{
		super(cause);
	}
}
