// Stand-in for the webMethods Integration Server's NSNode: a named node of the namespace.
package com.wm.lang.ns;

public class NSNode
{
	private NSName name;
	private NSPackage pkg;
	private String comment;

	public NSNode(NSPackage pkg, NSName name)
	{
		this.pkg = pkg;
		this.name = name;
	}

	public NSName getNSName()
	{
		return name;
	}

	public NSPackage getPackage()
	{
		return pkg;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String toString()
	{
		return name == null ? super.toString() : name.getFullName();
	}
}
