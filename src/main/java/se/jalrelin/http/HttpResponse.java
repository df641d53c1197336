/*
 * Holds the status code, message, content type, content encoding and body bytes of one HTTP reply.
 * HttpRequest.post fills it, leaving the encoding null and the body null unless the status is 200.
 */
package se.jalrelin.http;

public class HttpResponse
{
	private String ivContentType = null;
	private int ivResponseCode = 0;
	private String ivResponseMessage = null;
	private String ivContentEncoding = null;
	private byte[] ivResponseData = null;
	
	public HttpResponse()
	{
	}

	public void setContentType(String contType)
	{
		ivContentType = contType;
	}
	
	public void setResponseCode(int respCode)
	{
		ivResponseCode = respCode;
	}

	public void setResponseMessage(String respMessage)
	{
		ivResponseMessage = respMessage;
	}

	public void setContentEncoding(String contEnc)
	{
		ivContentEncoding = contEnc;
	}
	
	/**
	 * Stores the given array itself, so later changes to that array show through getResponseData.
	 */
	public void setResponseData(byte[] byteData)
	{
		ivResponseData = byteData;
	}

	public String getContentType()
	{
		return ivContentType;
	}
	
	public int getResponseCode()
	{
		return ivResponseCode;
	}

	public String getResponseMessage()
	{
		return ivResponseMessage;
	}

	public String getContentEncoding()
	{
		return ivContentEncoding;
	}
	
	public byte[] getResponseData()
	{
		return ivResponseData;
	}
}
