/*
 * Drives the agent's configuration services over HTTP through IsClient and checks what they change
 * on disk and what they answer. The first test sets two settings and checks that each was written
 * to its file. It then checks that a non-numeric interval is refused with a message, and that get
 * returns the stored values together with facts about the server. It ends by setting the interval
 * to 2000 and the level to INFO again. The second test only reads the logback file that starting
 * the server produced.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Server;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Configure the agent: config:set validates and persists, config:get answers it with the server's facts; the file is applied at start. */
class ConfigTest
{
	@Test
	void settingsAreValidatedPersistedAndAnswered() throws Exception
	{
		IsClient client = new IsClient("Administrator");
		IDataMap set = client.call("service.test.agent.config:set", "{\"record.sample.interval.ms\":\"1234\",\"logger.level\":\"DEBUG\"}");
		assertEquals("true", set.getAsString("$success"));
		// The interval is stored as a key=value line in config/iw-test-agent.cnf, while the level
		// is written into the iw.test logger element of the package's logback.xml.
		assertTrue(Files.readString(Path.of("config/iw-test-agent.cnf")).contains("record.sample.interval.ms=1234"));
		assertTrue(Files.readString(Path.of("packages/IwTestAgent/config/logback.xml")).contains("<logger name=\"iw.test\" level=\"DEBUG\" >"));

		// A value that is not a number fails the call with $success false and a message naming the
		// rejected value.
		IDataMap wrong = client.call("service.test.agent.config:set", "{\"record.sample.interval.ms\":\"soon\"}");
		assertEquals("false", wrong.getAsString("$success"));
		assertEquals("The value soon is not a valid number", wrong.getAsString("$message"));

		// The alias "self" is the remote alias IsClient points at this server's own port; get
		// checks it and reports it as not valid, with a message about the missing admin service.
		IDataMap get = client.call("service.test.agent.config:get", "{\"central-alias\":\"self\"}");
		assertEquals("1234", get.getAsString("record.sample.interval.ms"));
		assertEquals("DEBUG", get.getAsString("logger.level"));
		assertEquals("1.0.0", get.getAsString("agent.version"));
		assertArrayEquals(new String[] { "self" }, get.getAsStringArray("system.aliases"));
		// The host port must equal the port the server listens on, compared as a string.
		assertEquals(String.valueOf(Server.getPort()), get.getAsIDataMap("host").getAsString("port"));
		assertEquals("false", get.getAsString("central.alias.valid"));
		assertTrue(get.getAsString("central.alias.message").contains("lacks the service iw.test.admin:info"));

		client.call("service.test.agent.config:set", "{\"record.sample.interval.ms\":\"2000\",\"logger.level\":\"INFO\"}");
	}

	@Test
	void theConfigFileIsAppliedAtStart() throws Exception
	{
		// src/test/is-home/config/iw-test-agent.cnf keeps the logs for 7 days
		new IsClient("Administrator");
		// Constructing IsClient starts the server at most once per JVM, so this reads whatever
		// that first start wrote.
		assertTrue(Files.readString(Path.of("packages/IwTestAgent/config/logback.xml")).contains("<maxHistory>7</maxHistory>"));
	}
}
