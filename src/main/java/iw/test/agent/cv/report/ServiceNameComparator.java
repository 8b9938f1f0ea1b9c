/*
 * Sorts services by full namespace name, ignoring case, giving the order of services under each
 * package in the report.
 */
package iw.test.agent.cv.report;

import com.wm.lang.ns.NSService;

import java.util.Comparator;

final class ServiceNameComparator implements Comparator {
    public final int compare(Object serviceNode1, Object serviceNode2) {
        NSService service1 = (NSService) serviceNode1;
        NSService service2 = (NSService) serviceNode2;
        return (service1.getNSName().getFullName().compareToIgnoreCase(service2.getNSName().getFullName()));
    }
}
