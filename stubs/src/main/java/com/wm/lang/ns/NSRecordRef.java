// Stand-in for the webMethods Integration Server's NSRecordRef: a field holding a document type by reference,
// whose fields are the referenced document type's as the namespace holds it.
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;

public class NSRecordRef extends NSRecord
{
	private final NSName targetName;

	public NSRecordRef(NSPackage pkg, String name, NSName targetName)
	{
		super(pkg, null, name, FIELD_RECORDREF);
		this.targetName = targetName;
	}

	public NSName getTargetName()
	{
		return targetName;
	}

	public NSField[] getFields()
	{
		NSNode target = Namespace.current().getNode(targetName);
		return target instanceof NSRecord ? ((NSRecord) target).getFields() : new NSField[0];
	}
}
