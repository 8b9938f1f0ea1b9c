// Stand-in for the webMethods Integration Server's JournalLogger: the server log is standard error.
package com.wm.util;

public class JournalLogger
{
	public static void log(int level, int facility, int code, String message)
	{
		System.err.println("[" + level + ":" + facility + ":" + code + "] " + message);
	}
}
