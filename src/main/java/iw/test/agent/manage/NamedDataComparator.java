package iw.test.agent.manage;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.util.Comparator;

/**
 * Implements a {@link Comparator} on the <code>name</code> element of an {@link IData} instance.
 * 
 */
final class NamedDataComparator implements Comparator 
{
  public final int compare(Object obj1, Object obj2)
  {
  	IData idata1 = (IData)obj1;
  	IData idata2 = (IData)obj2;
  	
    IDataMap map1 = new IDataMap(idata1);
    IDataMap map2 = new IDataMap(idata2);
    
    String name1 = map1.getAsNonEmptyString("name");
    String name2 = map2.getAsNonEmptyString("name");
    // Case-sensitive String order, so uppercase names sort before lowercase ones, e.g. "Zeta"
    // before "alpha".
    return name1.compareTo(name2);
  }
}
