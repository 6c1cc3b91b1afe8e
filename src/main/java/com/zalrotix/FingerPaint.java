/*
 * Sets up the shared finger-painting screen: Done as the result target with both options on, a
 * fixed paint colour and a 40 dp stroke, all before the base onCreate runs.
 */
package com.zalrotix;

import android.os.Bundle;

import com.obvotra.components.activities.FingerPaintActivity;

/**
 * Extends {@link FingerPaintActivity} to enable fingerpainting
 *
 */
public class FingerPaint extends FingerPaintActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		configureResult(Done.class, true, true);
        setPaintColor(0xff0000);
        setDefaultStrokeDp(40);
		super.onCreate(savedInstanceState);
	}
}
