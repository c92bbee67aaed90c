/*
 * Wraps AES keys with an RSA key pair that the Android key store keeps under an alias, creating
 * the pair the first time that alias is used. Typical use: construct with an alias, call
 * generateAesKey, then wrapKey to get bytes that can be stored. Later, unwrapKey recovers the key
 * for decryptAes. encryptAes and decryptAes use AES-CBC and put a random IV in front of the
 * ciphertext. generateAesKey, the AES methods and deleteKey never touch the RSA fields.
 */
package com.branovik.splashidteams4.session;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

/**
 * <code>KeyWrapper</code> is a utility class for generate, wrap/unwrap and delete asymmetric and other symmetric key
 */
public class KeyWrapper {

	private final KeyPair     keyPair;
	private final Cipher      wrapCipher;
	private final Cipher      unwrapCipher;

	/**
	 * Leaves every field null, so wrapKey and unwrapKey throw NullPointerException on this
	 * instance; the AES and delete methods still work.
	 */
	public KeyWrapper() {
		keyPair = null;
		wrapCipher = null;
		unwrapCipher = null;
	}

	public KeyWrapper(Context context, String alias)
			throws GeneralSecurityException, IOException {
		wrapCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		unwrapCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		// The Android key store must be loaded, with null parameters, before any lookup.
		ks.load(null);
		// The key pair is generated only when the alias is new; later constructions reuse the
		// stored pair.
		if (!ks.containsAlias(alias)) {
			KeyWrapper.createKeyPair(context, alias);
		}
		// Reads the entry back without a protection parameter; the cast assumes the alias holds a
		// private key entry.
		KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, null);
		keyPair = new KeyPair(entry.getCertificate().getPublicKey(), entry.getPrivateKey());
	}

	/**
	 * Creates an asymmetric key pair in the Android key store.
	 *
	 * @param context
	 * @param alias   for asymmetric key
	 * @throws GeneralSecurityException
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static void createKeyPair(Context context, String alias) throws GeneralSecurityException {
		Calendar start = new GregorianCalendar();
		Calendar end = new GregorianCalendar();
		// The certificate is valid from now for 100 years, with serial number 1 and subject "CN="
		// followed by the alias.
		end.add(Calendar.YEAR, 100);
		KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
				.setAlias(alias)
				.setSubject(new X500Principal("CN=" + alias))
				.setSerialNumber(BigInteger.ONE)
				.setStartDate(start.getTime())
				.setEndDate(end.getTime())
				.build();
		// Creating the pair through the AndroidKeyStore provider stores it under the alias. The
		// returned pair is discarded because the constructor reads it back from the key store.
		KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
		kpGenerator.initialize(spec);
		kpGenerator.generateKeyPair();
	}

	public byte[] wrapKey(SecretKey key) throws GeneralSecurityException {
		// The cipher is re-initialized on every call, so each wrap starts from a fresh state.
		wrapCipher.init(Cipher.WRAP_MODE, keyPair.getPublic());
		return wrapCipher.wrap(key);
	}

	public SecretKey unwrapKey(byte[] wrappedKey) throws GeneralSecurityException {
		unwrapCipher.init(Cipher.UNWRAP_MODE, keyPair.getPrivate());
		// The unwrapped bytes are treated as an AES secret key, matching what generateAesKey
		// creates.
		return (SecretKey) unwrapCipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
	}

	/**
	 * @return a new 256-bit AES key
	 * @throws NoSuchAlgorithmException
	 */
	public static SecretKey generateAesKey() throws NoSuchAlgorithmException {
		SecureRandom random = new SecureRandom();
		KeyGenerator kgen;
		kgen = KeyGenerator.getInstance("AES");
		kgen.init(256, random);
		return kgen.generateKey();
	}

	/**
	 * @param strToEncrypt
	 * @param secret
	 * @return the encrypted bytes, or null on failure
	 */
	public byte[] encryptAes(String strToEncrypt, SecretKey secret) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV length equals the AES block size, 16 bytes, and a new random IV is used for
			// every call.
			byte[] iv = new byte[cipher.getBlockSize()];
			new SecureRandom().nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(strToEncrypt.getBytes("UTF-8"));
			// Output layout is the IV followed by the ciphertext. For example, "hello" (5 bytes)
			// pads to 16 bytes of ciphertext, giving 32 bytes in total.
			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return result;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, including null input, gives null, so callers must check the result.
		return null;
	}

	/**
	 * @param bytesToDecrypt
	 * @param secret
	 * @return the decrypted text, or null on failure
	 */
	public String decryptAes(byte[] bytesToDecrypt, SecretKey secret) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			int ivLength = cipher.getBlockSize();
			// Takes the first block-size bytes as the IV, which mirrors the layout that encryptAes
			// produces.
			cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(bytesToDecrypt, 0, ivLength));
			// The rest of the array is the ciphertext. Input shorter than 16 bytes, or a padding
			// failure, throws and ends in null.
			byte[] data = cipher.doFinal(bytesToDecrypt, ivLength, bytesToDecrypt.length - ivLength);
			String decrypted = new String(data, "UTF-8");
			return decrypted;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @param alias
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public void deleteKey(String alias) throws GeneralSecurityException, IOException {
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		// Does nothing if the alias is absent; it does not depend on this instance's key pair.
		if ( ks.containsAlias( alias ) ) ks.deleteEntry( alias );
	}
}
