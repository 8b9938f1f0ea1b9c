// Stand-in for the webMethods Integration Server's NSDependencyManager: the flow services that invoke a
// service, each with the flow services that invoke it in turn, as "reference" records named "<package>/<service>".
package com.wm.app.b2b.server.ns;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.data.IData;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NSDependencyManager extends DependencyManager
{
	private static final NSDependencyManager current = new NSDependencyManager();

	public static NSDependencyManager current()
	{
		return current;
	}

	public IData getReferenced(NSName name, NSDependencyManager$NSFilter filter)
	{
		IDataMap result = new IDataMap();
		result.put("reference", references(name.getFullName(), new HashSet<String>()));
		return result.getIData();
	}

	private IData[] references(String service, Set<String> seen)
	{
		List<IData> result = new ArrayList<IData>();
		for (NSNode node : Namespace.current().getNodes()) {
			String name = node.getNSName().getFullName();
			if (node instanceof FlowSvcImpl && invokes(((FlowSvcImpl) node).getFlowRoot(), service) && seen.add(name)) {
				IDataMap reference = new IDataMap();
				reference.put("name", node.getPackage().getName() + "/" + name);
				reference.put("type", ((FlowSvcImpl) node).getServiceType());
				reference.put("isFlowServiceDisabled", "false");
				reference.put("reference", references(name, seen));
				// seen holds the chain being walked: a flow is left out only where it would close a cycle
				seen.remove(name);
				result.add(reference.getIData());
			}
		}
		return result.toArray(new IData[result.size()]);
	}

	private static boolean invokes(FlowElement element, String service)
	{
		// an invoke's nodes are its input and output maps
		if (element instanceof FlowInvoke && service.equals(((FlowInvoke) element).getService().getFullName())) {
			return true;
		}
		for (FlowElement child : element.getNodes()) {
			if (invokes(child, service)) {
				return true;
			}
		}
		return false;
	}
}
