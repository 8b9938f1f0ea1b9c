/*
 * Keeps stubs in one static two-level table. The outer key names a scope: 'server', 'user_' plus a
 * user name, or 'session_' plus a session id. Each inner table maps a full service name to its
 * Stub. The static methods that add, remove, deactivate, clear and list stubs are synchronized on
 * the class. As an invoke-chain step, process looks for a stub for the called service in the
 * session scope first, then the user scope, then the server scope. Depending on the stub type it
 * swaps in another service, returns a stored pipeline, throws a stored exception, or returns a
 * pipeline resolved from dynamic data. Otherwise it passes the call on.
 */
package service.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.ServerException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public final class StubRegistry implements InvokeChainProcessor
{	
	/**
	 * Equality and hash use only hashSeed, matching the scheme of RecordChainProcessor.
	 */
	public final boolean equals(Object object)
	{
		return (object instanceof StubRegistry ? this.hashSeed == ((StubRegistry)object).hashSeed : false);
	}
	
	public final int hashCode()
	{
		return this.hashSeed;
	}
	
	/**
	 * A null or empty session id or user name falls back to the current invocation's session or
	 * user. A second stub for the same service in the same scope replaces the first.
	 */
	public static synchronized void addStub(String serviceName, Stub stub, StubScope scope, String userName, String sessionId)
	{
		String key = "server";
		
		// SERVER scope keeps the key 'server'.
		if (scope.equals(StubScope.SESSION))
		{
			if ((sessionId != null) && !sessionId.isEmpty())
				key = "session_" + sessionId;
			else
			{
				Session ssn = InvokeState.getCurrentSession();
				key = "session_" + ssn.getSessionID();
			}
		}
		else if (scope.equals(StubScope.USER))
		{
			if ((userName != null) && !userName.isEmpty())
				key = "user_" + userName;
			else
			{
				User user = InvokeState.getCurrentUser();
				key = "user_" + user.getName();
			}
		}
		
		Hashtable servicesTable = (Hashtable)stubTable.get(key);
		// The inner table for a scope is created on its first stub.
		if (servicesTable == null)
		{
			servicesTable = new Hashtable();
			stubTable.put(key, servicesTable);
		}
		servicesTable.put(serviceName, stub);
	}
	
	/**
	 * Searches every scope for a stub with this id and removes only the first match. The scope's
	 * inner table is dropped once it becomes empty, and a ServiceException is thrown when no stub
	 * has the id.
	 */
	public static synchronized void deactivateStub(String stubId) throws ServiceException
	{
		String removeServiceName = null;
		String removeTableKey = null; // scope key, e.g. 'server' or 'user_<name>'
		Set keys = stubTable.keySet();
		Iterator i = keys.iterator();		
		
		while (i.hasNext())
		{
			String key = (String)i.next();
			stub.log(Level.TRACE, "[clear-stub][" + stubId + "] assessing scope: " + key);
			Hashtable table = (Hashtable)stubTable.get(key);
			Set services = table.keySet();
			Iterator j = services.iterator();
			while (j.hasNext())
			{
				String serviceName = (String)j.next();
				Stub candidate = (Stub)table.get(serviceName);
				if (stubId.equals(candidate.getId()))
				{
					removeServiceName = serviceName;
					stub.log(Level.DEBUG, "[clear-stub][" + stubId + "] stub found for removal; service: " + serviceName + "; stub id: " + candidate.getId());

					// Ending the inner scan also ends the outer one, because removeServiceName is
					// now set.
					break;
				}
				else
					stub.log(Level.TRACE, "[clear-stub][" + stubId + "] stub NOT found for removal; stub id: " + candidate.getId());
			}
			if (removeServiceName != null)
			{
				removeTableKey = key;
				break;
			}
		}
		
		if (removeServiceName != null)
		{
			Hashtable table = (Hashtable)stubTable.get(removeTableKey);
			// 1. remove the service
			table.remove(removeServiceName);
			stub.log(Level.INFO, "Stub removed for service[" + removeServiceName + "]; id: " + stubId);
			
			// 2. clean the map as needed
			if (table.size() != 0)
				removeTableKey = null;
		}
		else
		{
			String message = "Could not deactivate stub with id " + stubId + ": not found";
			stub.log(Level.INFO, message);
			throw new ServiceException(message);
		}
		
		if (removeTableKey != null)
			stubTable.remove(removeTableKey);		
	}
	
	/**
	 * Uses the same key rules as addStub. A missing service inside an existing scope throws
	 * ServiceException, while a missing scope only logs a warning and returns normally.
	 */
	public static synchronized void removeStub(String serviceName, StubScope scope, String user, String sessionId) throws ServiceException
	{
		String key = "server";
		Hashtable registry = null;
		Stub removed = null;

		if (scope.equals(StubScope.SESSION))
		{
			if ((sessionId != null) && !sessionId.isEmpty())
				key = "session_" + sessionId;
			else
			{
				Session ssn = InvokeState.getCurrentSession();
				key = "session_" + ssn.getSessionID();
			}
		}
		else if (scope.equals(StubScope.USER))
		{
			if ((user != null) && !user.isEmpty())
				key = "user_" + user;
			else
			{
				User usr = InvokeState.getCurrentUser();
				key = "user_" + usr.getName();
			}
		}
				
		if ((registry = (Hashtable)stubTable.get(key)) != null)
		{
			if ((removed = (Stub)registry.remove(serviceName)) == null)
			{
				String message = "Could not remove stub for service " + serviceName + ", scope: [" + scope.value + "]; key: " + key;
				stub.log(Level.INFO, message);
				throw new ServiceException(message);
			}
			else
			{
				stub.log(Level.INFO, "[removed] service: " + serviceName + "scope: [" + scope.value + "] id: " + removed.getId());
				
				// An emptied scope is dropped so listStubs no longer shows it with an empty
				// service list.
				if (registry.size() == 0)
				{
					stubTable.remove(key);
					stub.log(Level.DEBUG, "[remove-stub] reached 0 stubbed services for this key: " + key + ": removed from stubbed services table");
				}
				
				return;
			}
		}
		stub.log(Level.WARN, "[remove-stub] no entry found in the 'stubbedServicesTable' with key '" + key + "'");
	}
	
	/**
	 * Called by SessionEventSubscriber for session events; it logs only when the session actually
	 * had stubs.
	 */
	public static synchronized void clearSessionStubs(String sessionId)
	{
		String key = "session_" + sessionId;
		Hashtable removed = (Hashtable)stubTable.remove(key);
		if (removed != null)
			stub.log(Level.INFO, "Session expired: stubs for session with id " + sessionId + " cleared");		
	}
	
	public static synchronized void clearAll()
	{
		stubTable.clear();
		stub.log(Level.INFO, "All stubs cleared");		
	}
	
	public final void process(Iterator i, BaseService service, IData pipeline, ServiceStatus status) throws ServerException
	{
		// With stubbing disabled, no lookup is done and the call goes straight to the next
		// processor.
		if (stub.enabled)
		{
			Stub aStub = null;
			String serviceName = service.getNSName().getFullName();
			Hashtable table = null;
			
			// A session stub takes precedence over user and server stubs for the same service,
			// because later lookups run only while aStub is still null.
			Session ssn = InvokeState.getCurrentSession();
			if (ssn != null)
			{
				String sesKey = "session_" + ssn.getSessionID();
				if ((table = (Hashtable)stubTable.get(sesKey)) != null)
					aStub = (Stub)table.get(serviceName);
			}
			if (aStub == null)
			{
				User user = InvokeState.getCurrentUser();
				if (user != null)
				{
					String usrname = user.getName();
					String usrKey = "user_" + usrname;
					if ((table = (Hashtable)stubTable.get(usrKey)) != null)
						aStub = (Stub)table.get(serviceName);
				}
			}
			if ((aStub == null) && ((table = (Hashtable)stubTable.get("server")) != null))
				aStub = (Stub)table.get(serviceName);
				
			if (aStub != null)
			{
				switch (aStub.type)
				{
					case SERVICE: // check for recursive call not to enter endless loop
						// When the service already appears earlier in the call stack, no
						// substitution is made and the call continues unchanged.
						if (isRecursive(serviceName))
						{
							stub.init();
							stub.log(Level.DEBUG, String.format(logging.getMessage("st26"), serviceName));
						}
						else
						{
							String stubbedServiceName = aStub.getServiceName();
							if (stubbedServiceName != null)
							{
								IData stubData = aStub.getData();
								// Stub data is merged into the caller's pipeline before the
								// replacement service runs.
								if (stubData != null)
									IDataUtil.merge(stubData, pipeline);
								
								stub.init();
								stub.log(Level.DEBUG, String.format(logging.getMessage("st27"), serviceName, stubbedServiceName));
								
								// Reassigning service means the processor call at the end of this
								// method passes the replacement service down the chain instead of
								// the original.
								service = Namespace.getService(NSName.create(stubbedServiceName));
								
								if (service == null)
								{
									stub.init();
									throw new ServiceException(String.format(logging.getMessage("st28"), serviceName, stubbedServiceName));
								}
							}
						} // if recursive call - ends
						break;
						
					case PIPELINE:
						stub.init();
						stub.log(Level.DEBUG, String.format(logging.getMessage("st24"), serviceName));
						// The stored pipeline is merged in and returned without calling the rest
						// of the chain, so the real service never runs.
						IDataUtil.merge(aStub.getData(), pipeline);
						status.setReturnValue(pipeline);
						return;
						
					case EXCEPTION:
						Exception e = aStub.getException();
						stub.init();
						stub.log(Level.DEBUG, String.format(logging.getMessage("st25"), serviceName, e.getClass().getName()));
						// A ServerException is rethrown as it is; any other exception is wrapped
						// in a new ServerException.
						if (e instanceof ServerException)
							throw ((ServerException)e);
						else
							throw new ServerException(e);
							
					case DYNAMIC:
						if (aStub.getData() == null)
						{
							stub.init();
							throw new ServiceException(String.format(logging.getMessage("st30"), serviceName));
						}
						
						stub.init();
						stub.log(Level.DEBUG, String.format(logging.getMessage("st31"), serviceName));
						stub.log(Level.TRACE, aStub.getData().toString());
						
						IDataMap stubData = new IDataMap(aStub.getData());
						
						IData dynamicStubData = stubData.getAsIData("$dynamic-stub-data");
						if (dynamicStubData != null)
						{
							// The document resolved from the pipeline and the dynamic definition
							// is merged into the pipeline and returned; the rest of the chain is
							// skipped.
							IDataUtil.merge(stub.resolveDynamicStub(pipeline, dynamicStubData), pipeline);
							stub.init();
							stub.log(Level.TRACE, String.format(logging.getMessage("st34"), pipeline.toString()));
							
							status.setReturnValue(pipeline);
							return;
						}
						else
						{
							stub.init();
							throw new ServiceException(String.format(logging.getMessage("st32"), "$dynamic-stub-data"));
						}
						
					default: 
						stub.init();
						throw new ServerException(String.format(logging.getMessage("st35"), aStub.getClass().getName()));
				} // switch stub type - ends
			} // stub != null
		}
		// Reached when there is no stub, stubbing is disabled, or the stub is a SERVICE stub (with
		// or without substitution).
		if (i.hasNext())
			((InvokeChainProcessor)i.next()).process(i, service, pipeline, status);
	}
	
	/**
	 * Builds a document whose 'server' entry is always present but holds 'services' only when that
	 * scope exists, plus 'user' and 'session' arrays with one entry per scope key. Each service
	 * entry carries only the stub summary, not its data.
	 */
	public static synchronized IData listStubs()
	{
		IDataMap doc = new IDataMap();
		
		IDataMap serverScope = new IDataMap();		
		Hashtable servicesTable = null;		
		if ((servicesTable = (Hashtable)stubTable.get("server")) != null)
		{
			IData[] stubbedServices = new IData[servicesTable.size()];
			Set services = servicesTable.keySet();
			Iterator i = services.iterator();
			int k = 0;
			while (i.hasNext())
			{
				String serviceName = (String)i.next();
				stubbedServices[k] = IDataFactory.create();
				IDataMap entry = new IDataMap(stubbedServices[k]);
				entry.put("name", serviceName);
				// Server entries carry the scope on each service; user and session entries carry
				// it once at scope level.
				entry.put("scope", StubScope.SERVER.getValue());
				Stub stub = (Stub)servicesTable.get(serviceName);
				entry.put("stub", stub.toSummaryIData());
				k++;					
			}
			serverScope.put("services", stubbedServices);
		}
		
		doc.put("server", serverScope.getIData());
		
		Set keys = stubTable.keySet();
		Iterator i = keys.iterator();
		
		List userScopes = new ArrayList();
		List sessionScopes = new ArrayList();

		while (i.hasNext())
		{
			String key = (String)i.next();
			
			if (key.startsWith("user_"))
			{
				// Strips the 5-character 'user_' prefix, so 'user_admin' gives 'admin'.
				String userName = key.substring(5);
				IDataMap userScope = new IDataMap();
				userScope.put("name", userName);
				userScope.put("scope", StubScope.USER.getValue()); // i.e. 'user'

				servicesTable = (Hashtable)stubTable.get(key);
				IData[] stubbedServices = new IData[servicesTable.size()];
				Set services = servicesTable.keySet();
				Iterator j = services.iterator();
				int k = 0;
				while (j.hasNext())
				{
					String serviceName = (String)j.next();
					stubbedServices[k] = IDataFactory.create();
					IDataMap entry = new IDataMap(stubbedServices[k]);
					entry.put("name", serviceName);
					Stub stub = (Stub)servicesTable.get(serviceName);
					entry.put("stub", stub.toSummaryIData());
					k++;					
				}
				userScope.put("services", stubbedServices);
				
				userScopes.add(userScope.getIData());
			}
			if (key.startsWith("session_"))
			{
				// Strips the 8-character 'session_' prefix.
				String sessionId = key.substring(8);
				IDataMap sessionScope = new IDataMap();
				sessionScope.put("name", sessionId);
				sessionScope.put("scope", StubScope.SESSION.getValue()); // i.e. "session"

				servicesTable = (Hashtable)stubTable.get(key);
				IData[] stubbedServices = new IData[servicesTable.size()];
				Set services = servicesTable.keySet();
				Iterator j = services.iterator();

				int k = 0;
				while (j.hasNext())
				{
					String serviceName = (String)j.next();
					stubbedServices[k] = IDataFactory.create();
					IDataMap entry = new IDataMap(stubbedServices[k]);
					entry.put("name", serviceName);
					Stub stub = (Stub)servicesTable.get(serviceName);
					entry.put("stub", stub.toSummaryIData());
					k++;
				}
				sessionScope.put("services", stubbedServices);
				
				sessionScopes.add(sessionScope.getIData());
			}
		}
		
		IData[] userStubs = new IData[userScopes.size()];
		userStubs = (IData[])userScopes.toArray(userStubs);
		doc.put("user", userStubs);

		IData[] sessionStubs = new IData[sessionScopes.size()];
		sessionStubs = (IData[])sessionScopes.toArray(sessionStubs);
		doc.put("session", sessionStubs);
				
		return doc.getIData();
	}
	
	/**
	 * Matches scope against the lower-case values and throws ServiceException for any other value.
	 * Returns an empty document when no stub is found. The 'user' and 'ssnid' fields echo the
	 * arguments as passed, not the name taken from the current user or session.
	 */
	public static IData getStub(String serviceName, String scope, String user, String sessionId) throws ServiceException
	{
		IDataMap output = new IDataMap();
		
		String key = null;
		if (scope.equals(StubScope.SERVER.getValue()))
			key = "server";
		else if (scope.equals(StubScope.USER.getValue()))
		{
			if ((user != null) && !user.isEmpty())
				key = "user_" + user;
			else
				key = "user_" + InvokeState.getCurrentUser().getName();
		}
		else if (scope.equals(StubScope.SESSION.getValue()))
		{
			if ((sessionId != null) && !sessionId.isEmpty())
				key = "session_" + sessionId;				
			else
				key = "session_" + InvokeState.getCurrentSession().getSessionID();				
		}
		else
			throw new ServiceException("Unknown scope: " + scope + "; allowed values: " + StubScope.SERVER + ", " + StubScope.USER + ", " + StubScope.SESSION);

		Hashtable stubsRegistry = null;
		Stub stub = null;
		
		if ((stubsRegistry = (Hashtable)stubTable.get(key)) != null)
		{
			if ((stub = (Stub)stubsRegistry.get(serviceName)) != null)
			{
				output.put("name", serviceName);
				output.put("scope", scope);
				if ("user".equals(scope))
					output.put("user", user);
				if ("session".equals(scope))
					output.put("ssnid", sessionId);
				output.put("stub", stub.getIData());
			}
		}
		return output.getIData();
	}
	
	private static boolean isRecursive(String serviceName) 
	{ // true if the service occurs in the call stack before its last frame
		boolean isRecursive = false;
		InvokeState state = InvokeState.getCurrentState();
		Stack callStack = state.getCallStack();
		int foundAt = -1;
    
		// Scans from index 0 and stops at the first frame of the service. With a stack of size 3,
		// a match at index 0 gives true, while a match only at index 2 gives false.
		for (int i = 0; i < callStack.size(); i++) 
		{
			NSService svc = (NSService)callStack.elementAt(i);
			if (svc.getNSName().getFullName().equals(serviceName)) 
			{
				foundAt = i;
				break;
			}
		}
    
		if (foundAt >= 0) 
			isRecursive = ((foundAt < (callStack.size() - 1)) ? true : false);

		return isRecursive;
	}
	
	public StubRegistry(int hashSeed)
	{
		this.hashSeed = hashSeed;
	}
	
	/**
	 * The initial value is always replaced by the constructor argument.
	 */
	private int hashSeed = 67199;

	/**
	 * Outer table from scope key to inner Hashtable of service name to Stub.
	 */
	private static Hashtable stubTable = new Hashtable();
}
