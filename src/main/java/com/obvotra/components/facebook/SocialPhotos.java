/*
 * Shows a web page where the user picks a social network photo, then hands the choice back to the
 * calling activity through setResult. onCreate sets default redirect values and lets intent extras
 * replace them. It then creates the spinner and the WebView, which loads either a passed URL or
 * one built from the assets server. The nested web client checks each navigation, and a URL
 * starting with the redirect prefix ends the activity. In that case it either returns the photo
 * URL directly or first downloads the image into a rotating cache file and returns that file's
 * path.
 */
package com.obvotra.components.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obvotra.components.AppResources;
import com.obvotra.components.AppResources.IdRes;
import com.obvotra.components.AppResources.LayoutRes;
import com.obvotra.components.AppResources.StringRes;
import com.obvotra.components.activities.MLActivity;
import com.obvotra.components.images.ImageDownloader;
import com.obvotra.components.net.InternetUtils;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Web view that lets the user pick a social network photo and returns it to the caller.
 */
public class SocialPhotos extends MLActivity {

	private WebView webView;

    /**
     * Static so that the static nested web client can match navigations against it; each new
     * instance overwrites the shared value.
     */
    public static String redirectUrl;
	public static String paramName;
		
	private static String photoCacheDir;
	
	/**
	 * When true the extracted photo URL string is returned as is instead of being downloaded to a
	 * local file.
	 */
	private boolean returnDirect = false;
	
	/**
	 * Page loaded first and treated by back handling as the home page; null until readExtras or
	 * setupWebView fills it.
	 */
	private String mUrl = null;


    /**
     * Shown by the web client on each page start and dismissed on each page finish.
     */
    private ProgressDialog spinner;

    boolean firstPage = true;
	
	static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.FILL_PARENT,
	        FrameLayout.LayoutParams.FILL_PARENT);
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.socialphoto_webview);


        // Defaults are assigned before readExtras so that intent extras can replace them.
        redirectUrl = "appmaker://socialphoto_success";
        paramName = "photo_url";

		// Must be set before setupWebView runs, because buildUrl starts the page URL from it.
		photoCacheDir = ServerManager.getAssetsServer(this) + "/social_photos";

        Utils.showToast(this, getString(StringRes.choose_photo), Toast.LENGTH_SHORT);
		
		if(getSupportActionBar() != null)
			getSupportActionBar().hide();

		// Has to precede setupSpinner, which builds the web view from mUrl and returnDirect.
		readExtras();

        setupSpinner();


    }


    private void readExtras(){

        if (getIntent().getExtras() != null) {

			mUrl = getIntent().getExtras().getString("social_webview_url");
			
			returnDirect = getIntent().getExtras().getBoolean("return_direct");
						
			String redirect = getIntent().getExtras().getString("social_webview_redirect");
			String parameter_name = getIntent().getExtras().getString("social_webview_param");
			
			// A missing extra keeps the default assigned in onCreate.
			if (redirect != null) redirectUrl = redirect;
			if (parameter_name != null) paramName = parameter_name;
		}
	}

    private void setupSpinner(){

        if(AppConfig.sdkVersion >= 21)
			spinner = new ProgressDialog(SocialPhotos.this, AppResources.StyleRes.Theme_AlertDialogStyle);
		else
			spinner = new ProgressDialog(SocialPhotos.this);

		spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        spinner.setMessage(getString(StringRes.loading));

        // The web view is set up only after the spinner exists, since the client's page callbacks
        // show and dismiss it.
        setupWebView();
    }
	
	/**
	 * Builds the social photos page url loaded in the web view.
	 */
	private String buildUrl() {
		
		String url = photoCacheDir;
        url += "?app=" + Utils.getAppNameLower(getPackageName());
        url += "&lang=" + Utils.getLanguageCode(this);
        url += "&platform=" + "android";
        url += "&redirect_to=" + redirectUrl;
		if (AppConfig.development) url += "&development=true";
		
		Utils.logInfo("SocialPhotosWebview", "webview url " + url);
		
		return url;
	}
	
	
	private String extractPhotoUrl(String url) {
		
		String photoUrl = "";
		
		Utils.logDebug("SocialPhotosWebview", "url.startWith(): " + redirectUrl + "?" + paramName + "=");
		
		if (url.startsWith( redirectUrl + "?" + paramName + "=")){

			// A limit of 2 splits only at the first '=', so any '=' inside the photo URL's own
			// query stays part of the value.
			String[] urlParser = url.split("=", 2);

			photoUrl = urlParser[1];
			
			Utils.logDebug("SocialPhotosWebview", "URL A PARSEAR" + urlParser + ", param = " + urlParser[1]);
		}
		
		Utils.logDebug("SocialPhotosWebview", "Social photo " + photoUrl);
		
		return photoUrl;
	}
	
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void setupWebView() {
    	
		try {

            // A URL passed in the extras wins; otherwise the assets-server page is built.
            if (mUrl == null) mUrl = buildUrl();

            webView = (WebView) findViewById(IdRes.socialphoto_webview);
			
			if (webView != null) {

                WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setSupportZoom(true);
				webSettings.setSupportMultipleWindows(false);
				webView.setVerticalScrollBarEnabled(true);
				webView.setHorizontalScrollBarEnabled(false);
                WebChromeClient chrome_client = new WebChromeClient() {

                    @Override
					public boolean onConsoleMessage(ConsoleMessage cm) {
						Utils.logDebug("SocialPhotosWebview", cm.message() +
								" -- From line " + cm.lineNumber() + " of " + cm.sourceId());
						// Returning true marks the console message as handled here.
						return true;
					}

                    @Override
                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                        Utils.logDebug("SocialPhotosWebview", "create window");

                        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                    }

                    @Override
                    public boolean onJsAlert(WebView view, String url,
                                             String message, JsResult result) {
                        Utils.logDebug("SocialPhotosWebview", "JS Alert");

                        return super.onJsAlert(view, url, message, result);
                    }

                    @Override
                    public boolean onJsPrompt(WebView view, String url,
                                              String message, String defaultValue,
                                              JsPromptResult result) {
                        Utils.logDebug("SocialPhotosWebview", "JS Prompt");

                        // Returning false leaves the prompt to the WebView's default handling.
                        return false;
                    }

                };
                webView.setWebChromeClient(chrome_client);

				// The client gets a copy of returnDirect as it stands now, so later changes to the
				// field do not reach it.
				webView.setWebViewClient(new SocialPhotosWebClient(this, returnDirect));

                String user_agent;
                user_agent = webView.getSettings().getUserAgentString();

                Utils.logDebug("SocialPhotosWebview", "user agent of the webview " + user_agent);


                webView.loadUrl(mUrl);
				webView.setLayoutParams(fullScreenParams);
			}
			
		} catch (NullPointerException e1) {
			Utils.logError("SocialPhotosWebview", "Null Pointer in webview creation");
			Utils.logException(e1);
		} catch (Exception e) {
			Utils.logError("SocialPhotosWebview", "Exception in webview creation");
			Utils.logException(e);
		}

    	
    }


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Utils.logDebug("SocialPhotosWebview", "back url " + webView.getUrl());

				Utils.logDebug("SocialPhotosWebview", "back url mUrl " + mUrl);

                if (webView != null && webView.getUrl() != null) {
					Utils.logDebug("SocialPhotosWebview", "back url compare: " + InternetUtils.stripScheme(webView.getUrl()));
					Utils.logDebug("SocialPhotosWebview", "back url compare: community.appmaker.example");
					Utils.logDebug("SocialPhotosWebview", "back url compare: " + InternetUtils.stripScheme(webView.getUrl()).startsWith("community.appmaker.example") );

					String url = InternetUtils.stripScheme(webView.getUrl()) ;

						// Back from the home page or from the two community/search hosts closes
						// the activity, and from anywhere else it reloads the home page, so back
						// never walks the page history here.
						if (InternetUtils.isUrlPrefixMatch(webView.getUrl(), mUrl) ||
							url.startsWith("community.appmaker.example") || url.startsWith("search.appmaker.example") ) {
							finish();
						} else {
							webView.loadUrl(mUrl);
						}

						// Consuming the key stops the default back handling from running as well.
						return true;

					} else {
						return false;
					}

                }
		}

		return super.onKeyDown(keyCode, event);
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		// Pausing the web view along with the activity stops its page work while in the
		// background; only done on API 11 and up.
		if (AppConfig.sdkVersion >= 11 && webView != null)
			webView.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (AppConfig.sdkVersion >= 11 && webView != null)
			webView.onResume();
	}

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Loading a blank page ends whatever the destroyed activity's page was still running.
        if (webView != null)
    	    webView.loadUrl("about:blank");

    }
	
	private static class SocialPhotosWebClient extends WebViewClient {
		/**
		 * A weak reference means the client does not keep the activity from being garbage
		 * collected once it is gone.
		 */
		private WeakReference<SocialPhotos> activityRef;
		private boolean returnDirect = false;

		
		public SocialPhotosWebClient (SocialPhotos sp, boolean return_direct) {
			activityRef = new WeakReference<SocialPhotos>(sp);
			returnDirect = return_direct;
		}
		
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			Utils.logDebug("WebView", "Redirect URL: " + url);

			boolean result = false;
			final SocialPhotos sp = activityRef.get();

			// Any URL with the redirect prefix is intercepted, even one whose parameter name does
			// not match; extractPhotoUrl then returns an empty string.
			if ( url.startsWith(redirectUrl) ) {


				if(!returnDirect){

					URL photoUrl = null;
					try {
						// An empty or non-URL string throws MalformedURLException, which leaves
						// photoUrl null and leads to the cancel branch.
						photoUrl = new URL(sp.extractPhotoUrl(url));
					} catch (MalformedURLException e) {
						Utils.logException(e);

					}


					Utils.logDebug("SocialPhotosWebClient", "photo url "+photoUrl);


					if(photoUrl!=null){


						// The cache file is picked before the download so that the completion
						// callback can report its path.
						final File tmpfile = createCacheFile();
						ImageDownloader.downloadImage(sp.getApplicationContext(), photoUrl.toString(), tmpfile.getAbsolutePath(), new Runnable() {
							@Override
							public void run() {

                                Intent myIntent = new Intent();
                                myIntent.putExtra("chosenPhoto", tmpfile.toString());
                                sp.setResult(Activity.RESULT_OK, myIntent);
                                sp.finish();
                            }
						});

					}else{

						// The caller's own extras are copied back so that it can recognise the
						// cancelled request.
						Intent myIntent = new Intent();
                        if (sp.getIntent().getExtras() != null)
                            myIntent.putExtras(sp.getIntent().getExtras());
						sp.setResult(Activity.RESULT_CANCELED, myIntent);
						sp.finish();


					}

				}else{
					Intent myIntent = new Intent();
					// In direct mode the caller gets its extras back plus chosenPhoto set to the
					// remote URL string.
					myIntent.putExtras(sp.getIntent().getExtras());
					myIntent.putExtra("chosenPhoto", sp.extractPhotoUrl(url));
					sp.setResult(Activity.RESULT_OK, myIntent);
					sp.finish();
				}
				// Returning true keeps the WebView from trying to load the redirect URL itself.
				result = true;

			}else  if(sp.firstPage && url.startsWith("https://www.facebook.com/dialog/oauth")) {
                sp.firstPage = false;
            }
			return result;
		}


		/**
		 * Returns the first missing social_image_cacheN.jpg. If files 0 to 2 exist, the loop ends
		 * on index 3 with i = 4. If files 0 to 29 exist, it reaches index 30 with i = 31, so
		 * indexes 0 to 30 are deleted and index 0 is returned.
		 */
		private File createCacheFile() {

			File cachedir = Utils.getCacheDirectory(activityRef.get());

			String path = cachedir.getAbsolutePath();
			String file_name = "social_image_cache";

			File file = new File(path, file_name + "0.jpg");

			int i = 1;

			while (file.exists()) {
				file = new File(path, file_name + i + ".jpg");
				i++;
			}

			// Too many cached images: delete them all and start over from index 0
			if (i > 30) {
				int j=0;
				while (j<i) {
					file = new File(path, file_name + j + ".jpg");
					if (file.exists()) file.delete();
					j++;
				}
				i=0;
				file = new File(path, file_name + i + ".jpg");
			}

			return file;
		}

		

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			Utils.logDebug("WebView", "Webview loading URL: " + url);
			super.onPageStarted(view, url, favicon);
			try {
				// If the activity has already been collected, get() returns null; the catch
				// absorbs that and any error from showing the dialog.
				activityRef.get().spinner.show();
			} catch (Exception e) {
				Utils.logError("SocialPhotosWebClient", "Problem showing spinner");
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {

			Utils.logDebug("WebView", "onPageFinished URL: " + url);
			super.onPageFinished(view, url);

			try {
				activityRef.get().spinner.dismiss();

			} catch (Exception e) {
				Utils.logError("SocialPhotosWebClient", "Problem dismissing spinner");
			}

		}

	}
	
	
}
