/*
 * Builds Instruction objects for each kind of flow step and for whole services. Static methods
 * cover steps whose data paths come from the caller or the element; the instance methods also look
 * up the invoked service name through the FlowUtils object created in the constructor.
 */
package iw.test.agent.coverage.stats;

import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapForEach;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSService;

public final class InstructionFactory
{	 private FlowUtils flowUtils = null;

 public InstructionFactory()
  {
		
		 flowUtils = new FlowUtils();
		
  }
 
 public static Instruction forElement(FlowElement flowelement){
	
	// No service name or map paths: only ID, type, NS name and path are recorded.
	return new Instruction(flowelement, null, null, null,null);
	
	
  }
 
 public static Instruction forMapDelete(FlowMapDelete flowelement, MapWmPathInfo mappathinfo){
		
		return new Instruction(flowelement, null, null, null,mappathinfo);
		
		
 }
 public static Instruction forMapSet(FlowMapSet flowelement, MapWmPathInfo mappathinfo){
		
		return new Instruction(flowelement, null, null, null,mappathinfo);
		
		
 }
 public static Instruction forMapCopy(FlowMapCopy flowelement, MapWmPathInfo mappathinfo_from, MapWmPathInfo mappathinfo_to){
		
		// The source path fills the from slot and the target path the to slot, so equals also
		// compares them.
		return new Instruction(flowelement, null, mappathinfo_from, mappathinfo_to,null);
		
		
 }
 public static Instruction forMapForEach(FlowMapForEach flowelement){
		
		// The for-each in-array and out-array paths fill the from and to slots.
		return new Instruction(flowelement, null, flowelement.getInarrayPathInfo(), flowelement.getOutarrayPathInfo(),null);
		
		
 }
 
 public final Instruction forMapInvoke(FlowMapInvoke flowelement){
		
		return new Instruction(flowelement, flowUtils.getServiceName(flowelement), null, null,null);
		
		
 }
 
 public final Instruction forInvoke(FlowInvoke flowelement){
		
		return new Instruction(flowelement, flowUtils.getServiceName(flowelement), null, null,null);
		
		
 }
 public final Instruction forTypedElement(FlowElement flowelement){
		
		// Gets a service name only when the element is an invoke or map invoke; any other element
		// gets null.
		return new Instruction(flowelement, flowUtils.getServiceName(flowelement), null, null,null);
		
		
 }
 public static Instruction forService(NSService flowService){
		
	 
	 return new Instruction(  flowService,  -4,  flowService.getServiceType().toString(), flowService.getNSName().getFullName(),null, null, null, null,null);
	
 }
 public static Instruction forServiceWithPath(NSService flowService, String path){
	 
	 
	 // Like forService, but stores the given path where forService leaves it null.
	 return new Instruction(  flowService,  -4,  flowService.getServiceType().toString(), flowService.getNSName().getFullName(),null, path, null, null,null);	
 }
 
 
}
