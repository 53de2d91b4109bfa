/*
 * Keeps EmailRequests in a single Redis hash on the local server, with one field per request id
 * holding the Base64-encoded request. The constructor checks the connection once; if that fails,
 * jedisPool stays null and every operation only logs that Redis is unavailable, returning false or
 * an empty list. put and remove touch one field each, getAll reads the whole hash and may delete
 * what it read, and clear empties the hash. Each operation borrows a connection from the pool and
 * returns it through try-with-resources.
 */
package com.beltebex.liveconnect.core.lcmail;

import com.beltebex.liveconnect.RequestException;
import com.beltebex.liveconnect.core.Base64;
import com.beltebex.liveconnect.core.SetSystemException;
import com.beltebex.liveconnect.core.UnsupportedKeyException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class SerializedStorage extends BaseMailClass {
 
	private static final String MSG_DISABLED = "Jedis support is not available.";
	
	/**
	 * Name of the Redis hash that holds all the requests for this instance.
	 */
	private String sKey;
	
	/**
	 * Null whenever Redis could not be reached at construction; each method checks it before use.
	 */
	JedisPool jedisPool;

	public SerializedStorage(String key) throws LcMailException {

		try {
			// This check sits inside the try, so the dedicated catch below rethrows the exception.
			// Otherwise the Throwable catch would swallow it and quietly disable the store.
			if (key == null) {
				throw new LcMailException("Key cannot be null.");
			}
			
			this.sKey = key;
			this.jedisPool = new JedisPool(new JedisPoolConfig(), "127.0.0.1", 6379);

			// Borrows one connection and returns it at once, to check that the server answers
			// before any request is stored.
			try (Jedis jedis = this.jedisPool.getResource()){
			} catch (Throwable th) {
				this.jedisPool.close();
				this.jedisPool = null;
				System.out.println("Jedis Pool failed to get resource.  Redis will not be used: " + th.getMessage());
			}
		} catch (LcMailException lcme) {
			throw lcme;
		} catch (Throwable th) { 
			this.jedisPool = null;
			postLog("Redis will not be used to cache requests: " + th.getMessage(), 1);
		}
	}	
	
	public void put(EmailRequest emRequest) {
		
		if (jedisPool != null) {
			
			try (Jedis jedis = jedisPool.getResource()) { 
		
				String sRequestId = emRequest.getRequestId();
				postLog("[put] Storing " + sRequestId, 7);
	
				String serializedRequest = Base64.encodeObject(emRequest);
				// The field is written only when encoding produced a string.
				if (serializedRequest != null) {
					jedis.hset(sKey, sRequestId, serializedRequest);
				}
			}
			
		} else {
			postLog(MSG_DISABLED, 7);
		}
	}

	public boolean remove(EmailRequest emRequest)  {
		
		boolean retval = false;
		if (jedisPool != null) {
			
			try (Jedis jedis = jedisPool.getResource()) { 
			
				String sRequestId = emRequest.getRequestId();
				postLog("[remove] Removing " + sRequestId, 7);
	
				long iResult = jedis.hdel(sKey, sRequestId);
				// HDEL reports how many fields it removed, so a nonzero count means the request
				// was present.
				retval = (iResult != 0);
			}
		} else {
			postLog(MSG_DISABLED, 7);
		}
		return retval;
	}
	
	public ArrayList<EmailRequest> getAll(boolean delete) {
		
		ArrayList<EmailRequest> alRequests = new ArrayList<EmailRequest>();
		if (jedisPool != null) {
			
			try (Jedis jedis = jedisPool.getResource()) { 
	
				Map<String, String> mRequests = jedis.hgetAll(sKey);
				Set<String> setKeys = mRequests.keySet();
				EmailRequest emRequest = null;
				for (String sRequestId : setKeys) {
					
					// Values are decoded with the same Base64 helper that put used to encode them.
					emRequest = (EmailRequest)Base64.decodeToObject(mRequests.get(sRequestId));
					alRequests.add(emRequest);
				}
	
	            // optionally clear Redis 
				if (delete) {
					// Deletes only the fields read above, and only when there is at least one,
					// since HDEL requires a field name.
					if (setKeys.size() > 0) {
						String[] saFieldNames = setKeys.toArray(new String[setKeys.size()]);
						jedis.hdel(sKey, saFieldNames);
					}
				}	
			} 
		} else {
			postLog(MSG_DISABLED, 7);
		}
		return alRequests;
	}
	
	public void clear() {
		
		if (jedisPool != null) {
			
			try (Jedis jedis = jedisPool.getResource()) { 
	            Map<String, String> mRequests = jedis.hgetAll(sKey);
	            Set<String> setKeys = mRequests.keySet();
	            if (setKeys.size() > 0) {
	            	String[] saFieldNames = setKeys.toArray(new String[setKeys.size()]);
	            	jedis.hdel(sKey, saFieldNames);
	            }
			} 
		} else {
			postLog(MSG_DISABLED, 7);
		}
	}
		
	/**
	 * Releases the pool when the object is garbage-collected, if Redis was enabled.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (jedisPool != null) {
			jedisPool.close();
		}
	}
	
	/* ****************************************************************************************
	 * 										MAIN
	 * ****************************************************************************************/	
	public static void main(String[] args) throws JSONException, IOException, GeneralSecurityException, UnsupportedKeyException, SetSystemException, RequestException, LcMailException  {
		
		// Standalone check against the local Redis server using plain string entries on a test
		// key: it adds five fields, removes the last one, lists the rest, then deletes them.
		System.out.println("Starting Jedis test...");
			
		JedisPool pool = null;
		String sTestKey = "ppro-lc:test:queue";
		String sTestEntry = "Test Entry ";
		
		System.out.println("Connecting...: ");
		
		try {
			pool = new JedisPool(new JedisPoolConfig(), "127.0.0.1", 6379);

			try (Jedis jedis = pool.getResource()){
			} catch (Throwable th) {
				pool = null;
				System.out.println("Jedis Pool failed to get resource.  Redis will not be used: " + th.getMessage());
			} 
		} catch (Throwable th) {
			System.out.println("Jedis connection failed: " + th.getMessage());
		}
		
		if (pool != null)  {
			
			try {
				
				try (Jedis jedis = pool.getResource()) { 
					
					System.out.println("Adding entries with key: " + sTestKey);
	
					ArrayList<String> alRequests = new ArrayList<String>();
	
					int iTestMessageCount = 5;
					String sRequestId = null;
					System.out.println("Instantiating " + iTestMessageCount + " EmailRequests and adding to storage...");
					for (int i = 0; i < iTestMessageCount; i++ ) {
						Properties params = new Properties();
						sTestEntry = "Test Entry " + i;
						System.out.println("Adding " + sTestEntry + " via Jedis... ");
						jedis.hset(sTestKey, sTestEntry, sTestEntry);
						alRequests.add(sTestEntry);
					}
					
					System.out.println("Removing record from storage... ");
					// Takes the last entry added, "Test Entry 4", and deletes it, leaving four
					// fields for the listing below.
					sRequestId = alRequests.remove(alRequests.size() - 1);
					System.out.println("Removing:  " + sRequestId);
					long lRemoved = jedis.hdel(sTestKey, sRequestId);
					System.out.println("Removed   " + lRemoved + " entries.");
					
					System.out.println("Getting all from storage... ");
					ArrayList<String> alAllEntries = new ArrayList<String>();
					Map<String,String> mEntries = jedis.hgetAll(sTestKey);
					Set<String> setKeys = mEntries.keySet();
					for (String sKey : setKeys) {
						sTestEntry = mEntries.get(sKey);
						alAllEntries.add(sTestEntry);
						System.out.println(sTestEntry);
					}
					
					System.out.println("Deleting all from storage... ");
					if (setKeys.size() > 0) {
						String[] saFieldNames = setKeys.toArray(new String[setKeys.size()]);
						jedis.hdel(sTestKey, saFieldNames);
					}
 				}
	 					
			} finally { 
				// The pool is closed even if a Redis call throws.
				if (pool != null) {
					pool.close();
				}
			}
		}
		
		System.out.println("Done.");
	}



}
