// Stand-in for the webMethods Integration Server's NSName: a namespace name "folder.sub:node".
package com.wm.lang.ns;

public class NSName
{
	private final String fullName;

	private NSName(String fullName)
	{
		this.fullName = fullName;
	}

	public static NSName create(String fullName)
	{
		return fullName == null ? null : new NSName(fullName);
	}

	public String getFullName()
	{
		return fullName;
	}

	public String getValue()
	{
		return fullName;
	}

	public String getInterfaceName()
	{
		int colon = fullName.indexOf(':');
		return colon < 0 ? "" : fullName.substring(0, colon);
	}

	public String getNodeName()
	{
		return fullName.substring(fullName.indexOf(':') + 1);
	}

	public boolean equals(Object o)
	{
		return o instanceof NSName && ((NSName) o).fullName.equals(fullName);
	}

	public int hashCode()
	{
		return fullName.hashCode();
	}

	public String toString()
	{
		return fullName;
	}
}
