/*
 * Runs LdapServer searches and binds against an in-memory UnboundID directory, created before each
 * test and shut down after it. Three users sit under one base entry, and each password is the
 * account name plus "-pw". Only two of the users have a mail attribute. A service DN with extra
 * bind credentials performs the searches that server() configures.
 */
package com.dorsatec.utils.security;

import static org.junit.Assert.*;

import com.dorsatec.utils.ldap.EmailAccount;
import com.dorsatec.utils.ldap.LdapServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LdapTest {

    private InMemoryDirectoryServer directory;

    @Before
    public void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Extra bind credentials let the service DN bind even though no entry exists for it.
        config.addAdditionalBindCredentials("cn=service,dc=example,dc=com", "service-pw");
        // Port 0 takes a free port, which server() reads back with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        // Active Directory's object class and attributes are not in the standard schema
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        user("jsmith", "John Smith", "john@example.com");
        user("jdoe", "Jane Doe", "jane@example.com");
        user("jsparrow", "Jack Sparrow", null);
        directory.startListening();
    }

    private void user(String account, String name, String mail) throws Exception {
        directory.add("dn: uid=" + account + ",dc=example,dc=com", "objectClass: user", "uid: " + account,
                "sAMAccountName: " + account, "displayName: " + name, "userPassword: " + account + "-pw");
        if (mail != null) {
            // The mail attribute is added by a separate modify so that users given a null mail get
            // none.
            directory.modify("uid=" + account + ",dc=example,dc=com", new com.unboundid.ldap.sdk.Modification(
                    com.unboundid.ldap.sdk.ModificationType.ADD, "mail", mail));
        }
    }

    @After
    public void stop() {
        // shutDown(true) also closes any client connections still open.
        directory.shutDown(true);
    }

    private LdapServer server() {
        return new LdapServer().host("127.0.0.1").port(directory.getListenPort()).contextSearch("dc=example,dc=com")
                .userFormat("${user}").username("cn=service,dc=example,dc=com").password("service-pw");
    }

    @Test
    public void usersAreFoundByNameOrAccount() {
        // All three accounts and names start with J, yet only two come back: the mail-less
        // jsparrow is absent. The order is Jane Doe, then jsmith.
        List<EmailAccount> users = server().getUsers("J");
        assertEquals(2, users.size());
        assertEquals("Jane Doe", users.get(0).getName());
        assertEquals("jane@example.com", users.get(0).getEmail());
        assertEquals("jsmith", users.get(1).getAccountName());
        assertEquals(1, server().getUsers("jsm").size());
        // filter characters in the search text are matched literally
        assertTrue(server().getUsers("*").isEmpty());
        assertFalse(server().toString().contains("service-pw"));
    }

    @Test
    public void usersAuthenticateWithTheirPassword() {
        // Here userFormat turns the account into a full DN, so authenticate binds as
        // uid=jsmith,dc=example,dc=com.
        LdapServer ldap = server().userFormat("uid=${user},dc=example,dc=com");
        assertTrue(ldap.authenticate("jsmith", "jsmith-pw"));
        assertFalse(ldap.authenticate("jsmith", "wrong"));
        // In LDAP a simple bind with an empty password is an unauthenticated bind that servers may
        // accept, so authenticate must still return false.
        assertFalse(ldap.authenticate("jsmith", ""));
    }
}
