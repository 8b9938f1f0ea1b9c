// Stand-in for the webMethods Integration Server's Config: server settings, falling back to system properties.
package com.wm.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Config
{
	private static final Map<String, String> settings = new ConcurrentHashMap<String, String>();

	public static String getProperty(String key)
	{
		String value = settings.get(key);
		return value != null ? value : System.getProperty(key);
	}

	public static String getProperty(String defaultValue, String key)
	{
		String value = getProperty(key);
		return value != null ? value : defaultValue;
	}

	public static void setProperty(String key, String value)
	{
		if (value == null) {
			settings.remove(key);
		} else {
			settings.put(key, value);
		}
	}
}
