/*
 * Matches a trace Instruction against a nested service call, returning 0 on a match and 1
 * otherwise. When the call came through an invoke, a match is an INVOKE or MAPINVOKE instruction
 * whose serviceName is the called service; otherwise it is an instruction whose nsName is the
 * caller's full name. A null instruction or an empty nsName never matches.
 */
package iw.test.agent.coverage.stats;

import com.wm.lang.ns.NSService;

final class InvokeServiceMatcher implements Comparable
{
    private NSService service;
    private boolean inMapInvoke;
    private NSService parentService;

    InvokeServiceMatcher(FlowCoverageListener listener, boolean inMapInvoke, NSService service, NSService parentService)
    {
        this.inMapInvoke = inMapInvoke;
        this.service = service;
        this.parentService = parentService;
    }

    @Override
    public final int compareTo(Object o)
    {
        Instruction other = (Instruction) o;

        if (other == null)
        {
            return 1;
        }

        if ( this.inMapInvoke && !"INVOKE".equals(other.flowType) && !"MAPINVOKE".equals(other.flowType))
        {
            return 1;
        }

        if (other.nsName == null || other.nsName.equals(""))
        {
            return 1;
        }

        if ( this.inMapInvoke &&
                (other.serviceName == null || other.serviceName.equals("")))
        {
            return 1;
        }

        if (this.inMapInvoke && !other.serviceName.equals(this.service.getNSName().getFullName()))
        {
            return 1;
        }
        else if (!this.inMapInvoke && !other.nsName.equals(this.parentService.getNSName().getFullName()))
        {
            return 1;
        }
        return 0;
    }
}
