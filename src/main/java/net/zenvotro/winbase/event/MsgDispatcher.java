/*
 * Holds listeners grouped by MsgType and calls each one registered for a type when that type is
 * dispatched. All changes to the map and every read of it happen under the instance lock, while
 * the listener callbacks run outside it.
 */
package net.zenvotro.winbase.event;

import java.util.ArrayList;

import net.zenvotro.winbase.collect.MultiValueMap;
import net.zenvotro.winbase.log.Logger;

public class MsgDispatcher
{

	private static final String TAG = MsgDispatcher.class.getSimpleName();

	private MultiValueMap<MsgType, MsgListener> listeners = new MultiValueMap<MsgType, MsgListener>(12);

	public MsgDispatcher()
	{
	}

	public synchronized void clear()
	{
		listeners.clear();
	}

	public void dispatch(Object sender, MsgType type, Object ... args)
	{
		MsgListener[] array = null;
		// Copies the type's listeners under the lock, then calls them after releasing it. A
		// listener can add or remove listeners during its callback without deadlocking or
		// corrupting the loop; such changes apply from the next dispatch.
		synchronized (this)
		{
			ArrayList<MsgListener> ids = listeners.get(type);
			if (ids == null)
				return;
			array = new MsgListener[ids.size()];
			ids.toArray(array);
		}

		if (array == null)
			return;

		// Null entries are skipped. An exception from one listener is logged and swallowed, so the
		// listeners after it are still called.
		for (MsgListener id : array)
		{
			try
			{
				if (id != null)
				{
					id.onMessage(sender, type, args);
				}
			}
			catch (Exception e)
			{
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
	}

	public synchronized void addListener(MsgType type, MsgListener listener)
	{
		listeners.put(type, listener);
	}

	public void dispatch(MsgType type, Object ... args)
	{
		dispatch(null, type, args);
	}

	public synchronized void removeListenerFromAll(MsgListener listener)
	{
		listeners.removeValue(listener);
	}

	/**
	 * Registers one listener under the first type and under each extra type. With no extra types
	 * it behaves like addListener.
	 */
	public synchronized void addListenerForEvents(MsgListener listener, MsgType type, MsgType ... types)
	{
		addListener(type, listener);
		for (MsgType item : types)
		{
			addListener(item, listener);
		}
	}

	public synchronized void removeListener(MsgType key, MsgListener listener)
	{
		listeners.removeValueForKey(key, listener);
	}

}
