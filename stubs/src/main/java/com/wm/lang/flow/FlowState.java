// Stand-in for the webMethods Integration Server's FlowState: one run of a flow over a pipeline.
// Every step runs as enter(step), the step's work, exit(step) (also on failure); the coverage
// instrumentation hooks enter and exit.
package com.wm.lang.flow;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.util.Stack;

public class FlowState
{
	private final FlowRoot root;
	private final IData pipeline;
	private final Stack flowPath = new Stack();
	private int index;
	private Throwable error;
	boolean exiting;
	// the data map operations work on: the pipeline, or a MAPFOREACH item
	IData scope;

	public FlowState(FlowRoot root, IData pipeline)
	{
		this.root = root;
		this.pipeline = pipeline;
		this.scope = pipeline;
	}

	// Runs the flow over the pipeline, in place; a failing step fails it with its error.
	public void invoke() throws Exception
	{
		run(root);
	}

	void run(FlowElement element) throws Exception
	{
		if (!element.isEnabled()) {
			return;
		}
		boolean starts = element instanceof FlowSequence;
		element.prepare(this);
		if (starts) {
			element.getStateValues().put("start", Boolean.TRUE);
		}
		enter(element);
		if (starts) {
			element.getStateValues().put("start", Boolean.FALSE);
		}
		Throwable pending = error;
		try {
			element.execute(this);
			error = pending;
		} catch (FlowExit.Signal signal) {
			if (signal.target != element) {
				throw signal;
			}
			exiting = false;
			if (signal.failure) {
				ServiceException failure = new ServiceException(signal.getMessage());
				error = failure;
				throw failure;
			}
			error = pending;
		} catch (Exception | Error e) {
			error = e;
			throw e;
		} finally {
			exit(element);
		}
	}

	public void enter(FlowElement e)
	{
		flowPath.push(e);
		index++;
	}

	public void exit(FlowElement e)
	{
		if (!flowPath.isEmpty() && flowPath.peek() == e) {
			flowPath.pop();
		}
	}

	// The steps being run, the innermost on top.
	public Stack getFlowPath()
	{
		return flowPath;
	}

	// The step being run.
	public FlowElement current()
	{
		return flowPath.isEmpty() ? null : (FlowElement) flowPath.peek();
	}

	public IData getPipeline()
	{
		return pipeline;
	}

	// False once the flow has ended, or while an EXIT unwinds it.
	public boolean hasMoreNodes()
	{
		return !flowPath.isEmpty() && !exiting;
	}

	// The failure being handled: set when a step fails, back to its former value once a step that
	// handled it (a SEQUENCE exit-on SUCCESS or DONE, a RETRY) ends well.
	public Throwable getError()
	{
		return error;
	}

	// index: the steps entered so far; depth: the nesting of the step being run (0 for the root).
	public String toString()
	{
		return "index=" + index + " depth=" + (flowPath.size() - 1);
	}
}
