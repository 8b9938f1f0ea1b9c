// Stand-in for the webMethods Integration Server's FlowMapSet: sets a field to a fixed value.
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.io.IOException;

public class FlowMapSet extends FlowElement
{
	private final String field;
	private final MapWmPathInfo parsedPath;
	private final Object value;

	FlowMapSet(FlowElement parent, IData def)
	{
		super(parent, def);
		field = required(def, "field");
		parsedPath = new MapWmPathInfo(field);
		value = IDataUtil.get(def.getCursor(), "value");
	}

	public String getFlowType()
	{
		return "MAPSET";
	}

	public String getField()
	{
		return field;
	}

	public MapWmPathInfo getParsedPath()
	{
		return parsedPath;
	}

	public Object getValue()
	{
		return value;
	}

	void map(FlowState state) throws IOException
	{
		// a document value is copied, so that runs do not share it
		set(state, value instanceof IData ? IDataUtil.deepClone((IData) value) : value, parsedPath);
	}

	public void set(FlowState state, Object value, MapWmPathInfo path)
	{
		path.put(state.scope, value);
	}
}
