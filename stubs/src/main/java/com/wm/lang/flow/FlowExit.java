// Stand-in for the webMethods Integration Server's EXIT step: leaves its parent, the nearest loop,
// the flow or the named step, with success or with a failure (a ServiceException).
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowExit extends FlowElement
{
	private final String from;
	private final boolean failure;
	private final String failureMessage;

	FlowExit(FlowElement parent, IData def)
	{
		super(parent, def);
		String from = string(def, "from");
		this.from = from == null || from.isEmpty() ? "$parent" : from;
		failure = "FAILURE".equalsIgnoreCase(string(def, "signal"));
		String message = string(def, "failure-message");
		failureMessage = message != null ? message : "EXIT from " + this.from + " signaled FAILURE";
	}

	public String getFlowType()
	{
		return "EXIT";
	}

	public String getFrom()
	{
		return from;
	}

	public boolean isFailure()
	{
		return failure;
	}

	public String getFailureMessage()
	{
		return failureMessage;
	}

	void execute(FlowState state)
	{
		FlowElement target = from.equals("$flow") ? getFlowRoot() : getParent();
		if (!from.equals("$parent") && !from.equals("$flow")) {
			while (target.getParent() != null && !(from.equals("$loop") ? target instanceof FlowLoop || target instanceof FlowRetry
					: target.getName() != null && target.getName().equals(from))) {
				target = target.getParent();
			}
		}
		state.exiting = true;
		throw new Signal(target, failure, failureMessage);
	}

	// Unwinds the steps up to the target, which then ends (SUCCESS) or fails (FAILURE).
	static final class Signal extends RuntimeException
	{
		final FlowElement target;
		final boolean failure;

		Signal(FlowElement target, boolean failure, String message)
		{
			super(message, null, false, false);
			this.target = target;
			this.failure = failure;
		}
	}
}
