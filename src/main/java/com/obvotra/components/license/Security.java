/*
 * Forwards to HashUtils.digest with SHA-1, so an unavailable algorithm surfaces as
 * IllegalStateException.
 */
package com.obvotra.components.license;

import com.obvotra.components.hashing.HashUtils;

/**
 * Hashes for the licence check's records.
 */
public class Security {

	/** The SHA-1 of the text's UTF-8 bytes, as 40 lowercase hex digits. */
	public static String sha1Hash(String text) {
		return HashUtils.digest("SHA-1", text);
	}
}
