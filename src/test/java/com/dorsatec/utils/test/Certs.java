package com.dorsatec.utils.test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test keys: an RSA key pair with a self-signed certificate, written to a keystore file.
 */
public class Certs {

    public final KeyPair keys;
    public final X509Certificate certificate;

    /**
     * Makes a certificate without the time-stamping usage.
     */
    public Certs(String cn, String dnsName) throws Exception {
        this(cn, dnsName, false);
    }

    /**
     * dnsName, where not null, goes into the subject alternative names, for TLS; timeStamping
     * marks the certificate for a time-stamping authority.
     */
    public Certs(String cn, String dnsName, boolean timeStamping) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // Issuer and subject are the same name, which makes the certificate self-signed.
        X500Name name = new X500Name("CN=" + cn);
        long now = System.currentTimeMillis();
        // The serial number is the creation time in milliseconds; validity runs from one day
        // (86400000 ms) before now to 365 days after.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 86400000L * 365), name, keys.getPublic());
        // Non-critical basic constraints with the CA flag set to true.
        builder.addExtension(Extension.basicConstraints, false, new BasicConstraints(true));
        if (dnsName != null) {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                    new GeneralName(GeneralName.dNSName, dnsName), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        }
        if (timeStamping) {
            // Marked critical, so a verifier that checks extended key usage limits the key to time
            // stamping.
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        }
        // Signed with the certificate's own private key using SHA-256 with RSA.
        certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /**
     * Loads an empty store of the given type and adds one private key entry under alias, protected
     * by password, with a chain holding only this certificate.
     */
    public KeyStore keyStore(String type, String alias, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        ks.load(null, null);
        ks.setKeyEntry(alias, keys.getPrivate(), password.toCharArray(), new Certificate[]{certificate});
        return ks;
    }

    /**
     * The same password protects the store and the key entry; the file is returned so the call can
     * be chained.
     */
    public File write(File file, String type, String alias, String password) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore(type, alias, password).store(out, password.toCharArray());
        }
        return file;
    }
}
