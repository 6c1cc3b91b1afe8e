/*
 * Splash screen that is set to continue to Home.
 */
package com.valrotro;

import android.os.Bundle;

import com.obvotra.components.activities.SplashActivity;

public class Splash extends SplashActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This is set before super.onCreate, so the target is in place when the superclass runs.
		setNextActivity(Home.class);
		super.onCreate(savedInstanceState);
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
