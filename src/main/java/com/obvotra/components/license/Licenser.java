package com.obvotra.components.license;

import android.app.Activity;

/**
 * Activity to be extended by any app using license control
 */
public abstract class Licenser extends Activity{
	
	/**
	 * Function to call after the license is checked
	 */
	public abstract void enableActivity();

}
