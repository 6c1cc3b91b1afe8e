/*
 * A read-only row of the drawer's account spinner; there are getters only, and nothing shown sets
 * the fields.
 */
package com.obvotra.components.adapters;

/**
 * One account row of the drawer's user spinner: icon, name and e-mail.
 */
public class UserItem {

	private int iconResId;
	private String name;
	private String email;

	public int getIconResId() {
		return iconResId;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}
}
