/*
 * Answers one voice-terminal request that arrives on a socket. The request is parsed, and a
 * per-terminal DBCProcess is looked up in the shared DBCProcessTable; a stale one is replaced, one
 * that is closing is waited for and then replaced, and a live one is reused. The command runs in
 * that process, and the returned rows are written back as comma-separated lines. The socket is
 * then closed, and the process is ended and unregistered if the request is not persistent. On a
 * process failure an error line is written, then the process and socket are torn down.
 */
package com.beltebex.liveconnect.vocollect;

import com.beltebex.liveconnect.DBCProcessException;
import com.beltebex.liveconnect.DBCProcessTable;
import com.beltebex.liveconnect.LiveConnect;
import com.beltebex.liveconnect.SystemLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TalkmanResponse implements Runnable {
	/**
	 * Response IDs start at a random value from 1000 to 1999 and go up by one for each instance
	 * created.
	 */
	private static int iResponseCount = new Random().nextInt(1000) + 1000;

    private static String LOG_PREFIX = "TalkmanResponseID=";

    boolean bErrorState;                    /* State of current error condition 	 */
    private DBCProcess dbcp;                                   /* DBCProcess Object used for processing commands */
    private String strProgramName;                             /* Name of the DBC client program to start for processing */
    private String strResponseID;                              /* ID assigned to each instance of this object 	 */
    private Socket socTalkman;                              /* Socket containing a Talkman Request 			 */
    private PrintWriter out;                                /* Used to send data back to the socket 			 */
    private TalkmanRequest tmr;                             /* used to parse and hold the raw socket request 	 */
    /**
     * Compiled Regex Pattern for periods preceded by a character other than a digit or space
     */
    private static final Pattern patNumericDecimalPoint = Pattern.compile("[^ 0-9]\\.");


    /**
     * The constructor runs in this order: give the instance the next response ID, open an
     * auto-flushing writer on the socket, parse the raw request, then read the client program name
     * from the "dbc_client" setting.
     */
    public TalkmanResponse(Socket socClient, String request) {
        this.bErrorState = false;
        this.socTalkman = socClient;
        this.strResponseID = String.valueOf(TalkmanResponse.iResponseCount++);
        try {
            // With auto-flush on, each println pushes its data straight to the socket.
            this.out = new PrintWriter(this.socTalkman.getOutputStream(), true);
        } catch (IOException e) {
            postLog(e.getMessage(), 0);
            e.printStackTrace();
        }
        this.tmr = new TalkmanRequest(request);
        this.strProgramName = LiveConnect.getConfigSetting("dbc_client");
    }

    private void postLog(String strMessage, int iLevel) {
        SystemLog.getInstance().postMessage(TalkmanResponse.LOG_PREFIX + this.strResponseID + " [" + strMessage + "]", iLevel);
    }


    /**
     * Returns a reformated string where in accordance with the LUT spec
     * - Any period directly preceded by a character other than a digit or space is replaced with a space
     * - Any character not in the set of: [a-zA-Z_0-9~.*\\/\-] is replaced with a space.
     * @param strMessage String to be re-formated
     * @return string according the LUT spec
     */
    private String reformat(String strMessage){
        // First pass: each period whose preceding character is neither a digit nor a space becomes
        // a space, so "ab.c" becomes "ab c" while "3.5" and "a .b" are kept. A period at the very
        // start has no preceding character and is not matched.
        Matcher m = patNumericDecimalPoint.matcher(strMessage);
        StringBuffer sb = new StringBuffer();
        while(m.find()){
            String strGroup = m.group();
            // The match is two characters, so keeping all but the last one keeps the preceding
            // character and swaps the period for a space.
            m.appendReplacement(sb,strGroup.substring(0,strGroup.length()-1)+" ");
        }
        m.appendTail(sb);
        // Second pass: any character outside the allowed set becomes a space, so "A#1" becomes "A
        // 1".
        return sb.toString().replaceAll("[^a-zA-Z_0-9~\\.\\*\\\\/\\-]"," ");
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
	public void run() {
        this.postLog("Run Started", 2);
        try {
            this.dbcp = null;
            // Processes are keyed by terminal ID, so requests from the same terminal share one
            // client process while it stays registered.
            if (DBCProcessTable.getInstance().hasProcess(this.tmr.getTerminalID())) {
                this.dbcp = (DBCProcess) DBCProcessTable.getInstance().getProcess(this.tmr.getTerminalID());
                this.postLog("process found for terminal ID=" + this.tmr.getTerminalID() + "  PID=" + this.dbcp.getProcessID(), 2);
                if (!dbcp.isRunning()) {
                    postLog("process found is no longer running, cleaning up", 2);
                    this.dbcp.endProcess();
                    DBCProcessTable.getInstance().removeProcess(this.tmr.getTerminalID());
                    System.gc();
                    this.createNewDBCProcessAndProcess();
                } else if (this.dbcp == null || this.dbcp.isClosing()) {
                    this.postLog("process found is closing, waiting", 2);
                    try {
                        long startTime = System.currentTimeMillis();
                        // Polls every 50 ms and stops only once the process is both gone from the
                        // table and no longer running. After 5000 ms the old process is ended and
                        // removed instead.
                        while (DBCProcessTable.getInstance().hasProcess(this.tmr.getTerminalID()) || this.dbcp.isRunning()) {
                            Thread.sleep(50);
                            if (System.currentTimeMillis() - startTime <= 5000) continue;
                            this.postLog("Timed out waiting for old process to close. Killed old process", 2);
                            this.dbcp.endProcess();
                            DBCProcessTable.getInstance().removeProcess(this.tmr.getTerminalID());
                            System.gc();
                            break;
                        }
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    this.createNewDBCProcessAndProcess();
                } else {
                    // Registers the existing process again under the same terminal ID before
                    // reusing it for this request.
                    DBCProcessTable.getInstance().addProcess(this.tmr.getTerminalID(), this.dbcp);
                    this.processCommand(this.tmr);
                }
            } else {
                this.createNewDBCProcessAndProcess();
            }
        }
        catch (Exception e) {
            this.postLog(e.getMessage(), 0);
            e.printStackTrace();
        }
        postLog("Run completed", 2);
    }

    /**
     * Starts a new client process for this terminal, registers it, and runs the request. If the
     * process fails, an error reply sized for 10 columns is sent and everything is torn down.
     */
    private void createNewDBCProcessAndProcess() {
        this.postLog("creating new process for terminal ID =" + this.tmr.getTerminalID(), 2);
        try {
            this.dbcp = new DBCProcess(this.strProgramName, this.tmr.getTerminalID());
            DBCProcessTable.getInstance().addProcess(this.tmr.getTerminalID(), this.dbcp);
            this.processCommand(this.tmr);
        } catch (DBCProcessException e) {
            this.postLog(e.getMessage(), 0);
            e.printStackTrace();
            this.postLog("Cleaning up zombied process", 0);
            this.sendError(10);
            this.forceClose();
        }
    }

    private void processCommand(TalkmanRequest tmr) {
        try {
            this.postLog("Executing Command: " + tmr.buildCommand(), 2);
            this.dbcp.setPersistent(tmr.isPersistant());
            // A null result is treated as an ORD response, which is answered with a single 'P'. A
            // list is a LUT response, with one line per array.
            ArrayList<String[]> al = this.dbcp.execCommand(tmr.buildCommand());
            Iterator<String[]> iter = null;
            if (al != null) {
                this.postLog("Receiving LUT Response", 2);
                this.postLog("Response Data:", 3);
                StringBuilder sbFullResponse = new StringBuilder();
                for (iter = al.iterator(); iter.hasNext();) {
                    String[] responce = iter.next();

                    // Fields are reformatted and joined with commas, and the last field ends the
                    // line. For example, {"a#b","1.5"} gives "a b,1.5\n".
                    for(int i=0;i<responce.length;i++){
                    	String strResp = null;
                    	if(i==responce.length-1){
                    		strResp = reformat(responce[i])+"\n";
                    	} else {
                    		strResp = reformat(responce[i])+",";
                    	}
                    	sbFullResponse.append(strResp);
                    }
                }
                this.out.print(sbFullResponse);
                SystemLog.getInstance().post(sbFullResponse.toString(),3);
                // A blank line follows the LUT data.
                this.out.println();
            } else {
                this.postLog("Recieving ORD Response", 2);
                this.out.write('P');
            }
            this.out.flush();
            // The socket is closed here only after the peer has closed it or 5 seconds have
            // passed.
            this.waitForSocketClose(this.socTalkman);
            this.socTalkman.close();
            if (!tmr.isPersistant()) {
                this.postLog(tmr.getCommandType() + " is non persistant closing dbc process", 2);
                this.dbcp.endProcess();
                DBCProcessTable.getInstance().removeProcess(tmr.getTerminalID());
                System.gc();
            }
        } catch (DBCProcessException e1) {
            System.out.print("other error");
            this.postLog(e1.getMessage(), 0);
            // The error message's number is used as the column count for the error line.
            this.sendError(this.parseError(e1.getMessage()));
            e1.printStackTrace();
            this.forceClose();
        }
        catch (IOException e) {
            this.postLog(e.getMessage(), 0);
            e.printStackTrace();
        }
    }

    /**
     * Keeps writing blank lines every 50 ms. PrintWriter hides write failures, so checkError
     * (which also flushes) is how a peer close shows up; it ends the wait. Otherwise the wait
     * gives up after 5000 ms.
     */
    private void waitForSocketClose(Socket soc) {
        try {
            long startTime = System.currentTimeMillis();
            while (true) {
                this.out.println();
                if (this.out.checkError()) {
                    return;
                }
                Thread.sleep(50);
                if (System.currentTimeMillis() - startTime <= 5000) continue;
                this.postLog("Timed out waiting for socket close", 2);
                return;
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * The writer and socket are closed after any error text has already been sent. The table entry
     * is removed even when there is no process.
     */
    private void forceClose() {
        this.postLog("Forcing Process for Terminal " + this.tmr.getTerminalID() + "to die", 0);
        if (this.dbcp != null) {
            this.dbcp.endProcess();
        }
        try {
            this.out.close();
            this.socTalkman.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        DBCProcessTable.getInstance().removeProcess(this.tmr.getTerminalID());
        System.gc();
    }

    /**
     * Writes iColCount-2 empty fields, then "98", then the message, so the line has iColCount
     * fields. For 10 that is 8 commas, "98,", and the text. A count below 2 writes no leading
     * commas.
     */
    private void sendError(int iColCount) {
        for (int i = 0; i < iColCount - 2; ++i) {
            this.out.print(",");
        }
        this.out.print("98,");
        this.out.println("An error has occuredplease contact your system administrator");
        this.out.println();
        this.out.flush();
    }

    /**
     * Takes the number between the first ':' and the first '{'. For example, "Error: 12 {x}" gives
     * 12. The message must contain ':' before '{' and a number between them, or substring or
     * parseInt throws.
     */
    private int parseError(String strError) {
        int iStartOffSet = strError.indexOf(':');
        int iEndOffSet = strError.indexOf('{');
        String strErrorNum = strError.substring(iStartOffSet + 1, iEndOffSet);
        return Integer.parseInt(strErrorNum.trim());
    }

}
