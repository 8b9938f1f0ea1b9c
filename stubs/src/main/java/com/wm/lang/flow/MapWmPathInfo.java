// Stand-in for the webMethods Integration Server's MapWmPathInfo: a parsed field path "/a/b/c"
// (leading slash optional) into nested documents.
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class MapWmPathInfo
{
	private final String[] names;
	private final String path;

	public MapWmPathInfo(String path)
	{
		List<String> names = new ArrayList<String>();
		for (String name : String.valueOf(path).split("/")) {
			if (!name.isEmpty()) {
				names.add(name);
			}
		}
		if (path == null || names.isEmpty()) {
			throw new IllegalArgumentException("Not a field path: " + path);
		}
		this.names = names.toArray(new String[0]);
		this.path = "/" + String.join("/", this.names);
	}

	public String getPathString()
	{
		return path;
	}

	public int getPathDepth()
	{
		return names.length;
	}

	// The last segment: the field's own name.
	public String getDataName()
	{
		return names[names.length - 1];
	}

	public String toString()
	{
		return path;
	}

	// The value at the path, or null when a field on the way is missing or not a document.
	Object get(IData data)
	{
		IData parent = parent(data, false);
		return parent == null ? null : IDataUtil.get(parent.getCursor(), getDataName());
	}

	// Sets the value, making the documents on the way as needed.
	void put(IData data, Object value)
	{
		IDataUtil.put(parent(data, true).getCursor(), getDataName(), value);
	}

	void delete(IData data)
	{
		IData parent = parent(data, false);
		if (parent != null) {
			IDataUtil.remove(parent.getCursor(), getDataName());
		}
	}

	private IData parent(IData data, boolean create)
	{
		for (int i = 0; i < names.length - 1 && data != null; i++) {
			Object child = IDataUtil.get(data.getCursor(), names[i]);
			if (!(child instanceof IData) && create) {
				child = IDataFactory.create();
				IDataUtil.put(data.getCursor(), names[i], child);
			}
			data = child instanceof IData ? (IData) child : null;
		}
		return data;
	}
}
