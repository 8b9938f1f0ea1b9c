// Stand-in for the webMethods Integration Server's FlowPathInfo: an element's path is its index path
// from the root, e.g. "0;2;1" (the root is "0", then each node's index among its parent's nodes).
package com.wm.lang.flow;

public class FlowPathInfo
{
	private static final FlowPathInfo current = new FlowPathInfo();

	public static FlowPathInfo current()
	{
		return current;
	}

	public String createPath(FlowElement element)
	{
		StringBuilder path = new StringBuilder(String.valueOf(element.getNodeIndex()));
		for (FlowElement e = element.getParent(); e != null; e = e.getParent()) {
			path.insert(0, e.getNodeIndex() + ";");
		}
		return path.toString();
	}

	// The elements along the path, from the root to the one the path names (last); null when the path
	// names none. An iteration suffix (".$n") on a segment is ignored.
	public Object[] getPathNodes(FlowRoot root, String path)
	{
		if (root == null || path == null) {
			return null;
		}
		String[] parts = path.split(";");
		Object[] nodes = new Object[parts.length];
		FlowElement element = root;
		try {
			for (int i = 0; i < parts.length; i++) {
				int index = Integer.parseInt(parts[i].split("\\.", 2)[0].trim());
				if (i == 0 && index != 0) {
					return null;
				}
				element = i == 0 ? root : element.getNodes()[index];
				nodes[i] = element;
			}
		} catch (RuntimeException e) {
			return null;
		}
		return nodes;
	}
}
