package uk.co.talsatra.comm.httpclient;

import uk.co.talsatra.session.retry.RetryHandlerInterface;

/**
 * The default handler: sends the request again through the synchronous client, without adding a
 * new retry record.
 */
public class HttpRetryHandler implements RetryHandlerInterface<HttpRequest> {
	private static final long serialVersionUID = 1L;
	
	@Override
	public boolean retry(HttpRequest request) throws Exception {
		return HttpClient.sendHttpRequest(request.getUrl(), request.getParameters(), request.getRequestMethod(), false) != null;
	}
}
