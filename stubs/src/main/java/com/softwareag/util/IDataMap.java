// Stand-in for the webMethods Integration Server's IDataMap: a java.util.Map view over an IData,
// with typed getters that convert the strings a client sends.
package com.softwareag.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IDataMap extends AbstractMap<String, Object>
{
	private final IData data;

	public IDataMap()
	{
		this(null);
	}

	public IDataMap(IData data)
	{
		this.data = data == null ? IDataFactory.create() : data;
	}

	public IData getIData()
	{
		return data;
	}

	public Object put(String key, Object value)
	{
		IDataCursor cursor = data.getCursor();
		Object previous = IDataUtil.get(cursor, key);
		IDataUtil.put(cursor, key, value instanceof IDataMap ? ((IDataMap) value).getIData() : value);
		return previous;
	}

	public Object get(Object key)
	{
		return IDataUtil.get(data.getCursor(), String.valueOf(key));
	}

	public boolean containsKey(Object key)
	{
		return data.getCursor().first(String.valueOf(key));
	}

	public Object remove(Object key)
	{
		IDataCursor cursor = data.getCursor();
		if (!cursor.first(String.valueOf(key))) {
			return null;
		}
		Object previous = cursor.getValue();
		cursor.delete();
		return previous;
	}

	public void clear()
	{
		IDataCursor cursor = data.getCursor();
		while (cursor.first()) {
			cursor.delete();
		}
	}

	public Set<Entry<String, Object>> entrySet()
	{
		Set<Entry<String, Object>> entries = new LinkedHashSet<Entry<String, Object>>();
		IDataCursor cursor = data.getCursor();
		while (cursor.next()) {
			entries.add(new SimpleImmutableEntry<String, Object>(cursor.getKey(), cursor.getValue()));
		}
		return entries;
	}

	public String getAsString(String key)
	{
		return getAsString(key, null);
	}

	public String getAsString(String key, String defaultValue)
	{
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}

	public String getAsNonEmptyString(String key)
	{
		return getAsNonEmptyString(key, null);
	}

	public String getAsNonEmptyString(String key, String defaultValue)
	{
		String value = getAsString(key);
		return value == null || value.trim().isEmpty() ? defaultValue : value;
	}

	public Integer getAsInteger(String key)
	{
		return getAsInteger(key, null);
	}

	public Integer getAsInteger(String key, Integer defaultValue)
	{
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		String text = value == null ? null : value.toString().trim();
		return text == null || text.isEmpty() ? defaultValue : Integer.valueOf(text);
	}

	public Boolean getAsBoolean(String key)
	{
		return getAsBoolean(key, null);
	}

	public Boolean getAsBoolean(String key, Boolean defaultValue)
	{
		Object value = get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String text = value == null ? null : value.toString().trim();
		return text == null || text.isEmpty() ? defaultValue : Boolean.valueOf(text);
	}

	public IData getAsIData(String key)
	{
		Object value = get(key);
		return value instanceof IData ? (IData) value : null;
	}

	public IDataMap getAsIDataMap(String key)
	{
		IData value = getAsIData(key);
		return value == null ? null : new IDataMap(value);
	}

	public IData[] getAsIDataArray(String key)
	{
		Object value = get(key);
		if (value instanceof IData) {
			return new IData[] { (IData) value };
		}
		return value instanceof IData[] ? (IData[]) value : null;
	}

	// A single string, as a query parameter brings it, is an array of one.
	public String[] getAsStringArray(String key)
	{
		Object value = get(key);
		if (value instanceof String) {
			return new String[] { (String) value };
		}
		if (value instanceof Object[] && !(value instanceof String[])) {
			List<String> strings = new ArrayList<String>();
			for (Object item : (Object[]) value) {
				strings.add(item == null ? null : item.toString());
			}
			return strings.toArray(new String[strings.size()]);
		}
		return (String[]) value;
	}
}
