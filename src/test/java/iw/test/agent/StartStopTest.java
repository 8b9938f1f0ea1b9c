/*
 * Starts the server through IsClient and checks that the stubber and recorder report running and
 * that an unknown service gives a 500 error. It then stops the server, checks the log for the
 * shutdown messages and starts the server again.
 */
package iw.test.agent;

import com.wm.app.b2b.server.Server;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Start and stop: the server loads IwTestAgent and runs its startup services; stopping it runs the shutdown services. */
class StartStopTest
{
	@Test
	void startupServicesRunAndShutdownServicesRunAtStop() throws Exception
	{
		IsClient client = new IsClient("Administrator");
		assertEquals("true", client.call("service.test.agent.stub:status", null).get("running"));
		assertEquals("true", client.call("service.test.agent.record_:status", null).get("running"));
		assertEquals("com.wm.app.b2b.server.UnknownServiceException", client.call("no.such:service", null).get("$errorType"));
		// status holds the HTTP status of the last call this client made.
		assertEquals(500, client.status);

		// Stopping must have written the shutdown lines to logs/iwtest.log before the file is
		// read.
		Server.stop();
		String log = Files.readString(Path.of("logs/iwtest.log"));
		assertTrue(log.contains("Stubber stopped"), log);
		assertTrue(log.contains("Recorder stopped"), log);

		// start is called directly because the started flag stays true after stop, so a new
		// IsClient would not start the server again.
		IsClient.start();
		assertEquals("true", client.call("service.test.agent.stub:status", null).get("running"));
	}
}
