// Stand-in for the webMethods Integration Server's IData: an ordered list of keys and values.
package com.wm.data;

public interface IData
{
	IDataCursor getCursor();
}
