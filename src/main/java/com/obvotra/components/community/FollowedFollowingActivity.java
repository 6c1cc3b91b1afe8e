package com.obvotra.components.community;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.obvotra.components.AppResources.StringRes;
import com.obvotra.components.utils.Utils;

public class FollowedFollowingActivity extends FragmentContainerActivity {

	private int mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without extras the activity finishes, but super.onCreate still runs and mode stays 0.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			mode = extras.getInt("activity_mode");
			Utils.logDebug("FollowedFollowingActivity", "activity_mode: " + mode);
		} else {
			Utils.logDebug("FollowedFollowingActivity", "onBackPressed intent");
			finish();
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment createFragment() {
		return new FollowedFollowingFragment();
	}

	@Override
	protected String getContainerTitle() {

		String title = "";

		// Mode 1 titles the list as following and mode 2 as followers. Any other mode finishes the
		// activity and returns an empty title.
		if (mode == 1)
			title = getString(StringRes.tab_following);
		else if (mode == 2)
			title = getString(StringRes.followers);
		else {
			Utils.logDebug("FollowedFollowingActivity", "finish title");
			finish();
		}

		return title;
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The superclass hands every result to the fragment; a sign-in result is then replayed
		// under the request code it carries.
		if(resultCode == RESULT_OK) {
			if (requestCode == 101) {

				// The hosted fragment must implement CommunityModels.SignInListener, or the cast
				// inside throws ClassCastException.
				CommunityFragment.verifyAuthenticationResult(this, new Runnable() {
							@Override
							public void run() {
								((CommunityModels.SignInListener) fragment).onSignedIn();
								// forward the original request's result after a short delay
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										// -100 is passed when the result carries no request_code.
										fragment.onActivityResult(data.getIntExtra("request_code", -100), resultCode, data);
									}
								}, 150);
							}
						},
						null,
						data);
			}
		}
	}

}
