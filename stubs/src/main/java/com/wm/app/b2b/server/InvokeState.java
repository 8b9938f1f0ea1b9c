// Stand-in for the webMethods Integration Server's InvokeState: per thread, the session, the call stack
// and, for an HTTP request, the client socket and the request headers.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.net.Socket;
import java.util.Stack;

public class InvokeState
{
	private static final ThreadLocal<InvokeState> current = ThreadLocal.withInitial(InvokeState::new);

	private final Stack callStack = new Stack();
	private Session session;
	private Socket socket;
	private IData transport = IDataFactory.create();
	private AuditRuntime auditRuntime = new AuditRuntime(com.wm.util.text.UUID.generate());
	private Object flowState;

	public static InvokeState getCurrentState()
	{
		return current.get();
	}

	// Gives the current thread a fresh state for one request or one background invoke.
	public static InvokeState begin(Session session, Socket socket, IData transport)
	{
		InvokeState state = new InvokeState();
		state.session = session;
		state.socket = socket;
		state.transport = transport;
		current.set(state);
		return state;
	}

	public static Session getCurrentSession()
	{
		return getCurrentState().session;
	}

	public static User getCurrentUser()
	{
		Session session = getCurrentSession();
		return session == null ? null : session.getUser();
	}

	public static Socket getCurrentSocket()
	{
		return getCurrentState().socket;
	}

	public Session getSession()
	{
		return session;
	}

	public Stack getCallStack()
	{
		return callStack;
	}

	public AuditRuntime getAuditRuntime()
	{
		return auditRuntime;
	}

	public ProtocolInfoIf getProtocolInfoIf()
	{
		return key -> "transport".equals(key) ? transport : null;
	}

	public Object getFlowState()
	{
		return flowState;
	}

	public void setFlowState(Object flowState)
	{
		this.flowState = flowState;
	}
}
