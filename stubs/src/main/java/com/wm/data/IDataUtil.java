// Stand-in for the webMethods Integration Server's IDataUtil: keyed access, merge and deep copy.
package com.wm.data;

import java.io.IOException;
import java.lang.reflect.Array;

public class IDataUtil
{
	public static Object get(IDataCursor cursor, String key)
	{
		return cursor.first(key) ? cursor.getValue() : null;
	}

	public static void put(IDataCursor cursor, String key, Object value)
	{
		if (cursor.first(key)) {
			cursor.setValue(value);
		} else {
			cursor.last();
			cursor.insertAfter(key, value);
		}
	}

	public static void remove(IDataCursor cursor, String key)
	{
		if (cursor.first(key)) {
			cursor.delete();
		}
	}

	public static String getString(IDataCursor cursor, String key)
	{
		Object value = get(cursor, key);
		return value == null ? null : value.toString();
	}

	public static IData getIData(IDataCursor cursor)
	{
		Object value = cursor.getValue();
		return value instanceof IData ? (IData) value : null;
	}

	public static IData getIData(IDataCursor cursor, String key)
	{
		Object value = get(cursor, key);
		return value instanceof IData ? (IData) value : null;
	}

	public static IData[] getIDataArray(IDataCursor cursor, String key)
	{
		Object value = get(cursor, key);
		return value instanceof IData[] ? (IData[]) value : null;
	}

	public static String[] getStringArray(IDataCursor cursor, String key)
	{
		Object value = get(cursor, key);
		return value instanceof String[] ? (String[]) value : null;
	}

	// Puts every key of 'from' into 'to', replacing the values 'to' holds under the same keys.
	public static void merge(IData from, IData to)
	{
		if (from == null || to == null) {
			return;
		}
		IDataCursor source = from.getCursor();
		IDataCursor target = to.getCursor();
		while (source.next()) {
			put(target, source.getKey(), source.getValue());
		}
	}

	/**
	 * Unlike the real deepClone, which copies through serialization and throws IOException for a
	 * value it cannot serialize, this copy rebuilds only IData and object arrays, never throws,
	 * and shares every other value, primitive arrays included.
	 */
	public static IData deepClone(IData data) throws IOException
	{
		return (IData) copy(data);
	}

	private static Object copy(Object value)
	{
		if (value instanceof IData) {
			IData clone = IDataFactory.create();
			IDataCursor source = ((IData) value).getCursor();
			IDataCursor target = clone.getCursor();
			while (source.next()) {
				target.insertAfter(source.getKey(), copy(source.getValue()));
			}
			return clone;
		}
		if (value != null && value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
			int length = Array.getLength(value);
			Object clone = Array.newInstance(value.getClass().getComponentType(), length);
			for (int i = 0; i < length; i++) {
				Array.set(clone, i, copy(Array.get(value, i)));
			}
			return clone;
		}
		return value;
	}
}
