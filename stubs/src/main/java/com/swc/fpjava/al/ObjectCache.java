package com.swc.fpjava.al;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the outside library com.swc.fpjava, which can't be had: only the members that
 * LiveConnect calls. A cache whose entries live for a given number of seconds.
 */
public class ObjectCache
{
	private final Map<Object, Object[]> mEntries = new ConcurrentHashMap<Object, Object[]>();

	public void put(Object key, Object value, int iLifeSeconds)
	{
		mEntries.put(key, new Object[] { value, System.currentTimeMillis() + iLifeSeconds * 1000L });
	}

	/** The value, or null once the entry's life is over. */
	public Object get(Object key)
	{
		Object[] oaEntry = mEntries.get(key);
		if (oaEntry == null || isExpired(oaEntry))
		{
			mEntries.remove(key);
			return null;
		}
		return oaEntry[0];
	}

	/** The keys of the entries still alive. */
	public Collection<Object> getKeys()
	{
		for (Iterator<Map.Entry<Object, Object[]>> iter = mEntries.entrySet().iterator(); iter.hasNext();)
		{
			if (isExpired(iter.next().getValue()))
			{
				iter.remove();
			}
		}
		return new ArrayList<Object>(mEntries.keySet());
	}

	private static boolean isExpired(Object[] oaEntry)
	{
		return System.currentTimeMillis() >= (Long) oaEntry[1];
	}
}
