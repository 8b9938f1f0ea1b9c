// Stand-in for the webMethods Integration Server's FlowMapInvoke: a service invoked inside a map
// (a transformer), with its own input and output maps, on the data the map works on.
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMapInvoke extends FlowInvoke
{
	// read by name (reflection): the element whose path the coverage records (the element itself)
	private final FlowMapInvoke donor;

	FlowMapInvoke(FlowElement parent, IData def)
	{
		super(parent, def);
		donor = this;
	}

	public String getFlowType()
	{
		return "MAPINVOKE";
	}

	void map(FlowState state) throws Exception
	{
		invokeService(state, state.scope);
	}

	public void invokeService(FlowState state, IData pipeline) throws Exception
	{
		invoke(state, pipeline);
	}
}
