// Stand-in for the webMethods Integration Server's IDataCursor. A new cursor stands before the first element.
package com.wm.data;

public interface IDataCursor
{
	boolean first();

	boolean last();

	boolean next();

	boolean first(String key);

	boolean next(String key);

	String getKey();

	Object getValue();

	void setValue(Object value);

	boolean delete();

	void insertAfter(String key, Object value);

	void insertBefore(String key, Object value);

	boolean hasMoreData();

	void destroy();
}
