/*
 * Serves as a match test rather than an ordering: compareTo returns 0 when a candidate Instruction
 * has the same nonzero ID, NS name and current path as the stored one, and 1 otherwise, never a
 * negative value.
 */
package iw.test.agent.coverage.stats;

final class ExactInstructionComparator implements Comparable
{
	private Instruction instruction = null;
	ExactInstructionComparator(StatsLookup outer, Instruction i )
	{
	instruction = i;
	}
	@Override
	public final int compareTo(Object o){
      Instruction componentInstr  = (Instruction)o;
      if (componentInstr == null) return 1;  
      if (componentInstr.instructionId == 0)  return 1;
      
      // match only instructions with the same ID
      if (componentInstr.instructionId != instruction.instructionId) 
    	   return 1;
  
    	  if( (componentInstr.nsName == null || componentInstr.nsName.equals("")))
  	    	   // no match 
  	    	   return 1;
      
  		  
	    	  // A null nsName on the stored instruction makes equals fail here, so every candidate
	    	  // is then rejected.
	    	  if( (componentInstr.nsName.equals(instruction.nsName) == false))
	    	   // no match 
	     		return 1;
	 
	     	
	     	  if( (componentInstr.currentPath  == null || componentInstr.currentPath.equals("")))
	  	    	   // no match 
	  	    	   return 1;
	     	  
	 	    	  if( (componentInstr.currentPath.equals(instruction.currentPath) == false))
	 	     	   // no match 
	 	    		  return 1;
	 	
      
 
   return 0;

  }
}
