/*
 * Raygun message details that hold the HTTP request as a RaygunRequestMessage and the throwable as
 * a FilteredErrorMessage, for RaygunServletMessage.
 */
package com.dorsatec.utils.apm;

import com.mindscapehq.raygun4java.core.messages.RaygunMessageDetails;
import com.mindscapehq.raygun4java.webprovider.RaygunRequestMessage;

import javax.servlet.http.HttpServletRequest;

public class RaygunServletMessageDetails extends RaygunMessageDetails {

	private RaygunRequestMessage request;

	public RaygunServletMessageDetails(HttpServletRequest request, Throwable throwable){
		this.request = new RaygunRequestMessage(request);
		setError(new FilteredErrorMessage(throwable));
	}
}
