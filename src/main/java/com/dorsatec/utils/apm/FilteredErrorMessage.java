/*
 * Builds a Raygun error message whose stack trace leaves out frames from classes in the
 * sun.reflect, java.util.concurrent, Groovy call-site, RESTEasy and org.eclipse packages. The
 * superclass constructor fills the message first; the filtered frames then replace its stackTrace
 * field through reflection. Each cause is wrapped the same way, recursively, into the superclass
 * innerError field, so the chain ends at the first throwable without a cause.
 */
package com.dorsatec.utils.apm;

import com.dorsatec.utils.Reflection;
import com.mindscapehq.raygun4java.core.messages.RaygunErrorMessage;
import com.mindscapehq.raygun4java.core.messages.RaygunErrorStackTraceLineMessage;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

public class FilteredErrorMessage extends RaygunErrorMessage {

	// reflected field: private RaygunErrorStackTraceLineMessage[] stackTrace;
	private static final Field stackTraceField = Reflection.getField(FilteredErrorMessage.class, "stackTrace");
	// looked up on the superclass: this class has a field of that name too
	private static final Field innerError = Reflection.getField(RaygunErrorMessage.class, "innerError");

	public FilteredErrorMessage(Throwable throwable) {
		super(throwable);

		StackTraceElement[] ste = throwable.getStackTrace();
		List <RaygunErrorStackTraceLineMessage> list = new LinkedList <>();
		for (int i=0; i<ste.length; i++){
			String name = ste[i].getClassName();
			// Matches on class-name prefix, so a frame from sun.reflect.NativeMethodAccessorImpl
			// is dropped.
			if (name.startsWith("sun.reflect") ||
					name.startsWith("java.util.concurrent") ||
					name.startsWith("org.codehaus.groovy.runtime.callsite") ||
					name.startsWith("org.jboss.resteasy") ||
					name.startsWith("org.eclipse")){
				continue;
			}
			list.add(new RaygunErrorStackTraceLineMessage(ste[i]));
		}

		Reflection.setValue(stackTraceField, this, list.toArray(new RaygunErrorStackTraceLineMessage[0]));
		if (throwable.getCause() != null){
			Reflection.setValue(innerError, this, new FilteredErrorMessage(throwable.getCause()));
		}
	}

}
