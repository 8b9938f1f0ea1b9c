/*
 * Checks flow coverage counting through the coverage services: coverage is switched on in the
 * config, a session is started, demo.flows:a is run and per-step execution counts are read from
 * the report. report and collect flatten the Demo package's coverage tree into a map keyed by flow
 * name or "flow / step text". The test compares counts after each run, after the session stops and
 * after the counts are cleared. The finally block clears all coverage data and switches coverage
 * off, whatever the outcome.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Flow coverage: the instrumentation agent attached, a session's runs counted per package, flow and step. */
class CoverageTest
{
	/**
	 * One client means one session cookie, so sessionStart and the flow runs share one HTTP
	 * session.
	 */
	private final IsClient client = new IsClient("Administrator");

	CoverageTest() throws Exception
	{
	}

	/** Executions by "<flow> / <step text>" (flows by their name) of the Demo package's coverage tree. */
	private Map<String, Integer> report() throws Exception
	{
		// The report is asked for the Demo package only, and its first top-level item must be that
		// package.
		IDataMap demo = new IDataMap(client.call("service.test.agent.coverage:getReport", "{\"target-packages\":[\"Demo\"]}")
			.getAsIDataMap("coverage-info").getAsIDataArray("executionItem")[0]);
		assertEquals("Demo", demo.getAsString("text"));
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		// Each child of the package node is a flow, and its own text becomes the key prefix for
		// all of its steps.
		for (IData flow : demo.getAsIDataArray("executionItem")) {
			collect(new IDataMap(flow), new IDataMap(flow).getAsString("text"), counts);
		}
		return counts;
	}

	/**
	 * Puts the node's execution count under the bare flow name when the node is the flow itself,
	 * otherwise under "flow / text", then recurses into its executionItem children; a node without
	 * children has a null array, treated as empty. Two steps with the same text in one flow share
	 * a key, and the later one overwrites the earlier.
	 */
	private static void collect(IDataMap node, String flow, Map<String, Integer> counts)
	{
		counts.put(flow.equals(node.getAsString("text")) ? flow : flow + " / " + node.getAsString("text"), node.getAsInteger("numberOfExecutions"));
		IData[] children = node.getAsIDataArray("executionItem");
		for (IData child : children == null ? new IData[0] : children) {
			collect(new IDataMap(child), flow, counts);
		}
	}

	@Test
	void aSessionsFlowRunsAreCountedStepByStep() throws Exception
	{
		client.call("service.test.agent.config:set", "{\"execute.coverage.enabled\":\"false\"}");
		// sessionStart is refused while the setting is false, so the setting must be turned on
		// before a session can start.
		assertTrue(client.call("service.test.agent.coverage:sessionStart", null).getAsString("$error").startsWith("Code coverage is not enabled"));
		client.call("service.test.agent.config:set", "{\"execute.coverage.enabled\":\"true\"}");
		try {
			client.call("service.test.agent.coverage:sessionStart", null);
			// Starting a session sets this JVM property, which the test takes as proof that the
			// instrumentation was applied in this process.
			assertEquals("true", System.getProperty("iw.test.agent.coverage.instrumented"));
			client.call("demo.flows:a", "{\"name\":\"World\",\"mode\":\"upper\",\"items\":[\"p\",\"q\"]}");

			Map<String, Integer> counts = report();
			assertEquals(1, counts.get("demo.flows:a"));
			assertEquals(1, counts.get("demo.flows:a / MAPSET greeting"));
			assertEquals(1, counts.get("demo.flows:a / MAPCOPY greeting -> message"));
			assertEquals(1, counts.get("demo.flows:a / on 'fail'"));
			// A count of 0 means the step is in the tree but never ran; here the EXIT under the
			// true branch was skipped.
			assertEquals(0, counts.get("demo.flows:a / true: EXIT"));
			assertEquals(1, counts.get("demo.flows:a / INVOKE (demo.flows:b)"));
			assertEquals(1, counts.get("demo.flows:b / upper: MAP"));
			assertEquals(0, counts.get("demo.flows:b / $default: MAP"));
			// Two items, p and q, give two passes through the loop step and its MAPCOPY.
			assertEquals(2, counts.get("demo.flows:b / over 'items'"));
			assertEquals(2, counts.get("demo.flows:b / MAPCOPY items -> last"));

			// Without a mode, b takes the $default branch; counts add up over runs in the session,
			// so a goes from 1 to 2.
			client.call("demo.flows:a", "{\"name\":\"World\"}");
			counts = report();
			assertEquals(2, counts.get("demo.flows:a"));
			assertEquals(1, counts.get("demo.flows:b / $default: MAP"));

			// After sessionStop, runs are no longer counted: a stays at 2 although it ran a third
			// time.
			client.call("service.test.agent.coverage:sessionStop", null);
			client.call("demo.flows:a", "{\"name\":\"World\"}");
			assertEquals(2, report().get("demo.flows:a"));

			// clear sets the counts to zero but keeps the tree, so the key is still present.
			client.call("service.test.agent.coverage:clear", null);
			assertEquals(0, report().get("demo.flows:a"));
		} finally {
			client.call("service.test.agent.coverage:clearAll", null);
			client.call("service.test.agent.config:set", "{\"execute.coverage.enabled\":\"false\"}");
		}
	}
}
