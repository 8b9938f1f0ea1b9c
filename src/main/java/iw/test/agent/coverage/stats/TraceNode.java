/*
 * Tree of recorded steps, where each node wraps an IDataCodable element. Every node keeps
 * allNodes, a flat list of itself plus each descendant in the order it was added, and registerNode
 * maintains it by walking up the parent chain. Because of this, the find methods scan a whole
 * subtree without recursion. Only a node without a parent uses activeStack, which holds the steps
 * that are still open. getIData and setIData convert the tree to and from nested IData, with
 * children under "executionItem". Iteration is pre-order through TraceNodeIterator.
 */
package iw.test.agent.coverage.stats;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public final class TraceNode implements IDataCodable, Iterable<TraceNode> {
    /**
     * Node equality and every find method compare this element with equals.
     */
    public IDataCodable element;
    private TraceNode parent;
    public List children;
    private Class elementClass;
    /**
     * Created only by the element constructor; setIData does not rebuild it.
     */
    private transient Stack activeStack;
    /**
     * This node first, then descendants in insertion order at any depth.
     */
    private List allNodes;

    /**
     * Leaves every field null. setIData fills element, children and allNodes, and needs
     * elementClass set first.
     */
    public TraceNode() {

    }

    public TraceNode(IDataCodable element) {
        this.element = element;
        this.children = new LinkedList();
        this.allNodes = new LinkedList();
        this.allNodes.add(this);
        this.activeStack = new Stack();
    }

    private boolean isRoot() {
        return this.parent == null;
    }

    public final void setElementClass(Class elementClz) {
        this.elementClass = elementClz;
    }

    /**
     * Instantiates elementClass through its no-argument constructor. Returns null if the class is
     * unset or cannot be instantiated.
     */
    private IDataCodable newElement() {
        try {
            return (IDataCodable) this.elementClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the element's fields into a fresh IData. A node with children also gets an array of
     * their IData, built recursively, under "executionItem"; a leaf has no such key. For example,
     * a root with two leaf children becomes its own fields plus executionItem=[child1, child2].
     */
    @Override
    public final IData getIData() {
        IData result = IDataFactory.create();
        IDataCursor resultCursor = result.getCursor();
        IDataUtil.merge(this.element.getIData(), result);
        if (children.size() == 0) {
            resultCursor.destroy();
            return result;
        }
        IData[] childrenLocal = new IData[this.children.size()];

        for (int i = 0; i < childrenLocal.length; i++) {
            TraceNode curr = (TraceNode) children.get(i);
            childrenLocal[i] = curr.getIData();
        }
        IDataUtil.put(resultCursor, "executionItem", childrenLocal);
        resultCursor.destroy();
        return result;
    }

    /**
     * Rebuilds this node and its whole subtree from data. Each child's element class is taken from
     * this node.
     */
    @Override
    public final void setIData(IData data) {
        IDataCursor resultCursor = data.getCursor();
        this.element = newElement();
        this.element.setIData(data);
        this.children = new LinkedList();
        this.allNodes = new LinkedList();
        this.allNodes.add(this);
        IDataCursor cursor = data.getCursor();
        IData[] childrenLocal = null;
        // A missing or empty "executionItem" array leaves the node as a leaf.
        if ((childrenLocal = IDataUtil.getIDataArray(cursor, "executionItem")) != null && childrenLocal.length != 0) {
            for (int ix = 0; ix < childrenLocal.length; ix++) {
                IData currData = childrenLocal[ix];
                IDataCodable columnElement = newElement();
                columnElement.setIData(currData);
                TraceNode curr = new TraceNode(columnElement);
                // The parent link has to exist before the recursive setIData, so that
                // grandchildren registered there reach this node's and its ancestors' allNodes.
                curr.parent = this;
                //add the current into the list of child nodes
                this.children.add(curr);
                this.registerNode(curr);
                // Set before recursing, because the child's setIData calls newElement.
                curr.setElementClass(this.elementClass);
                curr.setIData(childrenLocal[ix]);
            }
            cursor.destroy();
            resultCursor.destroy();
            return;
        }
        cursor.destroy();
        resultCursor.destroy();
    }

    /**
     * Appends without touching any active stack; the report tree is built this way.
     */
    public final TraceNode addChild(IDataCodable child) {
        TraceNode appendedChild = new TraceNode(child);
        appendedChild.parent = this;
        this.children.add(appendedChild);
        //register the node with this node and all its ancestors
        registerNode(appendedChild);
        return appendedChild;
    }

    /**
     * The child is attached under this node, but the push goes onto root's stack, and only when
     * root has no parent. That lets the open-step stack live on the tree root while children
     * attach at any depth.
     */
    public final TraceNode addChildAndMaybePush(IDataCodable child, TraceNode root, boolean pushToStack) {
        TraceNode appendedChild = new TraceNode(child);
        appendedChild.parent = this;
        this.children.add(appendedChild);
        //register the node with this node and all its ancestors
        registerNode(appendedChild);
        if (root != null && root.isRoot()) {
            if (pushToStack) {
                root.activeStack.push(appendedChild);
            }
        }

        return appendedChild;
    }

    /**
     * Does nothing on a non-root node or on an empty stack.
     */
    public final void pop() {
        if (this.isRoot() && !this.activeStack.isEmpty()) {
            this.activeStack.pop();
        }

    }

    @Override
    public final String toString() {
        return "Element [element=" + this.element.toString() + "]";

    }

    /**
     * Compares only elements, not parent or children, so nodes for equal instructions at different
     * places in a tree are equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        if (obj instanceof TraceNode) {
            TraceNode otherNode = (TraceNode) obj;
            if (this.element == null) {
                if (otherNode.element != null) {
                    return false;
                }
            } else if (!this.element.equals(otherNode.element)) {
                return false;
            }
            return true;
        }

        return false;
    }


    /**
     * Adds node to the allNodes of this node and each ancestor. For example, a grandchild G added
     * under C, where C sits under R, goes into C's and R's lists.
     */
    private void registerNode(TraceNode node) {
        TraceNode curr = this;
        while (true) {
            curr.allNodes.add(node);
            if (curr.parent == null) {
                break;
            }
            curr = curr.parent;
        }

    }

    /**
     * Searches from the newest open node down and returns the most recently pushed match. On a
     * non-root node the size is 0, so it returns null.
     */
    public final TraceNode findActive(TraceNode child) {
        //only a root keeps an active stack
        int size = this.isRoot() ? this.activeStack.size() : 0;
        for (int i = size - 1; i >= 0; i--) {
            TraceNode curr = (TraceNode) this.activeStack.get(i);
            if (curr.element.equals(child.element))
                return curr;
        }
        return null;
    }

    /**
     * Returns the first node in allNodes, this node first, for which key.compareTo(element) is 0.
     */
    public final TraceNode findByKey(Comparable key) {
        for (TraceNode curr : (List<TraceNode>) allNodes) {
            if (key.compareTo(curr.element) == 0)
                return curr;
        }
        return null;
    }

    /**
     * Returns the earliest added node whose element equals the given one.
     */
    public final TraceNode findInAll(TraceNode child) {
        for (TraceNode curr : (List<TraceNode>) allNodes) {
            if (curr.element.equals(child.element))
                return curr;
        }
        return null;
    }

    /**
     * Scans allNodes backwards, so it returns the most recently added equal node.
     */
    public final TraceNode findLast(TraceNode child) {
        int size = this.allNodes.size();
        for (int i = size - 1; i >= 0; i--) {
            TraceNode curr = (TraceNode) this.allNodes.get(i);
            if (curr.element.equals(child.element))
                return curr;
        }
        return null;
    }

    /**
     * Returns every equal node in insertion order, or an empty list.
     */
    public final List findAll(TraceNode child) {
        List result = new ArrayList();
        for (TraceNode curr : (List<TraceNode>) allNodes) {
            if (curr.element.equals(child.element))
                result.add(curr);
        }
        return result;
    }

    /**
     * Like findActive, but with a key; newest first, and only on a root.
     */
    public final TraceNode findActiveByKey(Comparable key) {
        //only a root keeps an active stack
        int size = this.isRoot() ? this.activeStack.size() : 0;

        for (int i = size - 1; i >= 0; i--) {
            TraceNode curr = (TraceNode) this.activeStack.get(i);
            if (key.compareTo(curr.element) == 0)
                return curr;
        }
        return null;
    }


    @Override
    public Iterator<TraceNode> iterator() {
        return new TraceNodeIterator(this);
    }

    public final List getAllNodes() {
        return this.allNodes;
    }


    /**
     * Returns the live stack for a root and null for any other node.
     */
    public final Stack getActiveStack() {
        return this.isRoot() ? this.activeStack : null;
    }


}
