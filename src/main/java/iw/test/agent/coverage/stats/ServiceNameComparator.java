/*
 * Matches an Instruction whose nonempty NS name equals the full NS name of the stored service,
 * returning 0, and 1 for anything else including null; ID and path are ignored.
 */
package iw.test.agent.coverage.stats;

import com.wm.lang.ns.NSService;

final class ServiceNameComparator implements Comparable
{
	private NSService service = null;
	ServiceNameComparator(FlowUtils outer, NSService s )
	{
	service = s;
	}
	@Override
	public final int compareTo(Object o){
      Instruction componentInstr  = (Instruction)o;
      if (componentInstr == null) return 1;        
    	  if( (componentInstr.nsName == null || componentInstr.nsName.equals("")))
    	   // no match 
    	   return 1;
      
      if ((componentInstr.nsName.equals(this.service.getNSName().getFullName()) == false) ) 
     	   // no match 
    	  return 1;
      
      
 
   return 0;

  }
}
