/*
 * Models one navigation drawer row whose kind is fixed by the constructor used: spacer, divider,
 * section title or item. The type field decides which other fields are set. Items carry name,
 * icon, id, news flag and stringId. Titles carry title, color, stringId and the id -100. Dividers
 * carry only a color. Callers branch on the isDivider, isSpacer and isUserList checks. Equality
 * depends on stringId alone.
 */
package com.obvotra.components.adapters;

import com.obvotra.components.utils.Utils;

import java.util.ArrayList;

public class DrawerItem {

	/* the item id */
	private int id = 0;
    private int iconResId = 0;
    
    private int color = 0;
    
    private String name = null;
    private String title = null;
    private String stringId = null;
    
    private ArrayList<DrawerChild> children;
    
    private boolean newsItem = false;
    
    /**
     * The default 0 equals TYPE_SPACER, so the no-argument constructor's assignment only restates
     * it.
     */
    private int type = 0;
    private static final int TYPE_SPACER = 0;
    private static final int TYPE_DIVIDER = 1;
    private static final int TYPE_TITLE = 2;
    private static final int TYPE_USER = 3;
    private static final int TYPE_ITEM = 4;
    
    /* create a spacer item */
    public DrawerItem()
    {
    	type = TYPE_SPACER;
    }
    
    /* create a divider */
    public DrawerItem(int color)
    {
    	type = TYPE_DIVIDER;
    	this.color = color;
    }
    
    /* create a item */
    public DrawerItem(String itemName, int imgResID, int id, String stringId)
    {
    	// Delegates with newsItem false, so plain items are never marked as news.
    	this(itemName, imgResID, id, false, stringId);
    }
    
    /* create a item */
    public DrawerItem(String itemName, int imgResID, int id, boolean isNewsItem, String stringId)
    {
    	type = TYPE_ITEM;
    	this.name = itemName;
        this.iconResId = imgResID;
        this.id = id;
        this.newsItem = isNewsItem;
        this.stringId = stringId;
    }
    
    /* create a title for the section */
    public DrawerItem(String title, String stringId)
    {
    	// Delegates with color 0, the same value a spacer keeps.
    	this(title, 0, stringId);
    }
    
    /* create a title for the section */
	public DrawerItem(String title, int color, String stringId)
    {
    	type = TYPE_TITLE;
    	this.color = color;
    	this.title = title;
        // Every title gets this same id, so ids cannot tell two titles apart; stringId can.
        this.id = -100;
        this.stringId = stringId;
    }

	public int getColor() {
		return color;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
    
	public int getIconResId() {
		return iconResId;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList<DrawerChild> getChildren() {
		return children;
	}
	
	public boolean isUserList()
	{
		return type == TYPE_USER;
	}
	
	public boolean isDivider()
	{
		return type == TYPE_DIVIDER;
	}
	
	public boolean isSpacer()
	{
		return type == TYPE_SPACER;
	}

	public String getStringId() {
		return stringId;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false without reaching the cast.
		if (!(obj instanceof DrawerItem)) {
			return false;
		}
		Utils.logDebug("DrawerItem", "equals draweritem " + stringId + " " +
				((DrawerItem)obj).getStringId());
		// Spacers and dividers keep stringId null, so a null stringId is compared by reference.
		String otherStringId = ((DrawerItem)obj).getStringId();
		return stringId == null ? otherStringId == null : stringId.equals(otherStringId);
	}
}
