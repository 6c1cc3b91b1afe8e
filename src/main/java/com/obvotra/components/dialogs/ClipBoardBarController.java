/*
 * Puts UndoBar under other names. The constructor accepts only a ClipBoardBarListener, and
 * showUndoBar passes its three arguments unchanged to UndoBar.show.
 */
package com.obvotra.components.dialogs;

import android.os.Parcelable;
import android.view.View;

/**
 * The undo bar under the name HomeFragment and ClipBoardAlert use; UndoBar does the work.
 */
public class ClipBoardBarController extends UndoBar {

    /** Its implementers answer under either name: onUndo or onTokenReceived. */
    public interface ClipBoardBarListener extends UndoBar.Listener {
        /**
         * Does nothing by default, so an implementer that overrides neither method does not react
         * to the token.
         */
        default void onUndo(Parcelable token) {
        }

        @Override
        default void onTokenReceived(Parcelable token) {
            // Sends UndoBar's token callback on to onUndo, so an implementer only needs to
            // override onUndo.
            onUndo(token);
        }
    }

    public ClipBoardBarController(View bar, View button, View message, ClipBoardBarListener listener) {
        super(bar, button, message, listener);
    }

    public void showUndoBar(boolean immediate, CharSequence text, Parcelable token) {
        show(immediate, text, token);
    }
}
