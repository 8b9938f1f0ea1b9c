// Stand-in for the webMethods Integration Server's IDataCodable: an object that can be written as an IData.
package com.wm.util.coder;

import com.wm.data.IData;

public interface IDataCodable
{
	IData getIData();

	void setIData(IData data);
}
