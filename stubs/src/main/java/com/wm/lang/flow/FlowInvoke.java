// Stand-in for the webMethods Integration Server's FlowInvoke: runs its input map, the service
// (through Service.doInvoke, on the pipeline) and its output map. Its nodes are its maps.
package com.wm.lang.flow;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;

public class FlowInvoke extends FlowElement
{
	private final NSName service;
	private final FlowMap inputMap;
	private final FlowMap outputMap;

	FlowInvoke(FlowElement parent, IData def)
	{
		super(parent, def);
		service = NSName.create(required(def, "service"));
		inputMap = map(def, "input-map", "INPUT");
		outputMap = map(def, "output-map", "OUTPUT");
		List<FlowElement> maps = new ArrayList<FlowElement>();
		if (inputMap != null) {
			maps.add(inputMap);
		}
		if (outputMap != null) {
			maps.add(outputMap);
		}
		setNodes(maps.toArray(new FlowElement[0]));
	}

	private FlowMap map(IData def, String key, String mode)
	{
		IData map = IDataUtil.getIData(def.getCursor(), key);
		return map == null ? null : new FlowMap(this, map, list(map, "nodes"), mode);
	}

	public String getFlowType()
	{
		return "INVOKE";
	}

	public NSName getService()
	{
		return service;
	}

	public FlowMap getInputMap()
	{
		return inputMap;
	}

	public FlowMap getOutputMap()
	{
		return outputMap;
	}

	void execute(FlowState state) throws Exception
	{
		invoke(state, state.getPipeline());
	}

	// The maps run on state.scope, which is the pipeline given here.
	void invoke(FlowState state, IData pipeline) throws Exception
	{
		if (inputMap != null && inputMap.isEnabled()) {
			inputMap.apply(state);
		}
		IData result = Service.doInvoke(service, pipeline);
		if (result != null && result != pipeline) {
			IDataUtil.merge(result, pipeline);
		}
		if (outputMap != null && outputMap.isEnabled()) {
			outputMap.apply(state);
		}
	}
}
