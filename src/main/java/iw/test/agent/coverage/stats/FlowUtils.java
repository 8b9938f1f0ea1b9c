/*
 * Helpers for flow elements: detecting a for-each context, finding the service an invoke step
 * calls, building a service-name match test, turning a placeholder path index into a real one, and
 * reading a non-public field by reflection. resolvePathIndex and createServiceNameComparator need
 * an instance; the rest are static.
 */
package iw.test.agent.coverage.stats;

import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMapForEach;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.MapIf;
import com.wm.lang.ns.NSService;

import java.lang.reflect.Field;

public final class FlowUtils
{
    protected static boolean isInsideForEach(FlowElement flowelement)
    {
        // True only when the element's grandparent is a FlowMapForEach; an element with no parent
        // gives false.
        return flowelement.getParent() != null && flowelement.getParent().getParent() instanceof FlowMapForEach;
    }

    protected static String getServiceName(FlowElement flowelement)
    {
        String s = null;
        // Returns the invoked service's full name for map invokes and invokes, and null for every
        // other element type.
        if(flowelement instanceof FlowMapInvoke)
            s = ((FlowMapInvoke)flowelement).getService().getFullName();
        else
        if(flowelement instanceof FlowInvoke)
            s = ((FlowInvoke)flowelement).getService().getFullName();
        return s;
    }

    protected final Comparable createServiceNameComparator(NSService nsservice)
    {
        return new ServiceNameComparator(this, nsservice);
    }

    // Replaces a trailing "-1" in the path with the index of the child element among the parent's nodes
    protected final String resolvePathIndex(final String pathString, FlowElement parent, FlowElement child)
    {
    		
    	 String currentPathString = pathString;
    	 String result = pathString;
    	
        try
        {
            if(currentPathString.endsWith("-1"))
            {
                // Cuts off the two characters of the -1 placeholder. With the child at index 2, a
                // path P-1 becomes P2; if no node matches, i stays -1 and the rebuilt path equals
                // the input.
                String prefix = currentPathString.substring(0, currentPathString.length() - 2);
                FlowElement nodes[] = parent.getNodes();
                int i = -1;
                if(nodes != null)
                {
                    for(int j = 0; j < nodes.length; j++){
                    	
                        boolean samePath = true;
                        // When either side is a MapIf, a match also needs both generated paths,
                        // cut before their last semicolon, to be equal; a path with no semicolon
                        // makes substring throw, which the catch turns into -1.
                        if((child instanceof MapIf) || (nodes[j] instanceof MapIf)){
                    	String eqPath = FlowPathInfo.current().createPath(nodes[j]);
                         
                        int offset = eqPath.lastIndexOf( ";" );
                        eqPath = eqPath.substring(0, offset);
                        
                        String eqPath2 = FlowPathInfo.current().createPath(child);
                        offset = eqPath2.lastIndexOf( ";" );
                        eqPath2 = eqPath2.substring(0, offset);
                        
                        if( eqPath.equals(eqPath2) == false)
                        	samePath = false;
                        
                        } 
                        if(nodes[j].equals(child) && samePath){
                        	
                        	
                        	i = j;
                        	
                        	break;
                        }
                    }
                }
                currentPathString = prefix.concat(String.valueOf(i));
                result = currentPathString;
            }
        }
        catch(Exception exception)
        {
            // Any failure, including a null path or parent, yields the bare string -1 rather than
            // the input path.
            result = "-1";
        }

        return result;
    }
    
    
     public static Object getDeclaredFieldValue(Class objClass, Object objBase, String name)
    {
        Object objResult = null;

        try
        {
            // getDeclaredField finds only fields declared by objClass itself, not inherited ones;
            // setAccessible lets private fields be read.
            Field objValueField = objClass.getDeclaredField(name);

            objValueField.setAccessible(true);
            objResult = objValueField.get(objBase);
        }
        catch (Exception e)
        {
        		// Failures are returned, not thrown: an Exception yields its cause, which may be
        		// null, and any other Throwable is returned itself, so callers must check the
        		// result type.
        		objResult = e.getCause();
        }
        catch (Throwable e)
        {
        		objResult = e;
        }
      
      

        return objResult;
    }
}
