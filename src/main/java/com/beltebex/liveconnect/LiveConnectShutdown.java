package com.beltebex.liveconnect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class applies it's own user name and password to the login dialog
 * for LiveConnect and sends a shutdown command.
 */

public class LiveConnectShutdown {

    private Socket socLCServer;
    private BufferedReader in;
    private PrintWriter out;

    /**
     * LiveConnectShutdown Constructor
     * Connects to LiveConnect and sends shutdown command.
     * There is no user interface.
     */
    public LiveConnectShutdown(String sPort) {

        int port = 7667;
        try {
            if (sPort != null) {
                // A non-numeric port throws NumberFormatException, which also exits with status 1.
                port = Integer.parseInt(sPort);
            }
            if (!connect("admin", "PASSWORD_PLACEHOLDER", port)) {
                System.exit(1);
            }
            executeCommand("shutdown");
        } catch (Exception e1) {
            System.exit(1);
        }
        // Status 0 follows any reply to shutdown, including FAILED.
        System.exit(0);
    } // End LiveConnectShutdown() Constructor ////////////////////////////////////

    private boolean connect(String uname, String pass, int port) {

        boolean bSuccess = false;
        try {
            String strHostName = "localhost";
            socLCServer = new Socket(strHostName, port);
            // Auto-flush sends each command at once; without it, readLine would wait for a reply
            // to a command still in the buffer.
            out = new PrintWriter(socLCServer.getOutputStream(), true);
            in = new BufferedReader(
                new InputStreamReader(socLCServer.getInputStream()));

            String strLogin = executeCommand("login[" + uname + "," + pass + "]");
            // Login succeeds only on the exact reply PASS; a null reply throws here, giving exit
            // status 1.
            if (strLogin.equals("PASS")) {
                bSuccess = true;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bSuccess;
    } // End connect() ////////////////////////////////////////////////////////////

    /**
     * executeCommand()
     * @param strCommand Command to process as an String.
     * @return the server's response as a String.
     */
   public String executeCommand(String strCommand) {

       out.println(strCommand);
       try {
           // Reads one reply line per command; returns null if the server closes the connection
           // first.
           return in.readLine();
       } catch (IOException e) {
           e.printStackTrace();
       }
       return "FAILED";
   } // End executeCommand() //////////////////////////////////////////////////////////

    public static void main(String[] args) {
        new LiveConnectShutdown(args.length == 0 ? null : args[0]);
    } // End main() ////////////////////////////////////////////////////////////////////

} // End com.beltebex.liveconnect.LiveConnectShutdown class ///////////////////////
