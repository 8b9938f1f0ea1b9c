// Stand-in for the webMethods Integration Server's ProtocolInfoIf: how the current request came in.
package com.wm.app.b2b.server;

public interface ProtocolInfoIf
{
	Object getProtocolProperty(String key);
}
