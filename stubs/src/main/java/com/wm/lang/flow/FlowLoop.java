// Stand-in for the webMethods Integration Server's FlowLoop: runs its child steps once per item of
// the in-array; while they run, the in-array field holds the current item.
package com.wm.lang.flow;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

public class FlowLoop extends FlowElement
{
	private final String inArray;
	private final String outArray;
	private final MapWmPathInfo in;
	private final MapWmPathInfo out;
	// read by name (reflection): the current 0-based index and the item count
	private int position;
	private int looplen;

	FlowLoop(FlowElement parent, IData def)
	{
		super(parent, def);
		inArray = required(def, "in-array");
		outArray = string(def, "out-array");
		in = new MapWmPathInfo(inArray);
		out = outArray == null || outArray.isEmpty() ? null : new MapWmPathInfo(outArray);
		setNodes(createSteps(this, list(def, "nodes")));
	}

	public String getFlowType()
	{
		return "LOOP";
	}

	public String getInArray()
	{
		return inArray;
	}

	public String getOutArray()
	{
		return outArray;
	}

	void prepare(FlowState state)
	{
		Object items = in.get(state.getPipeline());
		position = 0;
		looplen = items instanceof Object[] ? ((Object[]) items).length : 0;
	}

	void execute(FlowState state) throws Exception
	{
		IData pipeline = state.getPipeline();
		Object value = in.get(pipeline);
		if (!(value instanceof Object[])) {
			return;
		}
		Object[] items = (Object[]) value;
		List<Object> collected = new ArrayList<Object>();
		looplen = items.length;
		try {
			for (int i = 0; i < items.length; i++) {
				if (i > 0) {
					// the step is ended and entered again for each item, its position set before the start
					state.exit(this);
					position = i;
					state.enter(this);
				}
				if (out != null) {
					out.delete(pipeline);
				}
				in.put(pipeline, items[i]);
				for (FlowElement node : getNodes()) {
					state.run(node);
				}
				Object result = out == null ? null : out.get(pipeline);
				if (result != null) {
					collected.add(result);
				}
			}
		} finally {
			in.put(pipeline, items);
			if (out != null) {
				out.put(pipeline, toArray(collected));
			}
		}
	}
}
