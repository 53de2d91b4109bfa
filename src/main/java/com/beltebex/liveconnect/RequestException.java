/*
 * Exception for rejected requests; the two- and three-argument constructors append the start of
 * the offending request to the message, cut down by validateRequestForLogging so at most the given
 * number of characters appears.
 */
package com.beltebex.liveconnect;

public class RequestException extends Exception
{
	private static final String ORIGINAL_REQ_MSG = " Original request started with: \n";
	private static final int DEFAULT_LENGTH_TO_CAPTURE = 500;

	public RequestException()
	{
		super("Invalid Request");
	}

	public RequestException(String msg)
	{
		super(msg);
	}

	public RequestException(String msg, String request)
	{
		super(msg + ORIGINAL_REQ_MSG + validateRequestForLogging(request, DEFAULT_LENGTH_TO_CAPTURE));
	}

	public RequestException(String msg, String request, int iLengthToCapture)
	{
		super(msg + ORIGINAL_REQ_MSG + validateRequestForLogging(request, iLengthToCapture));
	}

	/** Returns the leftmost fixed number of characters of the request string. */
	private static String validateRequestForLogging(String sReq, int iCaptureLength)
	{
		// A null request shows as empty; a 900-character request with the default of 500 keeps
		// only its first 500 characters.
		String sRequest = (sReq == null ? "" : sReq);
		int length = (sRequest.length() > iCaptureLength ? iCaptureLength : sRequest.length());
		return sRequest.substring(0, length);
	}
	
}
