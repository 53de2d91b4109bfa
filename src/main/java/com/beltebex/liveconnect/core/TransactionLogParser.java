package com.beltebex.liveconnect.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.json.JSONObject;

public class TransactionLogParser {

	/**
	 * args[0] is the transaction log. The optional args[1] is a minimum response CPU time.
	 */
	public static void main(String[] args) throws IOException {

		if(args.length != 0){

			double dCpuFilterCriteria = -1;

			if(args.length >=2){

				try{
					dCpuFilterCriteria = Double.parseDouble(args[1]);
				} catch(Exception e){
					System.out.println("You provided an invalid CPU filter criteria.");
					System.exit(-1);
				}
			}

			File fTransLog = new File(args[0]);

			if(fTransLog.exists()){

				String sFilename = args[0] + ".csv";

				// The threshold goes into the output name, so filtered and unfiltered runs write
				// different files.
				if(dCpuFilterCriteria >= 0){

					sFilename = args[0] + "_CpuFiltered_" + dCpuFilterCriteria + ".csv";
				}

				File csvFile = new File(sFilename);
				System.out.println("Creating " + csvFile);

				String sLine = null;
				String csvLine = null;
				String sJsonText = null;
				JSONObject json = null;
				String sCommand = null;
				double dResponseCPU = 0;

				// An existing CSV with the same name is overwritten.
				PrintWriter pwOut = new PrintWriter(new FileWriter(csvFile, false));

				BufferedReader brTransLog = new BufferedReader(new FileReader(fTransLog));
				while((sLine = brTransLog.readLine()) != null){

					// A header line ends with "Threads (Non-Email)", and lines containing "LCSERVER" are
					// skipped. A header is followed by the request JSON, one skipped line, then
					// the response JSON. Runs of whitespace in the header become commas.
					if(sLine.endsWith("Threads (Non-Email)") &&	!sLine.contains("LCSERVER")){

						dResponseCPU = 0;

						csvLine = sLine.replaceAll("\\s+", ",");
						sJsonText = brTransLog.readLine();

						try{

							json = new JSONObject(sJsonText);
							sCommand = json.getString("command");
							brTransLog.readLine();
							sJsonText = brTransLog.readLine();
							json = new JSONObject(sJsonText);

							if(sCommand.equalsIgnoreCase(json.getString("responseFor"))){
								// CPU stays 0 when the response is for a different command. Any
								// parse failure sets it to -1.
								dResponseCPU = json.optDouble("responseCPUTime", -1);
							}
						} catch(Exception e){
							dResponseCPU = -1;
						}

						csvLine += ("," + dResponseCPU);

						try{
							// With a threshold of 0 or more, rows below it are dropped but rows
							// with -1 are kept. A negative threshold other than -1 drops every
							// row.
							if(	dCpuFilterCriteria != -1 &&
								(!(dCpuFilterCriteria >= 0) || (!(dResponseCPU >= dCpuFilterCriteria) && dResponseCPU != -1))){

								// this response did not meet the CPU filter Criteria, so don't write it to the output
								continue;
							}

							pwOut.println(csvLine);
						} catch(Exception e){
							brTransLog.close();
							pwOut.flush();
							pwOut.close();
							e.printStackTrace();
						}
					}
				}

				// Close the reader and writer
				try{
					System.out.println("Cleaning up");
					brTransLog.close();
					pwOut.flush();
					pwOut.close();
				} catch(Exception e){}
			} else{
				System.out.println("Transaction Log File not found.");
			}
		} else{
			displayUsage();
		}
	}

	private static void displayUsage(){

		String sInstructions = "Given a transaction log file, this parser will output a " +
				" csv file containing only the header lines.";

		System.out.println(sInstructions);
	}
}
