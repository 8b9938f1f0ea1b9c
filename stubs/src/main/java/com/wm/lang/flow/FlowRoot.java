// Stand-in for the webMethods Integration Server's FlowRoot: the top node of a flow service.
//
// Definition format (a plain IData, as the stand-in's XML coder decodes a flow definition file):
//   root        nodes (the steps), optional comment
//   every node  type, optional name (a BRANCH child's label: a value, "$null" or "$default"),
//               comment, disabled (true: the node is skipped)
//   SEQUENCE    nodes; exit-on FAILURE (default: a failing child fails it), SUCCESS (stops at the
//               first child that succeeds, fails when all fail) or DONE (runs all, never fails)
//   BRANCH      switch (a field path): runs the child named as its value, "$null" when the field is
//               absent, else "$default"; without switch every child's name is a condition
//               (ExpressionEvaluator) and the first true one runs, else "$default"
//   LOOP        in-array (field path; within the loop it holds the current item), optional out-array
//               (collected per iteration into an array), nodes
//   RETRY       count (attempts after the first one), nodes (run as a SEQUENCE until they succeed)
//   INVOKE      service (full name), optional input-map and output-map (each an IData with nodes:
//               map operations, run before and after the service on the pipeline)
//   MAP         nodes (map operations)
//   EXIT        from ($parent default, $loop, $flow or a step's name), signal (SUCCESS default or
//               FAILURE), failure-message
//   MAPCOPY     from, to, optional condition (ExpressionEvaluator) and condition-disabled
//   MAPSET      field, value
//   MAPDELETE   field
//   MAPINVOKE   service, optional input-map and output-map
//   MAPFOREACH  in-array, optional out-array (default in-array), nodes (map operations, run on a copy
//               of each in-array document; the copies make the out-array)
// Steps (SEQUENCE .. EXIT) hold steps, maps hold map operations. Field paths read "/a/b" (leading
// slash optional) into nested documents.
package com.wm.lang.flow;

import com.wm.data.IData;

public class FlowRoot extends FlowSequence
{
	private final String serviceName;

	FlowRoot(String serviceName, IData def)
	{
		super(null, def);
		this.serviceName = serviceName;
	}

	// Builds the element tree of the flow service from its definition.
	public static FlowRoot create(String serviceFullName, IData definition)
	{
		return new FlowRoot(serviceFullName, definition);
	}

	public String getFlowType()
	{
		return "ROOT";
	}

	String getServiceName()
	{
		return serviceName;
	}
}
