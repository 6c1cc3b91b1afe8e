/*
 * Builds ViewPager pages from PagerImage entries; each page has a URL-loaded image, a title, a
 * gradient sized over the image, and a progress view hidden once loading finishes. Pressing an
 * image runs stopPager, and releasing or cancelling runs animPager, so the host can pause paging
 * while a page is held. Tapping logs analytics and opens the item's card in the host
 * NavigationDrawerActivity. The context is held weakly. release() drops the pages, callbacks and
 * context, after which getCount is 0 and instantiateItem adds nothing.
 */
package com.obvotra.components.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.AppResources;
import com.obvotra.components.activities.NavigationDrawerActivity;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    /**
     * The caller's list, not a copy; null after release.
     */
    private List<PagerImage> pages;
    /**
     * Weak, so the pager does not keep the activity alive; each use checks for null.
     */
    private final WeakReference<Context> contextRef;
    private Runnable stopPager;
    private Runnable animPager;

    public static class PagerImage {
        public String name;
        public int effectId;
        public String url;
        public BaseEffect item;

        public PagerImage(String name, int effectId, String url, BaseEffect item) {
            this.name = name;
            this.effectId = effectId;
            this.url = url;
            this.item = item;
        }
    }

    public ImagePagerAdapter(Context context, List<PagerImage> elements,
                             Runnable animPager, Runnable stopPager){
        this.contextRef = new WeakReference<Context>(context);
        this.pages = elements;
        this.animPager = animPager;
        this.stopPager = stopPager;
    }

    /**
     * Clearing pages also empties the caller's list, since the same instance is held.
     */
    public void release() {
        if (pages != null) {
            pages.clear();
        }
        contextRef.clear();
        pages = null;
        stopPager = null;
        animPager = null;
    }

    /**
     * Inflates a throwaway page layout only to read the image view's id; returns 0 if the context
     * is gone.
     */
    public int getImageViewId() {
        Context context = contextRef.get();
        int id = 0;

        if (context != null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup layout = (ViewGroup) inflater.inflate(AppResources.LayoutRes.viewpager_image,null);

            id = layout.findViewById(AppResources.IdRes.viewpager_image_imageview).getId();
        }

        return id;
    }


    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        final Context context = contextRef.get();

        ViewGroup layout = null;

        if (context != null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            layout = (ViewGroup) inflater.inflate(AppResources.LayoutRes.viewpager_image,collection,false);

            final ViewGroup group = layout;

            ImageView iv = (ImageView) layout.findViewById(AppResources.IdRes.viewpager_image_imageview);

            View gradient = layout.findViewById(AppResources.IdRes.viewpager_gradient);

            // getDimension gives pixels as a float; the cast truncates them, e.g. 180.75 becomes
            // 180.
            int imageViewpagerHeight = (int) context.getResources()
                    .getDimension(AppResources.DimenRes.image_viewpager_height);
            int imageViewpagerLandWidth = (int) context.getResources()
                    .getDimension(AppResources.DimenRes.image_viewpager_width_land);
            int imageViewpagerWidth = (int) context.getResources()
                    .getDimension(AppResources.DimenRes.image_viewpager_width);

            int imageViewpagerPadding = (int) context.getResources()
                    .getDimension(AppResources.DimenRes.image_viewpager_padding);

            Utils.logDebug("ImageViewPagerAdapter",
                    "viewpager image width " + imageViewpagerWidth);
            // A width dimension of 0 means the image fills the page (MATCH_PARENT).
            if (imageViewpagerWidth == 0)
                imageViewpagerWidth = RelativeLayout.LayoutParams.MATCH_PARENT;

            // Tablets, phablets and landscape use the landscape width, overriding the MATCH_PARENT
            // fallback.
            if (Utils.isTablet(context) || Utils.isPhablet(context) ||
                    Configuration.ORIENTATION_LANDSCAPE == context.getResources()
                            .getConfiguration().orientation)
                imageViewpagerWidth = imageViewpagerLandWidth;

            Utils.logDebug("ImageViewPagerAdapter", "ImageViewPager Width " + imageViewpagerWidth + " padding " + imageViewpagerPadding);
            RelativeLayout.LayoutParams imageParams =
                    new RelativeLayout.LayoutParams(
                            imageViewpagerWidth,
                            imageViewpagerHeight);

            iv.setPadding(imageViewpagerPadding, imageViewpagerPadding, imageViewpagerPadding, imageViewpagerPadding);
            iv.setLayoutParams(imageParams);

            // A separate params object for the gradient, aligned left and right to the image with
            // margins equal to the image padding, so it covers only the drawn image area.
            imageParams = new RelativeLayout.LayoutParams(
                    imageViewpagerWidth, imageViewpagerHeight);
            imageParams.setMargins(imageViewpagerPadding, imageViewpagerPadding, imageViewpagerPadding, imageViewpagerPadding);
            imageParams.addRule(RelativeLayout.ALIGN_LEFT, iv.getId());
            imageParams.addRule(RelativeLayout.ALIGN_RIGHT, iv.getId());

            gradient.setLayoutParams(imageParams);

            Utils.logDebug("ImageViewPagerAdapter", "instantiateItem setMatchChildWidth: " +
                    AppResources.IdRes.viewpager_image_imageview);

            if (pages != null) {
                // The modulo wraps positions past the end, e.g. position 7 with 3 pages shows page
                // 1.
                final PagerImage image = pages.get(position % pages.size());
                // The callback hides the progress view inside this page's own layout, captured as
                // group.
                GlideImageLoader.loadUrlWithCallback(context,
                        image.url, iv, AppResources.ColorRes.app_color, new Runnable() {
                            @Override
                            public void run() {
                                group.findViewById(AppResources.IdRes.viewpager_progress).setVisibility(View.GONE);
                            }
                        }
                );

                TextView tv = (TextView) layout.findViewById(AppResources.IdRes.viewpager_image_title);
                tv.setText(image.name);

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.logDebug("ImageViewPagerAdapter", "Item clicked " +
                                image.effectId + " name " + image.name + " thumb " + image.url);
                        FirebaseAnalytics mAnalytics = FirebaseAnalytics.getInstance(context);
                        Bundle params = new Bundle();
                        // The analytics value is the wrapped item's effectId; the cast below
                        // requires the context to be a NavigationDrawerActivity.
                        params.putString("view", Integer.toString(image.item.effectId));
                        mAnalytics.logEvent("ImageViewPagerAdapter",params);
                        AnalyticsTracker.sendEvent("item", "view", Integer.toString(image.item.effectId));
                        ((NavigationDrawerActivity)context)
                                .setupCard(v, image.item,false,false);
                    }
                });
            }

            iv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.logDebug("ImageViewPagerAdapter", "action event " + event.getAction());
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (stopPager != null)
                            stopPager.run();
                    } else if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (animPager != null)
                            animPager.run();
                    }
                    // Returning false lets the event continue to the click listener and the pager,
                    // so taps and swipes still work.
                    return false;
                }
            });

            // The page view itself is the key returned to the pager, matched by identity in
            // isViewFromObject; with no context, null is returned and nothing is added.
            collection.addView(layout);
        }
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Checks bounds without wrapping, so positions past the end get a null title.
        return pages != null && position < pages.size() ?
                pages.get(position).name : null;
    }

}
