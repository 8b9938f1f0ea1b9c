// Stand-in for the webMethods Integration Server's InvokeManager: the registered links of the invoke chain.
package com.wm.app.b2b.server.invoke;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InvokeManager
{
	private static final InvokeManager defaultManager = new InvokeManager();

	private final List<InvokeChainProcessor> processors = new CopyOnWriteArrayList<InvokeChainProcessor>();

	public static InvokeManager getDefault()
	{
		return defaultManager;
	}

	public void registerProcessor(InvokeChainProcessor processor)
	{
		if (!processors.contains(processor)) {
			processors.add(processor);
		}
	}

	public void unregisterProcessor(InvokeChainProcessor processor)
	{
		processors.remove(processor);
	}

	public Iterator<InvokeChainProcessor> chain(InvokeChainProcessor last)
	{
		List<InvokeChainProcessor> chain = new ArrayList<InvokeChainProcessor>(processors);
		chain.add(last);
		return chain.iterator();
	}
}
