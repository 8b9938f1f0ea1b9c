/*
 * Describes one flow step or service for coverage statistics and carries it through IData so it
 * can be stored and reloaded. Instances come from a flow element, from a service with a fixed ID
 * of -4, or as an ID -1 container. setIData and getIData share the same key names, and equals
 * decides by positive ID first and by type, NS name and paths otherwise.
 */
package iw.test.agent.coverage.stats;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSService;
import com.wm.util.coder.IDataCodable;

public class Instruction implements IDataCodable
{
	/**
	 * Taken from the flow element; the comparators reject 0, while -1 and -4 mark containers and
	 * services.
	 */
	public int instructionId;
	public String flowType = null;
	public String packageName = null;
	public String systemPackage = null;
	public String packageVersion = null;
	public String nsName = null;
	public String serviceName = null;
	
	private String serviceType = null;
	public String currentPath = null;
	private String currentPathPrefix = null;
	private String mapPathString = null;
	private String fromPathString = null;
	private String toPathString = null;
	
	/**
	 * In this class the execution count, text and child counts are set only by setIData; the child
	 * counts stay null when absent.
	 */
	public int numberOfExecutions;
	public String text = null;
	public Long numberOfChildren = null;
	public Long numberOfExecutedChildren = null;
	
	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
	      return true; 
	    if (obj == null){
	      return (this == null);
	    }
	      try {
		    if (getClass() != obj.getClass())
		      return false; 
		    Instruction instr = (Instruction)obj;
		    // instructions with a positive ID are compared via their instruction IDs
		    if (this.instructionId > 0 && this.instructionId == instr.instructionId)
		      	return true; 
		    
		    
		    

		    // flowType and nsName must be non-null on this side, otherwise the exception is caught
		    // and false returned; the other fields count only when set on this side, so
		    // a.equals(b) can be true while b.equals(a) is false.
		    if (flowType.equals(instr.flowType) == false || 
		      nsName.equals(instr.nsName) == false ||  
		      (currentPath != null && !currentPath.equals(instr.currentPath)) || 
		      (serviceName != null && !serviceName.equals(instr.serviceName)) || 
		      (mapPathString != null && !mapPathString.equals(instr.mapPathString)) ||
		      (fromPathString != null && !fromPathString.equals(instr.fromPathString)) ||
		      (toPathString != null && !toPathString.equals(instr.toPathString))
		      )
		      return false; 
		    
		    return true;
		 }catch(Exception e){
			 return false;  
		 }
	    }

	
	@Override
	public String toString() {
		    
		return "Instruction [ID=" + 
		      this.instructionId + ", flowType=" + this.flowType + ", packageName=" + this.packageName + ", NSName=" + 
		      this.nsName + ", serviceName=" + this.serviceName + ", serviceType=" + this.serviceType + 
		      ", currentPath=" + this.currentPath + ", currentPathPrefix=" + this.currentPathPrefix + "]";
		  }
	
	
	public Instruction(){
		
		
	}
	
	public Instruction(FlowElement wmflowelement, String serviceNameStr, MapWmPathInfo mapPath_From, MapWmPathInfo mapPath_To, MapWmPathInfo mapPath){
		
		this.instructionId = wmflowelement.getID();
		this.flowType = wmflowelement.getFlowType();
		this.nsName = wmflowelement.getNSName();
		// The path is built by FlowPathInfo.current() at construction time.
		this.currentPath = FlowPathInfo.current()
			      .createPath(wmflowelement);
		this.serviceName = serviceNameStr;
		// Each map path is kept as its path string, or null when no path info is given.
		this.fromPathString = mapPath_From != null ? mapPath_From.getPathString() : null;
		this.toPathString = mapPath_To != null ? mapPath_To.getPathString() : null;
		this.mapPathString = mapPath != null ? mapPath.getPathString() : null;
		
	      
	}
	
	// The ID, service name and map path arguments are not used; service instructions always get ID -4
	public Instruction(NSService flowService, int instructionId, String flowType, String nsName, String serviceNameStr, String currentPath, MapWmPathInfo mapPath_From, MapWmPathInfo mapPath_To, MapWmPathInfo mapPath ){
		
		
		this.instructionId = -4;
		this.flowType = flowType;
		this.nsName = nsName;
		this.serviceName = null;
		this.currentPath = currentPath;
		this.fromPathString = null;
		this.toPathString = null;
		this.mapPathString = null;
		
	      
	}
	 
	
	
	 public static Instruction createContainer(){
		 
		 Instruction instr = new Instruction();
		 
		 // A container has no element behind it: ID -1, type Container, every other reference
		 // field null.
		 instr.instructionId = -1;
		 instr.flowType = "Container"; 
		  
		 return instr; 
		}
	 @Override
	 public void setIData(IData arg0) {
		    IDataMap map = new IDataMap(arg0);
		    // ID and numberOfExecutions must be present as integer text, since parseInt throws on
		    // a missing value; the child counts are optional and become null when absent.
		    this.instructionId = Integer.parseInt(map.getAsString("ID"));
		    this.flowType = map.getAsString("type");
		    this.nsName = map.getAsString("NSName");
		    this.currentPath = map.getAsString("currentPath");
		    this.currentPathPrefix = map.getAsString("currentPathPrefix");
		    this.packageName = map.getAsString("packageName");
		    this.systemPackage = map.getAsString("isSystemPackage");
		    this.packageVersion = map.getAsString("packageVersion");
		    this.serviceName = map.getAsString("serviceName");
		    this.serviceType = map.getAsString("serviceType");
		    this.mapPathString = map.getAsString("mapPathString");
		    this.toPathString = map.getAsString("toPathString");
		    this.fromPathString = map.getAsString("fromPathString");
		    
		    this.text = map.getAsString("text");
		    
		    this.numberOfExecutions = Integer.parseInt(map.getAsString("numberOfExecutions"));
		    this.numberOfChildren = map.getAsString("numberOfChildren") == null ? null : Long.valueOf(map.getAsString("numberOfChildren"));
		    this.numberOfExecutedChildren = map.getAsString("numberOfExecutedChildren") == null ? null : Long.valueOf(map.getAsString("numberOfExecutedChildren")); 
	  }
	 
	@Override
	public IData getIData() {
		 // The keys must stay in step with setIData for a round trip; ID and numberOfExecutions
		 // are stored as Integer, and the child counts as Long or null.
		 return   IDataFactory.create( new Object[][] { 
			     { "ID", Integer.valueOf(this.instructionId) }, 
			     { "type", this.flowType }, 
			     { "NSName", this.nsName }, 
			     { "currentPath", this.currentPath }, 
			     { "currentPathPrefix", this.currentPathPrefix }, 
			     { "packageName", this.packageName }, 
			     { "isSystemPackage", this.systemPackage },  
			     { "packageVersion", this.packageVersion },  
			     { "serviceName", this.serviceName }, 
			     { "serviceType", this.serviceType },
			     { "mapPathString", this.mapPathString },
			     { "toPathString", this.toPathString },
			     { "fromPathString", this.fromPathString },
			     
			     { "text", this.text },
			     { "numberOfExecutions", Integer.valueOf(this.numberOfExecutions) }, 
			     { "numberOfChildren", this.numberOfChildren }, 
			     { "numberOfExecutedChildren", this.numberOfExecutedChildren } });
	  
	 }

}
