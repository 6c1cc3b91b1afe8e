/*
 * Turns strings into lower-case hex digests with MessageDigest: hash fixes the algorithm to MD5,
 * and digest takes any algorithm name.
 */
package com.obvotra.components.hashing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes of identifiers, such as the device id sent to the notification server.
 */
public class HashUtils {

	/** The MD5 digest of the text's UTF-8 bytes, as 32 lower-case hex digits. */
	public static String hash(String text) {
		return digest("MD5", text);
	}

	/** The given algorithm's digest of the text's UTF-8 bytes, as lower-case hex digits. */
	public static String digest(String algorithm, String text) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// An unknown algorithm name becomes an unchecked IllegalStateException; a null text
			// throws NullPointerException at getBytes.
			throw new IllegalStateException(e);
		}
	}
}
