// Stand-in for the webMethods Integration Server's FlowMap: a list of map operations, either a MAP
// step (mode STANDALONE), an invoke's INPUT or OUTPUT map, or the inner map of a MAPFOREACH (FOREACH).
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMap extends FlowElement
{
	private final String mode;

	FlowMap(FlowElement parent, IData def, IData[] operations, String mode)
	{
		super(parent, def);
		this.mode = mode;
		FlowElement[] nodes = new FlowElement[operations.length];
		for (int i = 0; i < operations.length; i++) {
			nodes[i] = createMapOperation(this, operations[i]);
		}
		setNodes(nodes);
	}

	public String getFlowType()
	{
		return "MAP";
	}

	public String getMode()
	{
		return mode;
	}

	void execute(FlowState state) throws Exception
	{
		apply(state);
	}

	// Runs the enabled operations in order on state.scope.
	void apply(FlowState state) throws Exception
	{
		for (FlowElement node : getNodes()) {
			if (node.isEnabled()) {
				node.map(state);
			}
		}
	}
}
