// Stand-in for the webMethods Integration Server's IDataFactory.
package com.wm.data;

public class IDataFactory
{
	public static IData create()
	{
		return new MemData();
	}

	public static IData create(Object[][] pairs)
	{
		IData data = new MemData();
		IDataCursor cursor = data.getCursor();
		for (Object[] pair : pairs) {
			cursor.insertAfter((String) pair[0], pair[1]);
		}
		return data;
	}
}
