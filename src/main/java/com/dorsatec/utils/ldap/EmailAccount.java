/*
 * A mutable bean for a directory account, holding a display name, a mail address and an account
 * name. Ordering uses the display name only; the other fields play no part in compareTo.
 */
package com.dorsatec.utils.ldap;

import java.io.Serializable;

/**
 * A directory account: display name, mail address and account name. Accounts sort by name,
 * those without a name first.
 */
public class EmailAccount implements Comparable<EmailAccount>, Serializable {

    private String name;
    private String email;
    private String accountName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public int compareTo(EmailAccount other) {
        // If either name is null: two nulls compare as 0, a null name sorts before a set one, and
        // a set name sorts after a null one.
        if (name == null || other.name == null) {
            return name == null ? (other.name == null ? 0 : -1) : 1;
        }
        // String.compareTo compares UTF-16 code units and is case-sensitive, so "Zoe" sorts before
        // "adam".
        return name.compareTo(other.name);
    }

    @Override
    public String toString() {
        // Unset fields print as "null", giving "null <null>" for an empty account.
        return name + " <" + email + ">";
    }
}
