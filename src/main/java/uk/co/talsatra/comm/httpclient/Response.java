/*
 * Holds one reply's status code and body; the example program prints a null Response as a failed
 * GET.
 */
package uk.co.talsatra.comm.httpclient;

public class Response {
	private final int statusCode;
	private final String responseBody;
	
	public Response(int statusCode, String responseBody) {
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getResponseBody() {
		return responseBody;
	}
}
