/*
 * Read and write access to the coverage trees that Bucket collects for one session. The byte
 * constructor captures the current session and Bucket's live session map. currentNode picks the
 * thread's newest root, and enterRecord and recordUnder append instructions beneath an open parent
 * or that root. The matcher factories build Comparable keys for TraceNode's search methods, and
 * the list methods flatten the roots of one session or of all sessions.
 */
package iw.test.agent.coverage.stats;

import com.softwareag.is.metadata.assets.ns.CServiceAsset;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SpecService;
import com.wm.lang.ns.NSService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public final class StatsLookup {
    //this maps session -> thread ID -> thread elements nodes
    private ConcurrentMap sessionNodes;
    private Session session;

    public StatsLookup() {
    }

    /**
     * Binds the lookup to the session current at construction time, so every later call reads that
     * session's entry.
     */
    public StatsLookup(byte placeHolder) {
        this.session = InvokeState.getCurrentSession();
        this.sessionNodes = Bucket.getBucket().getSessionMaps();
    }

    /**
     * Key for TraceNode.findByKey or findActiveByKey that matches by instructionId.
     */
    protected final Comparable indexMatcher(int index) {
        return new IndexMatcher(index);
    }


    protected final Comparable prefixMatcher(Instruction target) {
        return new PrefixInstructionComparator(this, target);
    }

    protected final Comparable keyMatcher(Instruction target) {
        return new ExactInstructionComparator(this, target);
    }

    /**
     * True for Java services, NSServices whose service type is "AdapterService", CServiceAsset and
     * SpecService objects.
     */
    public static boolean isSupportedService(Object elem) {
        return (elem instanceof JavaService) ||
                (elem instanceof NSService && (((NSService) elem).getServiceType()).getType().equals("AdapterService")) ||
                (elem instanceof CServiceAsset) ||
                (elem instanceof SpecService);
    }

    /**
     * The parent is looked up only among the open nodes on the thread root's active stack, newest
     * first, by element equality. If it is not open, recordUnder attaches the instruction directly
     * to the root.
     */
    protected final void enterRecord(Instruction parent, Instruction instruction, boolean pushToStack, boolean checkLineStatus) {
        TraceNode currentNode = currentNode();
        TraceNode root = currentNode.findActive(new TraceNode(parent));
        recordUnder(root, instruction, pushToStack, checkLineStatus);
    }

    /**
     * Pushes go to currentNode's stack, because addChildAndMaybePush only pushes onto a node with
     * no parent.
     */
    protected final void recordUnder(TraceNode root, Instruction instruction, boolean pushToStack, boolean checkLineStatus) {
        TraceNode currentNode = currentNode();

        if (root != null) {
            //easy case.. find parent, append and mark if necessary
            TraceNode alreadyFlagged = null;
            // With checkLineStatus false, an instruction equal to one already anywhere in root's
            // subtree (root included) is not added again. With true, every call appends a new
            // child.
            if (!checkLineStatus) {
                alreadyFlagged = root.findLast(new TraceNode(instruction));
            }
            if (alreadyFlagged == null) {
                root.addChildAndMaybePush(instruction, currentNode, pushToStack);
            }
        } else {
            //treat the root
            currentNode.addChildAndMaybePush(instruction, currentNode, pushToStack);
        }
    }

    /**
     * Returns the last root in this thread's list, which is the one for the latest top-level run.
     * Returns null when there is no map, no session or thread entry, an empty list, or any
     * exception.
     */
    public final TraceNode currentNode() {
        try {
            if (sessionNodes != null && sessionNodes.get(this.session) != null) {
                Map candidateMap = (Map) sessionNodes.get(this.session);
                List threadCandidate;
                if ((threadCandidate = (List) candidateMap.get(Thread.currentThread().getId())) != null) {
                    if (threadCandidate.size() > 0) {
                        return (TraceNode) threadCandidate.get(threadCandidate.size() - 1);
                    }
                }
            }
        } catch (Exception anyException) {
            return null;
        }
        return null;
    }

    /**
     * Joins nsName and currentPath with a slash, so nsName "a:svc" with path "2/1" gives
     * "a:svc/2/1". Returns null if the node or either part is null.
     */
    public final static String keyOf(TraceNode current) {
        if (current != null && ((Instruction) current.element).nsName != null && ((Instruction) current.element).currentPath != null) {
            return ((Instruction) current.element).nsName + "/" + ((Instruction) current.element).currentPath;
        } else {
            return null;
        }
    }

    /**
     * All roots of every thread in this session, in the thread map's iteration order. Returns an
     * empty list when the session has no entry.
     */
    public final List getCurrentNodes() {
        List result = new ArrayList();
        Map candidateMap;
        if ((candidateMap = (Map) (sessionNodes.get(this.session))) == null) {
            return result;
        }
        for (Iterator iterator = candidateMap.keySet().iterator(); iterator.hasNext(); ) {
            for (Iterator iterator2 = ((List) candidateMap.get(iterator.next())).iterator(); iterator2.hasNext(); ) {
                TraceNode curr = (TraceNode) iterator2.next();
                result.add(curr);
            }
        }
        return result;

    }

    /**
     * Same flattening, done across every session in the map.
     */
    public final List getAllSessionNodes() {
        List result = new ArrayList();
        Session sessionToEnd;
        for (Iterator iterator = sessionNodes.keySet().iterator(); iterator.hasNext(); ) {
            sessionToEnd = (Session) iterator.next();
            Map candidateMap = (Map) sessionNodes.get(sessionToEnd);
            for (Iterator iterator1 = candidateMap.keySet().iterator(); iterator1.hasNext(); ) {
                for (Iterator iterator2 = ((List) candidateMap.get(iterator1.next())).iterator(); iterator2.hasNext(); ) {
                    TraceNode curr = (TraceNode) iterator2.next();
                    result.add(curr);
                }
            }
        }
        return result;
    }

}
