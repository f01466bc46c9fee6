/*
 * Raygun message whose details are a RaygunServletMessageDetails built from the request and the
 * throwable; getDetails returns that field.
 */
package com.dorsatec.utils.apm;

import com.mindscapehq.raygun4java.core.messages.RaygunMessage;
import com.mindscapehq.raygun4java.core.messages.RaygunMessageDetails;

import javax.servlet.http.HttpServletRequest;

public class RaygunServletMessage extends RaygunMessage {

	public RaygunServletMessage(HttpServletRequest request, Throwable throwable) {
		details = new RaygunServletMessageDetails(request, throwable);
	}

	@Override
	public RaygunMessageDetails getDetails() {
		return details;
	}
}
