/*
 * Entry point for coverage events. on() drops an event unless coverage is switched on in the
 * server configuration and also on the current session. It then makes sure the session's thread
 * entry exists, decides whether the event opens a new top-level run, and hands the parameters to
 * one handler of the listener, chosen by their types and phase string. StatsLookup reads the same
 * live map through getSessionMaps. All of this runs under one lock on the singleton, which also
 * guards the per-call fields below.
 */
package iw.test.agent.coverage.stats;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapForEach;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowState;
import com.wm.util.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Bucket {

    /*
       Singleton that collects the coverage events. sessionMaps maps a Session to a map of
       thread ID -> list of TraceNode roots. A new root is appended to a thread's list when a
       top-level flow or Java service starts, unless the thread only holds an empty root.
       Each event is dispatched to one of the listener's handlers based on its parameters.
    */

    private static volatile Bucket instance;
    /**
     * Listener whose handler fields receive the events. on replaces it with the result of
     * initialize before each dispatch.
     */
    private FlowCoverageListener handlers = new FlowCoverageListener();
    //this maps session -> thread ID -> thread elements nodes
    private ConcurrentMap sessionMaps = new ConcurrentHashMap<Session, Map<Long, List>>();

    /**
     * Returns the live map itself, so readers see roots that on adds later.
     */
    public final ConcurrentMap getSessionMaps() {
        return this.sessionMaps;
    }

    /**
     * These fields are scratch state for a single on call. They hold the values of the latest call
     * and are only meaningful inside the synchronized block.
     */
    private Map threadMaps;
    private List threadElements;
    private Session session;
    private InvokeState invokeState;

    private TraceNode currentRoot;

    /**
     * The volatile field lets the unsynchronized first check see a fully built instance. The
     * second check inside the lock stops two threads from each creating one.
     */
    public static Bucket getBucket() {
        //basic singleton creation, lazy based on DCL
        if (instance == null) {
            synchronized (Bucket.class) {
                if (instance == null) {
                    instance = new Bucket();
                }
            }
        }
        return instance;
    }

    public void on(Object... params) {
        // One lock for every session and thread serialises all events, so the shared scratch
        // fields cannot be overwritten halfway through a call.
        synchronized (Bucket.instance) {
            boolean startFlowRoot = false;
            boolean rootIsAppended = false;
            session = InvokeState.getCurrentSession();

            // The property must be exactly "true" (case-sensitive). With no current session there
            // is nothing to key the data on, so the event is dropped without touching any state.
            if (Config.getProperty(null, "iw.test.agent.config.coverage.enabled") == null || !Config.getProperty("iw.test.agent.config.coverage.enabled").equals("true") || session == null) {
                return;
            }

            //only sessions with coverage enabled are recorded
            if (session.get("iw.test.agent.config.coverage.session.enabled") == null || !((String) session.get("iw.test.agent.config.coverage.session.enabled")).equals("true"))
                return;

            invokeState = InvokeState.getCurrentState();
            long threadId = Thread.currentThread().getId();

            // The containsKey test means a session's very first event never sets this flag. That
            // is fine, because the entry created below already starts with an empty root. A call
            // stack of fewer than two entries limits this to a flow that no other service invoked.
            if (sessionMaps.containsKey(session) && params.length == 3 && params[0] instanceof FlowState && ((FlowState) params[0]).toString().equals("index=1 depth=0") && params[1] instanceof FlowRoot && invokeState.getCallStack().size() < 2) {
                //first step of a top-level flow
                startFlowRoot = true;
            }

            // Same rule for a Java service, recognised by the four-parameter shape and
            // isTopService.
            if (sessionMaps.containsKey(session) && params.length == 4 && params[0] instanceof Iterator && params[1] instanceof JavaService && params[2] instanceof IData && params[3] instanceof ServiceStatus && ((ServiceStatus) params[3]).isTopService() && invokeState.getCallStack().size() < 2) {
                //top-level Java service invocation
                rootIsAppended = true;
            }


            // On the first event for a session, the session entry, the thread list and an empty
            // container root are all created together. Under the lock no other on call can insert
            // first, so putIfAbsent stores this map.
            if (sessionMaps.containsKey(session) == false) {
                //session doesn't have entry yet
                currentRoot = new TraceNode(Instruction.createContainer());
                threadElements = new ArrayList();
                threadElements.add(currentRoot);
                threadMaps = new HashMap();
                threadMaps.put(threadId, threadElements);
                sessionMaps.putIfAbsent(session, threadMaps);
            } else {
                //session has an entry, just check and handle the thread ID
                currentRoot = new TraceNode(Instruction.createContainer());
                // A fresh root is built on every call, but it is kept only when a new thread entry
                // is made or a top-level start is appended.
                threadMaps = (Map) sessionMaps.get(session);

                if (threadMaps.containsKey(threadId) == false) {
                    threadElements = new ArrayList();
                    threadElements.add(currentRoot);
                    threadMaps.put(threadId, threadElements);
                } else {
                    threadElements = (List) threadMaps.get(threadId);
                    // A list holding one root with no children is the placeholder made when the
                    // thread was first seen, so a top-level start fills it instead of appending.
                    // For example, a new thread list is [empty]; the first flow start adds nothing
                    // and the flow's steps go into that root. The next top-level start finds size
                    // 1 with children, appends, and the list becomes size 2.
                    boolean isInitialRoot = threadElements.size() == 1 && ((TraceNode) threadElements.get(0)).children.size() == 0;
                    if ((startFlowRoot || rootIsAppended) && !isInitialRoot) {
                        threadElements.add(currentRoot);
                    }
                }

            }

            //process incoming parameters
            handlers = handlers.initialize();

            // The phase string sits at a different index per event type: 2 for FlowState, 4 for
            // loop steps, 3 for invoke steps. An event that matches no branch records nothing
            // beyond the root bookkeeping above.
            if (params[0] instanceof FlowState && params.length >= 3 && "start".equals(params[2])) {
                handlers.enterHandler.accept(params);
            } else if (params[0] instanceof FlowState && params.length >= 3 && "end".equals(params[2])) {
                handlers.exitHandler.accept(params);
            } else if (params[0] instanceof FlowMapDelete) {
                handlers.mapDeleteHandler.accept(params);
            } else if (params[0] instanceof FlowMapSet) {
                handlers.mapSetHandler.accept(params);
            } else if (params[0] instanceof FlowMapCopy) {
                handlers.mapCopyHandler.accept(params);
            } else if (params[0] instanceof FlowMapForEach && params.length >= 5 && "start".equals(params[4])) {
                handlers.mapForEachHandler.accept(params);
            } else if (params[0] instanceof FlowMapForEach && params.length >= 5 && "end".equals(params[4])) {
                handlers.mapForEachExitHandler.accept(params);
            } else if (params[0] instanceof FlowMapInvoke && params.length >= 4 && "start".equals(params[3])) {
                handlers.mapInvokeHandler.accept(params);
            } else if (params[0] instanceof FlowMapInvoke && params.length >= 4 && "end".equals(params[3])) {
                handlers.mapInvokeExitHandler.accept(params);
            } else if (params.length == 4 && params[0] instanceof Iterator && params[1] instanceof BaseService && params[2] instanceof IData && params[3] instanceof ServiceStatus) {
                handlers.serviceHandler.accept(params);
            }
        }
    }
}
