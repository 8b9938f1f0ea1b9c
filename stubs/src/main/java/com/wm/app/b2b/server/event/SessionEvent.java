// Stand-in for the webMethods Integration Server's SessionEvent: a session ended or expired.
package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.Session;
import com.wm.util.event.Event;

public class SessionEvent extends Event
{
	private final Session session;

	public SessionEvent(Session session)
	{
		this.session = session;
	}

	public Session getSession()
	{
		return session;
	}
}
