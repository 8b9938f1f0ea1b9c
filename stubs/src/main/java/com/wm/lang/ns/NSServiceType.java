// Stand-in for the webMethods Integration Server's NSServiceType: a service's type and subtype, "flow/default".
package com.wm.lang.ns;

public class NSServiceType extends NSType
{
	private final String subtype;

	private NSServiceType(String type, String subtype)
	{
		super(type);
		this.subtype = subtype;
	}

	public static NSServiceType create(String type, String subtype)
	{
		return new NSServiceType(type, subtype);
	}

	public String getSubtype()
	{
		return subtype;
	}

	public boolean isSpecService()
	{
		return "spec".equals(getType());
	}

	public String toString()
	{
		return getType() + "/" + subtype;
	}
}
