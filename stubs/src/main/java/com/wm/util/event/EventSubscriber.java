// Stand-in for the webMethods Integration Server's EventSubscriber.
package com.wm.util.event;

public abstract class EventSubscriber
{
	public abstract boolean processEvent(Event event);
}
