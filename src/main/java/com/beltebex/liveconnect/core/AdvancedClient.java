package com.beltebex.liveconnect.core;

import com.beltebex.liveconnect.security.ClientKeyManager;
import com.swc.fpjava.al.ObjectCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An advanced java client which processes requests and automatically handles 
 * negotiation of the encryption keys via the private or public key as instructed
 * by setting the properties file.
 *
 */
public class AdvancedClient
{
    
     /**
      * Passed to ObjectCache as the lifetime of the cached encryption-support flag (900).
      */
     private static final int FIFTEEN_MINUTES_SEC = 60 * 15;
     /**
      * The fixed capabilities query sent by queryLCSystem.
      */
     private static final String SYSQUERY = "{\"appId\" : \"LCSERVER\",\"command\" : \"listSupportedFeatures\"}";
     /**
      * Used as the response when the server's reply cannot be parsed as JSON.
      */
     private static final String JSON_ERROR_REPONSE = "{\"response\":\"ERROR\",\"responseMessage\":\"Invalid response from server.\"}";
     private static final String ERROR_RESPONSE_MSG = "Invalid response from server: ";


    /**
     * One connection object serves many requests, but it opens a new socket for each request and
     * closes it once the response has been read.
     */
    class LCConnection {
        BufferedReader inReader;
        PrintWriter outWriter;
        boolean ok = false;
        Socket sock;
        InputStream in;
        OutputStream out;
        String sessionId;
        PrintStream psLog;
        SimpleDateFormat sdfLogEntry;
        private ClientLogger clLogger;

        String serverName;
        int portNumber;
        
        LCConnection(String server, int port, String strSessionId) throws IOException {
            this(server, port,  strSessionId, null, -1);   
        }
        LCConnection(String server, int port, String strSessionId, String strLogFileName,
            int iLogLevel) throws IOException {
            this(server, port, strSessionId, strLogFileName, null, iLogLevel);
        }
        LCConnection(String server, int port, String strSessionId, String strLogFileName,
            ClientLogger logger, int iLogLevel) throws IOException {
            // A supplied logger takes precedence over the file name and level.
            sessionId = strSessionId;
            if (logger != null)
                clLogger = logger;
            else
                initLog(strLogFileName, iLogLevel);
            serverName = server;
            portNumber = port;
        }
        /**
         * Any previous socket is closed first, and errors from that close are ignored, so each
         * call starts a fresh connection.
         */
        void initServerConnection() throws UnknownHostException, IOException {
            try {
                if (sock != null) {
                    sock.close();
                }
            }
            catch (Throwable t) { }
            sock = new Socket(serverName, portNumber);
            in = sock.getInputStream();
            out = sock.getOutputStream();
            inReader = new BufferedReader(new InputStreamReader(in));
            // Auto-flush is on, so println in write sends the request immediately.
            outWriter = new PrintWriter(out, true);
            ok = true;
            log("LCConnection", "Connection to " + serverName + " on port " + portNumber + " has been established.", 3);
        }

        private void initLog(String strLogFileName, int iLogLevel){

             // With no file name, no logger exists, and every log method becomes a no-op.
             if (strLogFileName != null && strLogFileName.length() > 0)
                clLogger = new SimpleClientLogger(strLogFileName, iLogLevel);
        }
        
        String processRequest(String requestString) throws IOException {
            boolean isEncrypted = false;
            if (clLogger != null) {
                try {
                    // The request is parsed only when a logger exists, and only to decide what to
                    // log. A JSONException is logged, and the request is still sent unchanged.
                    JSONObject jsonFull = new JSONObject(requestString);
                    isEncrypted = jsonFull.optBoolean("isEncrypted", false);
                    if (isEncrypted) {
                        log("LCConnection", "Sending request: (Encrypted)", 3);
                    } else {
                        // Only the logged copy is sanitized. requestString, which is sent to the
                        // server, is left untouched.
                        JSONObject jsonSantizedOriginal = TransactionLogger.sanitizeForLogging(jsonFull.getJSONObject("originalRequest"),false);
                        jsonFull.put("originalRequest", jsonSantizedOriginal);
                    log("LCConnection", "Sending request: " + jsonFull, 3);
                        jsonSantizedOriginal = null;
                    }
                    jsonFull = null;
                } catch (JSONException e) {
                    log("LCConnection", "Exception while processing request: " + e.getMessage(), 1);
                }
            }
            
            
            initServerConnection();            
            write(requestString);
            String response = read();
            if (isEncrypted) {
                log("LCConnection", "Received response: (Encrypted) ", 3);
            } else {
                log("LCConnection", "Received response: " + TransactionLogger.sanitizeContent(response), 3);
            }
            close();
            log("LCConnection", "Connection closed.", 3);
            return response;
        }
        void write(String output) throws IOException {
            outWriter.println(output);
        }
        /**
         * Reads until the server closes its side, so a server that keeps the socket open blocks
         * this call. Line breaks are dropped: the lines {"a": and 1} become {"a":1}. An empty
         * reply returns "".
         */
        String read() throws IOException {
            StringBuffer sb = new StringBuffer();
            String sLine = null;
            while (true) {
                sLine = inReader.readLine();
                if (sLine == null) break;
                sb.append(sLine);
            }
            return sb.toString();
        }
        boolean isConnected() {
            return sock.isConnected();
        }
        boolean isClosed() {
            return sock.isClosed();
        }

        void close() {
            try {
                in.close();
                out.close();
                sock.close();
                if (psLog != null) {
                    psLog.close();
                }
            }
            catch (IOException e) {
            }
        }

        public void log(String sPrefix, String msg, int iLogLevel) {
            if (clLogger != null) {
                clLogger.log(sPrefix + ": " + msg, sessionId, iLogLevel);
            }
        }

        public void log(String msg, int iLogLevel) {
            if (clLogger != null) {
                clLogger.log(msg, sessionId, iLogLevel);
            }
        }
        public void logError(String msg) {
            if (clLogger != null) {
                clLogger.logError(msg, sessionId);
            }
        }
        public void reportException(Throwable t) {
            if (clLogger != null) {
                clLogger.reportException(t);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                close();
            } finally {
                super.finalize();
            }
        }
    }

    private LCConnection lcConnection;
    private String strSessionId;
    private String strServer;
    private int iPort;
    private ObjectCache ocCache;
    private ClientKeyManager keyManager;
    private String strLogFile;
    /**
     * Default applied logLevel
     */
    private int iLogLevel = -1;

    /**
     * Basic Client
     * Enables the use of a basic encrypted transaction capable client
     * @param strServer The name of the LiveConnect server
     * @param iPort The port number for the server
     * @param strSessionId The initial session id such as JSESSIONID
     * @throws IOException
     */
    public AdvancedClient(String strServer, int iPort, String strSessionId)
        throws IOException {
        this(strServer, iPort, strSessionId, null);
    }

    /**
     * Basic Client with activity logging
     * Enables logging of transactions to a client file location
     * Enables the use of a basic encrypted transaction capable client
     * @param strServer The name of the LiveConnect server
     * @param iPort The port number for the server
     * @param strSessionId The initial session id such as JSESSIONID
     * @param strLogFileName Full path and name of optional activity log
     * @throws IOException
     */
    public AdvancedClient(String strServer, int iPort, String strSessionId, String strLogFileName)
        throws IOException {
        this(strServer, iPort, strSessionId, strLogFileName, null, null, -1);
    }

    /**
     * Basic Client with activity logging with optional
     * predefined minimum level of message granularity.
     * Enables logging of transactions to a client file location
     * Enables the use of a basic encrypted transaction capable client
     * @param strServer The name of the LiveConnect server
     * @param iPort The port number for the server
     * @param strSessionId The initial session id such as JSESSIONID
     * @param strLogFileName Full path and name of optional activity log
     * @param iLogLevel Desired logging level
     * @throws IOException
     */
    public AdvancedClient(String strServer, int iPort, String strSessionId, String strLogFileName,
        int iLogLevel)
        throws IOException {
        this(strServer, iPort, strSessionId, strLogFileName, null, null, iLogLevel);
    }
    /**
     * Advanced Client
     * Enables the use of a advanced encrypted transaction capable client
     * @param strServer The name of the LiveConnect server
     * @param iPort The port number for the server
     * @param strSessionId The initial session id such as JSESSIONID
     * @param strLogFileName Full path and name of optional activity log
     * @param strPropsFile The path and file name of encryption key settings
     * @throws IOException
     */
    public AdvancedClient(String strServer, int iPort, String strSessionId, String strLogFileName,
        String strPropsFile) throws IOException {
        this(strServer, iPort, strSessionId, strLogFileName, strPropsFile, null, -1);
    }
    /**
     * Advanced Client with Properties Object
     * Enables the use of a advanced encrypted transaction capable client
     * @param strServer The name of the LiveConnect server
     * @param iPort The port number for the server
     * @param strSessionId The initial session id such as JSESSIONID
     * @param strLogFileName Full path and name of optional activity log
     * @param oProps Object containing encryption key settings
     * @throws IOException
     */
    public AdvancedClient(String strServer, int iPort, String strSessionId, String strLogFileName,
        Properties oProps) throws IOException {
        this(strServer, iPort, strSessionId, strLogFileName, null, oProps, -1);
    }

    /**
     * Main Constructor
     * @param strServer The name of the LiveConnect server
     * @param iPort The port number for the server
     * @param strSessionId The initial session id such as JSESSIONID
     * @param strLogFileName Full path and name of optional activity log
     * @param strPropsFile The path and file name of encryption key settings
     * @param oProps Object containing encryption key settings
     * @throws IOException
     */
    public AdvancedClient(String strServer, int iPort, String strSessionId, String strLogFileName, 
        String strPropsFile, Properties oProps, int iLogLevel) throws IOException {
        // No socket is opened here. LCConnection connects only when processRequest runs.
        lcConnection = new LCConnection(strServer, iPort, strSessionId, strLogFileName, iLogLevel);
        this.strSessionId = strSessionId;
        this.strServer = strServer;
        this.iPort = iPort;

        this.ocCache = new ObjectCache();

        this.strLogFile = strLogFileName;
        
        this.iLogLevel = iLogLevel;
        try {

            //The calling application has a set of encryption keys that they wish to use
            //instead of the default encryption keys delivered with LiveConnect
            if (strPropsFile != null && strPropsFile.length() > 0)
                keyManager = new ClientKeyManager(strPropsFile, lcConnection.clLogger);
            //The calling application has a set of encryption keys that they wish to use
            //instead of the default encryption keys delivered with LiveConnect
            else if (oProps != null)
                keyManager = new ClientKeyManager(oProps, lcConnection.clLogger);

            // This primes the encryption cache. Any failure is caught below and only logged, so
            // construction still succeeds when the server cannot be reached.
            if (keyManager != null)
                getSupportsEncryption();
        }
        catch(Throwable e) {
            logError("** A problem was encountered while determining whether or not the system supports encryption.");
            reportException(e);
        }
    }

    public JSONObject processRequest(JSONObject jsonRequest, boolean newProcess)
        throws JSONException, IOException, GeneralSecurityException {
        return processRequest(jsonRequest, newProcess, false);
    }

    public JSONObject processRequest(JSONObject jsonRequest, boolean newProcess, boolean openMode)
        throws JSONException, IOException, GeneralSecurityException {
        JSONObject jsonResponse = null;
        logJSON("Processing", jsonRequest, 1);
        JSONObject jsonPackagedRequest = createPackagedRequest(jsonRequest, strSessionId, newProcess, openMode);
        String sRequest = jsonPackagedRequest.toString();
        String sResponse = lcConnection.processRequest(sRequest);
        // createPackagedRequest always sets isEncrypted, so getBoolean does not throw here.
        if (jsonPackagedRequest.getBoolean("isEncrypted")) {
            try {
                // If decryption fails, sResponse keeps the received text. That text usually fails
                // to parse below and turns into the error response.
                sResponse = keyManager.decrypt(sResponse);
            } catch(Exception e) {
                e.printStackTrace();
                reportException(e);
            }
        }
        try {
            // A reply that is not JSON becomes JSON_ERROR_REPONSE. When the reply is non-empty,
            // its raw text is added to responseMessage.
            jsonResponse = new JSONObject(sResponse);
        } catch (JSONException jse) {
            jsonResponse = new JSONObject(JSON_ERROR_REPONSE);
            if (sResponse != null && !sResponse.isEmpty()){
                jsonResponse.put("responseMessage",ERROR_RESPONSE_MSG + sResponse);
            }
        }
        logJSON("Response", jsonResponse, 1);
        return jsonResponse;
    }

    private JSONObject createPackagedRequest(JSONObject jsonOriginalRequest, String strSessionId, boolean bNewProcess, boolean openMode)
        throws JSONException, IOException, GeneralSecurityException  {
        JSONObject jsonContainer = new JSONObject();

        jsonContainer.put("sessionId", strSessionId);
        jsonContainer.put("LC_CLIENT", "core");
        jsonContainer.put("newProcess", bNewProcess);

        //openMode sends the original request unencrypted, even when encryption is supported.
        if (!openMode && keyManager != null && getSupportsEncryption()) {
            jsonContainer.put("isEncrypted", true);
            // The key name is sent only when the loaded key is not the preferred one.
            if (!keyManager.isUsingPreferedKey()) {
                jsonContainer.put("key", keyManager.getLoadedKeyName());
            }
            // An encrypted originalRequest is a string, while an unencrypted one is a nested JSON
            // object.
            jsonContainer.put("originalRequest", keyManager.encrypt(jsonOriginalRequest.toString()));
        } else {
            jsonContainer.put("isEncrypted", false);
            jsonContainer.put("originalRequest", jsonOriginalRequest);
        }
        return jsonContainer;
    }

    /**
     * Queries the LiveConection system, requesting information about the
     * capabilities of the server.
     * @return the JSON object returned from the server, describing its encryption
     * capabilities
     * @throws IOException
     * @throws JSONException
     * @throws GeneralSecurityException
     */
    private JSONObject queryLCSystem() throws IOException, JSONException, GeneralSecurityException  {
        String strResponse = null;
        //generate a the special session ID for querying the server.
        String strSessionId = "CLIENT_LCSERV";

        // The query uses its own connection with a fixed session id, leaving the client's
        // lcConnection and session untouched.
        LCConnection lcConnection =
            new LCConnection(strServer, iPort, strSessionId, strLogFile, iLogLevel);


        //generate a request and get a json object back
        JSONObject jsonRequest = createPackagedRequest(new JSONObject(SYSQUERY), strSessionId, false, true);
        strResponse = lcConnection.processRequest(jsonRequest.toString());
        // A reply that is not JSON throws JSONException to the caller. Here there is no
        // error-object fallback.
        JSONObject jsonResponse = new JSONObject(strResponse);
        lcConnection.close();

        return jsonResponse;
    }

    /**
     * This method determines whether or not the LiveConection supports an encrypted communications
     * channel.
     * @return true if the server and the client both support an encrypted communications protocol.
     * @throws IOException
     * @throws JSONException
     * @throws GeneralSecurityException
     */
    private boolean getSupportsEncryption() throws IOException, JSONException, GeneralSecurityException {
        
        // Both true and false results are cached for FIFTEEN_MINUTES_SEC. A query that throws
        // caches nothing, so the next call asks the server again.
        Boolean bSupportsEncryption = (Boolean)ocCache.get("bSupportsEncryption");
        
        if (bSupportsEncryption == null) {
        
            boolean isSupported = false;
                        
            JSONObject jsonCapabilities = queryLCSystem();
            
            // Encryption counts as supported only when all of these hold: response is "pass" (any
            // case), responseData.encryptedCom is true, supportedKeys is non-empty, and the key
            // manager accepts those keys.
            if (jsonCapabilities.optString("response","FAIL").equalsIgnoreCase("pass")) {
                
                JSONObject jsonResponseData = jsonCapabilities.optJSONObject("responseData");
                
                if (jsonResponseData != null && jsonResponseData.optBoolean("encryptedCom", false)) {
                    
                    JSONArray jsonSupportedKeysArray = jsonResponseData.optJSONArray("supportedKeys");
                    
                    if (jsonSupportedKeysArray != null && jsonSupportedKeysArray.length() > 0) {
                    
                        if (keyManager != null && keyManager.setPreferredKeys(jsonSupportedKeysArray))
                            isSupported = true;
                    }
                }
            }
            bSupportsEncryption = new Boolean(isSupported);
            ocCache.put("bSupportsEncryption", bSupportsEncryption, FIFTEEN_MINUTES_SEC);
        }

        return bSupportsEncryption.booleanValue();
    }

    /**
     * Wrapper for lcConnection.log that will sanitize the logged JSON.
     * Sensitive information will not be available in the callers log file.
     * @param strPrefix
     * @param json
     * @param iLogLevel should be less than or equal to customer's log level
     *  to see it output to the log
     */
    public void logJSON(String strPrefix, JSONObject json, int iLogLevel)  {
        if (lcConnection != null){
            try {
                // The request or response is sanitized before it reaches the client's log file.
                log(strPrefix, TransactionLogger.sanitizeForLogging(json, true).toString(), iLogLevel);
            } catch (JSONException e) {
                e.printStackTrace();
                reportException(e);
            }
        }
    }

    /**
     * Wrapper for lcConnection.log that adds the client prefix.
     * @param strMsg
     * @param iLogLevel should be less than or equal to customer's log level
     *  to see it output to the log
     */
    private void log(String strPrefix, String strMsg, int iLogLevel)  {
        if (lcConnection != null){
            // Messages are prefixed "Client: " so they can be told apart from the connection's own
            // entries.
            lcConnection.log("Client: " + strPrefix, strMsg, iLogLevel);
        }
    }

    /**
     * Wrapper for lcConnection.log that does no log sanitization.
     * For use on log messages lacking sensitive information.
     * @param strMsg
     * @param iLogLevel should be less than or equal to customer's log level
     *  to see it output to the log
     */
    public void log(String strMsg, int iLogLevel)  {
        if (lcConnection != null){
            lcConnection.log("Client", strMsg, iLogLevel);
        }
    }

    private void logError(String strMsg) {
        if (lcConnection != null){
            lcConnection.logError(strMsg);
        }
    }

    private void reportException(Throwable t)  {
        if (lcConnection != null) {
            lcConnection.reportException(t);
        }
    }

    public static void main(String[] args) throws Throwable {
        String sPropsFile = null;
        // Arguments are server, port, session id, request JSON, then an optional properties file
        // and an optional log file. args[3] is read before any length check, so fewer than four
        // arguments throws.
        JSONTokener tokenizer = new JSONTokener(args[3]);
        if (args.length > 4)
            sPropsFile = args[4];
        
        String logFile = null;
        
        if (args.length > 5)
            logFile = args[5];
            
        // The log file comes before the properties file, matching the five-argument constructor.
        AdvancedClient c = new AdvancedClient(args[0], Integer.parseInt(args[1]), args[2],logFile,sPropsFile);
        System.out.println("REQUEST:" + args[3]);
        JSONObject jsonRequest = new JSONObject(tokenizer);
        JSONObject jsonResponse = c.processRequest(jsonRequest, false, false);
        String sResponse = jsonResponse.toString();
        System.out.println("RESPONSE:" + sResponse);
    }

}
