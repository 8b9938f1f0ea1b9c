// Stand-in for the webMethods Integration Server's ACLManager: records ACL groups; sign-in is not rebuilt, so nothing is checked.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ACLManager
{
	private static final Map<String, String> acls = new ConcurrentHashMap<String, String>();

	public static void setReadAclGroup(String node, String group)
	{
		acls.put("read:" + node, group);
	}

	public static void setWriteAclGroup(String node, String group)
	{
		acls.put("write:" + node, group);
	}
}
