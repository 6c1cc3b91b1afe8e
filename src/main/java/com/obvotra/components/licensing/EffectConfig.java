/*
 * Stores a salt, an app name and a device id for the licensing library interface it implements;
 * the constructor keeps the caller's salt array itself.
 */
package com.obvotra.components.licensing;

import com.google.android.vending.licensing.Obfuscator;

/**
 * The obfuscator that LicenseManager gives the licensing policy: a salt, the app's name and the
 * device's id.
 */
public class EffectConfig implements Obfuscator {

	private final byte[] salt;
	private final String appName;
	private final String deviceId;

	public EffectConfig(byte[] salt, String appName, String deviceId) {
		this.salt = salt;
		this.appName = appName;
		this.deviceId = deviceId;
	}
}
