/*
 * Lets HTTP clients subscribe to a server-sent event stream and pushes events to them. subscribe
 * registers the calling invocation in the shared clients map, keyed by the last entry of the audit
 * context stack. It then writes the event-stream response header straight to the socket and blocks
 * reading until the client closes, after which it removes the entry. sendEvent picks the
 * subscribers whose event-type filter matches, formats the event with composeMessage and writes it
 * to each socket. send and sendInBackground hand dispatch to an EventDispatchTask on a new thread.
 * Accesses to clients synchronize on the map itself, except getSubscribers, which relies on its
 * caller holding that lock.
 */
package service.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataJSONCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public final class sse {
    /**
     * Subscriber registry: key is the invocation's context id, value is a document with socket,
     * client-ip, user and an optional eventTypes array; guarded by synchronizing on this map.
     */
    static IDataMap clients;

    static {
        clients = new IDataMap();
    }

    /**
     * Returns one document per subscriber with its id and, when a filter was given, its event
     * types; socket and user are not exposed.
     */
    public static final void listClients(IData input) {
        IDataMap map = new IDataMap(input);
        map.put("clients", clientList());
    }

    /**
     * Reads eventType and data from the pipeline and dispatches on a separate thread, so the
     * caller does not wait for socket writes.
     */
    public static final void send(IData input) {
        IDataMap map = new IDataMap(input);
        String eventType = map.getAsString("eventType");
        IData data = map.getAsIData("data");
        String message = map.getAsNonEmptyString("message");
        sendInBackground(eventType, data);
    }

    /**
     * Occupies the invoking thread for as long as the client stays connected, because the response
     * is streamed on the raw socket rather than returned through the pipeline.
     */
    public static final void subscribe(IData input) {
        IDataMap map = new IDataMap(input);
        String eventTypesStr = map.getAsNonEmptyString("eventTypes");
        if (isEventStreamRequest()) {
            InvokeState state = InvokeState.getCurrentState();
            String[] cxtStack = state.getAuditRuntime().getContextStack();
            // The last element of the context stack identifies this invocation; the same
            // expression is used again on removal, so both refer to the same map entry.
            String key = cxtStack[cxtStack.length - 1];
            Socket socket = InvokeState.getCurrentSocket();
            addListener(key, eventTypesStr, socket);
            // If the header cannot be written the wait is skipped, but the listener added above is
            // still removed below.
            if (writeStreamHeaders(socket)) {
                awaitDisconnect();
            }
            // Removal runs after both a normal disconnect and a failed header write, so no entry
            // outlives its subscribe call on these paths.
            removeListener(cxtStack[cxtStack.length - 1]);
            return;
        }
        // Requests without an event-stream Accept header get a failure flag and message in the
        // pipeline instead of being registered.
        map.put("$success", "false");
        map.put("$message", "Not an SSE request");
    }

    private static IData[] clientList() {
        ArrayList<IData> result = new ArrayList<>();
        synchronized (clients) {
            // Iterates the live clients document, so the lock must be held for the whole loop to
            // keep concurrent add or remove from changing it underneath.
            IDataCursor pipelineCursor = clients.getIData().getCursor();
            while (pipelineCursor.next()) {
                IDataMap out = new IDataMap();
                out.put("id", pipelineCursor.getKey());
                IData value = IDataUtil.getIData(pipelineCursor);
                IDataCursor cursor = value.getCursor();
                // A subscriber registered without eventTypes has no such key here and is listed
                // with id only.
                String[] eventTypes = IDataUtil.getStringArray(cursor, "eventTypes");
                if (eventTypes != null) {
                    out.put("eventTypes", eventTypes);
                }
                result.add(out.getIData());
            }
        }
        return result.toArray(new IData[result.size()]);
    }

    /**
     * The event type list is a comma-separated string; for example "build,test" becomes the array
     * ["build", "test"], with no trimming, so "build, test" stores " test".
     */
    private static void addListener(String key, String eventTypesStr, Socket socket) {
        String userName = InvokeState.getCurrentUser().getName();
        synchronized (clients) {
            IDataMap map = new IDataMap();
            if (eventTypesStr != null) {
                map.put("eventTypes", eventTypesStr.split(","));
            }
            map.put("socket", socket);
            // Remote address is kept for the record only; sending uses the socket stored alongside
            // it.
            map.put("client-ip", socket.getRemoteSocketAddress());
            map.put("user", userName);
            clients.put(key, map.getIData());
        }
        logging.logMessage("iw.test.agent.sse", Level.DEBUG, "Added listener; user: " + userName + "; id: " + key + "; event types: " + eventTypesStr);
    }

    /**
     * A missing key is logged as a warning rather than thrown, since subscribe calls this
     * unconditionally on exit.
     */
    private static void removeListener(String key) {
        String userName = InvokeState.getCurrentUser().getName();
        synchronized (clients) {
            Object context = clients.remove(key);
            if (context != null) {
                logging.logMessage("iw.test.agent.sse", Level.DEBUG, "Removed listener; user: " + userName + "; id: " + key);
            } else {
                logging.logMessage("iw.test.agent.sse", Level.WARN, "NOT listener,  id: " + key + " not found");
            }
        }
    }

    /**
     * Starts a new unpooled thread for each call, so every event sent this way costs one thread.
     */
    public static void sendInBackground(String eventType, IData data) {
        EventDispatchTask eventDispatchTask = new EventDispatchTask(eventType, data);
        new Thread(eventDispatchTask).start();
    }

    /**
     * Caller must hold the clients lock. A subscriber matches when it has no filter or when one of
     * its types equals key exactly (case-sensitive); for example filter ["a","b"] matches key "b"
     * but not "B".
     */
    static IData getSubscribers(String key) {
        IDataMap map = new IDataMap();
        IDataCursor cur = clients.getIData().getCursor();
        while (cur.next()) {
            IDataMap value = new IDataMap((IData) cur.getValue());
            String[] eventTypes = value.getAsStringArray("eventTypes");
            if (eventTypes == null) {
                map.put(cur.getKey(), value);
            } else {
                int n = 0;
                // Linear scan that stops at the first equal entry, so a duplicate type in a filter
                // still adds the subscriber once.
                while (true) {
                    if (n < eventTypes.length) {
                        if (!key.equals(eventTypes[n])) {
                            n++;
                        } else {
                            map.put(cur.getKey(), value);
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        return map.getIData();
    }

    /**
     * Builds one SSE frame: an event line, one or more data lines and a blank terminator line.
     * With message "x\r\ny" and type "t" the result is "event: t\ndata: x\ndata: y\n\n".
     */
    static String composeMessage(String type, String message, IData document) throws ServiceException {
        StringBuilder sb = new StringBuilder();
        sb.append("event: " + type + "\n");
        if (message != null) {
            // CRLF is tried first so a Windows line break counts as one separator, not two, which
            // avoids an empty data line.
            String regex = "\\r\\n|\\n|\\r";
            for (String mes : message.split(regex)) {
                sb.append("data: " + mes + "\n");
            }
        } else {
            // Without a message the document is encoded as compact JSON on a single line, so it
            // fits in one data field.
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                IDataJSONCoder coder = new IDataJSONCoder();
                coder.setPrettyPrint(false);
                coder.setEncoding(IDataJSONCoder.JSON_ENCODING.UTF8);
                coder.encode(baos, document);
                String result = new String(baos.toByteArray(), "UTF-8");
                sb.append("data: " + result + "\n");
            } catch (Exception ex) {
                throw new ServiceException(ex);
            }
        }
        // The empty line ends the frame; without it the client would keep buffering and merge the
        // next event into this one.
        sb.append("\n");
        logging.logMessage("iw.test.agent.sse", Level.TRACE, "[compose-event-message]: " + sb.toString());
        return sb.toString();
    }

    /**
     * Writes the HTTP status line and headers itself, bypassing the server's normal response
     * handling; the no-cache and X-Accel-Buffering headers keep proxies from holding back events.
     * Returns false if the write fails.
     */
    private static boolean writeStreamHeaders(Socket socket) {
        boolean noProblem = true;
        try {
            String header = "HTTP/1.1 200 OK\r\nX-Accel-Buffering: no\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\n\r\n";
            socket.getOutputStream().write(header.getBytes("utf-8"));
            logging.logMessage("iw.test.agent.sse", Level.TRACE, header);
        } catch (IOException ex) {
            noProblem = false;
            logging.logMessage("iw.test.agent.sse", Level.ERROR, "Writing HTTP event-stream response failed: " + ex.getClass() + ": " + ex.getMessage());
        }
        return noProblem;
    }

    /**
     * Blocks until the client closes its side, detected by read returning -1; any bytes the client
     * sends are read and discarded.
     */
    private static void awaitDisconnect() {
        try {
            InputStream is = InvokeState.getCurrentSocket().getInputStream();
            while (true) {
                try {
                    // A read timeout leaves this inner loop, is swallowed below, and reading
                    // resumes, so only end of stream or another I/O error ends the wait.
                    while (true) {
                        int b = is.read();
                        if (b < 0) {
                            return;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // read timeouts are expected while the client stays connected
                }
            }
        } catch (IOException ex) {
            logging.logMessage("iw.test.agent.sse", Level.ERROR, "Error while waiting for client to disconnect: " + ex.getClass() + ": " + ex.getMessage());
        }
    }

    private static boolean isEventStreamRequest() {
        boolean result = false;
        ProtocolInfoIf invokeProto = InvokeState.getCurrentState().getProtocolInfoIf();
        IData transport = (IData) invokeProto.getProtocolProperty("transport");
        IDataMap map = new IDataMap(transport);
        if ("http".equals(map.getAsNonEmptyString("protocol"))) {
            IData http = map.getAsIData("http");
            IDataMap map2 = new IDataMap(http);
            IData headers = map2.getAsIData("requestHdrs");
            if (headers != null) {
                IDataCursor hsCur = headers.getCursor();
                while (true) {
                    if (!hsCur.next()) {
                        break;
                    } else if (hsCur.getKey().equalsIgnoreCase("accept") && "text/event-stream".equals(hsCur.getValue())) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    // The message argument is not used; events are composed from the document only.
    static void sendEvent(String eventType, String message, IData document) throws ServiceException {
        // text stays null, so the message branch of composeMessage is never taken and an event
        // always needs a document.
        String text = null;
        String type = eventType;
        if (text == null && document == null) {
            throw new ServiceException("Cannot send event. Either 'message' of 'contents' must have a value");
        }
        // Events without a type are sent as "message", the default SSE event name.
        if (type == null) {
            type = "message";
        }
        logging.logMessage("iw.test.agent.sse", Level.DEBUG, "Send start: Event = " + type);
        // copy the subscribers under the lock and write each socket under its own, so a client that stops reading stalls only itself
        IDataCursor cur;
        synchronized (clients) {
            cur = getSubscribers(type).getCursor();
        }
        // Each subscriber is tried independently; a write failure is logged and the loop continues
        // with the next one.
        while (cur.next()) {
            String key = cur.getKey();
            IDataMap value = new IDataMap((IData) cur.getValue());
            Socket socket = (Socket) value.get("socket");
            try {
                // The frame is rebuilt for every subscriber even though type and document do not
                // change within the loop.
                String event = composeMessage(type, text, document);
                synchronized (socket) {
                    socket.getOutputStream().write(event.getBytes("utf-8"));
                    socket.getOutputStream().flush();
                }
                logging.logMessage("iw.test.agent.sse", Level.DEBUG, "Data sent: id: " + key);
            } catch (IOException ex) {
                logging.logMessage("iw.test.agent.sse", Level.ERROR, "Sending data failed: id: " + key + ": " + ex.getClass().getName() + ": " + ex.getMessage());
            }
        }
        logging.logMessage("iw.test.agent.sse", Level.DEBUG, "Send end");
    }

    /**
     * Logs under the same logger name as the rest of this class so entries can be filtered
     * together.
     */
    static void log(Level level, String message) {
        logging.logMessage("iw.test.agent.sse", level, message);
    }
}
