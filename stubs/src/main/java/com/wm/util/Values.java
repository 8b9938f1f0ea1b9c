// Stand-in for the webMethods Integration Server's Values: an IData with typed getters.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.data.MemData;

public class Values extends MemData
{
	public void put(String key, Object value)
	{
		IDataUtil.put(getCursor(), key, value);
	}

	public Object get(String key)
	{
		return IDataUtil.get(getCursor(), key);
	}

	public Object getValue(String key)
	{
		return get(key);
	}

	public String getString(String key)
	{
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public String[] getStringArray(String key)
	{
		Object value = get(key);
		return value instanceof String[] ? (String[]) value : null;
	}

	public boolean getBoolean(String key)
	{
		Object value = get(key);
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}

	public Values getValues(String key)
	{
		return asValues(get(key));
	}

	public Values[] getValuesArray(String key)
	{
		Object value = get(key);
		if (!(value instanceof IData[])) {
			return null;
		}
		IData[] items = (IData[]) value;
		Values[] result = new Values[items.length];
		for (int i = 0; i < items.length; i++) {
			result[i] = asValues(items[i]);
		}
		return result;
	}

	private static Values asValues(Object value)
	{
		if (value instanceof Values || !(value instanceof IData)) {
			return value instanceof Values ? (Values) value : null;
		}
		Values values = new Values();
		IDataUtil.merge((IData) value, values);
		return values;
	}
}
