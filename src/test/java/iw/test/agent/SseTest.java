package iw.test.agent;

import com.softwareag.util.IDataMap;

import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J6 server-sent events: a subscriber receives status-event, record-event and sent events. */
class SseTest
{
	@Test
	void aSubscriberReceivesTheEventsOfTheAgent() throws Exception
	{
		IsClient client = new IsClient("Administrator");
		BlockingQueue<String> events = IsClient.subscribe();
		assertTrue(client.call("service.test.agent.sse:listClients", null).getAsIDataArray("clients").length > 0);

		client.call("service.test.agent.record_:enable", null);
		assertTrue(IsClient.next(events, "status-event").contains("\"enabled\":\"true\""));

		client.call("service.test.agent.sse:send", "{\"eventType\":\"hello\",\"data\":{\"a\":\"1\"}}");
		assertEquals("data: {\"a\":\"1\"}", IsClient.next(events, "hello"));

		client.call("service.test.agent.record_:on", "{\"service\":\"demo.flows:b\"}");
		assertTrue(IsClient.next(events, "record-event").contains("demo.flows:b"));
		client.call("service.test.agent.record_:removeAll", null);

		IDataMap plain = client.call("service.test.agent.sse:subscribe", null);
		assertEquals("false", plain.getAsString("$success"));
		assertEquals("Not an SSE request", plain.getAsString("$message"));
	}
}
