package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for Baidu's mobile statistics SDK (an analytics service that no registry serves): it
 * keeps the key and channel it was given and whether it was started, and sends nothing.
 */
public class StatService
{
	public static String appKey;
	public static String appChannel;
	public static boolean started;
	
	public static void setAppKey(String key)
	{
		appKey = key;
	}
	
	public static void setAppChannel(Context context, String channel, boolean withLocation)
	{
		appChannel = channel;
	}
	
	public static void start(Context context)
	{
		started = true;
	}
}
