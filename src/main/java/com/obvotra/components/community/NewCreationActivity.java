/*
 * Collects a title and options for a new community creation and submits it. The go menu item
 * starts SendToFeatured.UploadTask, whose result reaches onUploadComplete. That calls
 * submitCreation, which posts the form to the server. On success it updates the cached user,
 * clears the refilter state stored in default SharedPreferences and finishes with RESULT_OK.
 * Sign-in results (101) are verified and then replayed under the request code they carry. Results
 * for request 100 resubmit the url and original_url they hold.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotra.components.AppResources.ColorRes;
import com.obvotra.components.AppResources.DrawableRes;
import com.obvotra.components.AppResources.IdRes;
import com.obvotra.components.AppResources.LayoutRes;
import com.obvotra.components.AppResources.MenuRes;
import com.obvotra.components.AppResources.StringRes;
import com.obvotra.components.AppResources.StyleRes;
import com.obvotra.components.activities.MLActivity;
import com.obvotra.components.featured.SendToFeatured;
import com.obvotra.components.images.GlideImageLoader;
import com.obvotra.components.net.InternetUtils;
import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.utils.AnalyticsTracker;
import com.obvotra.components.utils.Listeners;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewCreationActivity extends MLActivity implements Listeners.UploadListener, Listeners.Callback {

	private String imagePath, originalImage, title, effectId;

	/**
	 * Refilter state is read from shared preferences, not from the intent. It is reset both here
	 * and in preferences when it belongs to another image or after a successful post.
	 */
	private String refilterType, refilterOriginal, refilterPath;
	private int refilterId;

	private EditText titleField;
	private SwitchCompat allowRefilterSwitch, updateOriginalSwitch;
	/**
	 * isVideoImage hides the option frames. Both flags are handed to the upload task.
	 */
	private boolean isVideoOriginal, isVideoImage;
	/**
	 * Passed unchanged to the upload task; it defaults to false when the extra is absent.
	 */
	private boolean upload;
	private ProgressDialog progressDialog;
	protected FirebaseAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutRes.new_creation);

		analytics = FirebaseAnalytics.getInstance(this);

		Utils.showMessage(this,
				getString(StringRes.submit_public_community),
				Toast.LENGTH_SHORT);

		if (getSupportActionBar()!=null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must run before the view setup below, because imagePath, originalImage, refilterType and
		// isVideoImage decide the thumbnail and which option frames show.
		loadIntentExtras();

		if (imagePath != null)
			GlideImageLoader.loadThumb(NewCreationActivity.this,
					imagePath,
					(ImageView) findViewById(IdRes.image_creation),
					DrawableRes.no_thumb);

		else
			GlideImageLoader.loadThumb(NewCreationActivity.this,
					null,
					(ImageView) findViewById(IdRes.image_creation),
					DrawableRes.no_thumb);

		titleField = (EditText) findViewById(IdRes.title_creation);

		allowRefilterSwitch = (SwitchCompat) findViewById(IdRes.switch_allow_refilter);
		// Refilter is allowed by default; its state is sent as creation[allow_refilter].
		if (allowRefilterSwitch != null)
			allowRefilterSwitch.setChecked(true);

		updateOriginalSwitch = (SwitchCompat) findViewById(IdRes.switch_update_original);

		View originalSwitchFrame = findViewById(IdRes.switch_original_frame);
		// The original-image option is hidden when a refilter is active or no original exists. For
		// example, with originalImage "a.jpg" and no refilter, the frame shows and the switch
		// below starts checked.
		if (originalSwitchFrame != null && (refilterType != null || originalImage == null))
			originalSwitchFrame.setVisibility(View.GONE);

		// With a refilter active, the switch is checked even while hidden, so a non-null
		// originalImage is still kept at upload time.
		if (updateOriginalSwitch != null)
			updateOriginalSwitch.setChecked(originalImage != null || refilterType != null);

		View switchFrame = findViewById(IdRes.switch_frame);
		// A video image hides both the switch frame and the more-info option.
		if (switchFrame != null && isVideoImage)
			switchFrame.setVisibility(View.GONE);

		View moreInfoFrame = findViewById(IdRes.option_more_info);
		if (moreInfoFrame != null && isVideoImage)
			moreInfoFrame.setVisibility(View.GONE);

		TextView moreInfoTextView = (TextView) findViewById(IdRes.more_information);
		String moreInformation = getString(StringRes.more_info);

		if (moreInfoTextView != null) {

			// getColor(int, Theme) exists only from API 23, so older versions use the
			// single-argument form.
			if(AppConfig.sdkVersion >= Build.VERSION_CODES.M)
                moreInfoTextView.setLinkTextColor(
                        getResources().getColor(
                                ColorRes.primary_color_dark,
                                null));
			else
                moreInfoTextView.setLinkTextColor(
                        getResources().getColor(
                                ColorRes.primary_color_dark));

			int warningColor;

			if(AppConfig.sdkVersion >= Build.VERSION_CODES.M)
				warningColor = getResources().getColor(ColorRes.blue, null);
			else
				warningColor = getResources().getColor(ColorRes.blue);

			// The whole string, from 0 to its length, becomes one clickable span that opens the
			// information page in a viewer through ACTION_VIEW.
			SpannableString ss = CommunityFragment.createClickableSpan(
					moreInformation,
					0, moreInformation.length(),
					true, true,
					new CommunityModels.TextClickListener() {
						@Override
						public void onTextClicked(String message) {
							Intent informationPage =
									new Intent(Intent.ACTION_VIEW,
											Uri.parse("http://links.example/more-info"));

							startActivity(informationPage);
						}
					},
					warningColor);

			moreInfoTextView.setText(ss);
			// Clickable spans receive taps only with LinkMovementMethod set. The transparent
			// highlight stops a coloured background from appearing on press.
			moreInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
			moreInfoTextView.setHighlightColor(Color.TRANSPARENT);

			moreInfoTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called from onCreate. Without extras, every field keeps its default (null, false or 0), and
	 * the refilter preferences are not read.
	 */
	public void loadIntentExtras() {
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			imagePath = extras.getString("image");
			originalImage = extras.getString("original_image");
			effectId = extras.getString("effid");
			upload = extras.getBoolean("upload", false);
			isVideoOriginal = extras.getBoolean("isVideoOriginal");
			isVideoImage = extras.getBoolean("isVideoImage");

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			refilterType = prefs.getString("refilter_type", null);
			refilterOriginal = prefs.getString("refilter_original", null);
			refilterPath = prefs.getString("refilter_path", null);
			refilterId = prefs.getInt("refilter_id", 0);

			Utils.logDebug("NewCreation", "image: " + imagePath);
			Utils.logDebug("NewCreation", "original_image: " + originalImage);
			Utils.logDebug("NewCreation", "upload: " + upload);
			Utils.logDebug("NewCreation", "effid: " + effectId);
			Utils.logDebug("NewCreation", "refilter_type: " + refilterType);
			Utils.logDebug("NewCreation", "refilter_path: " + refilterPath);
			Utils.logDebug("NewCreation", "refilter_original: " + refilterOriginal);
			Utils.logDebug("NewCreation", "refilter_id: " + refilterId);

			// stored refilter data belongs to another image: clear it
			if (refilterPath != null && !refilterPath.equals(originalImage)) {
				refilterType = null;
				refilterOriginal = null;
				refilterPath = null;
				refilterId = 0;

				SharedPreferences.Editor prefsEditor = prefs.edit();

				prefsEditor.putString("refilter_type", null);
				prefsEditor.putString("refilter_original", null);
				prefsEditor.putString("refilter_path", null);
				prefsEditor.putInt("refilter_id", 0);

				prefsEditor.apply();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		getMenuInflater().inflate(MenuRes.go, menu);

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (item.getItemId() == IdRes.menu_go) {

			// The title is stored in a field because submitCreation reads it later, after the
			// upload finishes.
			title = titleField.getText().toString();

			// An empty title or the literal text "null" is rejected before any upload starts.
			if(title.equals("") || title.equals("null")) {
				Toast.makeText(this, StringRes.no_message_warning, Toast.LENGTH_SHORT).show();
				return true;
			}

			if (imagePath != null) {

				if (InternetUtils.isInternetConnected(this)) {

					// Turning the switch off drops the original for good, so the upload task gets
					// null and no original is sent.
					if(updateOriginalSwitch != null && !updateOriginalSwitch.isChecked())
						originalImage = null;

					// Only whether a refilter is active is passed on, as refilterType != null.
					new SendToFeatured.UploadTask(this,
							imagePath,
							originalImage,
							isVideoImage,
							isVideoOriginal,
							refilterType != null,
							upload)
							.execute();

				} else {
					InternetUtils.showNoInternetDialog(this);
				}
			} else {
				Toast.makeText(this, StringRes.image_not_found, Toast.LENGTH_SHORT).show();
			}

			// Returns true for every go outcome, including the error toasts and the no-internet
			// dialog.
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/** SendToFeatured.UploadTask hands the uploaded files back here. */
	@Override
	public void onUploadComplete(String url, String originalUrl) {
		// A null url means nothing usable was uploaded, so nothing is posted.
		if (url == null) {
			Toast.makeText(this, StringRes.error_short, Toast.LENGTH_SHORT).show();
			return;
		}
		submitCreation(url, originalUrl);
	}

	@Override
	public void submitCreation(String url, String originalUrl) {
		Utils.logDebug("NewCreation", "link url: " +  url);
		Utils.logDebug("NewCreation", "link original_url: " +  originalUrl);

		// On Lollipop and later the dialog uses the app's alert dialog style.
		if(AppConfig.sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            progressDialog = new ProgressDialog(NewCreationActivity.this, StyleRes.Theme_AlertDialogStyle);
        else
            progressDialog = new ProgressDialog(NewCreationActivity.this);

		// The window feature has to be requested before show.
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage(getString(StringRes.loading));
		progressDialog.show();

		// Form fields use the server's creation[...] naming. app comes from the package name and
		// platform is fixed to "android".
		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("creation[app]", Utils.getAppNameLower(getPackageName())));
		params.add(new NameValuePair("creation[platform]", "android"));
		params.add(new NameValuePair("creation[title]", title));
		params.add(new NameValuePair("creation[link]", url));
		params.add(new NameValuePair("creation[allow_refilter]", Boolean.toString(allowRefilterSwitch.isChecked())));

		if (effectId != null)
			params.add(new NameValuePair("creation[effid]", effectId));

		// During a refilter, original_url is the stored refilterOriginal, not the uploaded
		// originalUrl. The uploaded originalUrl is sent only when no refilter is active and it is
		// non-null.
		if (refilterType != null) {
			params.add(new NameValuePair("creation[original_url]", refilterOriginal));
			params.add(new NameValuePair("creation[refilter_type]", refilterType));
			params.add(new NameValuePair("creation[refilter_id]", Integer.toString(refilterId)));
			Bundle refilterBundle = new Bundle();
			refilterBundle.putString("refilter_finish", effectId);
			analytics.logEvent("Community", refilterBundle);
			AnalyticsTracker.sendEvent("refilter", "refilter_finish", effectId);
		} else if (originalUrl != null) {
			params.add(new NameValuePair("creation[original_url]", originalUrl));
		}

		for (NameValuePair pair: params) {
			Utils.logDebug("NewCreation", pair.getName() + ": " + pair.getValue());
		}

		// postForm gets request code 100 and this bundle holding url and original_url. These are
		// the same code and keys onActivityResult reads when it calls submitCreation again.
		final Bundle extras = new Bundle();
		extras.putString("url", url);
		extras.putString("original_url", originalUrl);

		CommunityFragment.postForm(this,
				CommunityFragment.newCreationUrl(CommunityFragment.getServerUrl(getBaseContext())),
				params,
				new Runnable() {
					@Override
					public void run() {

						if(progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();

						// Key -1 holds the current user. Their creation count is raised in place
						// and stored back. If no entry exists, the profile is requested instead,
						// and an OutOfMemoryError there is only logged.
						if(CommunityFragment.userCache != null) {
							CommunityModels.User currentUser = CommunityFragment.userCache.get(-1);
							if(currentUser != null) {
								currentUser.creationCount++;
								CommunityFragment.userCache.put(-1, currentUser);
							} else {
								try {
									ProfileFragment.getInstanceProfile(NewCreationActivity.this, true, null, null, 0L);
								} catch (OutOfMemoryError e) {
									Utils.logException(e);
								}
							}
						}

						// The refilter state is cleared after a successful post so the next
						// creation does not reuse it.
						if (refilterType != null) {

							refilterType = null;
							refilterOriginal = null;
							refilterPath = null;
							refilterId = 0;

							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NewCreationActivity.this);
							SharedPreferences.Editor prefsEditor = prefs.edit();

							prefsEditor.putString("refilter_type", null);
							prefsEditor.putString("refilter_original", null);
							prefsEditor.putString("refilter_path", null);
							prefsEditor.putInt("refilter_id", 0);

							prefsEditor.apply();
						}

						Bundle submitBundle = new Bundle();
						submitBundle.putString("submit_community", "");
						analytics.logEvent("Community", submitBundle);
						AnalyticsTracker.sendEvent("community", "submit_community", "");

						// Returns the launching intent as the result data, then closes the screen.
						setResult(Activity.RESULT_OK, getIntent());
						finish();
					}
				},
				new Runnable() {
					@Override
					public void run() {
						// On failure only the progress dialog closes. The screen stays open with
						// the title and options kept, so the user can submit again.
						if(progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					}
				},
				100,
				extras);
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
									final Intent data) {

		// The superclass gets every result first; this class then handles only RESULT_OK.
		super.onActivityResult(requestCode, resultCode, data);
		Utils.logDebug("NewCreation",
				"onActivityResult: requestCode: " + requestCode +
						", resultCode: " + resultCode +
						", data: " + data);

		if(resultCode == RESULT_OK) {
			// After sign-in is verified, request_code is read from the result extras (0 if
			// absent), and this method runs again with the same data. For example, request_code
			// 100 leads to the branch below, which reads url and original_url.
			if (requestCode == 101) {

				CommunityFragment.verifyAuthenticationResult(NewCreationActivity.this,
						new Runnable() {
							@Override
							public void run() {

								if (data != null) {
									Bundle extras = data.getExtras();

									if (extras != null) {
										int intentRequestCode = extras.getInt("request_code");
										onActivityResult(intentRequestCode, resultCode, data);
									}
								}
							}
						},
						new Runnable() {
							@Override
							public void run() {
								Toast.makeText(NewCreationActivity.this,
										StringRes.error_short,
										Toast.LENGTH_SHORT)
										.show();
							}
						},
						data);
			} else if (requestCode == 100 && data != null) {
				String url = data.getStringExtra("url");
				String originalUrl = data.getStringExtra("original_url");
				if (url != null && CommunityFragment.isAuthenticated(NewCreationActivity.this)) {
					submitCreation(url, originalUrl);
				}
			}
		}
	}

}
