// Stand-in for the webMethods Integration Server's BaseService: a service the server can run.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;

public abstract class BaseService extends NSService
{
	protected BaseService(Package pkg, NSName name, NSServiceType type)
	{
		super(pkg, name, type);
	}

	public String getPackageName()
	{
		return getPackage() == null ? null : getPackage().getName();
	}

	public boolean isCacheEnabled()
	{
		return false;
	}

	public void resetCache()
	{
	}

	// Runs the service on the given pipeline, in place.
	protected abstract void baseInvoke(IData pipeline) throws Exception;

	public String toString()
	{
		return getNSName().getFullName();
	}
}
