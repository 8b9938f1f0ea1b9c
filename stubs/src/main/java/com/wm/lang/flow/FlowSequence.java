// Stand-in for the webMethods Integration Server's FlowSequence: runs its child steps in order.
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowSequence extends FlowElement
{
	private final String exitOn;

	FlowSequence(FlowElement parent, IData def)
	{
		super(parent, def);
		String exitOn = string(def, "exit-on");
		this.exitOn = exitOn == null ? "FAILURE" : exitOn.trim().toUpperCase();
		setNodes(createSteps(this, list(def, "nodes")));
	}

	public String getFlowType()
	{
		return "SEQUENCE";
	}

	public String getExitOn()
	{
		return exitOn;
	}

	void execute(FlowState state) throws Exception
	{
		Exception failure = null;
		for (FlowElement node : getNodes()) {
			if (!node.isEnabled()) {
				continue;
			}
			if (exitOn.equals("FAILURE")) {
				state.run(node);
				continue;
			}
			try {
				state.run(node);
				if (exitOn.equals("SUCCESS")) {
					return;
				}
			} catch (FlowExit.Signal signal) {
				throw signal;
			} catch (Exception e) {
				failure = e;
			}
		}
		if (exitOn.equals("SUCCESS") && failure != null) {
			throw failure;
		}
	}
}
