/*
 * Runnable that, when run, sends one named event with its data through sse.sendEvent. A
 * ServiceException from the send is logged at error level and not rethrown, so a failed send does
 * not end the thread running the task.
 */
package service.test.agent;

import ch.qos.logback.classic.Level;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

final class EventDispatchTask implements Runnable
{
	public final void run() 
	{
		try 
		{
			sse.sendEvent(this.eventName, null, this.eventData);
		} 
		catch(ServiceException se) 
		{
			sse.log(Level.ERROR, "Could not send event '" + this.eventName + ":  " + se.getClass().getName() + ": " + se.getMessage());
		}
	}
	
	EventDispatchTask(String eventName, IData eventData) 
	{
		this.eventName = eventName;
		this.eventData = eventData;
	}
	
	private String eventName;
	private IData eventData;
}
