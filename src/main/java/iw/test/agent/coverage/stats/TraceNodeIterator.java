/*
 * Each child's subtree is walked by that child's own iterator, so nesting grows with tree depth.
 * The work happens in hasNext, which advances and stores the node; next only returns the stored
 * node.
 */
package iw.test.agent.coverage.stats;

import java.util.Iterator;

// walks the node itself first, then the subtree of each child in order
final class TraceNodeIterator implements Iterator {
    private TraceNode root;
    private TraceNode current;
    private int state;
    private Iterator childIterator;
    private Iterator nodeIterator;


    public TraceNodeIterator(TraceNode root) {
        this.root = root;
        this.state = IterState.START;
        this.childIterator = root.children.iterator();
    }

    /**
     * Each call moves forward, so calling it twice without next skips a node. For example, the
     * second call in a row moves past the root to the first child.
     */
    public final boolean hasNext() {
        if (this.state == IterState.START) {
            this.current = this.root;
            this.state = IterState.CHILDREN;
            return true;
        } else if (this.state == IterState.CHILDREN) {
            if (childIterator.hasNext()) {
                this.nodeIterator = ((TraceNode) childIterator.next()).iterator();
                this.state = IterState.END;
                return hasNext();
            }
            // State 0 is final; later calls fall to the last branch and return false.
            this.state = 0;
            return false;

        } else if (this.state == IterState.END) {

            if (this.nodeIterator.hasNext()) {
                this.current = (TraceNode) this.nodeIterator.next();
                return true;
            }
            this.current = null;
            this.state = IterState.CHILDREN;
            return hasNext();
        } else {
            return false;
        }
    }

    public final void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the node chosen by the latest hasNext. Before any hasNext it returns null.
     */
    public final Object next() {
        return this.current;
    }
}
