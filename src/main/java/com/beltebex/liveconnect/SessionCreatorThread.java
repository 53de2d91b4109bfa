package com.beltebex.liveconnect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A rather temporary Thread that will read a Socket and communicate back to create a new session with it. Once the new session is created and
 * started in its own Thread, this temporary Thread is expired and will be available for garbage collection.
 */
public class SessionCreatorThread extends LCBaseClass implements Runnable{

	public static enum ThreadStatus {
		NOT_STARTED,
		STARTING,
		READING_REQUEST,
		VALIDATING_REQUEST,
		INVALID_REQUEST,
		SESSION_CREATED,
		ERROR
	}
	
	private Socket socClientSocket;

	/**
	 * A reference to the time this thread was created.
	 */
	private long lStartTime;
	
	/**
	 * The IP Address where the socket connection was received from. (Gets filled in the constructor).
	 */
	private String sClientIPAddress = "";
	
	private static final String PRTASK = "PRTASK";

	private ThreadStatus status = ThreadStatus.NOT_STARTED;
	
	/**
	 * The timeout set for the session, in ms.
	 */
	private long lTimeout = SessionCreatorManager.DEFAULT_SOCKET_TIMEOUT_MS;
	
	public SessionCreatorThread(Socket clientSocket, long timestampms, long timeoutms){
		socClientSocket = clientSocket;

		// lStartTime is needed to be able to remove this thread from the SessionCreatorManager's static map in case of a problem. 
		lStartTime = timestampms;
		
		this.sClientIPAddress = clientSocket.getInetAddress().getHostAddress();
		this.lTimeout = timeoutms;
	}
	
	/**
	 * Creates and starts (as a thread) a new session.
	 */
	@Override
	public void run(){
		setStatus(ThreadStatus.STARTING);
		/*
		 * Ensure to remove the reference to this object when completed.
		 */
		try{
		    Runnable rSession = createSession(socClientSocket); 

			if(rSession != null){
				Thread t = new Thread(rSession);
				t.start();
				setStatus(ThreadStatus.SESSION_CREATED);
			}
			else{
				setStatus(ThreadStatus.ERROR);
				socClientSocket.close();
				postError("Failed to create a new session.", null);
			}
		}
		catch(RequestException re){
			try{
				socClientSocket.close();
				handleInvalidRequestException(re);
			}catch(Exception e){
				setStatus(ThreadStatus.ERROR);
				postError("Unexpected error while closing socket following invalid request.", e);
			}
		}
		catch(Exception e){
			try{
				setStatus(ThreadStatus.ERROR);
				socClientSocket.close();
			}catch(Throwable e2){}
			
			postError("Unexpected error creating a session.", e);
		}finally{ 
			SessionCreatorManager.getInstance().remove(lStartTime);  
		}
	}

	/**
	 * This methos will read the socket to fetch request data, and from that request create either a Session or a TalkmanResponse, then return
	 * it so it can run as a Thread.
	 */
	private Runnable createSession(Socket clientSocket) throws ClassNotFoundException, SecurityException, 
														    	   NoSuchMethodException, IllegalArgumentException,
																   InstantiationException, IllegalAccessException, 
																   InvocationTargetException, RequestException{
		
		String request = "";
		
		try{
			// Read the request and timeout, if necessary.
			
			BufferedReader br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
			
			boolean isRequestRead = false;
			do{
				if( br.ready() ){
					setStatus(ThreadStatus.READING_REQUEST);
					request = br.readLine();
					isRequestRead = true;
					break;
				}
			}while( (System.currentTimeMillis() - lStartTime) <= lTimeout);
			
			/*
			 *  Abort if there was a network timeout.
			 */
			if( !isRequestRead ){
				String sMsg = "[createSession] Network timed out - Aborting session creation.";
				System.err.println(new Date().toString() + sMsg);
				postLog(sMsg, 1);
				return null;
			}
			/* End timeout check */

		}catch(IOException e){
			String sMsg = "[createSession] Exception reading request while creating a session";

			postError(sMsg, e);
			postLog(sMsg, 1);
		}
		
		Runnable rSession = null;

		/*
		 * For test purposes only, allow for failed connections.
		 */
		boolean isTestConnectionFailure = (request.indexOf("LC_CLI3NT_FA1l_T3sT") != -1);
		if( isTestConnectionFailure ){
			postLog("[createSession] * Testing failure case * ", 1);
		}
		
		String sDbcClient = LiveConnect.getConfigSetting("dbc_client");
		setStatus(ThreadStatus.VALIDATING_REQUEST);
		if( (request != null) && (sDbcClient != null) && (!isTestConnectionFailure) ){

			Class<?> classToMake;

			// Add more client support here, if needed
			if( sDbcClient.toUpperCase().equals("LIVECONNECT") ){
				
				if( request.indexOf("LC_CLIENT") < 0 ){
					String msg = "[" + getIPAddress() + "] Could not instantiate session due to malformed request.";
					throw new RequestException(msg, request);
				}
				classToMake = Class.forName("com.beltebex.liveconnect.core.Session");
			}
			else{

				// Check that the request starts with the String "PRTASK" (upper or lower).
				if( (request.length() < PRTASK.length()) || !request.substring(0, PRTASK.length()).toUpperCase().equals(PRTASK) ){
					String msg = "[" + getIPAddress() + "] Could not instantiate session due to malformed request.";
					throw new RequestException(msg, request);
				}
				
				classToMake = Class.forName("com.beltebex.liveconnect.vocollect.TalkmanResponse");
			}

			Class<?>[] constructorParmTypes = {Socket.class, String.class};

			Constructor<?> constr = classToMake.getConstructor(constructorParmTypes);

			Object[] constrArgs = {clientSocket, request};
			try {
				rSession = (Runnable)constr.newInstance(constrArgs);
			} catch (Throwable t) {
				rSession = null;
				postError("[" + getIPAddress() + "] " + "Exception while creating a session instance", t);
			}
		}
		else{
			String msg = "[" + getIPAddress() + "] Request was null - Failed to create new session";
			postLog(msg, 1);
			postError(msg, null);
		}

		return rSession;
	} // End method

	private void handleInvalidRequestException(RequestException re){
		setStatus(ThreadStatus.INVALID_REQUEST);
		String sExceptionMsg = re.getMessage();
		postLog(sExceptionMsg, 1);
	}
	
	public void setStatus(ThreadStatus newStatus){
		this.status = newStatus;
	}
	
	public ThreadStatus getStatus(){
		return status;
	}
	
	public String getIPAddress(){
		return this.sClientIPAddress;
	}

	public void closeSocket(){
		try{
			postLog("[" + getIPAddress() + "] Closing socket on thread with start time: " + lStartTime, 7);
			socClientSocket.close();
		}catch(Throwable t){}
	}
	
	@Override
	protected void finalize(){
		try{
			postLog("[" + getIPAddress() + "] Finalizing thread with start time: " + lStartTime, 7);
			super.finalize();
		}catch(Throwable t){}
	}
	
}
