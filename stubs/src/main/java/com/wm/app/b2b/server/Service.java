// Stand-in for the webMethods Integration Server's Service: invoking a service by name through the invoke chain.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.Iterator;
import java.util.Stack;

public class Service
{
	// Runs the service on the pipeline, in place, and returns the pipeline or the value a link answered with.
	public static IData doInvoke(NSName name, IData pipeline) throws Exception
	{
		BaseService service = Namespace.getService(name);
		if (service == null) {
			throw new UnknownServiceException(String.valueOf(name));
		}
		if (pipeline == null) {
			pipeline = IDataFactory.create();
		}
		Stack callStack = InvokeState.getCurrentState().getCallStack();
		callStack.push(service);
		try {
			ServiceStatus status = new ServiceStatus(callStack.size() == 1);
			Iterator<InvokeChainProcessor> chain = InvokeManager.getDefault().chain(execute);
			chain.next().process(chain, service, pipeline, status);
			return status.getReturnValue() != null ? status.getReturnValue() : pipeline;
		} catch (InvokeException e) {
			// a checked exception a service threw leaves the chain as it was thrown
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		} finally {
			callStack.pop();
		}
	}

	// Runs the service in a new thread with the given session.
	public static void doThreadInvoke(NSName name, Session session, IData pipeline)
	{
		new Thread(() -> {
			InvokeState.begin(session, null, IDataFactory.create());
			try {
				doInvoke(name, pipeline);
			} catch (Exception e) {
				JournalLogger.log(1, 0, 0, "Thread invoke of " + name + " failed: " + e);
			}
		}).start();
	}

	// The last link runs whatever service it is handed (a stub may swap it), unless a link answered for it.
	private static final InvokeChainProcessor execute = (chain, service, pipeline, status) -> {
		if (status.getReturnValue() == null) {
			try {
				service.baseInvoke(pipeline);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new InvokeException(e);
			}
		}
	};
}
