// Stand-in for the webMethods Integration Server's FlowSvcImpl: a flow service, run by its FlowRoot.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Values;

public class FlowSvcImpl extends BaseService
{
	private final FlowRoot root;

	public FlowSvcImpl(Package pkg, NSName name, NSSignature sig, FlowRoot root)
	{
		super(pkg, name, NSServiceType.create("flow", "default"));
		setSignature(sig);
		this.root = root;
	}

	public FlowRoot getFlowRoot()
	{
		return root;
	}

	// "flow": the FlowRoot
	public Values getValues()
	{
		Values values = new Values();
		values.put("flow", root);
		return values;
	}

	// Runs the flow on the pipeline; the invoke state holds its FlowState meanwhile.
	protected void baseInvoke(IData pipeline) throws Exception
	{
		InvokeState invokeState = InvokeState.getCurrentState();
		Object previous = invokeState.getFlowState();
		FlowState state = new FlowState(root, pipeline);
		invokeState.setFlowState(state);
		try {
			state.invoke();
		} finally {
			invokeState.setFlowState(previous);
		}
	}
}
