// Stand-in for the webMethods Integration Server's FlowMapCopy: links a field to another one, when
// its condition (if any, and enabled) holds.
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowMapCopy extends FlowElement
{
	private final String mapFrom;
	private final String mapTo;
	private final MapWmPathInfo parsedFrom;
	private final MapWmPathInfo parsedTo;
	private final String condition;
	private final boolean conditionDisabled;

	FlowMapCopy(FlowElement parent, IData def)
	{
		super(parent, def);
		mapFrom = required(def, "from");
		mapTo = required(def, "to");
		parsedFrom = new MapWmPathInfo(mapFrom);
		parsedTo = new MapWmPathInfo(mapTo);
		String condition = string(def, "condition");
		this.condition = condition == null || condition.trim().isEmpty() ? null : condition;
		conditionDisabled = flag(def, "condition-disabled");
	}

	public String getFlowType()
	{
		return "MAPCOPY";
	}

	public String getMapFrom()
	{
		return mapFrom;
	}

	public String getMapTo()
	{
		return mapTo;
	}

	public MapWmPathInfo getParsedFrom()
	{
		return parsedFrom;
	}

	public MapWmPathInfo getParsedTo()
	{
		return parsedTo;
	}

	public String getCondition()
	{
		return condition;
	}

	public boolean isConditionDisabled()
	{
		return conditionDisabled;
	}

	void map(FlowState state)
	{
		copy(parsedFrom, parsedTo, new Object[] {state, state.scope.getCursor(), state.scope});
	}

	// state: {FlowState, cursor, the IData the copy works on}. A missing source leaves the target as is.
	public void copy(MapWmPathInfo from, MapWmPathInfo to, Object[] state)
	{
		IData data = (IData) state[2];
		if (condition != null && !conditionDisabled && !ExpressionEvaluator.evalToBoolean(condition, data)) {
			return;
		}
		Object value = from.get(data);
		if (value != null) {
			to.put(data, value);
		}
	}
}
