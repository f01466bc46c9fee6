/*
 * Opens a mail store of the configured protocol type, connects it, opens one folder (INBOX unless
 * changed) read-write, and reads every message in it. Settings come from the setters or the
 * chainable methods and are read only when open builds the store, so set them before the first
 * getMessages. The store and folder stay cached in fields until close nulls them. getMessages
 * retries once through close and open, and isValid uses the same path to test a connection.
 */
package com.dorsatec.utils;

import java.util.Map;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailClient {
	
	private static final Logger log = LoggerFactory.getLogger(EmailClient.class);

	/**
	 * Cached connection and folder, shared by open, getMessages and close; null means open must
	 * create them again.
	 */
	private Store store;
	private String host;
	private String username;
	private String password;
	/**
	 * -1 takes the protocol's default port.
	 */
	private int port = -1;
	/**
	 * Held by reference, so clone hands the same map to the copy.
	 */
	private Map<String, String> properties;
	private String type;
	private Folder inbox;
	private String folderName = "INBOX";
	/**
	 * Used for both the connect and the read timeout of POP3 and IMAP in createStore.
	 */
	private String TIMEOUT = Utils.prop("30000", "mail.connection.timeout");

	/**
	 * Builds a new Session on each call and returns an unconnected Store for the protocol named by
	 * type; every failure, including a null type, is rethrown as a RuntimeException wrapping the
	 * cause.
	 */
	private Store createStore() throws RuntimeException {
		try {
			Properties p = new Properties();
			p.put("mail.mime.address.strict", "false");
			p.put("mail.imap.partialfetch", "false");
			p.put("mail.imaps.partialfetch", "false");

			p.put("mail.pop3.connectiontimeout", TIMEOUT); // in millisec
			p.put("mail.pop3.timeout", TIMEOUT); // in miliseconds

			p.put("mail.imap.timeout", TIMEOUT); // in milisec
			p.put("mail.imap.connectiontimeout", TIMEOUT); // in milisec
			// The caller's settings (ssl trust, starttls, ...) come last and win.
			if (properties != null)
				p.putAll(properties);
			
			if(type == null)
				throw new NullPointerException("Account Type cannot be null");
			
			Session s = Session.getInstance(p); // javax.mail.Session
			s.setDebug(Utils.prop(false, "mail.debug"));
			return s.getStore(type);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
	
	@Override
	public EmailClient clone() {
		// Copies settings only; the copy has no store or folder and opens its own connection on
		// first use.
		EmailClient clone = new EmailClient().type(type).username(username).password(password).properties(properties).host(host).port(port);
		clone.setFolderName(folderName);
		return clone;
	}

	/**
	 * Only a MessagingException from reading the folder reaches the retry, since open already
	 * wraps its own failures as RuntimeException.
	 */
	public Message[] getMessages() {
		try {
			open();
			return inbox.getMessages();
		} catch (javax.mail.MessagingException e) {
			// Nulling both cached objects makes open reconnect and fetch the folder again; a
			// second failure is not retried.
			close();
			open();
			try {
				return inbox.getMessages();
			} catch (MessagingException e1) {
				throw new RuntimeException(e1);
			}
		}
	}
	

	/**
	 * Each step runs only when its object is missing, unconnected or closed, so repeated calls
	 * reuse one connection.
	 */
	private void open() {
		try {
			if (store == null) {
				store = createStore();
			}
			if (!store.isConnected()) {
				store.connect(host, port, username, password);
			}
			if (inbox == null) {
				inbox = store.getFolder(folderName);
			}
			if(inbox == null) {
				throw new ValidationException("Invalid folder name: " + folderName);
			}
			if (!inbox.isOpen()) {
				inbox.open(Folder.READ_WRITE);
			}
		} catch (javax.mail.MessagingException e) {
			throw new RuntimeException(e);
		}

	}

	public void close() {
		// The folder is closed before its store, and close(true) expunges messages marked deleted.
		closeQuietly(inbox);
		inbox = null;
		closeQuietly(store);
		store = null;
	}

	public static void closeQuietly(Folder folder) {
		try {
			if (folder != null) {
				folder.close(true);
			}
		} catch (Exception e) {
		}
	}

	public static void closeQuietly(Store store) {
		try {
			if (store != null) {
				store.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * On success it disconnects; on any failure it logs a warning, logs the stack trace at debug
	 * level and returns false.
	 */
	public boolean isValid() {
		try {
			getMessages();
			close();
			return true;
		} catch (Exception e) {
			log.warn("Failed to connect to: " + username + "@" + host + ":" + port + " " + e.getMessage());
			log.debug("Connection Exception: ", e);
			return false;
		}
	}
	
	public String toString(){
		// The base 36 identity hash tells apart clients with the same account.
		return type + "[" + username + "@" + host + "]" + Long.toString(System.identityHashCode(this), 36) + "]";
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public EmailClient username(String username) {
		this.username = username;
		return this;
	}

	public EmailClient password(String password) {
		this.password = password;
		return this;
	}

	public EmailClient host(String host) {
		this.host = host;
		return this;
	}

	public EmailClient port(int port) {
		this.port = port;
		return this;
	}

	public EmailClient type(String type) {
		this.type = type;
		return this;
	}

	public EmailClient properties(Map<String, String> properties) {
		this.properties = properties;
		return this;
	}

}
