/*
 * Search key that returns 0 only for a non-null Instruction whose non-zero instructionId equals
 * the index, and 1 otherwise.
 */
package iw.test.agent.coverage.stats;

final class IndexMatcher implements Comparable {

    private int index;

    IndexMatcher(int index) {
        this.index = index;
    }

    public final int compareTo(Object candidate) {
        Instruction other = (Instruction) candidate;
        if (other != null && other.instructionId != 0 && (other.instructionId == this.index)) {
            return 0;
        } else {
            return 1;
        }
    }

}
