/*
 * Keeps pending EmailRequests in one FIFO queue per host id and mirrors each add and poll in
 * SerializedStorage, so requests can be recovered after a restart. The add, poll, size and clear
 * methods lock the instance. If creating the storage throws LcMailException, the error is only
 * logged and the storage field stays null.
 */
package com.beltebex.liveconnect.core.lcmail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class EmailRequestQueue extends BaseMailClass
{
	private static final String REDIS_KEY = "ppro-lc:mail:queue";

	private Map<String, Queue<EmailRequest>> mEmailRequestsByHostId;
	private SerializedStorage ssPersistentStrorage = null;

	public EmailRequestQueue()
	{
		mEmailRequestsByHostId = Collections.synchronizedMap( new HashMap<String, Queue<EmailRequest>>());

		try
		{
			ssPersistentStrorage = new SerializedStorage(REDIS_KEY);
		}
		catch (LcMailException e)
		{
			EmailUtil.logException(e);
		}
	}

	/**
	 * The queue for a host is created on its first request. The request is stored persistently
	 * before it is added in memory.
	 */
	public synchronized boolean add(EmailRequest emRequest)
	{
		String sHostId = emRequest.getHostId();

		Queue<EmailRequest> qRequestsForHostId = mEmailRequestsByHostId.get(sHostId);

		if(qRequestsForHostId == null)
		{
			qRequestsForHostId = new LinkedList<EmailRequest>();
			mEmailRequestsByHostId.put(sHostId, qRequestsForHostId);
		}

		ssPersistentStrorage.put(emRequest);

		postLog("Added " + emRequest.getRequestId(), 7);

		return qRequestsForHostId.add(emRequest);
	}

	/**
	 * Returns null when the host has no queue or its queue is empty. Only a request that was
	 * actually taken is removed from storage.
	 */
	public synchronized EmailRequest poll(String sHostId)
	{
		EmailRequest emRequest = null;

		Queue<EmailRequest> qRequestsForHostId =
				mEmailRequestsByHostId.get(sHostId);

		if(qRequestsForHostId != null)
		{
			emRequest = qRequestsForHostId.poll();

			// Drop the polled request from persistent storage as well.
			if(emRequest != null)
			{
				ssPersistentStrorage.remove(emRequest);
			}
		}

		return emRequest;
	}

	public synchronized int size(String sHostId)
	{
		int iQueueSize = 0;

		Queue<EmailRequest> qRequestsForHostId =
				mEmailRequestsByHostId.get(sHostId);

		if(qRequestsForHostId != null)
		{
			iQueueSize = qRequestsForHostId.size();
		}

		return iQueueSize;
	}

	/**
	 * Empties the in-memory queues, drops the host entries and clears the persistent storage.
	 */
	public synchronized void clear()
	{
		for(Queue<EmailRequest> queue : mEmailRequestsByHostId.values())
		{
			queue.clear();
		}

		mEmailRequestsByHostId.clear();
		ssPersistentStrorage.clear();
	}

	/**
	 * Delegates to getAll(true) without taking the instance lock.
	 */
	public ArrayList<EmailRequest> recoverFromPresistentStorage()
	{
		return ssPersistentStrorage.getAll(true);
	}
}
