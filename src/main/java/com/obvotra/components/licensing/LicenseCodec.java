/*
 * Base64-encodes UTF-8 text with NO_WRAP, so the output has no line breaks; a null text throws at
 * getBytes.
 */
package com.obvotra.components.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the record of a failed licence check.
 */
public class LicenseCodec {

	/** The text's UTF-8 bytes in Base64, on one line. */
	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
