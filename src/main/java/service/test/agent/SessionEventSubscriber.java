/*
 * Event listener that, for each session event, drops every stub registered under that session's id
 * in StubRegistry. It returns true only for session events.
 */
package service.test.agent;

import com.wm.app.b2b.server.event.SessionEvent;
import com.wm.util.event.Event;
import com.wm.util.event.EventSubscriber;

final class SessionEventSubscriber extends EventSubscriber {
	public final boolean processEvent(Event ev) {
		boolean processed = false;

		if (ev instanceof SessionEvent) {
			SessionEvent se = (SessionEvent) ev;
			String sessId = se.getSession().getSessionID();
			StubRegistry.clearSessionStubs(sessId);
			processed = true;
		}

		return processed;
	}
}
