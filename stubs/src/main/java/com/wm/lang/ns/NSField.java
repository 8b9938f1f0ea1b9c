// Stand-in for the webMethods Integration Server's NSField: a field of a record.
// Types: 1 string, 2 record, 3 object, 4 record reference; dimensions 0 to 2.
package com.wm.lang.ns;

import com.wm.lang.schema.ContentType;

public class NSField extends NSNode
{
	public static final int FIELD_STRING = 1;
	public static final int FIELD_RECORD = 2;
	public static final int FIELD_OBJECT = 3;
	public static final int FIELD_RECORDREF = 4;

	private final String name;
	private final int type;
	private int dimensions;
	private boolean optional;
	private boolean nillable;
	private String[] stringOptions;
	private ContentType contentType;
	private int javaWrapperType;

	public NSField(NSPackage pkg, NSName nodeName, String name, int type)
	{
		super(pkg, nodeName);
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return type;
	}

	public int getDimensions()
	{
		return dimensions;
	}

	public void setDimensions(int dimensions)
	{
		this.dimensions = dimensions;
	}

	public boolean isOptional()
	{
		return optional;
	}

	public void setOptional(boolean optional)
	{
		this.optional = optional;
	}

	public boolean isNillable()
	{
		return nillable;
	}

	public void setNillable(boolean nillable)
	{
		this.nillable = nillable;
	}

	public String[] getStringOptions()
	{
		return stringOptions;
	}

	public void setStringOptions(String[] stringOptions)
	{
		this.stringOptions = stringOptions;
	}

	public ContentType getContentType()
	{
		return contentType;
	}

	public void setContentType(ContentType contentType)
	{
		this.contentType = contentType;
	}

	// 1 boolean, 2 byte, 4 double, 5 float, 6 int, 7 long, 8 short, 11 BigDecimal, 12 BigInteger
	public int getJavaWrapperType()
	{
		return javaWrapperType;
	}

	public void setJavaWrapperType(int javaWrapperType)
	{
		this.javaWrapperType = javaWrapperType;
	}
}
