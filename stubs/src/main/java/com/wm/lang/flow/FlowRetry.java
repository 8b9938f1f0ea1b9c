// Stand-in for the webMethods Integration Server's FlowRetry: runs its child steps (as a SEQUENCE)
// until they succeed, at most retries + 1 times.
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowRetry extends FlowElement
{
	// read by name (reflection): the current attempt (from 0) and the configured retries
	private int count;
	private final int retries;

	FlowRetry(FlowElement parent, IData def)
	{
		super(parent, def);
		String value = string(def, "count");
		// A count of -1 gives one attempt here; webMethods repeats without limit.
		retries = value == null ? 0 : Integer.parseInt(value.trim());
		setNodes(createSteps(this, list(def, "nodes")));
	}

	public String getFlowType()
	{
		return "RETRY";
	}

	public int getCount()
	{
		return retries;
	}

	void prepare(FlowState state)
	{
		count = 0;
	}

	void execute(FlowState state) throws Exception
	{
		for (count = 0; ; count++) {
			try {
				for (FlowElement node : getNodes()) {
					state.run(node);
				}
				return;
			} catch (FlowExit.Signal signal) {
				throw signal;
			} catch (Exception e) {
				if (count >= retries) {
					throw e;
				}
			}
		}
	}
}
