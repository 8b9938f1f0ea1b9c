/*
 * Builds coverage trees for flow services by walking their definitions from the current namespace
 * into TraceNode entries, one Instruction per step. collectElement and collectService recurse
 * through steps, maps and invoked services, and the code argument decides whether invoked flows
 * and services are expanded inline, attached to a separate top-level tree or left unexpanded.
 * toIData then sets child counts, executed-child counts and display text on each entry and
 * converts the tree. clearGlobal and clearSession empty the cache map wholly or for one session.
 * Session, factory, cache and store are fixed in the constructor.
 */
package iw.test.agent.cv.report;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowBranch;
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
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;

import iw.test.agent.coverage.stats.Bucket;
import iw.test.agent.coverage.stats.Instruction;
import iw.test.agent.coverage.stats.InstructionFactory;
import iw.test.agent.coverage.stats.StatsLookup;
import iw.test.agent.coverage.stats.TraceNode;
import service.test.agent.logging;

import java.text.Collator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

/**
 * Subclasses can reach session, nodeFactory and store because they are protected; cache stays
 * private to the two clear methods.
 */
public class CoverageService {

    /** The session. */
    protected Session session;

    /** The node factory. */
    protected InstructionFactory nodeFactory;

    /** The cache. */
    private ConcurrentMap cache;

    /** The store. */
    protected StatsLookup store;

    /**
     * Instantiates a new coverage service.
     */
    public CoverageService() {

        // Used only for the typed invoke entries in collectElement; every other entry comes from
        // static InstructionFactory methods.
        this.nodeFactory = new InstructionFactory();
        // Captured once, so putSessionInfo and clearSession refer to the session current on the
        // thread that built this object, not on the thread that later calls them.
        this.session = InvokeState.getCurrentSession();
        // Only clearGlobal and clearSession use this map: the first clears it, the second removes
        // one key.
        this.cache = Bucket.getBucket().getSessionMaps();
        // The store supplies the current session's recorded trace roots, which collectService and
        // collectElement search for an already-recorded parent node.
        this.store = new StatsLookup((byte) 0);


    }



    /**
     * Put session info.
     *
     * @param pipeline the pipeline
     */
    public final void putSessionInfo(IData pipeline) {
        // Writes into the caller's pipeline through the map wrapper; a null session fails before
        // anything is written, and a null user fails after ssnid has already been written.
        IDataMap map = new IDataMap(pipeline);

        map.put("ssnid", this.session.getSessionID());
        map.put("user", this.session.getUser().getName());

    }



    /**
     * Collect service.
     *
     * @param service the service
     * @param stats the stats
     * @param code the code
     * @param pStats the p stats
     */
    private void collectService(NSService service, TraceNode stats, int code, TraceNode pStats) {
        // Adds one entry for the service under stats, keyed by the path of stats. If the current
        // session's traces hold a matching node, that node's recorded children are expanded under
        // it by recursing into flow roots and supported services.
        TraceNode actual = stats;
        Instruction entry = InstructionFactory.forServiceWithPath(service, StatsLookup.keyOf(stats));
        // An empty result is the only case that does any work; if stats already holds an equal
        // entry, nothing is added and there is no recursion.
        List children = stats.findAll(new TraceNode(entry));
        if (children.size() == 0) {
            stats.addChild(entry);
            // eval is taken as the entry just added, which relies on addChild appending at the end
            // of children.
            TraceNode eval = (TraceNode) stats.children.get(stats.children.size() - 1);
            TraceNode parent = null;
            try {
                // The first current trace root for which findInAll returns a node wins; later
                // roots are not searched.
                List<TraceNode> traces = this.store.getCurrentNodes();
                for (TraceNode traceNode : traces) {
                    parent = traceNode.findInAll(eval);
                    if (parent != null) {
                        break;
                    }
                }
            } catch (ServiceException e) {
                // A failure to read the current traces counts as no match, so the method returns
                // after adding the entry without expanding it.
                parent = null;
            }
            if (parent != null) {
                // Each recorded child is looked up again by nsName in the current namespace, so
                // the expansion follows the service definitions as they now stand.
                for (TraceNode child : (List<TraceNode>) parent.children) {
                    String nsName = ((Instruction) child.element).nsName;
                    NSNode node = Namespace.current().getNode(NSName.create(nsName));
                    if ("ROOT".equals(((Instruction) child.element).flowType)) {
                        if (node instanceof com.wm.app.b2b.server.FlowSvcImpl) {
                            FlowSvcImpl flowsvc = (FlowSvcImpl) node;
                            FlowRoot flowRoot = flowsvc.getFlowRoot();
                            // With more than one child under eval the last child is the target,
                            // and with zero or one child eval itself is. For example, two children
                            // put the flow under children[1].
                            actual = (eval.children.size() > 1) ? (TraceNode) eval.children
                                    .get(eval.children.size() - 1) : eval;
                            collectElement(flowRoot, actual, code, pStats);
                        }
                    } else if (StatsLookup.isSupportedService(node)) {
                        actual = (eval.children.size() > 1) ? (TraceNode) eval.children
                                .get(eval.children.size() - 1) : eval;
                        // Nested services recurse into the same target node, so their entries take
                        // paths derived from it.
                        collectService((NSService) node, actual, code, pStats);
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Collect element.
     *
     * @param e the e
     * @param stats the stats
     * @param code the code
     * @param fStats the f stats
     */
    protected final void collectElement(FlowElement e, TraceNode stats, int code, TraceNode fStats) {
        // code 3 marks a start pass and code 1 an invoke pass. Any other value gives a full pass,
        // which also expands invoked flows and services inline. Each handled element appends one
        // entry to stats, and nested steps are placed under that newly appended last child.
        boolean start = (code == 3);
        boolean invoke = (code == 1);
        TraceNode entry = null;
        // A null flow type makes the string switch throw a NullPointerException.
        String type = e.getFlowType();

        switch (type) {
            // MAPINVOKE shares this branch and is cast to FlowInvoke, so elements of either type
            // must be FlowInvoke instances.
            case "INVOKE":
            case "MAPINVOKE":
                // A disabled invoke adds nothing, and its maps and target service are skipped.
                if (e.isEnabled()) {
                    stats.addChild(this.nodeFactory.forTypedElement(e));
                    FlowMap in;

                    // Input map steps and then output map steps are nested under the invoke entry
                    // just appended; disabled map steps are skipped.
                    if ((in = ((FlowInvoke) e).getInputMap()) != null) {
                        for (FlowElement node : in.getNodes()) {
                            if (node.isEnabled()) {
                                collectElement(node, (TraceNode) stats.children.get(stats.children.size() - 1), code,
                                        fStats);
                            }
                        }
                    }

                    FlowMap out;
                    if ((out = ((FlowInvoke) e).getOutputMap()) != null) {
                        for (FlowElement node : out.getNodes()) {
                            if (node.isEnabled()) {
                                collectElement(node, (TraceNode) stats.children.get(stats.children.size() - 1), code,
                                        fStats);
                            }
                        }
                    }

                    // The invoked service is resolved in the current namespace to choose how far
                    // it is expanded.
                    NSNode node = Namespace.current().getNode(((FlowInvoke) e).getService());
                    // Full pass with a flow target: the called flow's root is added beneath the
                    // invoke entry and its steps are walked inline under that root. With code 1 or
                    // 3 this block is skipped.
                    if ((node instanceof com.wm.app.b2b.server.FlowSvcImpl) && (!start) && (!invoke)) {
                        FlowRoot flowRoot = ((FlowSvcImpl) node).getFlowRoot();
                        TraceNode traceNode = (TraceNode) stats.children.get(stats.children.size() - 1);
                        traceNode.addChild(InstructionFactory.forElement(flowRoot));
                        // The root's direct steps get no isEnabled check at this level.
                        for (FlowElement node3 : flowRoot.getNodes()) {
                            collectElement(node3, (TraceNode) traceNode.children.get(traceNode.children.size() - 1),
                                    code, fStats);
                        }
                    } else {
                        // Start pass with a flow target: the root goes into fStats instead of
                        // under the invoke. An equal root already anywhere in fStats is reused, so
                        // a called flow's root is added once and later calls walk into the
                        // existing entry.
                        if ((node instanceof com.wm.app.b2b.server.FlowSvcImpl) && start) {
                            FlowRoot root = ((FlowSvcImpl) node).getFlowRoot();
                            Instruction inOut;
                            if ((entry = fStats.findInAll(new TraceNode(inOut = InstructionFactory.forElement(root))))
                                    == null) {
                                entry = fStats.addChild(inOut);
                            }

                            for (FlowElement node3 : root.getNodes()) {
                                collectElement(node3, entry, code, fStats);
                            }

                            // Returning here skips the service checks below.
                            return;
                        }

                        // Start pass with another supported service: an entry keyed by the invoke
                        // entry's path is added to fStats unless findByKey finds one that the
                        // comparator rates as 0.
                        if (StatsLookup.isSupportedService(node) && (start)) {
                            TraceNode traceNode = (TraceNode) stats.children.get(stats.children.size() - 1);
                            Instruction entry2 = InstructionFactory.forServiceWithPath((NSService) node,
                                    StatsLookup.keyOf(traceNode));
                            // The comparator returns 0 only when both instructions have
                            // instructionId -4, non-null equal nsName values and equal flowType
                            // values. Every other case, including a null operand, returns 1.
                            if ((entry = fStats.findByKey((Comparable<Instruction>) (other) -> {
                                if (other != null && entry2 != null) {
                                    if (other.instructionId != -4 || entry2.instructionId != -4) {
                                        return 1;
                                    }

                                    if (other.nsName != null && entry2.nsName != null) {
                                        if (!other.nsName.equals(entry2.nsName)) {
                                            return 1;
                                        }

                                        return !other.flowType.equals(entry2.flowType) ? 1 : 0;
                                    }

                                    return 1;
                                }

                                return 1;
                            })) == null) {
                                fStats.addChild(entry2);
                            }

                            return;
                        }

                        // Full pass with a supported non-flow service: its expansion is copied
                        // from a matching node already recorded in the current session's traces.
                        if ((StatsLookup.isSupportedService(node)) && (!start) && (!invoke)) {
                            TraceNode inOut = (TraceNode) stats.children.get(stats.children.size() - 1);
                            TraceNode parent = null;

                            try {


                                for (Iterator statIt = this.store.getCurrentNodes().iterator(); statIt
                                        .hasNext(); ) {
                                    TraceNode stat = (TraceNode) statIt.next();
                                    // The first current root with a match wins.
                                    parent = stat.findInAll(inOut);
                                    if (parent != null) {
                                        break;
                                    }
                                }
                            } catch (ServiceException ex) {
                                // Read failures count as no match, so the service is left
                                // unexpanded.
                                parent = null;
                            }

                            // Keyed by the invoke entry's path, so the service's entries sit under
                            // that invoke in the tree.
                            Instruction rService = InstructionFactory.forServiceWithPath((NSService) node,
                                    StatsLookup.keyOf(inOut));
                            if (parent != null) {
                                Iterator childIt = parent.children.iterator();

                                while (childIt.hasNext()) {
                                    TraceNode child = (TraceNode) childIt.next();
                                    String nsName = ((Instruction) child.element).nsName;
                                    NSNode node2 = Namespace.current().getNode(NSName.create(nsName));
                                    // For each recorded ROOT child, the service entry is added
                                    // again under inOut and that flow's root is walked into it, so
                                    // several ROOT children produce several service entries.
                                    if ("ROOT".equals(((Instruction) child.element).flowType)) {
                                        if (node2 instanceof FlowSvcImpl) {
                                            FlowRoot root = ((FlowSvcImpl) node2).getFlowRoot();
                                            inOut.addChild(rService);
                                            TraceNode iOStats = (TraceNode) inOut.children
                                                    .get(inOut.children.size() - 1);
                                            collectElement(root, iOStats, code, fStats);
                                        }
                                    } else {
                                        if (StatsLookup.isSupportedService(node2)) {
                                            // Other recorded supported services go through
                                            // collectService directly under inOut, which adds
                                            // nothing if an equal entry is already there.
                                            collectService((NSService) node2, inOut, code, fStats);
                                        }
                                    }
                                }
                            } else {
                                return;
                            }
                        }


                    }
                }

                // Reached only from the INVOKE and MAPINVOKE cases; the cases below do not fall
                // through into one another.
                return;
            case "MAPFOREACH": {
                // A for-each step gets no isEnabled check.
                FlowMapForEach forEach = (FlowMapForEach) e;
                stats.addChild(InstructionFactory.forMapForEach(forEach));
                FlowElement nodes[] = ((FlowMapForEach) e).getNodes();
                // The first child must be a FlowMap holding the loop's map steps, and an empty
                // node array throws ArrayIndexOutOfBoundsException. Only that first map is walked,
                // with no enabled filter.
                FlowElement[] innodes = ((FlowMap) nodes[0]).getNodes();

                for (int i = 0; i < innodes.length; ++i) {
                    collectElement(innodes[i], (TraceNode) stats.children.get(stats.children.size() - 1), code,
                            fStats);
                }

                return;
            }
            // Copy, delete and set are leaves: each adds one entry built from its parsed paths,
            // with no enabled check and no recursion.
            case "MAPCOPY":
                stats.addChild(InstructionFactory.forMapCopy((FlowMapCopy) e,
                        ((FlowMapCopy) e).getParsedFrom(), ((FlowMapCopy) e).getParsedTo()));
                return;
            case "MAPDELETE":
                stats.addChild(InstructionFactory.forMapDelete((FlowMapDelete) e,
                        ((FlowMapDelete) e).getParsedPath()));
                return;
            case "MAPSET":
                stats.addChild(InstructionFactory.forMapSet((FlowMapSet) e, ((FlowMapSet) e).getParsedPath()));
                return;
            default:
                // Any other type, including a flow root passed in from collectService, adds one
                // entry when enabled and recurses into its enabled children.
                if (e.isEnabled()) {
                    stats.addChild(InstructionFactory.forElement(e));

                    for (FlowElement node : e.getNodes()) {
                        if (node.isEnabled()) {
                            collectElement(node, (TraceNode) stats.children.get(stats.children.size() - 1), code,
                                    fStats);
                        }
                    }
                }


        }
    }

    /**
     * To IData.
     *
     * @param stats the stats
     * @return the IData
     */
    protected final IData toIData(TraceNode stats) {
        // Sets child counts and display text on every node the tree's iterator yields, then
        // converts the whole tree with getIData. Entries are changed in place, so the tree passed
        // in stays altered after the call.
        Iterator statsIt = stats.iterator();

        // The outer loop runs once: the inner loop drains the iterator and the return ends it.
        while (true) {
            while (statsIt.hasNext()) {
                TraceNode traceNode = ((TraceNode) statsIt.next());
                // For example, five nodes from getAllNodes, two of which have numberOfExecutions
                // above zero, give numberOfChildren 5 and numberOfExecutedChildren 2.
                List children = traceNode.getAllNodes();
                ((Instruction) traceNode.element).numberOfChildren = (long) children.size();
                long executed = 0L;

                for (Iterator childIt = children.iterator(); childIt.hasNext(); ) {
                    TraceNode sn = ((TraceNode) childIt.next());
                    if (((Instruction) sn.element).numberOfExecutions > 0) {
                        executed += 1;
                    }
                }

                ((Instruction) traceNode.element).numberOfExecutedChildren = executed;
                Namespace namespace = Namespace.current();
                String type = ((Instruction) traceNode.element).flowType;
                String fqn = ((Instruction) traceNode.element).nsName;
                String path = ((Instruction) traceNode.element).currentPath;
                // ROOT entries show their nsName and are renamed to type flow, so a later call on
                // the same tree no longer treats them as ROOT.
                if ("ROOT".equals(type)) {
                    ((Instruction) traceNode.element).text = ((Instruction) traceNode.element).nsName;
                    ((Instruction) traceNode.element).flowType = "flow";
                } else if ("service".equals(type)) {
                    ((Instruction) traceNode.element).text = ((Instruction) traceNode.element).serviceName;
                } else if (fqn != null) {
                    // A step inside a flow is labelled by resolving currentPath against the
                    // FlowRoot stored under the flow key of that service. A service that is not a
                    // flow shows its nsName instead.
                    NSNode node = namespace.getNode(NSName.create(((Instruction) traceNode.element).nsName));
                    String text;
                    if (node instanceof FlowSvcImpl) {
                        FlowSvcImpl flow = (FlowSvcImpl) node;
                        Object object = IDataUtil.get(flow.getValues().getCursor(), "flow");
                        if (object instanceof FlowRoot) {
                            FlowRoot rt = (FlowRoot) object;
                            // The last node on the path is the step itself; a null or empty result
                            // leaves text unchanged.
                            Object[] elems = (Object[]) (FlowPathInfo.current()).getPathNodes(rt, path);
                            if (elems != null && elems.length > 0) {
                                FlowElement elem = (FlowElement) elems[elems.length - 1];
                                // text starts as null, so a step that no branch labels, or a null
                                // label with no name or comment, falls back to the entry's
                                // flowType.
                                text = null;
                                // Steps other than the five map kinds get a label built from their
                                // name, their type label and their comment.
                                if (!(elem instanceof FlowMapInvoke) && !(elem instanceof FlowMapForEach) &&
                                        !(elem instanceof FlowMapCopy) && !(elem instanceof FlowMapDelete) &&
                                        !(elem instanceof FlowMapSet)) {
                                    String comment = elem.getComment();
                                    String name = elem.getName();
                                    boolean isName = name != null && name.length() > 0;
                                    boolean isComment = comment != null && comment.length() > 0;
                                    String type2 = elem.getFlowType();
                                    // generic step label; the last matching type wins
                                    String generic = null;
                                    // Type names are compared with the collator. RETRY and REPEAT
                                    // both give REPEAT, ROOT gives FLOW, and an unmatched type
                                    // leaves generic null.
                                    if (type2 != null) {
                                        if (equalsCollated(type2, "BRANCH")) {
                                            generic = "BRANCH";
                                        }
                                        if (equalsCollated(type2, "LOOP")) {
                                            generic = "LOOP";
                                        }
                                        if (equalsCollated(type2, "RETRY") || equalsCollated(type2, "REPEAT")) {
                                            generic = "REPEAT";
                                        }
                                        if (equalsCollated(type2, "SEQUENCE")) {
                                            generic = "SEQUENCE";
                                        }
                                        if (equalsCollated(type2, "INVOKE")) {
                                            generic = "INVOKE";
                                        }
                                        if (equalsCollated(type2, "MAP")) {
                                            generic = "MAP";
                                        }
                                        if (equalsCollated(type2, "EXIT")) {
                                            generic = "EXIT";
                                        }
                                        if (equalsCollated(type2, "ROOT")) {
                                            generic = "FLOW";
                                        }
                                    }
                                    String label;
                                    // Label precedence: a type that collates equal to message cv22
                                    // shows as itself, and a type equal to message cv23 shows that
                                    // message with the invoked service's full name. A branch shows
                                    // its switch, a loop its input array, and anything else the
                                    // generic label.
                                    if (equalsCollated(type2, logging.getMessage("cv22"))) {
                                        label = type2;
                                    } else if (logging.getMessage("cv23").equals(type2)) {
                                        label = logging.getMessage("cv23") + " ("
                                                + ((FlowInvoke) elem).getService().getFullName() + ")";
                                    } else if (elem instanceof FlowBranch) {
                                        String branchSwitch = ((FlowBranch) elem).getBranchSwitch();
                                        // A switch of /status gives on '/status'; a null switch
                                        // gives an empty label.
                                        label = branchSwitch == null ? "" : "on '" + branchSwitch + "'";
                                    } else if (elem instanceof FlowLoop) {
                                        String inArray = ((FlowLoop) elem).getInArray();
                                        label = inArray == null ? "" : "over '" + inArray + "'";
                                    } else {
                                        label = generic;
                                    }
                                    // For example, name check, label on '/status' and comment
                                    // validate give check: on '/status' (validate). With neither
                                    // name nor comment, the label alone is used.
                                    if (isName && isComment) {
                                        text = name + ": " + label + " (" + comment + ")";
                                    } else if (isName) {
                                        text = name + ": " + label;
                                    } else if (isComment) {
                                        text = label + " (" + comment + ")";
                                    } else {
                                        text = label;
                                    }
                                } else if (elem instanceof FlowMapInvoke) {
                                    FlowMapInvoke invoke = (FlowMapInvoke) elem;
                                    // Map steps are formatted from message patterns cv24 to cv28,
                                    // with the service, array or field names as arguments.
                                    text = String.format(logging.getMessage("cv24"), invoke.getService().getFullName());
                                } else if (elem instanceof FlowMapForEach) {
                                    FlowMapForEach forEach = (FlowMapForEach) elem;
                                    text = String.format(logging.getMessage("cv25"), forEach.getInarray());
                                } else if (elem instanceof FlowMapCopy) {
                                    FlowMapCopy copy = (FlowMapCopy) elem;
                                    String from = copy.getMapFrom();
                                    String to = copy.getMapTo();
                                    MapWmPathInfo mapPathForm = copy.getParsedFrom();
                                    // A parsed path deeper than zero replaces the raw mapping
                                    // string with its data name; otherwise the raw getMapFrom
                                    // value is kept.
                                    if (mapPathForm != null && mapPathForm.getPathDepth() > 0) {
                                        from = mapPathForm.getDataName();
                                    }

                                    MapWmPathInfo mapPathTo = copy.getParsedTo();
                                    if (mapPathTo != null && mapPathTo.getPathDepth() > 0) {
                                        to = mapPathTo.getDataName();
                                    }

                                    text = String.format(logging.getMessage("cv26"), from, to);
                                } else if (elem instanceof FlowMapSet) {
                                    FlowMapSet set = (FlowMapSet) elem;
                                    String field = set.getField();
                                    MapWmPathInfo mapPathSet = set.getParsedPath();
                                    // The same depth rule picks between the parsed data name and
                                    // the raw field for set and delete steps.
                                    if (mapPathSet != null && mapPathSet.getPathDepth() > 0) {
                                        field = mapPathSet.getDataName();
                                    }

                                    text = String.format(logging.getMessage("cv27"), field);
                                } else if (elem instanceof FlowMapDelete) {
                                    FlowMapDelete delete = (FlowMapDelete) elem;
                                    String field = delete.getField();
                                    MapWmPathInfo mapPathDelete = delete.getParsedPath();
                                    if (mapPathDelete != null && mapPathDelete.getPathDepth() > 0) {
                                        field = mapPathDelete.getDataName();
                                    }

                                    text = String.format(logging.getMessage("cv28"), field);
                                }

                                ((Instruction) traceNode.element).text = text != null ? text : ((Instruction) traceNode.element).flowType;
                            }
                        }
                    } else {
                        ((Instruction) traceNode.element).text = ((Instruction) traceNode.element).nsName;
                    }
                } else if ("package".equals(type)) {
                    // Reached only when nsName is null; entries of any other type with a null
                    // nsName keep their existing text.
                    String text = ((Instruction) traceNode.element).packageName;
                    ((Instruction) traceNode.element).text = text;
                }
            }

            // Conversion happens only after every node has been counted and labelled.
            return stats.getIData();
        }
    }

    /**
     * Equals collated.
     *
     * @param a the a
     * @param b the b
     * @return true, if successful
     */
    private static boolean equalsCollated(String a, String b) {
        // Two nulls are equal and one null against a string is unequal. Otherwise the strings
        // match when a default-locale Collator, with decomposition turned off, ranks them equal.
        // At the collator's default tertiary strength, case differences still make strings
        // unequal.
        Collator coll = null;
        int comparison = 0;
        if (a == null) {
            comparison = (b == null) ? 0 : -1;
        } else if (b == null) {
            comparison = 1;
        } else {
            coll = Collator.getInstance();
            coll.setDecomposition(Collator.NO_DECOMPOSITION);
            comparison = coll.compare(a, b);
        }
        return (comparison == 0);
    }

    /**
     * Checks if is system package.
     *
     * @param pkg the pkg
     * @return true, if is system package
     */
    static boolean isSystemPackage(com.wm.app.b2b.server.Package pkg) {
        // True only when the manifest property system_package is exactly yes, case-sensitive; a
        // missing property gives false. The package must have a manifest, or this line throws.
        Manifest man = pkg.getManifest();

        if (man.getProperties().getValue("system_package") == null) {
            return false;
        } else {
            return man.getProperties().getValue("system_package").equals("yes");
        }
    }

    /**
     * Clear status and results. We clear Global and Session
     * info.
     *
     * @param pipeline the pipeline
     */
    public final void clearGlobal(IData pipeline) throws ServiceException {

        // Session details are written before the try, so a failure there propagates without any
        // status entry.
        this.putSessionInfo(pipeline);

        IDataMap map = new IDataMap(pipeline);
        try {
            try {
                // The result is discarded and a ServiceException from this read is ignored, so
                // clearing goes ahead even when the nodes cannot be read.
                store.getAllSessionNodes();
            } catch (ServiceException e) {
            }
            // The message is written before the clear, so on failure the pipeline holds this
            // message together with status failure.
            map.put("$message", "Coverage data cleared (global)");
            // Removes every entry of the map, not only the entries for this session.
            this.cache.clear();
            map.put("status", "success");
        } catch (Exception e) {
            map.put("status", "failure");
            // Any other exception is recorded as failure and rethrown wrapped in a
            // ServiceException.
            throw new ServiceException(e);
        }


    }

    /**
     * Clear current.
     *
     * @param pipeline the pipeline
     */
    public final void clearSession(IData pipeline) throws ServiceException {

        // As in clearGlobal, session details are written outside the try and are not covered by
        // the failure status.
        this.putSessionInfo(pipeline);

        IDataMap map = new IDataMap(pipeline);
        try {
            try {
                // The result is discarded and a read failure is ignored, so the removal below
                // still runs.
                this.store.getCurrentNodes();
            } catch (ServiceException e) {
            }

            map.put("$message", "Coverage data cleared (session)");
            // Removes only the entry keyed by the Session captured at construction; if there is
            // none, the map is unchanged and status is still success.
            this.cache.remove(this.session);
            map.put("status", "success");
        } catch (Exception e) {
            map.put("status", "failure");
            throw new ServiceException(e);
        }

    }






}
