// Stand-in for the webMethods Integration Server's SpecService: a specification, which runs nothing.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;

public class SpecService extends BaseService
{
	public SpecService(Package pkg, NSName name)
	{
		super(pkg, name, NSServiceType.create("spec", "default"));
	}

	protected void baseInvoke(IData pipeline)
	{
	}
}
