// Stand-in for the webMethods Integration Server's DependencyManager: who references a namespace node.
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.NSDependencyManager$NSFilter;
import com.wm.data.IData;

public abstract class DependencyManager
{
	public abstract IData getReferenced(NSName name, NSDependencyManager$NSFilter filter);
}
