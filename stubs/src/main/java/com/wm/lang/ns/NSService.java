// Stand-in for the webMethods Integration Server's NSService: a service node with its signature.
package com.wm.lang.ns;

public class NSService extends NSNode
{
	public static final NSType TYPE = new NSType("service");

	private final NSServiceType serviceType;
	private NSSignature signature;

	public NSService(NSPackage pkg, NSName name, NSServiceType serviceType)
	{
		super(pkg, name);
		this.serviceType = serviceType;
	}

	public NSServiceType getServiceType()
	{
		return serviceType;
	}

	public NSSignature getSignature()
	{
		return signature;
	}

	public void setSignature(NSSignature signature)
	{
		this.signature = signature;
	}
}
