/*
 * Builds a dialog whose content is a loading message, a spinner and an auto-fit grid of
 * thumbnails, all fed by one RelatedEffectsAdapter. show() starts the adapter's load, and the
 * adapter then runs one of two callbacks. The first swaps the message for a short error text. The
 * second hides the message and spinner and refreshes the grid. A tap dismisses the dialog and then
 * passes the tapped effect's icon resource and id, the query and the loader to
 * EffectHelper.launchApp.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.adapters.RelatedEffectsAdapter;
import com.obvotra.components.effects.BaseEffect;
import com.obvotra.components.net.EffectLoader;
import com.obvotra.components.utils.EffectHelper;
import com.obvotra.components.utils.Utils;

/**
 * A grid of the effects related to one effect, as the server lists them. Tapping one opens it
 * (through effectLoader, or in the app it belongs to).
 */
public class RelatedEffectsDialog extends Dialog {

    /**
     * Thumbnail side in dp: converted to pixels for the grid's column width, but passed to the
     * adapter in dp as it is.
     */
    private static final int THUMB_SIZE = 100;
    /**
     * Handed to the adapter as its TTL: 1000 ms × 60 × 60 × 24 = 86,400,000 ms, one day.
     */
    private static final long TTL = 1000L * 60 * 60 * 24;

    private final RelatedEffectsAdapter adapter;

    public RelatedEffectsDialog(Activity activity, String effid, String app) {
        // With no query and no loader, so launchApp gets null for both.
        this(activity, effid, app, null, null);
    }

    /**
     * @param query the lookup url that effectLoader opens an effect of this app with
     */
    public RelatedEffectsDialog(final Activity activity, String effid, String app, final String query,
                                final EffectLoader effectLoader) {
        super(activity);
        setOwnerActivity(activity);
        // Must come before setContentView below, because Android rejects a window feature
        // requested after the content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        final ProgressBar progress = new ProgressBar(activity);
        final TextView message = new TextView(activity);
        message.setText(activity.getString(AppResources.StringRes.loading));
        final GridView grid = new GridView(activity);
        // Columns are THUMB_SIZE dp wide, and AUTO_FIT lays out as many whole columns as the
        // grid's width holds.
        int thumbPx = Utils.dpToPixels(activity, THUMB_SIZE);
        grid.setColumnWidth(thumbPx);
        grid.setNumColumns(GridView.AUTO_FIT);
        content.addView(message);
        content.addView(progress);
        content.addView(grid);
        setContentView(content);

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The first Runnable handles a failed load and the second a successful one. The second
        // reads the adapter field, which is already assigned by then because loading only starts
        // in show().
        adapter = new RelatedEffectsAdapter(activity, effid, screenWidth, THUMB_SIZE, TTL, app, true,
                new Runnable() {
                    @Override
                    public void run() {
                        // After a failure the message stays visible with the error text and the
                        // grid stays empty.
                        progress.setVisibility(View.GONE);
                        message.setText(activity.getString(AppResources.StringRes.error_short));
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        message.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast requires every item the adapter returns to be a BaseEffect.
                BaseEffect effect = (BaseEffect) adapter.getItem(position);
                // Dismissed first so that the dialog is gone before launchApp opens the effect.
                dismiss();
                EffectHelper.launchApp(effect.appIconRes, activity, query, Integer.toString(effect.effectId),
                        effectLoader, view);
            }
        });
    }

    /** Loads the list the first time it is shown (and again after a failed load). */
    @Override
    public void show() {
        // Nothing here resets the spinner or message, so after a failed load they keep the error
        // state while the new load runs.
        adapter.load();
        super.show();
    }
}
