/*
 * Phase constants for TraceNodeIterator: visit the node, pick the next child, drain that child's
 * subtree.
 */
package iw.test.agent.coverage.stats;

final class IterState {
    public static final int START = 1;
    public static final int CHILDREN = 2;
    public static final int END = 3;

    private static final int[] VALUES = new int[]{START, CHILDREN, END,};


}
