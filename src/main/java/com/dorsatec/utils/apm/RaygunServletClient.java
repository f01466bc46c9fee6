/*
 * Reports throwables to the Raygun entries API. Both public send methods wrap the throwable in a
 * FilteredErrorMessage. Given a request, the message is a RaygunServletMessage with the user
 * attached. The private send adds the hostname and version, serializes the message with Gson and
 * posts it asynchronously with the API key header.
 */
package com.dorsatec.utils.apm;

import com.dorsatec.utils.Utils;
import com.dorsatec.utils.http.HttpRequest;
import com.google.gson.Gson;
import com.mindscapehq.raygun4java.core.messages.RaygunIdentifier;
import com.mindscapehq.raygun4java.core.messages.RaygunMessage;

import javax.servlet.http.HttpServletRequest;

public class RaygunServletClient {

	private Gson gson = new Gson();
	private String apiKey;
	private String version;

	public RaygunServletClient(String apiKey, String version) {
		this.apiKey = apiKey;
		this.version = version;
	}

	public void send(Throwable throwable){
		RaygunMessage msg = new RaygunMessage();
		msg.getDetails().setError(new FilteredErrorMessage(throwable));
		send(msg);
	}

	public void send(Throwable throwable, HttpServletRequest request, RaygunIdentifier user){
		// Without a request, the plain message is sent and the user is not attached.
		if(request == null){
			send(throwable);
			return;
		}
		RaygunServletMessage msg = new RaygunServletMessage(request, throwable);
		msg.getDetails().setUser(user);
		send(msg);
	}

	private void send(RaygunMessage msg){
		msg.getDetails().setMachineName(Utils.hostname());
		msg.getDetails().setVersion(version);
		HttpRequest.post("https://api.raygun.io/entries", new Gson().toJson(msg))
				.header("Content-Type", "application/json")
				.header("charset", "utf-8")
				.header("X-ApiKey", apiKey)
				.executeAsync();
	}
}
