/*
 * Entry activity that never shows a splash and sets Main as the next activity before the base
 * onCreate.
 */
package com.zalrotix;

import android.os.Bundle;

import com.obvotra.components.activities.SplashActivity;

/**
 * Splash activity
 *
 */
public class Splash  extends SplashActivity {

    @Override
    public boolean shouldShowSplash() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        setNextActivity(Main.class);
        super.onCreate(savedInstanceState);
    }
}
