/*
 * Holds one featured entry as public string fields and, at construction, derives its thumbnail
 * address from the entry id and the CDN server found through the given context.
 */
package com.obvotra.components.featured;

import android.content.Context;

import com.obvotra.components.net.ServerManager;

public class FeaturedItem {

	public String thumbUrl;

    public String link;
    public String ext;
    public String url;
    public String id;
    public String title;
    public String other;
    public String author;
    public String app;
    public String comments;
    public String userId;
    public String effId;

    public FeaturedItem(Context ctx, String id, String title, String author, String other,
                        String app, String effid, String link, String ext, String url, String comments,
                        String userId, int size){
        this.id = id;
        this.title = title;
        this.author = author;
        this.other = other;
        this.app = app;
        this.link = link;
        this.ext = ext;
        this.url = url;
        // The thumbnail address is built from the id alone, so the other string fields must be
        // assigned independently of it.
        this.thumbUrl = this.buildThumbUrl(ctx, id, size);
        this.comments = comments;
        this.userId = userId;
        this.effId = effid;
    }

    private String buildThumbUrl(Context context, String id, int size) {
        //create the image url
        //always the medium size
        String size_string = "md_";
        // Example: id "42" gives the CDN server followed by "/feature/md_42.jpg"; an empty id
        // gives "None", and a null id throws on equals.
        return !id.equals("") ? ServerManager.getCdnServer(context) + "/feature/" + size_string + id + ".jpg" : "None";
    }
}
