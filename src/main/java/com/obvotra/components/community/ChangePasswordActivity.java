/*
 * Lets the user change their account password from a form with current, new and confirmation
 * fields. onCreate resolves the server URL and binds the three fields, and both must happen before
 * the save menu item can work. On save, validatePasswords checks the new password locally. If it
 * passes, a progress dialog is shown, an analytics event is logged, and the three values are
 * posted as a form to the update-password URL. One of two callbacks then dismisses the dialog and
 * shows a success or error dialog.
 */
package com.obvotra.components.community;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.AppResources;
import com.obvotra.components.activities.MLActivity;
import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChangePasswordActivity extends MLActivity {

    /**
     * Assigned in onCreate and used only to log the change-password event when a save is
     * attempted.
     */
    protected FirebaseAnalytics analytics;

    // edit texts
    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;

	/**
	 * A new dialog replaces this one on every save attempt; the null checks in both callbacks
	 * guard the case where none was ever created.
	 */
	private ProgressDialog progressDialog;

    /**
     * Resolved once in onCreate through initServerUrl and later passed to
     * CommunityFragment.updatePasswordUrl to build the endpoint for the form post.
     */
    private String serverUrl;

	/** Creación de la Activity */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.change_password);
        analytics = FirebaseAnalytics.getInstance(this);

		Utils.setActionBarTitle(this, getString(AppResources.StringRes.change_password), 0);
		// getSupportActionBar can return null, and the resulting exception is caught and logged,
		// so the screen still opens, just without the up arrow.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}catch (NullPointerException npe){
			Utils.logException(npe);
		}
        initServerUrl();
        currentPasswordField = (EditText)findViewById(AppResources.IdRes.password_edittext);
        newPasswordField = (EditText)findViewById(AppResources.IdRes.new_password_edittext);
        confirmPasswordField = (EditText)findViewById(AppResources.IdRes.confirm_edittext);

        // Hides the keyboard after a 100 ms delay instead of right away, so the call runs after
        // onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommunityFragment.hideKeyboard(ChangePasswordActivity.this);
            }
        }, 100);
	}

    private void showPasswordChangedMessage() {
        CommunityFragment.showInfoDialog(this,
                getString(AppResources.StringRes.password_changed_successfully),
                getString(AppResources.StringRes.ok_password_changed));
    }

    private void showPasswordError(int string_content_id) {
        CommunityFragment.showInfoDialog(this,
                getString(AppResources.StringRes.error_password_title),
                getString(string_content_id));
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(AppResources.MenuRes.save, menu);
		// The shared save menu resource also carries cancel and share items, which are hidden so
		// that only save and home remain.
		menu.findItem(AppResources.IdRes.cancel).setVisible(false);
		menu.findItem(AppResources.IdRes.menu_share).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	// diferentes opciones del menú
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean out = false;

		if (item.getItemId() == android.R.id.home) {
			out = true;
			onBackPressed();
		} else
		if (item.getItemId() == AppResources.IdRes.save) {
			out = true;

			// When validation fails, validatePasswords has already shown an error dialog, so
			// nothing is posted and the item still counts as handled.
			if (validatePasswords()) {

				List<NameValuePair> parameters = new ArrayList<>();
				// The current password is not checked locally; it is sent as typed, and only the
				// server can reject it.
				parameters.add(new NameValuePair("user[current_password]", currentPasswordField.getText().toString()));
				parameters.add(new NameValuePair("user[password]", newPasswordField.getText().toString()));
				parameters.add(new NameValuePair("user[password_confirmation]", confirmPasswordField.getText().toString()));

				final Runnable run_ok = new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
                        showPasswordChangedMessage();
					}
				};

				final Runnable run_err = new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
                        showPasswordError(AppResources.StringRes.error_password_entry);
					}
				};

				// Devices below API 21 get the default dialog; newer ones get the app's alert
				// dialog theme.
				if (AppConfig.sdkVersion < 21) {
					progressDialog = new ProgressDialog(this);
				} else {
					progressDialog = new ProgressDialog(this, AppResources.StyleRes.Theme_AlertDialogStyle);
				}

				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setMessage(getString(AppResources.StringRes.loading));
				progressDialog.show();


                Bundle params = new Bundle();
                params.putString("change_password", "");
                analytics.logEvent("Community", params);
                AnalyticsTracker.sendEvent("community", "change_password", "");

                CommunityFragment.postForm(this,
                        CommunityFragment.updatePasswordUrl(serverUrl), parameters, run_ok, run_err, -100, null);
			}
		} else {
			out = super.onOptionsItemSelected(item);
		}

		return out;
	}

    private void initServerUrl() {
        serverUrl = CommunityFragment.getServerUrl(this);
        // When the local-server flag is set, the configured URL replaces the one returned by
        // getServerUrl.
        if (AppConfig.useLocalCommunityServer) {
            serverUrl = "http://192.168.0.28:4002";
        }
    }

    private boolean validatePasswords() {
        String password_new = newPasswordField.getText().toString();
        String password_confirm = confirmPasswordField.getText().toString();
        boolean result;

        // All three conditions must hold. For example, "abcdefgh" typed twice passes; "abcdefg"
        // fails on length 7; "abcd efgh" fails on the space; mismatched fields fail even if each
        // is valid. Only the plain space character is rejected.
        if (password_confirm.equals(password_new) &&
                password_new.length() >= 8 &&
                !password_new.contains(" ")) {
            result = true;
        } else {
            Utils.logError("ChangePassword", "ERROR CONFIRM PASSWORD");
            showPasswordError(AppResources.StringRes.error_password_formed);
            result = false;
        }
        return result;
    }
}
