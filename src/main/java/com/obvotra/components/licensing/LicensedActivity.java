/*
 * Activity base that LicenseManager calls back through onLicensed once access is allowed.
 */
package com.obvotra.components.licensing;

import com.obvotra.components.activities.MLActivity;

public abstract class LicensedActivity extends MLActivity {
	
	public abstract void onLicensed();
	
	
}
