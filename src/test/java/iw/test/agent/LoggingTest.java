/*
 * Writes two lines through the logging service and reads them back through list, get and lines,
 * then checks that get refuses a path outside logs/. get returns the whole file as Base64 bytes,
 * while lines pages through the file forwards or backwards. The checks rely on each logged line
 * ending with its message text.
 */
package iw.test.agent;

import com.softwareag.util.IDataMap;

import org.junit.jupiter.api.Test;

import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Logs: logged lines show in list, get and lines; files outside logs/ are refused. */
class LoggingTest
{
	@Test
	void loggedLinesCanBeListedReadAndPaged() throws Exception
	{
		IsClient client = new IsClient("Administrator");
		client.call("service.test.agent.logging:log", "{\"logger\":\"iw.test.demo\",\"level\":\"INFO\",\"message\":\"first line\"}");
		client.call("service.test.agent.logging:log", "{\"logger\":\"iw.test.demo\",\"level\":\"WARN\",\"message\":\"second line\"}");

		// files[0] must be the log written above, so the list has to put logs/iwtest.log first.
		IDataMap first = new IDataMap(client.call("service.test.agent.logging:list", null).getAsIDataArray("files")[0]);
		assertEquals("logs/iwtest.log", first.getAsString("name"));
		String bytes = new String(Base64.getDecoder().decode(client.call("service.test.agent.logging:get", "{\"log-file\":\"logs/iwtest.log\"}").getAsString("bytes")));
		assertTrue(bytes.contains("first line") && bytes.contains("second line"));

		// Reading backwards for two lines in descending order puts the newest line first: "second
		// line", then "first line".
		String[] newest = client.call("service.test.agent.logging:lines", "{\"file-name\":\"logs/iwtest.log\",\"read-backwards\":\"true\",\"nr-of-lines\":\"2\",\"line-order\":\"descending\"}").getAsStringArray("lines");
		assertEquals(2, newest.length);
		assertTrue(newest[0].endsWith("second line") && newest[1].endsWith("first line"), String.join("|", newest));
		// Without read-backwards the file is read from its start, so the single line is the file's
		// first line, which is why the whole content must start with it.
		String[] oldest = client.call("service.test.agent.logging:lines", "{\"file-name\":\"logs/iwtest.log\",\"nr-of-lines\":\"1\"}").getAsStringArray("lines");
		assertEquals(1, oldest.length);
		assertTrue(bytes.startsWith(oldest[0]));

		assertTrue(client.call("service.test.agent.logging:get", "{\"log-file\":\"config/server.cnf\"}").getAsString("$error").contains("not located in the logs directory"));
	}
}
