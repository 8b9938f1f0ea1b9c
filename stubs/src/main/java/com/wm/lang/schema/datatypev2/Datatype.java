// Stand-in for the webMethods Integration Server's Datatype: a content type whose facets are Values.
package com.wm.lang.schema.datatypev2;

import com.wm.lang.schema.ContentType;
import com.wm.util.Values;

public class Datatype implements ContentType
{
	private final Values values;

	public Datatype(Values values)
	{
		this.values = values;
	}

	public Values getValues()
	{
		return values;
	}
}
