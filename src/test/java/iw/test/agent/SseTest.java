/*
 * Checks server-sent events using IsClient.subscribe, which reads the raw stream into a queue, and
 * IsClient.next, which returns the data line that follows a matching event line. The first test
 * triggers a status event, a custom event and a record event, then checks that a plain call to
 * subscribe fails. The second test fills one subscriber's socket without reading it and checks
 * that a new subscriber still gets events.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Server;

import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Server-sent events: a subscriber receives status-event, record-event and sent events, also while another stops reading. */
class SseTest
{
	@Test
	void aSubscriberReceivesTheEventsOfTheAgent() throws Exception
	{
		IsClient client = new IsClient("Administrator");
		BlockingQueue<String> events = IsClient.subscribe();
		assertTrue(client.call("service.test.agent.sse:listClients", null).getAsIDataArray("clients").length > 0);

		// Enabling recording sends a status-event whose data contains the enabled flag.
		client.call("service.test.agent.record_:enable", null);
		assertTrue(IsClient.next(events, "status-event").contains("\"enabled\":\"true\""));

		client.call("service.test.agent.sse:send", "{\"eventType\":\"hello\",\"data\":{\"a\":\"1\"}}");
		// The data object is sent as compact JSON on a single data line.
		assertEquals("data: {\"a\":\"1\"}", IsClient.next(events, "hello"));

		client.call("service.test.agent.record_:on", "{\"service\":\"demo.flows:b\"}");
		assertTrue(IsClient.next(events, "record-event").contains("demo.flows:b"));
		// removeAll ends the recording of b that was started for this check.
		client.call("service.test.agent.record_:removeAll", null);

		// A plain HTTP call sends no event-stream Accept header, so subscribe answers with
		// $success false.
		IDataMap plain = client.call("service.test.agent.sse:subscribe", null);
		assertEquals("false", plain.getAsString("$success"));
		assertEquals("Not an SSE request", plain.getAsString("$message"));
	}

	@Test
	void aClientThatStopsReadingStallsNoOtherClient() throws Exception
	{
		IsClient client = new IsClient("Administrator");
		Socket stalled = new Socket();
		// A 4096-byte receive buffer and no reading make this socket fill up quickly; it
		// subscribes to "big" events only.
		stalled.setReceiveBufferSize(4096);
		stalled.connect(new InetSocketAddress("localhost", Server.getPort()));
		try {
			stalled.getOutputStream().write(("GET /invoke/service.test.agent.sse/subscribe?eventTypes=big HTTP/1.1\r\nHost: localhost\r\n"
				+ "Accept: text/event-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// Twelve events of about 1 MiB each are far more than the stalled socket's buffer can
			// take while nobody reads it.
			String big = "{\"eventType\":\"big\",\"data\":{\"a\":\"" + "x".repeat(1 << 20) + "\"}}";
			for (int i = 0; i < 12; i++) {
				client.call("service.test.agent.sse:send", big);
			}
			// The pause gives the server time to write to the stalled socket before the new
			// subscriber connects.
			Thread.sleep(1000);

			BlockingQueue<String> events = IsClient.subscribe();
			client.call("service.test.agent.sse:send", "{\"eventType\":\"hello\",\"data\":{\"a\":\"2\"}}");
			// The new subscriber must get its event within next's 10-second wait, even though the
			// other client is stalled.
			assertEquals("data: {\"a\":\"2\"}", IsClient.next(events, "hello"));
		} finally {
			stalled.close();
		}
	}
}
