// Stand-in for the webMethods Integration Server's FlowMapDelete: drops a field.
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMapDelete extends FlowElement
{
	private final String field;
	private final MapWmPathInfo parsedPath;

	FlowMapDelete(FlowElement parent, IData def)
	{
		super(parent, def);
		field = required(def, "field");
		parsedPath = new MapWmPathInfo(field);
	}

	public String getFlowType()
	{
		return "MAPDELETE";
	}

	public String getField()
	{
		return field;
	}

	public MapWmPathInfo getParsedPath()
	{
		return parsedPath;
	}

	void map(FlowState state)
	{
		delete(state, parsedPath);
	}

	public void delete(FlowState state, MapWmPathInfo path)
	{
		path.delete(state.scope);
	}
}
