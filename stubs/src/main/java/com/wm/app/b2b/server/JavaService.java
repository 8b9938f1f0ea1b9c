// Stand-in for the webMethods Integration Server's JavaService: a public static void method(IData).
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JavaService extends BaseService
{
	private final Method method;

	public JavaService(Package pkg, NSName name, Method method)
	{
		super(pkg, name, NSServiceType.create("java", "unknown"));
		this.method = method;
	}

	protected void baseInvoke(IData pipeline) throws Exception
	{
		try {
			method.invoke(null, pipeline);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw (Error) cause;
		}
	}
}
