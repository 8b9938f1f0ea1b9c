// Stand-in for the webMethods Integration Server's client ServiceException: a remote service's error with its type.
package com.wm.app.b2b.client;

public class ServiceException extends Exception
{
	private final String errorType;

	public ServiceException(String message, String errorType)
	{
		super(message);
		this.errorType = errorType;
	}

	public String getErrorType()
	{
		return errorType;
	}
}
