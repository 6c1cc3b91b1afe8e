/*
 * Turns a bitmap resource into a BitmapDrawable resource. The constructor stores the resources and
 * the pool, each passed through h.a first, and every call to a reuses them.
 */
package com.bumptech.glide.load.resource.e;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.h.h;
import com.bumptech.glide.load.b.r;
import com.bumptech.glide.load.resource.bitmap.m;

/**
 * Converts {@link android.graphics.Bitmap Bitmaps} into {@link android.graphics.drawable.BitmapDrawable BitmapDrawables}.
 */
public class b_2 implements d<Bitmap, BitmapDrawable> {
   private final Resources a;
    private final com.bumptech.glide.load.b.a.e b;

    public b_2(Resources resources, com.bumptech.glide.load.b.a.e bitmapPool) {
        this.a = h.a(resources);
        this.b = h.a(bitmapPool);
    }

    @Override
    public r<BitmapDrawable> a(r<Bitmap> toTranscode) {
        // The incoming resource is unwrapped with c(), and m.a builds the returned resource from
        // the stored fields plus that value.
        return m.a(a, b, toTranscode.c());
    }
}
