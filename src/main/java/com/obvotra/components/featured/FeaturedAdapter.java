/*
 * Serves one Page fragment per creation in a CreationsAdapter to a pager. Each page keeps only its
 * position in its arguments and finds its creation through the static instance when its view is
 * made. create must therefore run before pages are shown, and release detaches the adapter. A page
 * made with no instance, or past the count, stays blank.
 */
package com.obvotra.components.featured;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvotra.components.AppResources;
import com.obvotra.components.images.GlideImageLoader;

/**
 * The pages of ScreenSlidePage: one page per featured creation that CreationsAdapter holds. The
 * current instance is told when CreationsAdapter adds a creation.
 */
public class FeaturedAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds the latest create() result, which Page reads because a page keeps only its arguments.
     */
    private static FeaturedAdapter instance;
    private CreationsAdapter creations;

    private FeaturedAdapter(FragmentManager fm, CreationsAdapter creations) {
        super(fm);
        this.creations = creations;
    }

    public static FeaturedAdapter create(FragmentManager fm, CreationsAdapter creations) {
        // Replaces any earlier instance without releasing it.
        instance = new FeaturedAdapter(fm, creations);
        return instance;
    }

    public static FeaturedAdapter getInstance() {
        return instance;
    }

    public void release() {
        // Clears the static field only if it still points here, so releasing an old adapter after
        // a newer create keeps the new one.
        if (instance == this) instance = null;
        creations = null;
    }

    @Override
    public int getCount() {
        // Zero after release().
        return creations == null ? 0 : creations.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // Only the position is stored, so a page shows whatever creation sits at that position
        // when its view is created.
        args.putInt("position", position);
        Fragment page = new Page();
        page.setArguments(args);
        return page;
    }

    /** One creation's picture. */
    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView image = new ImageView(getContext());
            FeaturedAdapter adapter = getInstance();
            int position = getArguments().getInt("position");
            // Guards against no instance, a released one, or a position past the current count; in
            // each case the ImageView stays empty.
            if (adapter != null && adapter.creations != null && position < adapter.creations.getCount())
                GlideImageLoader.loadUrlWithPlaceholder(getContext(), adapter.creations.getCreation(position).thumbUrl,
                        image, AppResources.DrawableRes.no_thumb);
            return image;
        }
    }
}
