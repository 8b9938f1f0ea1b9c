// Stand-in for the webMethods Integration Server's EventManager: subscribers by event type.
package com.wm.app.b2b.server.event;

import com.wm.util.event.Event;
import com.wm.util.event.EventSubscriber;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager
{
	private static final Map<String, List<EventSubscriber>> subscribers = new ConcurrentHashMap<String, List<EventSubscriber>>();

	public static void subscribe(String eventType, EventSubscriber subscriber)
	{
		subscribers.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<EventSubscriber>()).add(subscriber);
	}

	public static void fire(String eventType, Event event)
	{
		for (EventSubscriber subscriber : subscribers.getOrDefault(eventType, List.of())) {
			subscriber.processEvent(event);
		}
	}
}
