/*
 * Carries the common display state of an effect, which the Painting, PhotoMontage, SuperBanner and
 * ZalroTix subclasses extend with their own fields and fill through their fromJson parsers. It is
 * Serializable, and Gson maps effectId to the key "effid".
 */
package com.obvotra.components.effects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseEffect implements Serializable{
	
	public int appIconRes;

    @SerializedName("effid")
	public int effectId;
	
	public String title;

	public String thumbnailUrl;

	public String description;

	public boolean locked;

	public boolean cornerNews;

	public BaseEffect(int appIconRes, int effectId, String title, String description, 
            String thumbnailUrl, boolean locked, boolean cornerNews){
        this.description = description;
        this.appIconRes = appIconRes;
		this.effectId = effectId;
		this.title = title;
		this.thumbnailUrl = thumbnailUrl;
		this.locked = locked;
        this.cornerNews = cornerNews;
	}

	public void setCornerNews(boolean cornerNews){
        this.cornerNews = cornerNews;
    }

}
