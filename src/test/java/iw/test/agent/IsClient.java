package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.coder.IDataJSONCoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A client of the stand-in IS, started once in this JVM on the test IS home (target/is-home):
 * it calls services over HTTP as a user does, with its own session cookie and Basic auth user.
 */
final class IsClient
{
	/**
	 * Guarded by the IsClient.class monitor; it is shared by all clients in the JVM.
	 */
	private static boolean started;

	/**
	 * Each client has its own cookie manager and so its own server session.
	 */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private final String user;

	int status;

	IsClient(String user) throws Exception
	{
		this.user = user;
		// start is static synchronized on the same monitor, so clients built in parallel still
		// start the server only once.
		synchronized (IsClient.class) {
			if (!started) {
				start();
			}
		}
	}

	/** Starts the server; the remote alias "self" points at it. */
	static synchronized void start() throws Exception
	{
		Server.start();
		// config:get resolves the alias "self" through this property.
		System.setProperty("watt.server.alias.self", "http://localhost:" + Server.getPort());
		started = true;
	}

	/** Subscribes to server-sent events as curl -N does; the stream's lines arrive in the queue. */
	static BlockingQueue<String> subscribe() throws Exception
	{
		// A raw socket queues each line as it arrives, including the status line and headers.
		Socket socket = new Socket("localhost", Server.getPort());
		socket.getOutputStream().write(("GET /invoke/service.test.agent.sse/subscribe HTTP/1.1\r\nHost: localhost\r\n"
			+ "Accept: text/event-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					lines.add(line);
				}
			} catch (IOException e) {
				// closed
			}
		});
		// A daemon thread, so an open stream cannot keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		// The first line must be the status line, and it must arrive within 10 seconds.
		assertEquals("HTTP/1.1 200 OK", lines.poll(10, TimeUnit.SECONDS));
		return lines;
	}

	/** The data line of the next event of the given type, or null when none comes within 10 seconds. */
	static String next(BlockingQueue<String> lines, String event) throws InterruptedException
	{
		// Lines of other events are skipped, and each poll waits up to 10 seconds, so the total
		// wait can exceed 10 seconds.
		for (String line = lines.poll(10, TimeUnit.SECONDS); line != null; line = lines.poll(10, TimeUnit.SECONDS)) {
			if (line.equals("event: " + event)) {
				return lines.poll(10, TimeUnit.SECONDS);
			}
		}
		return null;
	}

	/** Calls folder:service with a JSON body; the output pipeline, or the error ($error, $errorType) with status 500. */
	IDataMap call(String service, String json) throws Exception
	{
		// The name folder:service maps to the path /invoke/folder/service. The Basic credentials
		// are the user name with no password.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + Server.getPort() + "/invoke/" + service.replace(':', '/')))
			.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)))
			.POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json)).build();
		HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
		status = response.statusCode();
		// The body is decoded as JSON whatever the status, so errors come back as a map too.
		IData output = new IDataJSONCoder().decodeFromString(response.body());
		return new IDataMap(output);
	}
}
