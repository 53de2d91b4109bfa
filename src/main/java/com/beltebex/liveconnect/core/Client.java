package com.beltebex.liveconnect.core;

import com.beltebex.liveconnect.LiveConnect;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class manges the Socket connection to LiveConnect server and manages the request
 * and response passing.
 * 
 * You may wish to refactor this to suit your requirements.
 *
 */
public class Client {

	/**
	 * Passed to setSoTimeout after scaling to milliseconds; zero makes a read wait forever.
	 */
	private static final int DEFAULT_SOCKET_READ_TIMOUT_SECONDS = 0; //Default is 0.  This means never timeout.

	private LCConnection lcConnection;
	private String							strSessionId;

	/**
	 * Create a client instance that will connect to the LiveConnect server at [server] and [port] and
	 * identify itself with the session ID of [sessionId].
	 *
	 * Note that this form of constructor doesn't configure response logging.
	 *
	 * @param strServer The IP address (or host name) of the LiveConnect server.
	 * @param iPort The port that the LiveConnect server is listening on.
	 * @param strSessionId The session ID to use for this connection.
	 * @throws IOException
	 */
	public Client(String strServer, int iPort, String strSessionId) throws IOException {
		this(strServer, iPort, strSessionId, null, DEFAULT_SOCKET_READ_TIMOUT_SECONDS);
	}

	/**
	 * Creates a Client instance with the specified session ID that will connect to the LiveConnect server on [strServer].
	 *
	 * Note that this form of constructor DOES configure response logging in [strLogFileName].  If one wishes to simply
	 * initialize a logger without configuring response logging, simply pass a null or zero-length string for [strLogFileName].
	 *
	 * @param strServer The IP address (or host name) of the LiveConnect server.
	 * @param iPort The port that the LiveConnect server is listening on.
	 * @param strSessionId The session ID to use for this connection.
	 * @param strLogFileName The filename for the response log file.
	 * @throws IOException
	 */
	public Client(String strServer, int iPort, String strSessionId, String strLogFileName) throws IOException {
		this(strServer, iPort, strSessionId, strLogFileName, DEFAULT_SOCKET_READ_TIMOUT_SECONDS);
	}

	/**
	 * Creates a Client instance with the specified session ID that will connect to the LiveConnect server on [strServer].
	 *
	 * Note that this form of constructor DOES configure response logging in [strLogFileName].  If one wishes to simply
	 * initialize a logger without configuring response logging, simply pass a null or zero-length string for [strLogFileName].
	 *
	 * @param strServer The IP address (or host name) of the LiveConnect server.
	 * @param iPort The port that the LiveConnect server is listening on.
	 * @param strSessionId The session ID to use for this connection.
	 * @param strLogFileName The filename for the response log file.
	 * @param iConnectionReadTimeoutSecs The number of seconds that a socket read will wait for a response.  Default is 0.
	 * @throws IOException
	 */
	public Client(String strServer, int iPort, String strSessionId, String strLogFileName, int iConnectionReadTimeoutSecs) throws IOException {
		lcConnection = new LCConnection(strServer, iPort, strSessionId, strLogFileName, iConnectionReadTimeoutSecs);
		this.strSessionId = strSessionId;
	}


	/**
	 * Issue a request to the LiveConnect server and waits for a response.
	 *
	 * @param jsonRequest The LC request to be issued to the server in JSONObject format.
	 * @param newProcess Passed to the server as the newProcess flag of the packaged request.
	 * @return The response to the request from the server in JSONObject format.
	 * @throws JSONException
	 * @throws IOException
	 */
	public JSONObject processRequest(JSONObject jsonRequest, boolean newProcess) throws JSONException, IOException {
		JSONObject jsonResponse = null;

		JSONObject jsonPackagedRequest = createPackagedRequest(jsonRequest, strSessionId, newProcess) ;
		String sRequest = jsonPackagedRequest.toString();

		// The connection closes itself after one response, so a Client instance serves a single
		// request.
		String sResponse = lcConnection.processRequest(sRequest);
		jsonResponse = new JSONObject(sResponse);

		return jsonResponse;
	}



	/**
	 * Wraps the caller's request for the server, e.g.
	 * {"sessionId":"abc","LC_CLIENT":"core","newProcess":false,"originalRequest":{...}}.
	 */
	private JSONObject createPackagedRequest(JSONObject jsonOriginalRequest, String strSessionId, boolean bNewProcess) throws JSONException  {
		JSONObject jsonContainer = new JSONObject();

		jsonContainer.put("sessionId", strSessionId);
		jsonContainer.put("LC_CLIENT", "core");
		jsonContainer.put("newProcess", bNewProcess);
		jsonContainer.put("originalRequest", jsonOriginalRequest);

		return jsonContainer;
    }

	/**
	 * Log [strMsg] to the log file (assuming the log file was specified during the client's construction).
	 *
	 * @param strMsg The message to be logged.
	 */
	public void log(String strMsg)
	{
	   if (lcConnection != null)
		  lcConnection.log(strMsg);
	}


	/**
	 * This class is responsible for ACTUALLY connecting to the LiveConnect server, sending the request across,
	 * and reading the response.  Logging responses is also handled by this class.
	 *
	 * You may wish to refactor this to suit your requirements.
	 *
	 *
	 */
	class LCConnection
	{
		Socket							sock;
		InputStream						in;
		OutputStream					out;
		BufferedReader					inReader;
		PrintWriter						outWriter;
		boolean							ok		= false;
		String							sessionId;
		PrintStream						psLog;
		SimpleDateFormat				sdfLogEntry;

		/**
		 * Create a client instance that will connect to the LiveConnect server at [server] and [port] and
		 * identify itself with the session ID of [sessionId].  The [strLogFileName] is the filename for the log.  If the
		 * log file name is omitted, or set to a zero-length string or null, NO logging will be performed.
		 *
		 * @param server The IP address (or host name) of the LiveConnect server.
		 * @param port The port that the LiveConnect server is listening on.
		 * @param strSessionId The session ID to use for this connection.
		 * @param strLogFileName The filename for the response log file.
		 * @param iSocketReadTimeoutSecs Number of seconds (> 0) that the socket read will wait for activity before timing-out.  Set to 0 to make socket read block indefinitely.
		 * @throws IOException
		 */
		LCConnection(String server, int port, String strSessionId, String strLogFileName, int iSocketReadTimeoutSecs) throws IOException {
			sessionId = strSessionId; 							//Capture the session ID for this connection.
			// The log is opened before connecting so the connection messages below are captured.
			initLog(strLogFileName);							//Open log if a file name has been provided.
			// With a null server no socket or streams are created and ok stays false; only logging
			// is set up.
			if(server != null){
				log("Establishing connection to " + server + " on port " + port);
				sock = new Socket(server, port);
				// Seconds to milliseconds, e.g. 30 becomes 30000; a negative value makes
				// setSoTimeout throw.
				sock.setSoTimeout(iSocketReadTimeoutSecs * 1000);

				in = sock.getInputStream(); out = sock.getOutputStream();
				inReader = new BufferedReader( new InputStreamReader(in) );
				// Autoflush makes each println in write() push the request out at once.
				outWriter = new PrintWriter(out, true);
				ok = true;
				log("Connection to " + server + " on port " + port + " has been established.");

			}
		}

		/*
		 * Opens the log file for appending if a file name was given.
		 */
		private void initLog(String strLogFileName)
		{
			try
			{
				// A null or empty name leaves psLog null, which turns every log() call into a
				// no-op.
				if ((strLogFileName!=null) && (strLogFileName.length()>0))
				{
					// Opens in append mode, so earlier runs' entries are kept.
					FileOutputStream fout = new FileOutputStream(strLogFileName, true);
					psLog = new PrintStream(fout, true);
					sdfLogEntry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					log ("LiveConnect Version " + LiveConnect.VERSION);
				}
			}
			catch (Exception e)
			{
				// A log that cannot be opened is only reported; the connection still proceeds
				// without logging.
				e.printStackTrace();
			}
		}

		/*
		 * request a JSON message through to LiveConnect.
		 *
		 * @return returns raw JSON response
		 */
		String processRequest( String requestString ) throws IOException {
			// make sure to sanitize json log before writing to a log file
			if (psLog != null)
			{
				// Only a sanitized copy is logged; the unmodified requestString is what gets sent.
				try
				{
					JSONObject jsonFull = new JSONObject(requestString);
					// Throws JSONException if originalRequest is missing, which is caught below so
					// the send still happens.
					JSONObject jsonSantizedOriginal = TransactionLogger.sanitizeForLogging(jsonFull.getJSONObject("originalRequest"), false);
					jsonFull.put("originalRequest", jsonSantizedOriginal);

					log("Sending request: " + jsonFull);
					jsonSantizedOriginal = null;
					jsonFull = null;
				}
				catch (JSONException e)
				{
					log("Exception while logging request: " + e.getMessage());
				}

			}


			// The protocol is one line out and one line back, so the request must not contain a
			// line break.
			write( requestString );							// send a request
			String response = read();             			// get a response
			log("Received response: " + TransactionLogger.sanitizeContent(response));
			close();										// close the connection
			log("Connection closed.");
			return response;
		}

		// writes a request to the connection
		void write( String output ) throws IOException {
			outWriter.println( output );
		}

		// reads a response from the connection
		String read() throws IOException {
			// Returns null if the server closes the stream before a full line; with a timeout set
			// it can throw SocketTimeoutException.
			return inReader.readLine();
		}

		// is the Connection CONNECTEd?
		boolean isConnected() {
			return sock.isConnected();
		}

		// is the Connection closed?
		boolean isClosed() {
			return sock.isClosed();
		}

		// closes this connection
		void close(){
			try {
				in.close();
				out.close();
				sock.close();
				if (psLog != null){
					// Closing the connection also closes the log.
					psLog.close();
				}
			} catch (IOException ignored) { }
		}

		public void log(String msg)
		{
			try
			{
				 if (psLog != null)
				 {
					 // Each entry reads "timestamp, sessionId, message".
					 psLog.println(sdfLogEntry.format(new Date())+ ", " + sessionId + ", " +msg);
				 }
			}
			catch (Throwable ignored)
			{ }
		}

		/**
		 * Closes the socket and log if the object is collected without processRequest having run.
		 */
		@Override
		protected void finalize() throws Throwable {
			try {
				close();
			} finally {
				super.finalize();
			}
		}

	}

	/*
	 * Sample driver for the client.
	 */
	public static void main( String[] args ) throws Throwable {

		// Arguments: server, port, session ID, and the request as JSON text.
		Client c = new Client(args[0], Integer.parseInt(args[1]) , args[2]);
		JSONTokener tokenizer = new JSONTokener( args[3] );

		System.out.println("REQUEST:" + args[3]);

		JSONObject jsonRequest = new JSONObject( tokenizer );

		JSONObject jsonResponse = c.processRequest(jsonRequest, false);
		String sResponse = jsonResponse.toString();
		System.out.println("RESPONSE:" + sResponse);
	}




}
