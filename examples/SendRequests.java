import java.util.HashMap;

import uk.co.talsatra.comm.httpclient.HttpClient;
import uk.co.talsatra.comm.httpclient.Parameter;
import uk.co.talsatra.comm.httpclient.Response;

/**
 * Sends NAME=VALUE... to URL as a synchronous GET and prints the reply, then queues them as an
 * asynchronous POST and shuts the client down. Usage: SendRequests URL NAME=VALUE...
 */
public class SendRequests {
	public static void main(String[] args) throws Exception {
		HashMap<String, Parameter> parameters = new HashMap<String, Parameter>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			parameters.put(pair[0], new Parameter(pair.length > 1 ? pair[1] : ""));
		}
		
		Response response = HttpClient.sendHttpRequest(args[0], parameters);
		System.out.println(response == null ? "GET failed" : response.getStatusCode() + " " + response.getResponseBody());
		
		HttpClient client = new HttpClient(args[0], 2, HttpClient.REQUEST_METHOD_POST);
		client.sendRequest(parameters);
		client.shutdown();
	}
}
