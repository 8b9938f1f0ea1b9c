/*
 * Calls the namespace services and compares the names in their answers, using names to take one
 * key from each item of an IData array in order. It checks the package list, service searches by
 * name part and by package, and the services that reference demo.flows:b.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Browse the namespace: packages, services by name part and package, and who invokes a service. */
class NsTest
{
	/**
	 * Collects the value of key from every item in array order; a null array throws
	 * NullPointerException in the loop.
	 */
	private static List<String> names(IData[] items, String key)
	{
		List<String> names = new ArrayList<String>();
		for (IData item : items) {
			names.add(new IDataMap(item).getAsString(key));
		}
		return names;
	}

	@Test
	void packagesServicesAndReferences() throws Exception
	{
		IsClient client = new IsClient("Administrator");
		// Only Demo is listed, although WmRoot's services can still be searched by package further
		// down.
		assertEquals(List.of("Demo"), names(client.call("iw.test.agent.manage.ns:listPackages", null).getAsIDataArray("packages"), "name"));

		// "FLOWS" finds the demo.flows services, so matching on the name part ignores case.
		assertEquals(List.of("demo.flows:a", "demo.flows:b"), names(client.call("iw.test.agent.manage.ns:listServices", "{\"serviceNamePart\":\"FLOWS\"}").getAsIDataArray("services"), "nsname"));
		assertEquals(List.of("demo.flows:a", "demo.flows:b"), names(client.call("iw.test.agent.manage.ns:listServices", "{\"package\":\"Demo\"}").getAsIDataArray("services"), "nsname"));
		assertTrue(names(client.call("iw.test.agent.manage.ns:listServices", "{\"package\":\"WmRoot\"}").getAsIDataArray("services"), "nsname").contains("pub.remote:invoke"));

		// Both lists must name demo.flows:a, the flow that invokes b: references keys it under
		// name, filtered-references under service.
		IDataMap references = client.call("iw.test.agent.manage.ns:getReferencedServices", "{\"service-name\":\"demo.flows:b\"}");
		assertEquals(List.of("demo.flows:a"), names(references.getAsIDataArray("references"), "name"));
		assertEquals(List.of("demo.flows:a"), names(references.getAsIDataArray("filtered-references"), "service"));
	}
}
