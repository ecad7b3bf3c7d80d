/*
 * Static front door to one shared MsgDispatcher: listeners register per MsgType, and send or post
 * hands a message to every listener of that type. Delivery is synchronous, on the calling thread,
 * before send or post returns. send passes its sender along, while post delivers a null sender.
 * When the "Debug" property equals "1", each send or post first logs where it was called from.
 */
package net.zenvotro.winbase.event;

import android.text.TextUtils;

import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.log.Logger;

/**
 * 消息中心
 * 维护事件的注册和通知
 * 
 *
 */
public class MsgCenter
{

	/**
	 * One dispatcher for the whole process, so clear wipes every listener registered through any
	 * of these methods.
	 */
	private static MsgDispatcher dispatcher = new MsgDispatcher();

	public static void clear()
	{
		dispatcher.clear();
	}


	public static void send(Object sender, MsgType type, Object ... args)
	{
		// The "Debug" property is read on every call, so it can be switched at runtime; if the
		// property is absent, TextUtils.equals returns false and nothing is logged.
		if(TextUtils.equals("1", ConfigProperties.getInstance().getProperty("Debug")))
		{
			MsgCenter.logMessage(type);
		}
		dispatcher.dispatch(sender, type, args);
	}

	private static void logMessage(MsgType type)
	{
		// Frame 4 is a fixed depth below this method, meant to land on the code that called send
		// or post. Calling logMessage through any extra layer would report the wrong frame.
		StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		sb.append(LOG_TEMP_MSGCENTER);
		sb.append(LOG_TEMP_NEWLINE);
		sb.append(LOG_TEMP_FILENAME);
		sb.append(traceElements[4].getFileName());
		sb.append(LOG_TEMP_NEWLINE);
		sb.append(LOG_TEMP_CLASSNAME);
		sb.append(traceElements[4].getClassName());
		sb.append(LOG_TEMP_NEWLINE);
		sb.append(LOG_TEMP_LINENUMBER);
		sb.append(traceElements[4].getLineNumber());
		sb.append(LOG_TEMP_NEWLINE);
		sb.append(LOG_TEMP_METHODNAME);
		sb.append(traceElements[4].getMethodName());
		sb.append(LOG_TEMP_NEWLINE);
		sb.append(LOG_TEMP_MSGNAME);
		sb.append(type.name());
		Logger.traceArgs("MsgCenter", sb.toString());
	}

	static private final String LOG_TEMP_MSGCENTER = "MsgCenter:";

	static private final String LOG_TEMP_NEWLINE = "\n";

	static private final String LOG_TEMP_FILENAME = "fileName:";

	static private final String LOG_TEMP_CLASSNAME = "ClassName:";

	static private final String LOG_TEMP_LINENUMBER = "LineNumber:";

	static private final String LOG_TEMP_METHODNAME = "MethodName:";

	static private final String LOG_TEMP_MSGNAME = "MsgName:";


	public static void addListener(MsgType type, MsgListener listener)
	{
		dispatcher.addListener(type, listener);
	}

	public static void post(MsgType type, Object ... args)
	{
		if(TextUtils.equals("1", ConfigProperties.getInstance().getProperty("Debug")))
		{
			MsgCenter.logMessage(type);
		}
		dispatcher.dispatch(type, args);
	}

	/**
	 * Removes the listener from every type it was registered for; the overload below removes it
	 * from one type only.
	 */
	public static void removeListener(MsgListener listener)
	{
		dispatcher.removeListenerFromAll(listener);
	}

	public static void addListenerForEvents(MsgListener listener, MsgType type, MsgType... events)
	{
		dispatcher.addListenerForEvents(listener, type, events);
	}

	public static void removeListener(MsgType key, MsgListener listener)
	{
		dispatcher.removeListener(key, listener);
	}
}
