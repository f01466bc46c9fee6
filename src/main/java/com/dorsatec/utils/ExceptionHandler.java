/*
 * Logs failures in two tiers. When Utils.getAnyCause finds a WARN type for the throwable, only a
 * short class-and-message line is logged; otherwise the trace is logged. handle and handleError
 * first pass the throwable to GLOBAL_HANDLER, a replaceable hook that does nothing by default and
 * whose failures are ignored.
 */
package com.dorsatec.utils;

import com.dorsatec.utils.http.HttpException;
import com.sun.mail.smtp.SMTPSenderFailedException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.mail.AuthenticationFailedException;
import javax.mail.FolderClosedException;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandler {

	/**
	 * Hook notified of each throwable given to handle or handleError; assign another Handler to
	 * observe them.
	 */
	public static Handler<Throwable> GLOBAL_HANDLER = new Handler<Throwable>() {
		public void handle(Throwable object) throws Exception {};
	};
	
	/**
	 * Types treated as expected failures: when one is found for t, only its simple class name and
	 * message are logged, without a stack trace.
	 */
	public static Class[] WARN = {
		HttpException.class, 
		ExecutorUtils.TimeoutException.class, 
		SocketTimeoutException.class, 
		FolderClosedException.class, 
	    SSLHandshakeException.class, 
		SMTPSenderFailedException.class, 
		SocketTimeoutException.class, 
		UnknownHostException.class,
		InterruptedException.class,
		ValidationException.class,
		LocalException.class,
		ConnectionException.class,
		AuthenticationFailedException.class,
		SocketException.class
	};

	public static Class[] ERROR = {
		OutOfMemoryError.class
	};
	
	/**
	 * Always logs at error level. A WARN cause gives one short line; anything else gives the
	 * message with the full throwable.
	 */
	public static void handleError(Throwable t, String msg, Class source) {
		notice(t);
		Logger log = LoggerFactory.getLogger(source);
		Throwable cause = getCause(t);
		if(cause != null) {
			log.error(msg + " - " + getMessage(cause));
		} else {
			log.error(msg, t);	
		}
	}
	
	/**
	 * A WARN cause becomes a one-line warning. Anything else is logged at error level with the
	 * trace trimmed by Errors.sanitize.
	 */
	public static void handle(Throwable t, String msg, Class source) {
		
		Logger log = LoggerFactory.getLogger(source);
		
		notice(t);
		Throwable cause = getCause(t);
		
		if(cause != null) {
			log.warn(msg + " - " + getMessage(cause));
		} else {
			log.error(msg + "\n" + Errors.sanitize(t));
		}
	}

	/**
	 * Messages over 65 characters start on a new tab-indented line. "SocketException: Connection
	 * reset" is 33 characters, so it stays inline.
	 */
	private static String getMessage(Throwable cause) {
		String msg = cause.getClass().getSimpleName() + ": " + cause.getMessage();
		if(msg.length() > 65) {
			return "\n\t" + msg;
		} else {
			return msg;
		}
	}

	private static Throwable getCause(Throwable t) {
		return Utils.getAnyCause(t, WARN);
	}

	/**
	 * Exceptions from the hook are swallowed, so a failing hook does not stop the logging that
	 * follows.
	 */
	public static void notice(Throwable throwable) {
		try { 
			GLOBAL_HANDLER.handle(throwable);
		} catch (Exception e) {
			//ignore
		}
	}

	/** @deprecated Use Errors.sanitize(Throwable t) **/
	@Deprecated
	public static String stripCommonFrames(Exception e) {
		return Errors.sanitize(e);
	}

	
}
