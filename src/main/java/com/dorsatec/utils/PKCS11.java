package com.dorsatec.utils;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;

import javax.crypto.KeyGenerator;

/**
 * Key storage and generation using a PKCS11 interface and a hardware token or HSM.
 */
public class PKCS11 {
    private KeyStore ks;
    private java.security.Provider provider;

    public PKCS11(String config, char[] pin) {
        try {
            java.security.Provider installed = Security.getProvider("SunPKCS11");
            if (installed != null) {
                // Java 9 and later install SunPKCS11 unconfigured; configure(config) returns a
                // provider set up from the config file. It is called through reflection, as Java 8
                // lacks it.
                provider = (java.security.Provider) java.security.Provider.class.getMethod("configure", String.class).invoke(installed, config);
            } else {
                // The provider is loaded by name through reflection so that this class still
                // compiles and loads where SunPKCS11 is missing.
                Class clz = Class.forName("sun.security.pkcs11.SunPKCS11");

                provider = (java.security.Provider) Reflection.construct(clz.getConstructor(String.class), config);
            }
            // addProvider returns -1 when a provider with the same name is already installed, so
            // creating a second instance with the same config fails.
            if (-1 == Security.addProvider(provider)) {
                throw new RuntimeException("could not add security provider");
            }

            ks = KeyStore.getInstance("PKCS11", provider);
            // A null stream with the PIN logs in to the token rather than reading a keystore file.
            ks.load(null, pin);

        } catch (ClassNotFoundException e) {
            throw new RuntimeException("SunPKCS11 not found (not supported on Windows Java x64)");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public java.security.Provider getProvider() {
        return provider;
    }

    public Key getKey(String name, char[] pin) {
        try {
            return ks.getKey(name, pin);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void saveKey(String name, Key key, char[] pin) {
        try {
            ks.setKeyEntry(name, key, pin, null);
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The key of the given algorithm is generated on the token and then stored there under the name.
     */
    public Key generateSymmetricKey(String name, char[] pin, String algorithm) {
        try {
            Key key = KeyGenerator.getInstance(algorithm, provider).generateKey();
            ks.setKeyEntry(name, key, pin, null);
            return key;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
