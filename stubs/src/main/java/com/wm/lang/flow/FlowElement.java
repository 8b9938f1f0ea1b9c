// Stand-in for the webMethods Integration Server's FlowElement: one node of a flow service's tree
// (a step, a map, or a map operation). Built by FlowRoot.create, run by FlowState.
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FlowElement
{
	private static final AtomicInteger ids = new AtomicInteger();

	private final int id = ids.incrementAndGet();
	private final FlowElement parent;
	private final FlowRoot root;
	private final String name;
	private final String comment;
	private final boolean enabled;
	private final ThreadLocal<Values> stateValues = ThreadLocal.withInitial(Values::new);
	private FlowElement[] nodes = new FlowElement[0];
	private int index;

	// Reads the keys every node has: name, comment, disabled. The root passes a null parent.
	FlowElement(FlowElement parent, IData def)
	{
		this.parent = parent;
		this.root = parent == null ? (FlowRoot) this : parent.root;
		this.name = string(def, "name");
		this.comment = string(def, "comment");
		this.enabled = !flag(def, "disabled");
	}

	public abstract String getFlowType();

	public FlowElement getParent()
	{
		return parent;
	}

	public FlowElement[] getNodes()
	{
		return nodes;
	}

	public FlowRoot getFlowRoot()
	{
		return root;
	}

	public int getID()
	{
		return id;
	}

	// The index among the parent's nodes (0 for the root).
	public int getNodeIndex()
	{
		return index;
	}

	// The full name of the flow service this node belongs to.
	public String getNSName()
	{
		return root.getServiceName();
	}

	public String getPath()
	{
		return "/" + FlowPathInfo.current().createPath(this);
	}

	public String getName()
	{
		return name;
	}

	public String getComment()
	{
		return comment;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	// Per thread: "start" is TRUE while a ROOT or SEQUENCE is being entered.
	public Values getStateValues()
	{
		return stateValues.get();
	}

	public String toString()
	{
		return getFlowType() + "#" + id;
	}

	void setNodes(FlowElement[] children)
	{
		for (int i = 0; i < children.length; i++) {
			children[i].index = i;
		}
		nodes = children;
	}

	// Before the start event of a step (fields the start event reads).
	void prepare(FlowState state)
	{
	}

	// Runs the node as a flow step (FlowState.run enters and exits it).
	void execute(FlowState state) throws Exception
	{
	}

	// Runs the node as a map operation on state.scope.
	void map(FlowState state) throws Exception
	{
	}

	// Builds a step of a flow from its definition (see FlowRoot for the format).
	static FlowElement createStep(FlowElement parent, IData def)
	{
		String type = type(def);
		switch (type) {
			case "SEQUENCE": return new FlowSequence(parent, def);
			case "BRANCH": return new FlowBranch(parent, def);
			case "LOOP": return new FlowLoop(parent, def);
			// REPEAT ignores repeat-on and any interval here and always repeats on failure. In
			// webMethods, repeat-on SUCCESS repeats while the children succeed.
			case "RETRY": case "REPEAT": return new FlowRetry(parent, def);
			case "INVOKE": return new FlowInvoke(parent, def);
			case "MAP": return new FlowMap(parent, def, list(def, "nodes"), "STANDALONE");
			case "EXIT": return new FlowExit(parent, def);
			default: throw new IllegalArgumentException("Not a flow step type: " + type);
		}
	}

	// Builds a map operation from its definition.
	static FlowElement createMapOperation(FlowElement parent, IData def)
	{
		String type = type(def);
		switch (type) {
			case "MAPCOPY": return new FlowMapCopy(parent, def);
			case "MAPSET": return new FlowMapSet(parent, def);
			case "MAPDELETE": return new FlowMapDelete(parent, def);
			case "MAPINVOKE": return new FlowMapInvoke(parent, def);
			case "MAPFOREACH": return new FlowMapForEach(parent, def);
			default: throw new IllegalArgumentException("Not a map operation type: " + type);
		}
	}

	static FlowElement[] createSteps(FlowElement parent, IData[] defs)
	{
		FlowElement[] steps = new FlowElement[defs.length];
		for (int i = 0; i < defs.length; i++) {
			steps[i] = createStep(parent, defs[i]);
		}
		return steps;
	}

	private static String type(IData def)
	{
		String type = string(def, "type");
		return type == null ? "" : type.trim().toUpperCase();
	}

	static String string(IData def, String key)
	{
		return def == null ? null : IDataUtil.getString(def.getCursor(), key);
	}

	static boolean flag(IData def, String key)
	{
		return "true".equalsIgnoreCase(string(def, key));
	}

	static String required(IData def, String key)
	{
		String value = string(def, key);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(type(def) + " needs '" + key + "'");
		}
		return value;
	}

	// The IData entries under the key (an IData[] or any array holding IData); empty when absent.
	static IData[] list(IData def, String key)
	{
		Object value = def == null ? null : IDataUtil.get(def.getCursor(), key);
		List<IData> items = new ArrayList<IData>();
		if (value instanceof IData) {
			items.add((IData) value);
		} else if (value instanceof Object[]) {
			for (Object item : (Object[]) value) {
				if (item instanceof IData) {
					items.add((IData) item);
				}
			}
		}
		return items.toArray(new IData[0]);
	}

	// A typed array of collected values: IData[] or String[] when all items are so, else Object[].
	static Object[] toArray(List<Object> items)
	{
		boolean data = true, strings = true;
		for (Object item : items) {
			data &= item instanceof IData;
			strings &= item instanceof String;
		}
		Object[] array = data ? new IData[items.size()] : strings ? new String[items.size()] : new Object[items.size()];
		return items.toArray(array);
	}
}
