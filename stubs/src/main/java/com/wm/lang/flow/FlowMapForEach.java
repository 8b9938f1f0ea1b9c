// Stand-in for the webMethods Integration Server's FlowMapForEach: runs its inner map operations on a
// copy of each document of the in-array; the copies make the out-array. Its one node is the inner map.
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class FlowMapForEach extends FlowElement
{
	private final String inarray;
	private final MapWmPathInfo in;
	private final MapWmPathInfo out;
	private final FlowMap map;

	FlowMapForEach(FlowElement parent, IData def)
	{
		super(parent, def);
		inarray = required(def, "in-array");
		String outarray = string(def, "out-array");
		in = new MapWmPathInfo(inarray);
		out = outarray == null || outarray.isEmpty() ? in : new MapWmPathInfo(outarray);
		map = new FlowMap(this, IDataFactory.create(), list(def, "nodes"), "FOREACH");
		setNodes(new FlowElement[] {map});
	}

	public String getFlowType()
	{
		return "MAPFOREACH";
	}

	public String getInarray()
	{
		return inarray;
	}

	public MapWmPathInfo getInarrayPathInfo()
	{
		return in;
	}

	public MapWmPathInfo getOutarrayPathInfo()
	{
		return out;
	}

	void map(FlowState state) throws Exception
	{
		forEach(state, in, out);
	}

	// A missing in-array leaves the out-array as is; items that are not documents pass unchanged.
	public void forEach(FlowState state, MapWmPathInfo in, MapWmPathInfo out) throws Exception
	{
		IData scope = state.scope;
		Object value = in.get(scope);
		if (!(value instanceof Object[])) {
			return;
		}
		List<Object> items = new ArrayList<Object>();
		try {
			for (Object item : (Object[]) value) {
				if (item instanceof IData) {
					IData copy = IDataFactory.create();
					IDataUtil.merge((IData) item, copy);
					state.scope = copy;
					map.apply(state);
					item = copy;
				}
				items.add(item);
			}
		} finally {
			state.scope = scope;
		}
		out.put(scope, toArray(items));
	}
}
