/*
 * Registers watches on demo.flows:b whose callbacks forward b's pipeline as SSE events, then reads
 * those events from a subscription. One callback goes through the local alias on success and one
 * through the remote alias "self" at end. The test then checks that an unknown event name is
 * refused and that no callback fires after watch:off. The finally block removes all watches.
 */
package iw.test.agent;

import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Watch services: callbacks get the watched flow's pipeline, locally and through a remote alias. */
class WatchTest
{
	@Test
	void callbacksRunWhenTheWatchedServiceSucceeds() throws Exception
	{
		IsClient client = new IsClient("Administrator");
		BlockingQueue<String> events = IsClient.subscribe();
		client.call("service.test.agent.watch:on", "{\"service\":\"demo.flows:b\",\"event\":\"success\",\"callback\":\"wmi://local/invoke/service.test.agent.sse:send?eventType=watched\"}");
		client.call("service.test.agent.watch:on", "{\"service\":\"demo.flows:b\",\"event\":\"end\",\"callback\":\"wmi://self/invoke/service.test.agent.sse:send?eventType=remote\"}");
		try {
			client.call("demo.flows:b", "{\"mode\":\"upper\"}");
			// The event data is b's pipeline after the run: its input mode plus the result it
			// produced.
			assertEquals("data: {\"mode\":\"upper\",\"result\":\"UPPER\"}", IsClient.next(events, "watched"));
			assertEquals("data: {\"mode\":\"upper\",\"result\":\"UPPER\"}", IsClient.next(events, "remote"));

			// An event name that is not accepted is refused, with the name given in the error
			// message.
			String error = client.call("service.test.agent.watch:on", "{\"service\":\"demo.flows:b\",\"event\":\"later\",\"callback\":\"demo.flows:a\"}").getAsString("$error");
			assertTrue(error.contains("unknown watch event later"), error);

			client.call("service.test.agent.watch:off", "{\"service\":\"demo.flows:b\"}");
			client.call("demo.flows:b", "{\"mode\":\"upper\"}");
			// The marker is sent after the second run; next skips past it and then waits 10
			// seconds, so null shows that no watched event came after watch:off.
			client.call("service.test.agent.sse:send", "{\"eventType\":\"marker\",\"data\":{}}");
			assertNull(IsClient.next(events, "watched"));
		} finally {
			client.call("service.test.agent.watch:removeAll", null);
		}
	}
}
