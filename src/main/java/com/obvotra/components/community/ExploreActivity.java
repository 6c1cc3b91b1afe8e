/*
 * Shows one Explore screen inside the container activity, with the title and url taken from the
 * launching intent. createFragment writes the url and fixed settings back into that intent before
 * it creates the ExploreFragment. A card dialog registered through attach is dismissed on
 * configuration changes. A successful sign-in result (request 101) is verified before the
 * fragment's onSignedIn runs.
 */
package com.obvotra.components.community;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.obvotra.components.AppResources.StringRes;
import com.obvotra.components.dialogs.CardDialog;

/**
 * This class holds one Explore screen
 */
public class ExploreActivity extends FragmentContainerActivity implements CardDialog.DialogHost {

	private String url, title;

	private Dialog cardDialog;

	//android doesn't redraw the dialog to the new position itself
	//so we dismiss the card dialog
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// A dialog is known only after attach has run. The reference is kept after dismissing, so
		// a later change dismisses the same dialog again.
		final boolean shouldShowCard = (cardDialog != null);
		if (shouldShowCard)
			cardDialog.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Both extras are read before super.onCreate, so they are already set when any superclass
		// creation step runs. If either one is missing, back navigation is triggered.
		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");

		if (url == null || title == null)
			onBackPressed();

		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment createFragment() {

		Bundle extras = getIntent().getExtras();

        if (extras == null)
            extras = new Bundle();

        extras.putString("url", url);
		extras.putString("empty_description", getString(StringRes.tag_adapter_description));
        extras.putInt("mode", 0);

		// getExtras returns a copy, so the added keys reach the intent only through putExtras.
		// Existing extras are kept, and these three keys replace any of the same name.
		getIntent().putExtras(extras);
		return new ExploreFragment();
	}

	@Override
	protected String getContainerTitle() {
		return title;
	}

	@Override
	public void attach(Dialog cardDialog) {
		this.cardDialog = cardDialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)  {

		if(resultCode == RESULT_OK && requestCode == 101) {

			CommunityFragment.verifyAuthenticationResult(this, new Runnable() {
				@Override
				public void run() {
					((ExploreFragment) fragment).onSignedIn();
				}
			},
			null,
			data);

			super.onActivityResult(requestCode, resultCode, data);

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
