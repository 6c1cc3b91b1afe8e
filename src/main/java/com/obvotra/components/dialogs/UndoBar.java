/*
 * Drives a bar view holding a message, with a main-thread Handler timer that hides it again. show
 * stores a token, sets the text, restarts the timer and fades or snaps the bar in. hide cancels
 * the timer, drops the token and fades or snaps the bar out. Only a click on the undo button
 * passes the token to the listener; a timed hide discards it. The methods touch views, so they
 * belong on the main thread, where the timer also runs.
 */
package com.obvotra.components.dialogs;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

/**
 * A bar with a message and an undo button. show() makes it appear and hides it again after a
 * delay; the undo button hides it and hands the token given to show() back to the listener.
 */
public class UndoBar {

    public interface Listener {
        void onTokenReceived(Parcelable token);
    }

    /**
     * Default time the bar stays up: 5000 ms.
     */
    private static final int HIDE_DELAY_MS = 5000;
    /**
     * Length of both the fade-in and the fade-out.
     */
    private static final int FADE_MS = 300;

    private final View bar;
    private final TextView message;
    private final Listener listener;
    /**
     * Bound to the main looper, so hideRunnable always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by show and cleared by every hide, so it is null whenever the bar is hidden.
     */
    private Parcelable token;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide(false);
        }
    };

    /** button may be null: the bar then only shows its message. */
    public UndoBar(View bar, View button, View message, Listener listener) {
        this.bar = bar;
        // The message view must be a TextView, or this cast throws ClassCastException.
        this.message = (TextView) message;
        this.listener = listener;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read before hide(false) clears the field, so the listener gets the token
                    // from the last show.
                    Parcelable undone = token;
                    hide(false);
                    UndoBar.this.listener.onTokenReceived(undone);
                }
            });
        }
        // The bar starts hidden at once, with no fade and no pending timer.
        hide(true);
    }

    public void show(boolean immediate, CharSequence text, Parcelable token) {
        show(immediate, text, token, HIDE_DELAY_MS);
    }

    /** Shows text for delayMs milliseconds; immediate skips the fade-in. */
    public void show(boolean immediate, CharSequence text, Parcelable token, int delayMs) {
        this.token = token;
        message.setText(text);
        // Removing the old timer first means a second show restarts the full delay instead of
        // hiding on the first show's schedule.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delayMs);
        // Cancelling stops a running fade-out, so its end action can't set the bar GONE after this
        // show.
        bar.animate().cancel();
        bar.setVisibility(View.VISIBLE);
        if (immediate) {
            bar.setAlpha(1f);
        } else {
            bar.setAlpha(0f);
            bar.animate().alpha(1f).setDuration(FADE_MS);
        }
    }

    public void hide(boolean immediate) {
        handler.removeCallbacks(hideRunnable);
        token = null;
        bar.animate().cancel();
        if (immediate) {
            bar.setVisibility(View.GONE);
        } else {
            // The bar stays VISIBLE until the fade ends; a show before then cancels the fade along
            // with its end action.
            bar.animate().alpha(0f).setDuration(FADE_MS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    bar.setVisibility(View.GONE);
                }
            });
        }
    }
}
