// Stand-in for the webMethods Integration Server's HTTP listener: serves /invoke/<folder>/<service>, one
// request per connection, a JSON body or query parameters in and the pipeline as JSON out (a failing
// service answers 500 with $error and $errorType). A session per client (cookie ssnid, idle timeout),
// the user from Basic auth (no password check: sign-in is not rebuilt), and the raw socket and the
// request headers handed to InvokeState.
package com.wm.app.b2b.server;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataJSONCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class HttpListener
{
	private final ServerSocket serverSocket;
	private final ScheduledExecutorService reaper = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "session-reaper");
		t.setDaemon(true);
		return t;
	});

	HttpListener(int port) throws IOException
	{
		serverSocket = new ServerSocket(port);
		Thread acceptor = new Thread(this::accept, "http-listener");
		acceptor.setDaemon(true);
		acceptor.start();
		long timeout = Long.parseLong(System.getProperty("watt.server.session.timeout.ms", "1800000"));
		reaper.scheduleWithFixedDelay(() -> {
			for (Session session : Server.sessions.values()) {
				if (System.currentTimeMillis() - session.lastAccess > timeout) {
					Server.endSession(session, "Session Expire Event");
				}
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	int getPort()
	{
		return serverSocket.getLocalPort();
	}

	void close()
	{
		reaper.shutdownNow();
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}

	private void accept()
	{
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				new Thread(() -> handle(socket), "http-request").start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void handle(Socket socket)
	{
		try (Socket s = socket) {
			socket.setSoTimeout(30000);
			InputStream in = socket.getInputStream();
			String[] request = readLine(in).split(" ");
			IData headers = IDataFactory.create();
			IDataMap headerMap = new IDataMap(headers);
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headerMap.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headerMap.getAsString("content-length", "0")));
			String target = request[1];
			int query = target.indexOf('?');
			String path = URLDecoder.decode(query < 0 ? target : target.substring(0, query), StandardCharsets.UTF_8);
			int slash = path.lastIndexOf('/');
			// Only /invoke/ paths are served here, and any other path gets 404; the real server
			// also answers other directives, such as /rest/, and its administration pages.
			if (!path.startsWith("/invoke/") || slash <= "/invoke".length()) {
				respond(socket, 404, error("No service in " + path, "com.wm.app.b2b.server.UnknownServiceException"), null);
				return;
			}
			IData pipeline = body.length == 0 ? IDataFactory.create() : new IDataJSONCoder().decodeFromString(new String(body, StandardCharsets.UTF_8));
			IDataMap input = new IDataMap(pipeline);
			for (String param : query < 0 ? new String[0] : target.substring(query + 1).split("&")) {
				String[] kv = param.split("=", 2);
				input.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			Session session = session(headerMap);
			IDataMap transport = new IDataMap();
			IDataMap http = new IDataMap();
			http.put("method", request[0]);
			http.put("requestUrl", target);
			http.put("requestHdrs", headers);
			transport.put("protocol", "http");
			transport.put("http", http);
			InvokeState.begin(session, socket, transport.getIData());
			String service = path.substring("/invoke/".length(), slash) + ":" + path.substring(slash + 1);
			try {
				IData output = Service.doInvoke(NSName.create(service), pipeline);
				respond(socket, 200, output, session);
			} catch (Throwable t) {
				Throwable cause = t instanceof InvokeException && t.getCause() != null ? t.getCause() : t;
				respond(socket, 500, error(cause.getMessage(), cause.getClass().getName()), session);
			}
		} catch (Exception e) {
			// the client went away or sent no request
		}
	}

	// The client's session: the one its cookie names, or a new one for the user of its Basic auth.
	private static Session session(IDataMap headers)
	{
		String userName = "Default";
		String auth = headers.getAsString("authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			userName = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
		}
		Session session = null;
		for (String cookie : headers.getAsString("cookie", "").split(";")) {
			if (cookie.trim().startsWith("ssnid=")) {
				session = Server.sessions.get(cookie.trim().substring(6));
			}
		}
		if (session == null || !session.getUser().getName().equals(userName)) {
			session = Server.newSession(new User(userName));
		}
		session.lastAccess = System.currentTimeMillis();
		return session;
	}

	private static IData error(String message, String type)
	{
		return IDataFactory.create(new Object[][] { { "$error", message }, { "$errorType", type } });
	}

	private static void respond(Socket socket, int code, IData data, Session session) throws IOException
	{
		byte[] json = new IDataJSONCoder().encodeToString(data).getBytes(StandardCharsets.UTF_8);
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(code == 200 ? " OK" : " Error").append("\r\n");
		// Each response closes the connection, so every request needs a new one, while the real
		// server's ports can keep a connection alive for further requests.
		head.append("Content-Type: application/json; charset=UTF-8\r\nContent-Length: ").append(json.length).append("\r\nConnection: close\r\n");
		if (session != null) {
			head.append("Set-Cookie: ssnid=").append(session.getSessionID()).append("; Path=/\r\n");
		}
		OutputStream out = socket.getOutputStream();
		out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(json);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new IOException("connection closed");
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}
}
