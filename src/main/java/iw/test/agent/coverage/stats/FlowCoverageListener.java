/*
 * Builds a coverage trace tree of flow-service execution from a set of callbacks. Each callback is
 * a Consumer that receives an Object[] of runtime objects laid out at fixed positions. initialize
 * captures the current session, invoke state and session map and creates a fresh StatsLookup, so
 * it must run before any handler. Enter and service handlers turn the current flow element or
 * service into an Instruction pair, a key for the parent and a value for the child, attach it
 * under the StatsLookup's current TraceNode and push it onto that node's active stack; exit
 * handlers pop it again. Loop and retry steps get a ".$n" path suffix per pass so each pass is
 * recorded separately. Map steps are keyed by their map, or by the map's parent inside a for-each
 * or a non-STANDALONE map.
 */
package iw.test.agent.coverage.stats;

import ch.qos.logback.classic.Level;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.ExpressionEvaluator;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowLoop;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapForEach;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.FlowRetry;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.flow.FlowState;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

import service.test.agent.logging;

import java.lang.reflect.Method;
import java.util.Stack;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

public final class FlowCoverageListener
{
    /**
     * Session of the thread that called initialize; serviceHandler and enterHandler look it up in
     * sessionMap to decide whether to trace at all.
     */
    private Session session;
    /**
     * Invoke state captured in initialize; it supplies the call stack that separates top-level
     * from nested services, and the flow state text in every log line.
     */
    private InvokeState invokeState;
    private ConcurrentMap sessionMap;

    /**
     * Instance factory used for invoke and typed-element keys, while plain element, map and
     * service keys come from static InstructionFactory methods.
     */
    private InstructionFactory keyFactory;
    private FlowUtils flowUtils;
    /**
     * Owns the trace tree and its current node; it stays null until initialize replaces it with a
     * new StatsLookup.
     */
    private StatsLookup coverageState;

    public FlowCoverageListener()
    {
        keyFactory = new InstructionFactory();
        flowUtils = new FlowUtils();

        Consumer parentAccess = it->
        {
            FlowElement flowElement = (FlowElement) ((Object[]) it)[0];
            flowElement.getParent();
        };

        // Keys the invoke by its parent element; the value's currentPath is re-derived by
        // resolvePathIndex relative to that parent and the invoke.
        Consumer invokeHandler = it->
        {
            FlowInvoke flowInvoke = (FlowInvoke) ((Object[]) it)[0];
            FlowElement parent = flowInvoke.getParent();
            TraceNode node = coverageState.currentNode();
            Instruction invokeKey = InstructionFactory.forElement(parent);
            Instruction invokeValue = keyFactory.forInvoke(flowInvoke);
            invokeValue.currentPath = flowUtils.resolvePathIndex(invokeValue.currentPath, parent, flowInvoke);

            // Looks for the parent node anywhere in the tree, then for a child with the invoke's
            // ID; a repeat visit only refreshes the stored service name instead of entering a
            // second node.
            TraceNode parentNode = node.findInAll(new TraceNode(invokeKey));
            TraceNode invokeNode = parentNode != null
                    ? parentNode.findByKey(coverageState.indexMatcher(flowInvoke.getID())) : null;

            if (invokeNode == null)
            {
                coverageState.enterRecord(invokeKey, invokeValue, true, false);
            }
            else
            {
                ((Instruction) invokeNode.element).serviceName = flowInvoke.getService().getFullName();
            }

            // it[1] is the FlowState; its current element, not the invoke itself, supplies the
            // logged parent, type, ID and path.
            FlowState flowState = (FlowState) ((Object[]) it)[1];
            FlowElement current = flowState.current();
            logging.logMessage("iw.test.agent.coverage", Level.TRACE,
                    invokeState.getFlowState() + "; FlowInvoke: "
                            + current.getParent() + "|"
                            + current.getFlowType() + "|"
                            + current.getID() + "; index: "
                            + current.getNodeIndex()
                            + "; path: " + current.getNSName() + "/"
                            + flowInvoke.getService().getFullName()
                            + current.getPath()
                            + "; FlowPath: " + FlowPathInfo.current().createPath(current));
        };
    }

    /**
     * Binds the listener to the calling thread's session and invoke state and starts a new
     * StatsLookup; every handler reads these fields, and calling it again replaces the previous
     * tree.
     */
    protected final FlowCoverageListener initialize()
    {
        session = InvokeState.getCurrentSession();
        invokeState = InvokeState.getCurrentState();

        sessionMap = Bucket.getBucket().getSessionMaps();
        coverageState = new StatsLookup((byte) 0);
        return this;
    }

    /**
     * Records a map delete step; it[0] is the FlowMapDelete and it[2] its MapWmPathInfo.
     */
    protected Consumer mapDeleteHandler = it->
    {
        FlowMapDelete flowMapDelete = (FlowMapDelete) ((Object[]) it)[0];

        FlowElement parent;
        boolean flowMapDeleteInForeach = FlowUtils.isInsideForEach(flowMapDelete);

        Instruction mapDeleteKey;

        // A delete directly in a STANDALONE map and outside any for-each is keyed by that map; in
        // any other map mode, or inside a for-each, it is keyed one level higher by the map's
        // parent through the typed factory.
        if (flowMapDelete.getParent() instanceof FlowMap
                && ((FlowMap) flowMapDelete.getParent()).getMode().equals("STANDALONE")
                && !flowMapDeleteInForeach)
        {
            parent = flowMapDelete.getParent();
            mapDeleteKey = InstructionFactory.forElement(parent);
        }
        else
        {
            parent = flowMapDelete.getParent().getParent();
            mapDeleteKey = keyFactory.forTypedElement(parent);
        }

        MapWmPathInfo mapWmPathInfo = (MapWmPathInfo) ((Object[]) it)[2];
        Instruction mapDeleteValue = InstructionFactory.forMapDelete(flowMapDelete, mapWmPathInfo);
        // Entered with both flags false, unlike sequences, invokes and loops, which pass true and
        // are later popped by an exit handler.
        coverageState.enterRecord(mapDeleteKey, mapDeleteValue, false, false);

        logging.logMessage("iw.test.agent.coverage", Level.TRACE,
                invokeState.getFlowState() + "; FlowMapDelete: "
                        + flowMapDelete.getParent() + "|"
                        + flowMapDelete.getFlowType() + "|"
                        + flowMapDelete.getID()
                        + "; index: " + flowMapDelete.getNodeIndex()
                        + "; path: " + flowMapDelete.getNSName()
                        + FlowPathInfo.current().createPath(flowMapDelete)
                        + "; mapPath: " + mapWmPathInfo.getPathString());
    };

    /**
     * Same keying and recording as the delete handler; here the path info sits at it[3].
     */
    protected Consumer mapSetHandler = it->
    {
        FlowMapSet flowMapSet = (FlowMapSet) ((Object[]) it)[0];

        FlowElement parent;
        boolean flowMapSetInForeach = FlowUtils.isInsideForEach(flowMapSet);

        Instruction mapSetKey;

        if (flowMapSet.getParent() instanceof FlowMap
                && ((FlowMap) flowMapSet.getParent()).getMode().equals("STANDALONE")
                && !flowMapSetInForeach)
        {
            parent = flowMapSet.getParent();
            mapSetKey = InstructionFactory.forElement(parent);
        }
        else
        {
            parent = flowMapSet.getParent().getParent();
            mapSetKey = keyFactory.forTypedElement(parent);
        }

        // The map set's path info is at index 3, one further than the delete's.
        MapWmPathInfo mapWmPathInfo = (MapWmPathInfo) ((Object[]) it)[3];
        Instruction mapSetValue = InstructionFactory.forMapSet(flowMapSet, mapWmPathInfo);
        coverageState.enterRecord(mapSetKey, mapSetValue, false, false);

        logging.logMessage("iw.test.agent.coverage", Level.TRACE,
                invokeState.getFlowState() + "; FlowMapSet: "
                        + flowMapSet.getParent() + "|"
                        + flowMapSet.getFlowType() + "|"
                        + flowMapSet.getID()
                        + "; index: " + flowMapSet.getNodeIndex()
                        + "; path: " + flowMapSet.getNSName()
                        + FlowPathInfo.current().createPath(flowMapSet)
                        + "; mapPath: " + mapWmPathInfo.getPathString());
    };

    /**
     * Records a map copy only when its condition allows it; it[1] and it[2] are the source and
     * destination path infos, and it[3] is an Object[] whose third entry is the pipeline IData the
     * condition is evaluated against.
     */
    protected Consumer mapCopyHandler = it->
    {
        FlowElement parent;
        Instruction mapCopyKey;
        FlowMapCopy flowMapCopy = (FlowMapCopy) ((Object[]) it)[0];
        boolean flowMapCopyInForeach = FlowUtils.isInsideForEach(flowMapCopy);

        if (flowMapCopy.getParent() instanceof FlowMap
                && ((FlowMap) flowMapCopy.getParent()).getMode().equals("STANDALONE")
                && !flowMapCopyInForeach)
        {
            parent = flowMapCopy.getParent();
            mapCopyKey = InstructionFactory.forElement(parent);
        }
        else
        {
            parent = flowMapCopy.getParent().getParent();
            mapCopyKey = keyFactory.forTypedElement(parent);
        }

        try
        {
            Object[] stateValues = (Object[]) ((Object[]) it)[3];
            IData idataCursor =  (IData) stateValues[2];

            String condition = flowMapCopy.getCondition();
            boolean conditionDisabled = flowMapCopy.isConditionDisabled();
            // Holds the evaluated condition only for the log line; a null or disabled condition
            // skips evaluation, leaves this false, and the copy is still recorded.
            boolean result = false;

            // a copy whose enabled condition evaluates to false is not recorded
            if (condition != null && !conditionDisabled && !(result = ExpressionEvaluator.evalToBoolean(condition, idataCursor)))
            {
                logging.logMessage("iw.test.agent.coverage", Level.TRACE,
                        flowMapCopy.getFlowType() + "; "
                                + flowMapCopy.getNSName()
                                + "; " + FlowPathInfo.current().createPath(parent)
                                + "; condition : " + condition
                                + "; result : " + result);
                return;
            }
        }
        catch (Exception ex)
        {
            // Any failure while reading the state array or evaluating the condition drops the copy
            // without recording or logging it.
            return;
        }

        MapWmPathInfo mapWmPathInfoSrc = (MapWmPathInfo) ((Object[]) it)[1];
        MapWmPathInfo mapWmPathInfoDest = (MapWmPathInfo) ((Object[]) it)[2];
        Instruction mapCopyValue = InstructionFactory.forMapCopy(flowMapCopy, mapWmPathInfoSrc, mapWmPathInfoDest);
        coverageState.enterRecord(mapCopyKey, mapCopyValue, false, false);

        logging.logMessage("iw.test.agent.coverage", Level.TRACE,
                invokeState.getFlowState() + "; FlowMapCopy: "
                        + flowMapCopy.getParent() + "|"
                        + flowMapCopy.getFlowType() + "|"
                        + flowMapCopy.getID()
                        + "; index: " + flowMapCopy.getNodeIndex()
                        + "; path: " + flowMapCopy.getNSName()
                        + FlowPathInfo.current().createPath(flowMapCopy)
                        + "; mapPath: " + mapWmPathInfoSrc.getPathString()
                        + " -> " + mapWmPathInfoDest.getPathString());
    };

    /**
     * Rebuilds the for-each's Instruction and pops the current node only when the stack top equals
     * it, so an exit that does not match what mapForEachHandler pushed leaves the stack as it is.
     */
    protected Consumer mapForEachExitHandler = it->
    {
        FlowMapForEach flowMapForEach = (FlowMapForEach) ((Object[]) it)[0];

        Instruction mfe = InstructionFactory.forMapForEach(flowMapForEach);
        TraceNode node = coverageState.currentNode();

        if (!node.getActiveStack().isEmpty() && node.getActiveStack().peek().equals(new TraceNode(mfe)))
        {
            node.pop();
        }
    };

    /**
     * Only for-each steps whose parent is a STANDALONE map are entered and pushed; the pushed
     * for-each then becomes the key under which mapInvokeHandler places map invokes found inside
     * it.
     */
    protected Consumer mapForEachHandler = it->
    {
        FlowMapForEach flowMapForEach = (FlowMapForEach) ((Object[]) it)[0];

        if (flowMapForEach.getParent() instanceof FlowMap
                && ((FlowMap) flowMapForEach.getParent()).getMode().equals("STANDALONE"))
        {
            FlowElement parent = flowMapForEach.getParent();
            // it[2] and it[3] are the two path infos, used here only in the log line.
            MapWmPathInfo mapWmPathInfo1 = (MapWmPathInfo) ((Object[]) it)[2];
            MapWmPathInfo mapWmPathInfo2 = (MapWmPathInfo) ((Object[]) it)[3];
            Instruction mapForEachKey =  InstructionFactory.forElement(parent);

            Instruction mapForEachValue = InstructionFactory.forMapForEach(flowMapForEach);
            coverageState.enterRecord(mapForEachKey, mapForEachValue, true, false);

            logging.logMessage("iw.test.agent.coverage", Level.TRACE,
                    invokeState.getFlowState() + "; FlowMapForEach: "
                            + flowMapForEach.getParent() + "|"
                            + flowMapForEach.getFlowType() + "|"
                            + flowMapForEach.getID()
                            + "; index: " + flowMapForEach.getNodeIndex()
                            + "; path: " + flowMapForEach.getNSName()
                            + FlowPathInfo.current().createPath(flowMapForEach)
                            + "; mapPath: " + mapWmPathInfo1.getPathString()
                            + " -> " + mapWmPathInfo2.getPathString());
        }
    };


    /**
     * Rebuilds the map invoke's Instruction and pops only when the current stack top equals it.
     */
    protected Consumer mapInvokeExitHandler = it->
    {
        FlowMapInvoke flowMapInvoke = (FlowMapInvoke) ((Object[]) it)[0];

        Instruction mapInvokeInstruction = keyFactory.forInvoke(flowMapInvoke);
        FlowElement parent = flowMapInvoke.getParent();
        boolean elementInMapForeach = FlowUtils.isInsideForEach(flowMapInvoke);

        // Inside a for-each the path is resolved against the invoke's direct parent; elsewhere it
        // is the flow path of the element in the private "donor" field, read by reflection.
        if (elementInMapForeach)
        {
            mapInvokeInstruction.currentPath = flowUtils.resolvePathIndex(mapInvokeInstruction.currentPath, parent,flowMapInvoke);
        }
        else{
            FlowMapInvoke donor =  (FlowMapInvoke) FlowUtils.getDeclaredFieldValue(FlowMapInvoke.class, flowMapInvoke, "donor");
            String currentPath = FlowPathInfo.current().createPath(donor);
            mapInvokeInstruction.currentPath = currentPath;
        }

        TraceNode node = coverageState.currentNode();

        if (!node.getActiveStack().isEmpty() &&
                node.getActiveStack().peek().equals(new TraceNode(mapInvokeInstruction)))
        {
            node.pop();
        }
    };

    /**
     * Records a map invoke; it[0] is the FlowMapInvoke and it[1] the FlowState.
     */
    protected Consumer mapInvokeHandler = it->
    {
        FlowMapInvoke flowMapInvoke = (FlowMapInvoke) ((Object[]) it)[0];
        boolean elementInMapForeach = FlowUtils.isInsideForEach(flowMapInvoke);
        TraceNode node = coverageState.currentNode();

        // MapInvokeKey
        Instruction mapInvokeKey;
        // Although this is the value side of the record, its currentPath is what MapInvokeMatcher
        // compares to tell repeated map invokes apart.
        Instruction mapInvokeKeyJustForCurrentPath = keyFactory.forInvoke(flowMapInvoke);

        // Three keyings: a STANDALONE map outside a for-each keys by the map and takes its path
        // from the "donor" field; inside a for-each the grandparent is the for-each that
        // mapForEachHandler pushed; otherwise the grandparent is keyed through the typed factory.
        if (flowMapInvoke.getParent() instanceof FlowMap
                && ((FlowMap) flowMapInvoke.getParent()).getMode().equals("STANDALONE")
                && !elementInMapForeach)
        {
            FlowElement parent = flowMapInvoke.getParent();
            mapInvokeKey =  InstructionFactory.forElement(parent);
            FlowMapInvoke donor =  (FlowMapInvoke) FlowUtils.getDeclaredFieldValue(FlowMapInvoke.class, flowMapInvoke, "donor");
            String currentPath = FlowPathInfo.current().createPath(donor);
            mapInvokeKeyJustForCurrentPath.currentPath =  currentPath;
        }
        else
        {
            FlowElement parent = flowMapInvoke.getParent().getParent();
            if (elementInMapForeach)
            {
                FlowMapForEach flowMapForEach = (FlowMapForEach) parent;
                mapInvokeKey =  InstructionFactory.forMapForEach(flowMapForEach);
            }
            else
            {
                mapInvokeKey = keyFactory.forTypedElement(parent);
            }

            // Outside the STANDALONE case the path is resolved against the grandparent rather than
            // the direct map.
            mapInvokeKeyJustForCurrentPath.currentPath = flowUtils.resolvePathIndex(mapInvokeKeyJustForCurrentPath.currentPath, parent, flowMapInvoke);
        }

        NSName service = flowMapInvoke.getService();

        // calls that carry a service name as third argument are not recorded
        if (((Object[]) it)[0] instanceof FlowMapInvoke
                && ((Object[]) it)[1] instanceof FlowState
                && ((Object[]) it)[2] instanceof NSName)
        {
            return;
        }

        // The key node is searched with findActive, and the invoke beneath it with a matcher on
        // flow type, nsName, service and currentPath.
        TraceNode mapInvokeNode = null;
        TraceNode treeNode = node.findActive(new TraceNode(mapInvokeKey));

        MapInvokeMatcher matcher = new MapInvokeMatcher(this, mapInvokeKeyJustForCurrentPath, service);
        mapInvokeNode = treeNode != null? treeNode.findByKey(matcher) : null;

        // Without a match a new entry is entered and pushed, which mapInvokeExitHandler later
        // pops; with a match only its service name is refreshed.
        if (mapInvokeNode == null)
        {
            coverageState.enterRecord(mapInvokeKey, mapInvokeKeyJustForCurrentPath, true, false);
        }
        else
        {
            Instruction mapInvokeKey1 = (Instruction) mapInvokeNode.element;
            mapInvokeKey1.serviceName = flowMapInvoke.getService().getFullName();
        }

        // The logged details come from the FlowState's current element rather than the map invoke.
        FlowState flowState = (FlowState) ((Object[]) it)[1];
        FlowElement current = flowState.current();
        logging.logMessage("iw.test.agent.coverage", Level.TRACE,
                invokeState.getFlowState() + "; FlowMapInvoke: "
                        + current.getParent() + "|"
                        + current.getFlowType() + "|"
                        + current.getID() + "; index: "
                        + current.getNodeIndex()
                        + "; path: " + current.getNSName() + "/"
                        + flowMapInvoke.getService().getFullName()
                        + current.getPath()
                        + "; FlowPath: " + FlowPathInfo.current().createPath(current));
    };

    /**
     * Pops whatever entry matches the element being left; it[1] is the current flow path Stack,
     * whose top is that element, or null when the stack is empty.
     */
    protected Consumer exitHandler = it->
    {
        Stack currentFlowPath =(Stack) ((Object[]) it)[1];
        FlowElement flowElement =null;
        if (!currentFlowPath.empty())
        {
            flowElement = (FlowElement) currentFlowPath.peek();
        }

        TraceNode node;
        Instruction checkElement = null;

        // The key is rebuilt the way the entry side built it: map invokes resolve their path
        // against the map, or against the map's parent in non-STANDALONE maps; invokes resolve
        // against their parent; any other element uses its plain key.
        if (flowElement instanceof FlowMapInvoke)
        {
            FlowMapInvoke flowInvoke = (FlowMapInvoke) flowElement;
            checkElement = keyFactory.forInvoke(flowInvoke);
            FlowElement parent;

            if (flowElement.getParent() instanceof FlowMap
                    && ((FlowMap) flowElement.getParent()).getMode().equals("STANDALONE"))
            {
                parent = flowElement.getParent();
            }
            else
            {
                parent = flowElement.getParent().getParent();
            }

            checkElement.currentPath = flowUtils.resolvePathIndex(checkElement.currentPath, parent, flowElement);
        }
        else if (flowElement instanceof FlowInvoke)
        {
            FlowInvoke flowInvoke = (FlowInvoke) flowElement;
            checkElement = keyFactory.forInvoke(flowInvoke);
            FlowElement parent = flowElement.getParent();

            checkElement.currentPath = flowUtils.resolvePathIndex(checkElement.currentPath, parent, flowElement);
        }
        else
        {
            checkElement = InstructionFactory.forElement(flowElement);
        }

        node = coverageState.currentNode();

        // The common case: the exited element is on top and a single pop removes it.
        if (!node.getActiveStack().isEmpty() && node.getActiveStack().peek().equals(new TraceNode(checkElement)))
        {
            node.pop();
        }
        else
        {
            // unwind everything above the last occurrence of the exited element
            int ib = node.getActiveStack().lastIndexOf(new TraceNode(checkElement));
            // Example: with five active entries and the element last at index 2, max - ib is 3, so
            // node.pop runs three times for indexes 4, 3 and 2; if the element is absent, ib is -1
            // and nothing is popped.
            int max = node.getActiveStack().size();
            int b = 0;

            while (ib != -1 && b < (max - ib))
            {
                node.pop();
                b++;
            }
        }
    };

    /**
     * Places a called service in the tree; it[1] is the NSService being invoked, and the invoke
     * state's call stack tells whether it is top-level or nested.
     */
    protected Consumer serviceHandler = it->
    {
        if (sessionMap.get(session) == null)
        {
            return; // skip sessions that are not tracked
        }

        Stack callStack = invokeState.getCallStack();
        int size = callStack.size();

        // First case: the call stack holds one entry and both it and the called service are
        // supported.
        if (size == 1 && StatsLookup.isSupportedService(callStack.get(0))
                &&  StatsLookup.isSupportedService(((Object[]) it)[1]))
        {
            Instruction entryNodeHandle = InstructionFactory.forService((NSService) ((Object[]) it)[1]);
            NSService service = (NSService) ((Object[]) it)[1];

            TraceNode node = coverageState.currentNode();
            // With no current node there is no tree to attach to, so the call is ignored.
            if (node == null) return;

            TraceNode treeNode = node.findActiveByKey(flowUtils.createServiceNameComparator(service));

            // The top-level service is added and pushed only if no active node already carries its
            // name, so re-entering it does not duplicate the root.
            if (size == 1 && treeNode == null)
            {
                node.addChildAndMaybePush(entryNodeHandle, node, true);
            }
            else if (size > 1 && callStack.get(size - 1) instanceof NSService && callStack.get(size - 2) instanceof NSService)
            {
                NSService parentService = (NSService) callStack.get(size - 2);
                NSService currentService = (NSService) callStack.get(size - 1);
                Instruction invokeServiceHandle = InstructionFactory.forService(currentService);
                treeNode = node.findActiveByKey(flowUtils.createServiceNameComparator(parentService));

                if (treeNode != null)
                {
                    treeNode.addChildAndMaybePush(invokeServiceHandle, node, true);
                }
                else
                {
                    node.addChildAndMaybePush(invokeServiceHandle, node, true);
                }
            }
        }
        else if (size > 1 && StatsLookup.isSupportedService(((Object[]) it)[1])
                && callStack.get(size - 2) instanceof NSService)
        {
            NSService service = (NSService) ((Object[]) it)[1];
            NSService parentService = (NSService) callStack.get(size - 2);

            Instruction invSvc = InstructionFactory.forService(service);
            TraceNode node = coverageState.currentNode();
            if (node == null) return;

            TraceNode treeNode = null;

            // For a flow caller the matcher ties the caller to the called service; for a Java
            // service caller a name match on the caller is enough.
            if (!(parentService instanceof JavaService))
            {
                ServiceInvokeComparable comparator = new ServiceInvokeComparable(this, parentService, invSvc);
                treeNode = node.findActiveByKey(comparator);
            }
            else if (parentService instanceof JavaService)
            {
                treeNode = node.findActiveByKey(flowUtils.createServiceNameComparator(parentService));
            }

            if (treeNode != null)
            {
                // A child is added only if no node equal to this service exists anywhere under the
                // matched node.
                TraceNode childNode = treeNode.findInAll(new TraceNode(invSvc));

                if (childNode == null)
                {
                    // The child's currentPath is the matched node's key for flow callers, or the
                    // matched node's nsName for Java service callers.
                    if (!(parentService instanceof JavaService))
                    {
                        invSvc.currentPath = StatsLookup.keyOf(treeNode);
                    }
                    else if (parentService instanceof JavaService)
                    {
                        invSvc.currentPath = ((Instruction) treeNode.element).nsName;
                    }
                    coverageState.recordUnder(treeNode, invSvc, true, false);
                }
            }
            else
            {
                coverageState.recordUnder(treeNode, invSvc, true, false);
            }
        }
    };

    /**
     * Runs as a flow element starts; it[0] is the FlowState (passed on to handleRetry) and it[1]
     * the element. It covers three cases: the root of a top-level flow, the root of a flow called
     * from another service, and any nested element.
     */
    protected Consumer enterHandler = it->
    {
        FlowElement parent;
        FlowElement flowElement = (FlowElement) ((Object[]) it)[1];
        parent = flowElement.getParent();

        if (sessionMap.get(session) == null)
        {
            return; // skip sessions that are not tracked
        }

        TraceNode node = coverageState.currentNode();

        Stack callStack = invokeState.getCallStack();
        int size = callStack.size();

        // Root of the top-level flow: recorded only when its "start" state value is true, and only
        // once per instruction ID among active nodes.
        if (parent == null && flowElement.getFlowRoot().equals(flowElement) && size <= 1)
        {
            Values stateValues = flowElement.getStateValues();
            boolean start = stateValues.getBoolean("start");

            if (!start)
            {
                return;
            }

            Instruction startService = InstructionFactory.forElement(flowElement);
            TraceNode contains = node.findActiveByKey(coverageState.indexMatcher(startService.instructionId));

            if (contains == null)
            {
                node.addChildAndMaybePush(startService, node, true);
            }
        }
        else if (parent == null && flowElement.getFlowRoot().equals(flowElement)
                && size > 1)
        {
            Instruction startService = InstructionFactory.forElement(flowElement);
            NSService service = (NSService) callStack.get(size - 1);
            NSService mapinvokeFlowServ = (NSService) callStack.get(size - 2);
            // A caller that is not a supported service is treated as reached through an invoke, so
            // InvokeServiceMatcher looks for the invoke node naming this service instead of the
            // caller's own node.
            boolean inMapInvoke = !StatsLookup.isSupportedService(mapinvokeFlowServ);
            InvokeServiceMatcher matcher = new InvokeServiceMatcher(this, inMapInvoke, service, mapinvokeFlowServ);
            TraceNode parentNode = node.findActiveByKey(matcher);
            TraceNode contains = node.findActiveByKey(coverageState.indexMatcher(startService.instructionId));

            // The root is attached only under a matched node; without one, or if the ID is already
            // active, nothing is recorded.
            if (contains == null && parentNode != null)
            {
                parentNode.addChildAndMaybePush(startService, node, true);
            }
        }
        else
        {
            Object[] os = (Object[]) it;
            FlowElement child = flowElement;
            FlowElement parentElement = parent;
            Instruction parentInstruction = InstructionFactory.forElement(parentElement);
            Instruction childInstruction = child instanceof FlowInvoke ?
                    keyFactory.forInvoke((FlowInvoke) child) : InstructionFactory.forElement(child);

            // Sequences are entered and pushed only when their "start" state value is true.
            if(child instanceof FlowSequence)
            {
                Values stateValues = child.getStateValues();
                boolean start = stateValues.getBoolean("start");

                if (start)
                {
                    childInstruction.currentPath = flowUtils.resolvePathIndex(childInstruction.currentPath, parentElement, child);
                    coverageState.enterRecord(parentInstruction, childInstruction, true, false);
                }
            }
            else if (child instanceof FlowLoop || parentElement instanceof FlowLoop)
            {
                TraceNode currentNode = coverageState.currentNode();
                Instruction parentHandle = InstructionFactory.forElement(parentElement);
                Instruction childHandle;
                childHandle = child instanceof FlowInvoke ?
                        keyFactory.forInvoke((FlowInvoke) child) : InstructionFactory.forElement(child);

                childHandle.currentPath = flowUtils.resolvePathIndex(childHandle.currentPath, parentElement, child);
                int loopPosition = -1;
                int total = -1;

                if (child instanceof FlowLoop)
                {
                    // position and looplen are private FlowLoop fields read by reflection; either
                    // stays -1 when the field does not yield an Integer.
                    Object position = FlowUtils.getDeclaredFieldValue(FlowLoop.class, child, "position");
                    if (position instanceof Integer)
                    {
                        loopPosition = (int) position;
                    }

                    Object looplen = FlowUtils.getDeclaredFieldValue(FlowLoop.class, child, "looplen");
                    if (looplen instanceof Integer)
                    {
                        total = (int) looplen;
                    }

                    // each iteration gets its own path suffix
                    childHandle.currentPath = childHandle.currentPath + ".$" + loopPosition;
                    // Example: a loop whose path resolves to p, entering its third pass, has
                    // position 2 and handle p.$2; if p.$1 is still active, the current node is
                    // popped once, then p.$2 is entered and pushed unless it is already active.
                    Comparable comparable = coverageState.keyMatcher(childHandle);

                    if (loopPosition > 0) // remove previous node handler
                    {
                        int previousLoopPosition = loopPosition - 1;
                        Instruction previousChildHandle = InstructionFactory.forElement(child);
                        previousChildHandle.currentPath = flowUtils.resolvePathIndex(previousChildHandle.currentPath, parentElement, child);
                        previousChildHandle.currentPath = previousChildHandle.currentPath + ".$" + previousLoopPosition;
                        Comparable previousComparable = coverageState.keyMatcher(previousChildHandle);

                        TraceNode inCurrentNode = currentNode.findActiveByKey(previousComparable);
                        if (inCurrentNode != null)
                        {
                            currentNode.pop();
                        }
                    }

                    TraceNode inCurrentNode = currentNode.findActiveByKey(comparable);

                    if (inCurrentNode == null)
                    {
                        coverageState.enterRecord(parentHandle, childHandle, true, true);
                    }
                }
                else if (parentElement instanceof FlowLoop)
                {
                    // A loop's child goes under the active node found by prefixMatcher on the
                    // loop's handle, which is where the per-pass ".$n" entries sit, and only once
                    // per child ID there.
                    TraceNode inCurrentNode = currentNode.findActiveByKey(coverageState.prefixMatcher(parentHandle));

                    if (inCurrentNode != null)
                    {
                        TraceNode inChildNode = inCurrentNode.findByKey(coverageState.indexMatcher(childHandle.instructionId));

                        if (inChildNode == null)
                        {
                            inCurrentNode.addChildAndMaybePush(childHandle, currentNode, true);
                        }
                    }
                }
            }
            else if (child instanceof FlowRetry)
            {
               handleRetry(parentElement, child, os);
            }
            else if (parentElement instanceof FlowRetry)
            {
                handleRetry(parentElement, child, os);
            }
            else
            {
                // Any other element is keyed by its parent and entered and pushed with a path
                // resolved against that parent.
                childInstruction.currentPath = flowUtils.resolvePathIndex(childInstruction.currentPath, parentElement, child);
                coverageState.enterRecord(parentInstruction, childInstruction, true, false);
            }
        }

        logging.logMessage("iw.test.agent.coverage", Level.TRACE,
                invokeState.getFlowState() + "; FlowState: "
                        + flowElement.getParent() + "|"
                        + flowElement.getFlowType() + "|"
                        + flowElement.getID()
                        + "; index: " + flowElement.getNodeIndex()
                        + "; path: " + flowElement.getNSName()
                        + flowElement.getPath()
                        + "; FlowPathInfo: " + FlowPathInfo.current().createPath(flowElement));
    };

    /**
     * Gives retry steps a per-attempt ".$n" entry, the way loops get per-pass entries; os[0] is
     * the FlowState, whose pipeline and error state set the attempt number.
     */
    private void handleRetry(FlowElement parent, FlowElement child, Object[] os)
    {
        FlowState flowState;
        TraceNode currentNode = coverageState.currentNode();
        flowState = (FlowState) os[0];

        Instruction parentHandle = InstructionFactory.forElement(parent);
        Instruction childHandle;
        childHandle = child instanceof FlowInvoke ?
                keyFactory.forInvoke((FlowInvoke) child) : InstructionFactory.forElement(child);

        childHandle.currentPath = flowUtils.resolvePathIndex(childHandle.currentPath, parent, child);
        int retryPosition = -1;
        int retries = -1;


        if (child instanceof FlowRetry)
        {
            // count and retries are private FlowRetry fields read by reflection; when they are
            // equal the step is not recorded at all.
            Object position = FlowUtils.getDeclaredFieldValue(FlowRetry.class, child, "count");
            if (position instanceof Integer)
            {
                retryPosition = (int) position;
            }

            Object retry = FlowUtils.getDeclaredFieldValue(FlowRetry.class, child, "retries");
            if (retry instanceof Integer)
            {
                retries = (int) retry;
            }

            if (retryPosition == retries)
            {
                return;
            }

            IData pipeline = flowState.getPipeline();
            // A null $retries value in the pipeline marks a first attempt, which gets number 0
            // below.
            Object lastresult = IDataUtil.get(pipeline.getCursor(), "$retries");

            // try the two-argument shouldExit first, then the one-argument form
            Boolean exit = false;
            // If neither shouldExit signature is found or both throw, exit stays false.
            try
            {
                Method method = FlowState.class.getMethod("shouldExit", FlowElement.class, FlowState.class);
                exit = (Boolean) method.invoke(flowState, child, flowState);
            }
            catch (Exception ignored)
            {
                try
                {
                    Method method = FlowState.class.getMethod("shouldExit", FlowElement.class);
                    exit = (Boolean) method.invoke(flowState, child);
                }
                catch (Exception ignored1)
                {}
            }

            // Example: with retries 3 and an error set, the handle ends in .$4; with no exit,
            // nodes remaining, no error and no $retries in the pipeline, it ends in .$0; an exit
            // alone keeps the configured retries number.
            if (exit || !flowState.hasMoreNodes() || flowState.getError() != null)
            {
                if (!flowState.hasMoreNodes() || flowState.getError() != null)
                {
                    retries = retries + 1;
                }
            }
            else
            {
                retries = lastresult == null? 0: retries;
            }

            childHandle.currentPath = childHandle.currentPath + ".$" + retries;
            Comparable comparable = coverageState.keyMatcher(childHandle);

            // As with loops, if the previous attempt's entry is still active, the current node is
            // popped once before the new attempt is entered.
            if (retries > 0) // remove previous node handler
            {
                int previousRetryPosition = retries - 1;
                Instruction previousChildHandle = InstructionFactory.forElement(child);
                previousChildHandle.currentPath = flowUtils.resolvePathIndex(previousChildHandle.currentPath, parent, child);
                previousChildHandle.currentPath = previousChildHandle.currentPath + ".$" + previousRetryPosition;
                Comparable previousComparable = coverageState.keyMatcher(previousChildHandle);

                TraceNode inCurrentNode = currentNode.findActiveByKey(previousComparable);
                if (inCurrentNode != null)
                {
                    currentNode.pop();
                }
            }

            TraceNode inCurrentNode = currentNode.findActiveByKey(comparable);

            if (inCurrentNode == null)
            {
                coverageState.enterRecord(parentHandle, childHandle, true, true);
            }
        }
        else if (parent instanceof FlowRetry)
        {
            // A retry's child goes under the active node found by prefixMatcher on the retry's
            // handle, and only once per child ID there.
            TraceNode inCurrentNode = currentNode.findActiveByKey(coverageState.prefixMatcher(parentHandle));
            TraceNode inChildNode = inCurrentNode != null
                    ? inCurrentNode.findByKey(coverageState.indexMatcher(childHandle.instructionId)) : null;

            if (inChildNode == null)
            {
                coverageState.recordUnder(inCurrentNode, childHandle, true, false);
            }
        }
    }
}
