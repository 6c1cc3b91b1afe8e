/*
 * Data holder for a drawer child's key, title, icon resource id and tag, exposed through getters
 * only.
 */
package com.obvotra.components.adapters;

public class DrawerChild {
	private String key;
	private String title;
	private int iconRes;
	private String tag;
	
	public String getKey() {
		return key;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getIconRes() {
		return iconRes;
	}
	
	public String getTag() {
		return tag;
	}
	
}
