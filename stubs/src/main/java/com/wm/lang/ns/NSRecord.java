// Stand-in for the webMethods Integration Server's NSRecord: a record field, a signature's input or
// output, or (with a name in the namespace) a document type.
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

public class NSRecord extends NSField
{
	private final List<NSField> fields = new ArrayList<NSField>();

	public NSRecord(NSPackage pkg)
	{
		this(pkg, null, null, FIELD_RECORD);
	}

	public NSRecord(NSPackage pkg, NSName nodeName, String name, int type)
	{
		super(pkg, nodeName, name, type);
	}

	public NSField[] getFields()
	{
		return fields.toArray(new NSField[fields.size()]);
	}

	public void addField(NSField field)
	{
		fields.add(field);
	}
}
