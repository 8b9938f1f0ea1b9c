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
    private FlowCoverageListener handlers = new FlowCoverageListener();
    //this maps session -> thread ID -> thread elements nodes
    private ConcurrentMap sessionMaps = new ConcurrentHashMap<Session, Map<Long, List>>();

    public final ConcurrentMap getSessionMaps() {
        return this.sessionMaps;
    }

    private Map threadMaps;
    private List threadElements;
    private Session session;
    private InvokeState invokeState;

    private TraceNode currentRoot;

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
        synchronized (Bucket.instance) {
            boolean startFlowRoot = false;
            boolean rootIsAppended = false;
            session = InvokeState.getCurrentSession();
            InvokeState.getCurrentUser();

            if (Config.getProperty(null, "iw.test.agent.config.coverage.enabled") == null || !Config.getProperty("iw.test.agent.config.coverage.enabled").equals("true") || session == null) {
                return;
            }

            //only sessions with coverage enabled are recorded
            if (session.get("iw.test.agent.config.coverage.session.enabled") == null || !((String) session.get("iw.test.agent.config.coverage.session.enabled")).equals("true"))
                return;

            invokeState = InvokeState.getCurrentState();
            long threadId = Thread.currentThread().getId();

            if (sessionMaps.containsKey(session) && (params).length == 3 && (params[0]) instanceof FlowState && ((FlowState) params[0]).toString().equals("index=1 depth=0") && (params[1]) instanceof FlowRoot && invokeState.getCallStack().size() < 2) {
                //first step of a top-level flow
                startFlowRoot = true;
            }

            if (sessionMaps.containsKey(session) && (params).length == 4 && (params[0]) instanceof Iterator && (params[1]) instanceof JavaService && (params[2]) instanceof IData && (params[3]) instanceof ServiceStatus && ((ServiceStatus) params[3]).isTopService() && invokeState.getCallStack().size() < 2) {
                //top-level Java service invocation
                rootIsAppended = true;
            }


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
                threadMaps = (Map) sessionMaps.get(session);

                if (threadMaps.containsKey(threadId) == false) {
                    threadElements = new ArrayList();
                    threadElements.add(currentRoot);
                    threadMaps.put(threadId, threadElements);
                } else {
                    threadElements = (List) threadMaps.get(threadId);
                    boolean isInitialRoot = threadElements.size() == 1 && ((TraceNode) threadElements.get(0)).children.size() == 0;
                    if ((startFlowRoot || rootIsAppended) && !isInitialRoot) {
                        threadElements.add(currentRoot);
                    }
                }

            }

            if (startFlowRoot) {
                ((FlowRoot) params[1]).getNSName();
            }

            //process incoming parameters
            Object[] fwParams = params;
            Bucket this_ = this;
            handlers = handlers.initialize();

            if (fwParams[0] instanceof FlowState && fwParams.length >= 3 && "start".equals(fwParams[2])) {
                this_.handlers.enterHandler.accept(fwParams);
            } else if (fwParams[0] instanceof FlowState && fwParams.length >= 3 && "end".equals(fwParams[2])) {
                this_.handlers.exitHandler.accept(fwParams);
            } else if (fwParams[0] instanceof FlowMapDelete) {
                this_.handlers.mapDeleteHandler.accept(fwParams);
            } else if (fwParams[0] instanceof FlowMapSet) {
                this_.handlers.mapSetHandler.accept(fwParams);
            } else if (fwParams[0] instanceof FlowMapCopy) {
                this_.handlers.mapCopyHandler.accept(fwParams);
            } else if (fwParams[0] instanceof FlowMapForEach && fwParams.length >= 5 && "start".equals(fwParams[4])) {
                this_.handlers.mapForEachHandler.accept(fwParams);
            } else if (fwParams[0] instanceof FlowMapForEach && fwParams.length >= 5 && "end".equals(fwParams[4])) {
                this_.handlers.mapForEachExitHandler.accept(fwParams);
            } else if (fwParams[0] instanceof FlowMapInvoke && fwParams.length >= 4 && "start".equals(fwParams[3])) {
                this_.handlers.mapInvokeHandler.accept(fwParams);
            } else if (fwParams[0] instanceof FlowMapInvoke && fwParams.length >= 4 && "end".equals(fwParams[3])) {
                this_.handlers.mapInvokeExitHandler.accept(fwParams);
            } else if (fwParams.length == 4 && fwParams[0] instanceof Iterator && fwParams[1] instanceof BaseService && fwParams[2] instanceof IData && fwParams[3] instanceof ServiceStatus) {
                this_.handlers.serviceHandler.accept(fwParams);
            }
        }
    }
}
