// Stand-in for the webMethods Integration Server's InvokeException: a service failed with a checked exception.
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

public class InvokeException extends ServerException
{
	public InvokeException(Throwable cause)
	{
		super(cause);
	}
}
