// Stand-in for the webMethods Integration Server's Session: a client's session, itself an IData of values.
package com.wm.app.b2b.server;

import com.wm.util.Values;

public class Session extends Values
{
	private final String id;
	private User user;
	volatile long lastAccess = System.currentTimeMillis();

	public Session(String id, User user)
	{
		this.id = id;
		this.user = user;
	}

	public String getSessionID()
	{
		return id;
	}

	public User getUser()
	{
		return user;
	}

	void setUser(User user)
	{
		this.user = user;
	}

	public void putClean(String key, Object value)
	{
		put(key, value);
	}
}
