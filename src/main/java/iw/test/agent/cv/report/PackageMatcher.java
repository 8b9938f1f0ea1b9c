/*
 * Search key that returns 0 for a package record whose name, version and system flag match the
 * given Package, and 1 for anything else. The flowType must be "package" or null. Any null input
 * or missing field counts as no match.
 */
package iw.test.agent.cv.report;

import com.wm.app.b2b.server.Package;
import iw.test.agent.coverage.stats.Instruction;

final class PackageMatcher implements Comparable {

    private Package pkg = null;

    PackageMatcher(Package pkg) {
        this.pkg = pkg;
    }

    public final int compareTo(Object candidate) {
        //if any of the structures don't align just return directly
        Instruction candidateInstruction = (Instruction) candidate;
        if (candidateInstruction == null || this.pkg == null)
            return 1;
        if (candidateInstruction.packageName == null || candidateInstruction.packageVersion == null || candidateInstruction.systemPackage == null)
            return 1;
        if (candidateInstruction.flowType != null && !candidateInstruction.flowType.equals("package"))
            return 1;

        if (!candidateInstruction.packageName.equals(this.pkg.getName()))
            return 1;
        if (!candidateInstruction.packageVersion.equals(this.pkg.getVersion()))
            return 1;
        // The flag is compared as text, using the same "true"/"false" form that reportCoverage
        // stores.
        if (!candidateInstruction.systemPackage.equals(Boolean.toString(CoverageReporter.isSystemPackage(this.pkg))))
            return 1;

        //everything matches
        return 0;

    }
}
