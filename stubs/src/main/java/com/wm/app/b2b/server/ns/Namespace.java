// Stand-in for the webMethods Integration Server's Namespace: every node the server loaded, by name.
package com.wm.app.b2b.server.ns;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Package;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;

public class Namespace
{
	private static final Namespace current = new Namespace();

	private final Map<String, NSNode> nodes = new ConcurrentSkipListMap<String, NSNode>();

	public static Namespace current()
	{
		return current;
	}

	public static BaseService getService(NSName name)
	{
		NSNode node = current.getNode(name);
		return node instanceof BaseService ? (BaseService) node : null;
	}

	public void putNode(NSNode node)
	{
		nodes.put(node.getNSName().getFullName(), node);
	}

	public NSNode getNode(NSName name)
	{
		return name == null ? null : getNode(name.getFullName());
	}

	public NSNode getNode(String name)
	{
		return name == null ? null : nodes.get(name);
	}

	public boolean nodeExists(NSName name)
	{
		return getNode(name) != null;
	}

	public List<NSNode> getNodes()
	{
		return new ArrayList<NSNode>(nodes.values());
	}

	// The nodes of the given type as the namespace lists them: nsname, package, nodeType and the service's type.
	public IData[] getNodeList(NSType type)
	{
		List<IData> result = new ArrayList<IData>();
		for (NSNode node : nodes.values()) {
			if (NSService.TYPE.equals(type) && node instanceof NSService) {
				NSServiceType serviceType = ((NSService) node).getServiceType();
				IDataMap map = new IDataMap();
				map.put("nsname", node.getNSName().getFullName());
				map.put("package", node.getPackage().getName());
				map.put("nodeType", "service");
				map.put("svcType", serviceType.getType());
				map.put("svcSubType", serviceType.getSubtype());
				result.add(map.getIData());
			}
		}
		return result.toArray(new IData[result.size()]);
	}

	public Vector getServiceNodes(Package pkg)
	{
		Vector result = new Vector();
		for (NSNode node : nodes.values()) {
			if (node instanceof NSService && node.getPackage() == pkg) {
				result.add(node);
			}
		}
		return result;
	}
}
