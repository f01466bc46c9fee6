/*
 * Tests EncryptionUtils and related classes against real local counterparts. Symmetric ciphers,
 * key wrapping and password hashing run in memory, and keys and certificates are parsed from DER.
 * A time-stamp request goes over HTTP to an in-process authority built with Bouncy Castle, which
 * also records the Authorization header it received. Keys are stored on a freshly initialised
 * SoftHSM token through PKCS11. A signature pad string is turned into a form image by TopazUtils.
 * The TemporaryFolder rule gives each test its own directory, which holds the token store and the
 * provider configuration.
 */
package com.dorsatec.utils.security;

import static org.junit.Assert.*;

import com.dorsatec.utils.EncryptionUtils;
import com.dorsatec.utils.PKCS11;
import com.dorsatec.utils.TopazUtils;
import com.dorsatec.utils.io.IO;
import com.dorsatec.utils.test.Certs;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keysCiphersAndPasswords() throws Exception {
        Key key = EncryptionUtils.generateKey("AES", 128);
        // The 16-byte IV matches AES's 128-bit block size that CBC needs, and decrypt must receive
        // the same key and IV.
        byte[] iv = EncryptionUtils.randomBytes(16);
        byte[] secret = IO.getBytes(EncryptionUtils.encrypt(IO.toStream("attack at dawn"), "AES/CBC/PKCS5Padding", key, iv));
        assertFalse(Arrays.equals("attack at dawn".getBytes(), secret));
        assertEquals("attack at dawn", IO.read(EncryptionUtils.decrypt(new ByteArrayInputStream(secret), "AES/CBC/PKCS5Padding", key, iv)));
        // The bare "AES" transformation takes no IV, so the three-argument overloads are used in
        // both directions.
        assertEquals("x", IO.read(EncryptionUtils.decrypt(EncryptionUtils.encrypt(IO.toStream("x"), "AES", key), "AES", key)));

        Key master = EncryptionUtils.generateKey("AES", 256);
        // Wrapping under a 256-bit master key and unwrapping must give back the exact encoded
        // bytes of the 128-bit key.
        assertArrayEquals(key.getEncoded(), EncryptionUtils.unwrap(EncryptionUtils.wrap(key, master), master).getEncoded());
        // The string form does not carry the algorithm, so getKeyFromString is told "AES" again.
        assertEquals(key, EncryptionUtils.getKeyFromString(EncryptionUtils.toString(key), "AES"));

        byte[] salt = EncryptionUtils.randomBytes(8);
        // With an 8-byte salt and 1000 iterations the derived value is 20 bytes. The same inputs
        // give equal bytes, and another password gives different bytes.
        assertEquals(20, EncryptionUtils.encryptPassword("pw", salt, 1000).length);
        assertArrayEquals(EncryptionUtils.encryptPassword("pw", salt, 1000), EncryptionUtils.encryptPassword("pw", salt, 1000));
        assertFalse(Arrays.equals(EncryptionUtils.encryptPassword("pw", salt, 1000), EncryptionUtils.encryptPassword("pw2", salt, 1000)));
        // The regex demands exactly 16 ASCII letters or digits and nothing else.
        assertTrue(new String(EncryptionUtils.generatePassword(16)).matches("[0-9A-Za-z]{16}"));

        Certs certs = new Certs("Der", null);
        // getEncoded gives a private key in PKCS#8 DER and a public key in X.509
        // SubjectPublicKeyInfo DER, the forms these parsers read back.
        assertEquals(certs.keys.getPrivate(), EncryptionUtils.getPrivateKeyFromDER(new ByteArrayInputStream(certs.keys.getPrivate().getEncoded())));
        assertEquals(certs.keys.getPublic(), EncryptionUtils.getPublicKeyFromDER(new ByteArrayInputStream(certs.keys.getPublic().getEncoded())));
        assertEquals(certs.certificate, EncryptionUtils.getCertificate(new ByteArrayInputStream(certs.certificate.getEncoded())));
        KeyStore ks = certs.keyStore("PKCS12", "der", "pw");
        // findKey finds the private key by the certificate's serial number. A serial that matches
        // no entry gives null instead of an exception.
        assertEquals(certs.keys.getPrivate(), EncryptionUtils.findKey(ks, certs.certificate.getSerialNumber(), "pw".toCharArray()));
        assertNull(EncryptionUtils.findKey(ks, BigInteger.TEN, "pw".toCharArray()));
    }

    @Test
    public void timestampsComeFromTheAuthority() throws Exception {
        final Certs tsa = new Certs("TSA", null, true);
        // The token generator signs with SHA256withRSA, takes a SHA-1 calculator for its
        // signing-certificate hash, and uses the third argument as the policy OID.
        final TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsa.keys.getPrivate(), tsa.certificate),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4"));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(tsa.certificate)));
        // A one-element array lets the handler lambda record the Authorization header, since
        // lambdas capture only effectively final locals.
        final String[] auth = new String[1];
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tsa", exchange -> {
            try {
                auth[0] = exchange.getRequestHeaders().getFirst("Authorization");
                TimeStampRequest request = new TimeStampRequest(IO.getBytes(exchange.getRequestBody()));
                // TSPAlgorithms.ALLOWED accepts the request's SHA-256 imprint. Serial number ONE
                // and the current time are stamped into the token.
                byte[] response = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                        .generate(request, BigInteger.ONE, new Date()).getEncoded();
                exchange.sendResponseHeaders(200, response.length);
                OutputStream out = exchange.getResponseBody();
                out.write(response);
                out.close();
            } catch (Exception e) {
                // A failure answers 500 with length -1, meaning no body, so the client gets an
                // error and does not wait.
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.start();
        try {
            // Only the digest is sent to the authority, and the algorithm name given to timestamp
            // must describe it.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest("document".getBytes());
            byte[] bytes = EncryptionUtils.timestamp("SHA-256", digest, "http://127.0.0.1:" + server.getAddress().getPort() + "/tsa", "user", "pw");
            TimeStampResponse response = new TimeStampResponse(bytes);
            // Status 0 means granted in the time-stamp protocol.
            assertEquals(0, response.getStatus());
            assertArrayEquals(digest, response.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest());
            assertEquals(TSPAlgorithms.SHA256, response.getTimeStampToken().getTimeStampInfo().getMessageImprintAlgOID());
            // Basic authentication joins user and password with a colon and Base64-encodes them,
            // which shows timestamp sent the credentials.
            assertEquals("Basic " + Base64.encodeBase64String("user:pw".getBytes()), auth[0]);
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server listening.
            server.stop(0);
        }
    }

    @Test
    public void pkcs11KeysLiveOnTheToken() throws Exception {
        // surefire points SOFTHSM2_CONF at target/softhsm2.conf; the token lives in a temp folder
        File conf = new File(System.getenv("SOFTHSM2_CONF"));
        File tokens = tmp.newFolder("tokens");
        // Writing the token directory into the file that SOFTHSM2_CONF names points both
        // softhsm2-util and the library at this test's empty folder.
        com.dorsatec.utils.FileUtils.writeStringToFile(conf, "directories.tokendir = " + tokens.getPath() + "\nobjectstore.backend = file\n", "UTF-8");
        // --free takes the first free slot. Stderr is merged so that any failure text reaches the
        // assertion message.
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test", "--pin", "1234", "--so-pin", "5678")
                .redirectErrorStream(true).start();
        String out = IO.read(init.getInputStream());
        // The output is read before waitFor, so the process cannot block on a full pipe, and it
        // becomes the message if the exit code is not 0.
        assertEquals(out, 0, init.waitFor());
        File config = new File(tmp.getRoot(), "pkcs11.cfg");
        // slotListIndex 0 picks the first slot in the library's list, which is the token just
        // initialised.
        com.dorsatec.utils.FileUtils.writeStringToFile(config, "name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n", "UTF-8");

        PKCS11 hsm = new PKCS11(config.getPath(), "1234".toCharArray());
        Key saved = EncryptionUtils.generateKey("AES", 128);
        // saveKey stores a software-made key on the token, while generateSymmetricKey creates its
        // key through the token's provider.
        hsm.saveKey("saved", saved, "1234".toCharArray());
        Key generated = hsm.generateSymmetricKey("generated", "1234".toCharArray(), "AES");
        assertNotNull(hsm.getKey("saved", "1234".toCharArray()));
        assertEquals("AES", hsm.getKey("generated", "1234".toCharArray()).getAlgorithm());
        // An alias with no entry gives null, not an exception.
        assertNull(hsm.getKey("missing", "1234".toCharArray()));
        assertTrue(hsm.getProvider().getName().startsWith("SunPKCS11"));
        // generated by the token's own provider
        assertTrue(generated.toString(), generated.toString().startsWith(hsm.getProvider().getName()));
        assertEquals("DESede", hsm.generateSymmetricKey("des", "1234".toCharArray(), "DESede").getAlgorithm());
    }

    @Test
    public void signaturePadImagesGoIntoTheForm() throws Exception {
        JSONObject form = new JSONObject();
        form.put("client_signature_signature", new JSONObject().put("SigString", "0400ABCD").toString());
        TopazUtils.processFormSignature(form, "client", "Signed by client");
        // The output field drops the "_signature" suffix and holds Base64 PNG data 160 pixels
        // wide. The JSON under the suffixed key gains an "Image" entry.
        byte[] png = Base64.decodeBase64(form.getString("client_signature"));
        assertEquals(160, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
        assertTrue(new JSONObject(form.getString("client_signature_signature")).has("Image"));
    }
}
