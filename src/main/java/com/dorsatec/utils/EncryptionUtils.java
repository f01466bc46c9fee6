/*
 * Static helpers for symmetric stream ciphers, key generation and AES key wrapping, random bytes
 * and passwords, PBKDF2 password hashing, RFC 3161 timestamp requests, and loading RSA keys, X.509
 * certificates and keystore entries. The methods are independent except randomBytes and
 * generatePassword. Those two draw from one SecureRandom, which is created lazily and held in a
 * static field. Checked exceptions are rethrown wrapped in RuntimeException. Keys travel as Base64
 * text through wrap/unwrap and toString/getKeyFromString.
 */
package com.dorsatec.utils;

import com.dorsatec.utils.http.HttpRequest;
import com.dorsatec.utils.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

public class EncryptionUtils {
	
	/**
	 * Shared generator. random() creates it on its first call and every later call reuses it;
	 * nothing else assigns it.
	 */
	private static SecureRandom random;
	
	/**
	 * Returns a stream that encrypts lazily: nothing is read from data until the caller reads the
	 * result. The IV must have the length the transformation expects, for example 16 bytes for AES
	 * in CBC mode. Otherwise init fails, and the error surfaces as a RuntimeException.
	 */
	public static InputStream encrypt(InputStream data, String algorithm, Key key, byte[] iv) {
		try {
			Cipher c = Cipher.getInstance(algorithm);
			IvParameterSpec ivspec = new IvParameterSpec(iv);
			c.init(Cipher.ENCRYPT_MODE, key, ivspec);
			return new CipherInputStream(data, c);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/*
	 * same as above without the iv.
	 */
	public static InputStream encrypt(InputStream data, String algorithm, Key key) {
		try {
			Cipher c = Cipher.getInstance(algorithm);
			// With no parameters, the provider's defaults for the transformation apply, so the
			// decrypting side must use the same transformation string.
			c.init(Cipher.ENCRYPT_MODE, key);
			return new CipherInputStream(data, c);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reverses the IV form of encrypt. Key, transformation string and IV must all equal the ones
	 * used to encrypt, and decryption happens as the caller reads the returned stream.
	 */
	public static InputStream decrypt(InputStream data, String algorithm, Key key, byte[] iv) {
		try {
			Cipher c = Cipher.getInstance(algorithm);
			IvParameterSpec ivspec = new IvParameterSpec(iv);
			c.init(Cipher.DECRYPT_MODE, key, ivspec);
			return new CipherInputStream(data, c);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/*
	 * same as above without the iv.
	 */
	public static InputStream decrypt(InputStream data, String algorithm, Key key) {
		try {
			Cipher c = Cipher.getInstance(algorithm);
			c.init(Cipher.DECRYPT_MODE, key);
			return new CipherInputStream(data, c);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
    /**
     * A null provider uses whichever installed provider supports the algorithm. size is in bits,
     * so 256 with AES gives a 32-byte key.
     */
    public static Key generateKey(String algorithm, int size, Provider provider) {
        try {
			KeyGenerator generator = provider == null ? KeyGenerator.getInstance(algorithm) : KeyGenerator.getInstance(algorithm, provider);
			generator.init(size);
	        return generator.generateKey();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
    }

    public static Key generateKey(String algorithm, int size) {
    	return generateKey(algorithm, size, null);
    }

	public static String wrap(Key key, Key master) {
		return wrap(key, master, null);
	}

	/**
	 * Encrypts key under master with the AES transformation and returns the result as Base64 text.
	 * unwrap with the same master and provider restores it, and master must itself be an AES key.
	 */
	public static String wrap(Key key, Key master, Provider provider) {
		try {
			Cipher c = provider == null ? Cipher.getInstance("AES") : Cipher.getInstance("AES", provider);
			c.init(Cipher.WRAP_MODE, master, c.getParameters());
			return new String(Base64.encodeBase64(c.wrap(key)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Key unwrap(String key, Key master) {
		return unwrap(key, master, null);
	}
		
	/**
	 * Decodes the Base64 text produced by wrap and decrypts it. The result is always rebuilt as an
	 * AES secret key, whatever algorithm the wrapped key had.
	 */
	public static Key unwrap(String key, Key master, Provider provider) {
		try {
			Cipher c = provider == null ? Cipher.getInstance("AES") : Cipher.getInstance("AES", provider);
			c.init(Cipher.UNWRAP_MODE, master, c.getParameters());
			return c.unwrap(Base64.decodeBase64(key.getBytes()), "AES", Cipher.SECRET_KEY);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Fresh random bytes, for example a salt for encryptPassword. A size of zero gives an empty
	 * array.
	 */
	public static byte[] randomBytes(int bytes) {
	    byte[] salt = new byte[bytes];
	    random().nextBytes(salt);
	    return salt;
	}
	
	/**
	 * Each character is drawn independently with nextInt(62) from the digits plus upper and lower
	 * case letters. Returning char[] lets callers overwrite the password after use.
	 */
	public static char[] generatePassword(int length) {
		String alphabet = "0123456789QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm";
		char[] pass = new char[length];
		for(int i = 0; i < length; i++) {
			int c = random().nextInt(alphabet.length());
			pass[i] = alphabet.charAt(c);
		}
		return pass;
	}
	
	/**
	 * Creates the shared generator on the first call. The type comes from Utils.prop: the value
	 * NATIVE means the platform default SecureRandom. Any other value is looked up as an algorithm
	 * name, and an unknown name fails with a RuntimeException.
	 */
	private static SecureRandom random() {
		if(random != null) {
			return random;
		}
		
		String type = Utils.prop("SHA1PRNG", "secure.random.type");
		
		if(type.equals("NATIVE")) {
			random = new SecureRandom();
		} else {
			try {
				random = SecureRandom.getInstance(type); 
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}
		return random;
	}
	
	/**
	 * Base64 of the key's encoded form. It matches the output of getStringForKey and is read back
	 * by getKeyFromString.
	 */
	public static String toString(Key key) {
		return new String(Base64.encodeBase64(key.getEncoded()));
	}
	
	/**
	 * Inverse of toString for secret keys. The decoded bytes become the key material and algorithm
	 * only labels them, so nothing here checks their length.
	 */
	public static Key getKeyFromString(String string, String algorithm) {
		return new SecretKeySpec(Base64.decodeBase64(string.getBytes()), algorithm);
	}
	
	public static String getStringForKey(Key key) {
		return new String(Base64.encodeBase64(key.getEncoded()));
	}
	
	/**
	 * Builds an RFC 3161 timestamp request for a digest the caller has already computed. It posts
	 * the request with Basic authentication and returns the server's reply bytes unparsed.
	 */
	public static byte[] timestamp(final String algorithm, byte[] digest, String url, String username, String password) {

		// Only the exact name SHA-1 selects SHA-1. Any other value, SHA-512 included, is sent as
		// SHA-256, so in that case the digest must be a SHA-256 hash.
		ASN1ObjectIdentifier oid = algorithm.equals("SHA-1") ? TSPAlgorithms.SHA1 : TSPAlgorithms.SHA256;
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		TimeStampRequest request = generator.generate(oid, digest);

		HttpResponse response = null;
		try {
			response = HttpRequest.post(url, request.getEncoded()).headers(Utils.map("Content-Type", "application/timestamp-query")).basic(username, password).execute();
			return IOUtils.toByteArray(response.getInputStream());
		} catch(IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}
	
	/**
	 * PBKDF2 with HMAC-SHA1 and a 160-bit output, so the result is always 20 bytes. The same
	 * password, salt and iterations give the same bytes, so a stored hash is checked by
	 * recomputing it.
	 */
	public static byte[] encryptPassword(String password, byte[] salt, int iterations) {
		try {
			String algorithm = "PBKDF2WithHmacSHA1";
			int derivedKeyLength = 160;
			KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, derivedKeyLength);
			SecretKeyFactory f = SecretKeyFactory.getInstance(algorithm);
			return f.generateSecret(spec).getEncoded();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Expects unencrypted PKCS#8 DER bytes, not PEM text. The stream is read to its end and left
	 * for the caller to close.
	 */
	public static RSAPrivateKey getPrivateKeyFromDER(InputStream in) {
		try {
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(IOUtils.toByteArray(in));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return (RSAPrivateKey) keyFactory.generatePrivate(spec);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Expects DER X.509 SubjectPublicKeyInfo bytes, the form getEncoded gives for an RSA public
	 * key.
	 */
	public static RSAPublicKey getPublicKeyFromDER(InputStream in) {
		try {
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(IOUtils.toByteArray(in));
	        KeyFactory factory = KeyFactory.getInstance("RSA");
	        return (RSAPublicKey) factory.generatePublic(publicKeySpec);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads one certificate; the X.509 factory accepts DER or PEM input.
	 */
	public static X509Certificate getCertificate(InputStream in){
		try {
		    CertificateFactory fty = CertificateFactory.getInstance("X.509");
		    return (X509Certificate)fty.generateCertificate(in);
		} catch(CertificateException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Scans the aliases and returns the key of the first entry whose certificate serial equals
	 * serial, or null if none match. password unlocks that entry.
	 */
	public static Key findKey(KeyStore ks, BigInteger serial, char[] password) {
		try {
			Enumeration<String> aliases = ks.aliases();
			while(aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
				if (cert.getSerialNumber().equals(serial)) {
					return ks.getKey(alias, password);
				}
			}			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		return null;
	}
	
	/**
	 * Maps each alias's certificate to its key. KeyStore.getKey yields null for entries that hold
	 * only a certificate, so values may be null.
	 */
	public static Map<X509Certificate, Key> getKeys(KeyStore ks, char[] password) {
		try {
			Map<X509Certificate, Key> keys = new HashMap<X509Certificate, Key>();
			Enumeration<String> aliases = ks.aliases();
			while(aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
				keys.put(cert, ks.getKey(alias,  password));
			}
			return keys;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same scan as findKey, but it returns the alias, so no password is needed.
	 */
	public static String findAlias(KeyStore ks, BigInteger serial) {
		try {
			Enumeration<String> aliases = ks.aliases();
			while(aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
				if (cert.getSerialNumber().equals(serial)) {
					return alias;
				}
			}
		} catch(KeyStoreException e) {
			throw new RuntimeException(e);
		}
		return null;
	}
	
}
