// Stand-in for the webMethods Integration Server: the in-memory IData that IDataFactory creates.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public class MemData implements IData
{
	final List<String> keys = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public IDataCursor getCursor()
	{
		return new Cursor();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keys.size(); i++) {
			Object v = values.get(i);
			sb.append(i > 0 ? ", " : "").append(keys.get(i)).append('=').append(v instanceof Object[] ? java.util.Arrays.deepToString((Object[]) v) : v);
		}
		return sb.append('}').toString();
	}

	private final class Cursor implements IDataCursor
	{
		private int pos = -1;

		public boolean first()
		{
			pos = 0;
			return pos < keys.size();
		}

		public boolean last()
		{
			pos = keys.size() - 1;
			return pos >= 0;
		}

		public boolean next()
		{
			if (pos < keys.size()) {
				pos++;
			}
			return pos < keys.size();
		}

		public boolean first(String key)
		{
			pos = -1;
			return next(key);
		}

		public boolean next(String key)
		{
			for (int i = pos + 1; i < keys.size(); i++) {
				if (keys.get(i).equals(key)) {
					pos = i;
					return true;
				}
			}
			return false;
		}

		private boolean valid()
		{
			return pos >= 0 && pos < keys.size();
		}

		public String getKey()
		{
			return valid() ? keys.get(pos) : null;
		}

		public Object getValue()
		{
			return valid() ? values.get(pos) : null;
		}

		public void setValue(Object value)
		{
			if (valid()) {
				values.set(pos, value);
			}
		}

		public boolean delete()
		{
			if (!valid()) {
				return false;
			}
			keys.remove(pos);
			values.remove(pos);
			pos--;
			return true;
		}

		public void insertAfter(String key, Object value)
		{
			pos = Math.min(pos + 1, keys.size());
			keys.add(pos, key);
			values.add(pos, value);
		}

		public void insertBefore(String key, Object value)
		{
			pos = Math.max(Math.min(pos, keys.size()), 0);
			keys.add(pos, key);
			values.add(pos, value);
		}

		public boolean hasMoreData()
		{
			return pos + 1 < keys.size();
		}

		public void destroy()
		{
		}
	}
}
