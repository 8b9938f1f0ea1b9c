// Stand-in for the webMethods Integration Server's Event: something the server tells its subscribers.
package com.wm.util.event;

public class Event
{
}
