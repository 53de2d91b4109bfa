package com.beltebex.liveconnect.core.servicemanager;

import com.beltebex.liveconnect.core.AdvancedClient;
import com.beltebex.liveconnect.core.Utility;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command-line client that sends one pause, resume, restart or kill request to the Service Manager
 * and prints "code|message". The process exits with 1 for help, version or any error, and 0
 * otherwise.
 */
public class ServiceManagerClient
{
	public static String VERSION = "0.00.01";
	
	private static final String HELP = "Usage: \n\n"
			+ "\t ppro-lc-service -command <command name> -service <service name>\n\n Where \n\n"
			+ "\tValid commands are: pause, resume, restart, and kill \n"
			+ " \tValid services are: data_services, mail, and all\n";
	
	
	private static final String[] _RECOGNIZED_OPTIONS_SINGLE_ARRAY = {"command", "service"};	
	private static final List<String> RECOGNIZED_OPTIONS_SINGLE = Arrays.asList(_RECOGNIZED_OPTIONS_SINGLE_ARRAY);

	//IDs
	private static final String APP_ID =  "LC_SERVICE_MANAGER";

	//Constants
	private static final String JSON_LC_OPTIONS = "{\"setsys\":\"service-manager\"}";
	private static String TEMPLATE_RESPONSE = "%1$s|%2$s";
	private static String TEMPLATE_FAIL = "FAIL|%s";
	private static String TEMPLATE_ERROR = "ERROR|%s";
	private static String MSG_MIN_ARGS = "Not enough arguments. You need a 'command' and a 'service' for which to apply the command. Use -help for more information.";
	private static String MSG_JSON_PARSE_ERROR = "There was a problem submitting the message.  Service Manager replied with: ";

	//Config defaults
	private String sLCServer = "127.0.0.1";
	/**
	 * Same default port the Service Manager server listens on. -lcport overrides it, and the port
	 * also names the log file.
	 */
	private int iLCPort = 17002;
	private String sOverrideLogPath;
	private int iLogLevel = 1;

	//Service Request
	private JSONObject jsonServiceRequest;

	/**
	 * Parsing also applies -lcserver, -lcport, -logpath and -loglevel to this instance, so it must
	 * run before the request is submitted.
	 */
	public ServiceManagerClient(String[] initParms) throws Exception
	{
		JSONObject jsonRequest = buildJsonFromArgs(initParms);
		jsonRequest.put("appId", APP_ID);
		jsonServiceRequest = jsonRequest;

	}

	private JSONObject submitServiceRequest() throws IOException, JSONException, GeneralSecurityException
	{
		JSONObject jsonResponse;

		//Instantiate client
		AdvancedClient lcClient = new AdvancedClient(sLCServer, iLCPort, "SM_CLIENT", getLogFileName(), iLogLevel);

		//Submit service request
		jsonResponse = lcClient.processRequest(jsonServiceRequest, false, false);

		return jsonResponse;
	}

	/**
	 * Splits the arguments into options at each leading "-", rewriting the caller's array in
	 * place. Any argument starting with "-" begins a new option, including a negative number, so
	 * "-loglevel -1" gives loglevel an empty value.
	 */
	private JSONObject buildJsonFromArgs(String[] strsParams) throws Exception
	{
		JSONObject jsonArgs = new JSONObject();
		JSONObject jsonLcOptions = new JSONObject(JSON_LC_OPTIONS);
		jsonArgs.put("lc_options", jsonLcOptions);

		String[] paramsByOption; 
		StringBuffer sbAllParams = new StringBuffer();

		//get the entire set of paramseters in one string
		for(int i=0; i<strsParams.length; i++)
		{
			if(strsParams[i].startsWith("-"))
			{
				strsParams[i] = strsParams[i].replaceFirst("-", "@param_start@");
			}

			sbAllParams.append(strsParams[i]);
			sbAllParams.append(" ");
		}

		//split the string into an array having one entry per option
		//and which may include a value 
		//Eg. The following
		//
		//		-option1 -option2 value2 -option3 value3 value3a
		//
		// would become
		//
		//		[0] -option1
		//		[1] -option2 value2
		//		[2] -option3 value3 value3a
		paramsByOption = sbAllParams.toString().split("@param_start@");

		//Now process each entry in the array
		for (int i = 0; i < paramsByOption.length; i++)
		{
			//ignore empty entries
			if (paramsByOption[i].length() != 0)
			{
				//see if a space exists between the option and value
				int iValueOffset = paramsByOption[i].indexOf(' ');

				String sValue = null;
				String sOptionName = null;

				//if space found, assume entry is option followed by a value,
				//else entry is option only
				if (iValueOffset != -1)
				{
					// Every argument is followed by a space, so an option given with no value gets
					// "" here, not null. "command pause " yields "command" and "pause".
					sValue = paramsByOption[i].substring(iValueOffset).trim();
					sOptionName = paramsByOption[i].substring(0, iValueOffset).trim();
				}
				else
				{
					sOptionName = paramsByOption[i].trim();
				}

				//if the entry is one that is recognized as one to be included
				//in the request, include it
				if (RECOGNIZED_OPTIONS_SINGLE.contains(sOptionName))
				{
					jsonArgs.put(sOptionName, sValue);
				}
				//if this entry is one of those specified to override the default
				//value, then override it
				else if (paramsByOption[i].startsWith("lcserver"))
				{
					sLCServer = sValue;
				}
				else if (paramsByOption[i].startsWith("logpath"))
				{
					sOverrideLogPath = sValue;
				}
				else if (paramsByOption[i].startsWith("loglevel"))
				{
					try
					{
						// A bad log level is ignored and the default 1 is kept.
						iLogLevel = Integer.parseInt(sValue);
					}
					catch (Exception e)
					{}
				}
				else if (paramsByOption[i].startsWith("lcport"))
				{
					try
					{
						iLCPort = Integer.parseInt(sValue);
					}
					catch (Exception e)
					{
						// Unlike loglevel, a bad port aborts, and main prints it as
						// "ERROR|<message>".
						throw new Exception("The value provided for lcport is not valid: " + sValue);
					}
				}
			}
		}

		return jsonArgs;
	}

	/**
	 * The override path is joined without a separator, so it needs a trailing one. For example,
	 * "/tmp/" with port 17002 gives "/tmp/service-mgr-client-17002.log".
	 */
	private String getLogFileName()
	{
		String sLogPath = "~$DIR~/var/log/liveconnect/";
		String sFullPath = null;
		if(sOverrideLogPath != null &&  !sOverrideLogPath.isEmpty())
		{
			sLogPath = sOverrideLogPath;
		}

		String sLogFileName = "service-mgr-client-"+ iLCPort + ".log";

		//Format log file path
		sFullPath = sLogPath + sLogFileName;
		sFullPath = Utility.apply$DIR(sFullPath);
		return sFullPath;

	}

	/**
	 * Both fields are required; if either is missing, the whole reply is reported in the error. A
	 * PASS with an empty message prints "PASS|".
	 */
	private static String buildOutputFromResponse(JSONObject jsonRespose) throws Exception
	{
		String sResponse = "";
		String sResponseCode;
		String sResponseMessage;

		try
		{
			sResponseCode = jsonRespose.getString("response");
			sResponseMessage = jsonRespose.getString("responseMessage");
		}
		catch(Exception e)
		{
			throw new Exception(MSG_JSON_PARSE_ERROR + jsonRespose.toString());
		}

		sResponse = String.format(TEMPLATE_RESPONSE, sResponseCode, sResponseMessage);

		return sResponse;
	}

	public static void main(String[] args) throws IOException, JSONException, GeneralSecurityException
	{
		boolean isError = false;
		String sOutput = "";

		//Verify we got paramters
		if(args.length > 0)
		{
			//Did the user ask for the version?
			if(args[0].equalsIgnoreCase("-version"))
			{
				sOutput = "LC Service Manager Client - Version " + VERSION + "\nCopyright Example Corp. All rights reserved.";
				isError = true;
			}
			//Did the user ask for help?
			else if(args[0].equalsIgnoreCase("-help"))
			{
				sOutput = HELP;
				isError = true;
			}
			else if(args.length < 3)
			{
				isError = true;
				sOutput = String.format(TEMPLATE_ERROR, MSG_MIN_ARGS);
			}

		}
		else
		{
			sOutput = HELP;
			isError = true;
		}

		//process client request
		if(!isError)
		{
			try
			{
				//Init Service Manager Client
				ServiceManagerClient smClient = new ServiceManagerClient(args);

				//Send Service Manager Request
				JSONObject jsonRespose = smClient.submitServiceRequest();

				//output Service Manager Response
				sOutput = buildOutputFromResponse(jsonRespose);
			}
			catch(Exception e)
			{
				isError = true;
				sOutput = String.format(TEMPLATE_ERROR, e.getMessage());
			}

		}

		System.out.println(sOutput);
		int iExitCode = isError ? 1 : 0;
		System.exit(iExitCode);

	}
}
