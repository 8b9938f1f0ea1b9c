// Stand-in for the webMethods Integration Server's ServerException (unchecked here, as the agent throws it undeclared).
package com.wm.util;

public class ServerException extends RuntimeException
{
	public ServerException()
	{
	}

	public ServerException(String message)
	{
		super(message);
	}

	public ServerException(Throwable cause)
	{
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
