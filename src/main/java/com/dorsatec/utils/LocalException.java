/*
 * Unchecked exception that carries two texts: the technical message passed to the superclass and a
 * separate user message. The user message is exposed through UserMessageException and can be
 * replaced after construction.
 */
package com.dorsatec.utils;

public class LocalException extends RuntimeException implements UserMessageException {

	private static final long serialVersionUID = 2902176067645581538L;
	
	private String userMessage;

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public LocalException(String message, String userMessage){
		super(message);
        this.userMessage = userMessage;
	}
	
	/**
	 * Keeps the cause for stack traces while the user-facing text stays separate.
	 */
	public LocalException(String message, Throwable throwable, String userMessage){
		super(message, throwable);
        this.userMessage = userMessage;
	}


}
