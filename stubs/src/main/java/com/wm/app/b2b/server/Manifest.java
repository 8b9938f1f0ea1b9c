// Stand-in for the webMethods Integration Server's package Manifest, read from packages/<name>/manifest.v3
// (an IData in the stand-in's XML format): version, enabled, system_package, startup_services, shutdown_services.
package com.wm.app.b2b.server;

import com.wm.util.Values;

public class Manifest
{
	private final Values properties;

	public Manifest(Values properties)
	{
		this.properties = properties;
	}

	public Values getProperties()
	{
		return properties;
	}

	public boolean isSystemPkg()
	{
		return "yes".equals(properties.getString("system_package"));
	}

	public String getVersion()
	{
		return properties.getString("version");
	}

	public boolean isEnabled()
	{
		return !"no".equals(properties.getString("enabled"));
	}

	public String[] getServices(String key)
	{
		String[] services = properties.getStringArray(key);
		return services == null ? new String[0] : services;
	}
}
