/*
 * Hosts the likes list in the container activity under a fixed title and sends the action-bar home
 * button to back navigation.
 */
package com.obvotra.components.community;

import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.obvotra.components.AppResources.StringRes;

public class ListLikesActivity extends FragmentContainerActivity {

	@Override
	protected Fragment createFragment() {
		return new ListLikesFragment();
	}

	@Override
	protected String getContainerTitle() {
		return getString(StringRes.likes_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}
}
