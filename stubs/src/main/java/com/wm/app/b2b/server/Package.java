// Stand-in for the webMethods Integration Server's Package: a loaded package and the services it holds.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSPackage;

import java.util.Enumeration;
import java.util.Vector;

public class Package extends NSPackage
{
	private final Manifest manifest;
	private final Vector<String> loaded = new Vector<String>();

	public Package(String name, Manifest manifest)
	{
		super(name);
		this.manifest = manifest;
	}

	public Manifest getManifest()
	{
		return manifest;
	}

	public String getVersion()
	{
		return manifest.getVersion();
	}

	public String getProperty(String key)
	{
		return manifest.getProperties().getString(key);
	}

	public boolean isEnabled()
	{
		return manifest.isEnabled();
	}

	public Package getState()
	{
		return this;
	}

	// The names of the services loaded from this package.
	public Enumeration getLoaded()
	{
		return loaded.elements();
	}

	void addLoaded(String service)
	{
		loaded.add(service);
	}
}
