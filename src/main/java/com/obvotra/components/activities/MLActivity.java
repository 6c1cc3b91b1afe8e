/*
 * Records in MLApplication whether one of the app's activities is in front: onResume sets the flag
 * to true before super, and onPause sets it to false.
 */
package com.obvotra.components.activities;

import android.support.v7.app.AppCompatActivity;

import com.obvotra.components.utils.Utils;

public class MLActivity extends AppCompatActivity {
    @Override
    protected void onResume() {
        Utils.logDebug("MLActivity", "visible name:" + getLocalClassName());
        MLApplication.setVisible(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Utils.logDebug("MLActivity", "invisible name:" + getLocalClassName());
        MLApplication.setVisible(false);
        super.onPause();
    }
}
