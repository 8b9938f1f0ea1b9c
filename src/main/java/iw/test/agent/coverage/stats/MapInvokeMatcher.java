/*
 * Matches a recorded Instruction against the probe built in mapInvokeHandler, returning 0 only
 * when it is a MAPINVOKE and its nsName, service name and currentPath all equal the probe's, and 1
 * otherwise. The currentPath check keeps two map invokes of the same service in one flow apart
 * when their paths differ.
 */
package iw.test.agent.coverage.stats;

import com.wm.lang.ns.NSName;

final class MapInvokeMatcher implements Comparable
{
    private Instruction instruction;
    private NSName serviceName;

    MapInvokeMatcher(FlowCoverageListener listener, Instruction instruction, NSName serviceName)
    {
        this.instruction = instruction;
        this.serviceName = serviceName;
    }

    @Override
    public final int compareTo(Object o)
    {
        Instruction other = (Instruction) o;

        if (other == null)
        {
            return 1;
        }
        if  ( !"MAPINVOKE".equals(other.flowType) )
        {
            return 1;
        }

        if ( other.nsName == null || other.nsName.equals("")
                || !other.nsName.equals( this.instruction.nsName ) )
        {
            return 1;
        }

        if (other.serviceName == null || other.serviceName.equals("") || !( other.serviceName.equals(this.serviceName.getFullName()) ) )
        {
            return 1;
        }
        else if ( !other.currentPath.equals( this.instruction.currentPath ) )
        {
            return 1;
        }
        return 0;
    }
}
