/*
 * Searches an LDAP directory for accounts and checks passwords by binding to it, using settings
 * held in fields that are set either through the bean setters or through the chainable builder
 * methods. getUsers binds with the configured username and password, escapes the search text and
 * substitutes it into the lookup query, and maps each result to an EmailAccount. authenticate
 * instead tries a simple bind with the caller's credentials and reports whether it succeeded. Both
 * build their JNDI environment through getEnv, which derives the URL and the bind name from host,
 * port, ssl, domain and userFormat.
 */
package com.dorsatec.utils.ldap;

import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapServer {

    /**
     * Names of the attributes requested from and read out of each search result in getUsers.
     */
    private String accountNameAttribute = "sAMAccountName";
    private String emailAttribute = "mail";
    private String displayNameAttribute = "displayName";
    /**
     * Search base passed to ldapContext.search in getUsers; it is empty by default.
     */
    private String contextName = "";
    /**
     * When set, this replaces the derived bind name entirely, and it is interpolated with the keys
     * user and domain; it has only a builder method and no bean setter.
     */
    private String userFormat;

    private static final Logger log = LoggerFactory.getLogger(LdapServer.class);

    private String username;

    private String password;

    private String host;

    private String domain;

    /**
     * ssl only changes the scheme to ldaps and does not adjust the port, so with ssl the port must
     * be set to match the server.
     */
    private int port = 3268;

    private boolean ssl;

    /**
     * Filter template in which ${value} is replaced by the escaped search text, so it matches
     * entries that have a mail attribute and whose displayName or sAMAccountName starts with that
     * text.
     */
    private String accountLookupQuery = "(&(objectClass=user)(mail=*)(|(displayName=${value}*)(sAMAccountName=${value}*)))";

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

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getAccountNameAttribute() {
        return accountNameAttribute;
    }

    public void setAccountNameAttribute(String accountNameAttribute) {
        this.accountNameAttribute = accountNameAttribute;
    }

    public String getEmailAttribute() {
        return emailAttribute;
    }

    public void setEmailAttribute(String emailAttribute) {
        this.emailAttribute = emailAttribute;
    }

    public String getDisplayNameAttribute() {
        return displayNameAttribute;
    }

    public void setDisplayNameAttribute(String displayNameAttribute) {
        this.displayNameAttribute = displayNameAttribute;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public String getAccountLookupQuery() {
        return accountLookupQuery;
    }

    public void setAccountLookupQuery(String accountLookupQuery) {
        this.accountLookupQuery = accountLookupQuery;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    /**
     * These chainable methods set the same fields as the bean setters but return this, so a whole
     * configuration can be written in one expression.
     */
    public LdapServer accountAttribute(String attribute) {
        this.accountNameAttribute = attribute;
        return this;
    }

    public LdapServer emailAttribute(String attribute) {
        this.emailAttribute = attribute;
        return this;
    }

    public LdapServer displayAttribute(String attribute) {
        this.displayNameAttribute = attribute;
        return this;
    }

    public LdapServer searchQuery(String query) {
        this.accountLookupQuery = query;
        return this;
    }

    public LdapServer userFormat(String format) {
        this.userFormat = format;
        return this;
    }

    public LdapServer contextSearch(String context) {
        this.contextName = context;
        return this;
    }

    public LdapServer username(String username) {
        this.username = username;
        return this;
    }

    public LdapServer password(String password) {
        this.password = password;
        return this;
    }

    public LdapServer host(String host) {
        this.host = host;
        return this;
    }

    public LdapServer domain(String domain) {
        this.domain = domain;
        return this;
    }

    public LdapServer port(int port) {
        this.port = port;
        return this;
    }

    public LdapServer ssl(boolean ssl) {
        setSsl(ssl);
        return this;
    }

    public List<EmailAccount> getUsers(String displayName) {
        LdapContext ldapContext = null;
        try {
            ldapContext = new InitialLdapContext(getEnv(), null);
            SearchControls searchControls = new SearchControls();
            searchControls.setReturningAttributes(new String[]{emailAttribute, accountNameAttribute, displayNameAttribute});
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Escaping before interpolation keeps '*', parentheses and backslashes in the input
            // from changing the filter, while the template's own '*' still makes it a prefix
            // match. Example: "a*b" becomes "a\2ab", so the filter matches names that start with
            // the literal text a*b.
            String query = ExpressionUtils.interpolate(accountLookupQuery, Utils.toMap("value", escapeFilterValue(displayName)));
            log.trace("Running: {}", query);
            NamingEnumeration namingEnumeration = ldapContext.search(contextName, query, searchControls);
            List<EmailAccount> list = new ArrayList<>();
            while (namingEnumeration.hasMore()) {
                SearchResult r = (SearchResult) namingEnumeration.next();
                Attributes attributes = r.getAttributes();
                EmailAccount user = new EmailAccount();
                // An attribute missing from an entry becomes a null field instead of an error.
                user.setName(toString(attributes, displayNameAttribute));
                user.setEmail(toString(attributes, emailAttribute));
                user.setAccountName(toString(attributes, accountNameAttribute));
                list.add(user);
            }
            log.debug("{} returned {} results", query, list.size());
            // Uses the natural ordering of EmailAccount, which must therefore be Comparable.
            Collections.sort(list);
            return list;
        } catch (NamingException e) {
            throw new RuntimeException(e);
        } finally {
            // The context is closed even when the search throws, and the NamingException is
            // rethrown unchecked.
            closeQuietly(ldapContext);
        }
    }

    // escapes the special characters of an LDAP search filter value (RFC 4515)
    private static String escapeFilterValue(String value) {
        // Null is returned unchanged.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Example: "o(x)" becomes "o\28x\29".
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String toString(Attributes attributes, String key) {
        try {
            Attribute attribute = attributes.get(key);
            // Attribute.get() returns only the first value, so only the first value of a
            // multi-valued attribute is kept.
            if (attribute == null || attribute.get() == null) {
                return null;
            }
            return attribute.get().toString();
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean authenticate(String user, String pass) {
        // an empty password would be accepted by the server as an anonymous bind
        if (Utils.isEmpty(pass)) {
            return false;
        }
        // Success is judged by the bind alone, and any NamingException, including a wrong password
        // or an unreachable server, gives false.
        DirContext dirContext = null;
        try {
            // The context is opened only to prove that the bind works, and the finally block
            // closes it at once.
            dirContext = new InitialDirContext(getEnv(user, pass));
            return true;
        } catch (NamingException e) {
            return false;
        } finally {
            closeQuietly(dirContext);
        }
    }

    public static void closeQuietly(DirContext dirContext) {
        if (dirContext == null) {
            return;
        }
        try {
            dirContext.close();
        } catch (NamingException e) {
        }
    }

    /**
     * Uses the configured service credentials, as getUsers does.
     */
    private Hashtable getEnv() {
        return getEnv(username, password);
    }

    private Hashtable getEnv(String user, String pass) {
        String url = "ldap" + (ssl ? "s" : "") + "://" + host + ":" + port;
        String u = user;
        if (!Utils.isEmpty(domain) && !user.contains("@")) {
            u += "@" + domain;
        }
        // A userFormat overrides the name built above, and it receives the raw user, not the one
        // with the domain appended.
        if (!Utils.isEmpty(userFormat)) {
            u = Utils.interpolate(userFormat, Utils.toMap("user", user, "domain", domain));
        }
        log.trace("Authenticating with url={}, username={}", url, u);
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, u);
        env.put(Context.SECURITY_CREDENTIALS, pass);
        // Referrals returned by the server are followed instead of being raised as exceptions.
        env.put(Context.REFERRAL, "follow");
        return env;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("LdapServer{");
        sb.append("accountNameAttribute='").append(accountNameAttribute).append('\'');
        sb.append(", emailAttribute='").append(emailAttribute).append('\'');
        sb.append(", displayNameAttribute='").append(displayNameAttribute).append('\'');
        sb.append(", contextName='").append(contextName).append('\'');
        sb.append(", userFormat='").append(userFormat).append('\'');
        sb.append(", username='").append(username).append('\'');
        // The password is masked so that logging this object does not reveal it, and a null
        // password is printed as null.
        sb.append(", password='").append(password == null ? null : "****").append('\'');
        sb.append(", host='").append(host).append('\'');
        sb.append(", domain='").append(domain).append('\'');
        sb.append(", port=").append(port);
        sb.append(", ssl=").append(ssl);
        sb.append(", accountLookupQuery='").append(accountLookupQuery).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
