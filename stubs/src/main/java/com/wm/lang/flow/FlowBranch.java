// Stand-in for the webMethods Integration Server's FlowBranch: runs the child step the switch selects.
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowBranch extends FlowElement
{
	private final String branchSwitch;
	private final MapWmPathInfo switchPath;

	FlowBranch(FlowElement parent, IData def)
	{
		super(parent, def);
		branchSwitch = string(def, "switch");
		switchPath = branchSwitch == null ? null : new MapWmPathInfo(branchSwitch);
		setNodes(createSteps(this, list(def, "nodes")));
	}

	public String getFlowType()
	{
		return "BRANCH";
	}

	public String getBranchSwitch()
	{
		return branchSwitch;
	}

	void execute(FlowState state) throws Exception
	{
		FlowElement chosen = null;
		if (switchPath != null) {
			Object value = switchPath.get(state.getPipeline());
			// Labels must equal the value's text exactly here, whereas the real BRANCH also
			// matches labels written as /regular expressions/.
			chosen = child(value == null ? "$null" : value.toString());
		} else {
			for (FlowElement node : getNodes()) {
				String label = node.getName();
				if (chosen == null && node.isEnabled() && label != null && !label.equals("$default")
						&& ExpressionEvaluator.evalToBoolean(label, state.getPipeline())) {
					chosen = node;
				}
			}
		}
		if (chosen == null) {
			chosen = child("$default");
		}
		if (chosen != null) {
			state.run(chosen);
		}
	}

	private FlowElement child(String label)
	{
		for (FlowElement node : getNodes()) {
			if (node.isEnabled() && label.equals(node.getName())) {
				return node;
			}
		}
		return null;
	}
}
