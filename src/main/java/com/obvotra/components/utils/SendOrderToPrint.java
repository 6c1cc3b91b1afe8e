/*
 * Activity that opens a print-order page in the browser for the work named in its intent extras.
 * Without the upload extra it builds the order URL at once and leaves; with it, it shows a
 * progress dialog and posts the work to the render server on a background thread. It then replaces
 * the work with the image URL from the response and, back on the UI thread, opens the order page.
 * A failed upload closes the activity without opening anything.
 */
package com.obvotra.components.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

import com.obvotra.components.AppResources.IdRes;
import com.obvotra.components.AppResources.LayoutRes;
import com.obvotra.components.AppResources.StringRes;
import com.obvotra.components.AppResources.StyleRes;
import com.obvotra.components.activities.MLActivity;
import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.net.Response;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.notifications.NotificationRegistrar;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This activity optionally uploads the image to be printed to the server
 * and opens the order page in a browser
 *
 */

public class SendOrderToPrint extends MLActivity{

	static final FrameLayout.LayoutParams FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	/**
	 * Set by loadOrderPage just before openOrderInBrowser reads it.
	 */
	private String orderUrl;
	private ProgressDialog progressDialog;
    //model
	private String selectedWork;
	private String effectId;
	/**
	 * When true, selectedWork is first sent to the render server and replaced by the resulting
	 * image URL before the order page opens.
	 */
	private boolean shouldUpload = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(LayoutRes.send_to_order_print);
		Utils.setupHeader(this, getString(StringRes.order_print), IdRes.sendtoorder_header);

        getSupportActionBar().hide();
		// Extras are read before the branch below because shouldUpload decides between uploading
		// and opening the page at once.
		readIntentExtras();
		
		if (shouldUpload) {
			if (AppConfig.sdkVersion >= 21) {
				progressDialog = new ProgressDialog(this,StyleRes.Theme_AlertDialogStyle); 								
			} else {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getString(StringRes.please_wait));
			progressDialog.show();	

			//upload the image to the server 
			Thread thread = new Thread(null, uploadTask, "UploadCreationThread");
			// The upload runs off the UI thread; it returns to the UI thread through runOnUiThread
			// in uploadImage.
			thread.start();			
		} else {
			loadOrderPage();
		}		
	}
	
	/**
	 * Must run on the UI thread; it is called from onCreate or from the runOnUiThread block after
	 * a successful upload.
	 */
	private void loadOrderPage() {
		//build the url of the order page
		orderUrl = buildOrderUrl(selectedWork);						
		if (AppConfig.sdkVersion >= 21) {
			progressDialog = new ProgressDialog(this,StyleRes.Theme_AlertDialogStyle); 								
		} else {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage(getString(StringRes.loading));
		openOrderInBrowser();
	}
	
	/**
	 * Missing string extras become empty strings so the order URL never contains "null"; a missing
	 * upload flag means no upload.
	 */
	private void readIntentExtras() {
		selectedWork = getIntent().getStringExtra("selected_work");	
		if (selectedWork==null)
			selectedWork = "";
		
		effectId  = getIntent().getStringExtra("effid");		
		if (effectId==null)
			effectId = "";
		
		shouldUpload = getIntent().getBooleanExtra("upload", false);	
	}
	
	/**
	 * Query values are appended as they are; notification_id is added only when a non-empty id
	 * exists, and an empty selectedWork gives "url=" with no value.
	 */
	private String buildOrderUrl(String selectedWork) {		
		String order_url = ServerManager.getHostServer(this) + "/order/new";	
		String notif_id = NotificationRegistrar.getAppInDeviceId(this);
		order_url += "?url=" + selectedWork;
		order_url += "&app=" + Utils.getAppNameLower(getPackageName());
		order_url += "&lang=" + Utils.getLanguageCode(this);
		order_url += "&platform=android";
		order_url += "&effid=" + effectId;
		if (notif_id != null && !notif_id.equals(""))		
			order_url +="&notification_id=" + notif_id;
		
		Utils.logInfo("PrintOrder", "order url " + order_url);
		return order_url;
	}
	
	Runnable uploadTask = new Runnable() {
		
	    public void run() {
	    	// Any failure while building the server URL or running the upload is logged here; in
	    	// that case the dialog stays up and the activity stays open.
	    	try {
	    		//Upload the image in the web server to be seen on the order website
	    		String upload_url = ServerManager.getRenderServer(SendOrderToPrint.this) + "/main/upload";
	    		uploadImage(upload_url, selectedWork);		            
	    	} catch (Exception e) {
	    		Utils.logDebug("PrintOrder", "Error creating image to post");
	    		Utils.logException(e);
	    	}
	    }
	};
	

	/***
	 * 
	 * @param post_url
	 * @param filename
	 * 
	 * Uploads the photo to the server using a post request
	 */
	private void uploadImage(String post_url, String filename) 
	{
		try{

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("image", filename));

			try{					
				Utils.logDebug("PrintOrder", "Uploading photo");
				Response response = HttpUtils.post(post_url, params);

				Utils.logDebug("PrintOrder", "uploaded photo");

				// selectedWork is written on this background thread and read by loadOrderPage only
				// after the runOnUiThread hand-off below.
				selectedWork = parseResponseUrl(response);
				Utils.logDebug("PrintOrder", "url download " + selectedWork);


				runOnUiThread(new Runnable() {
					public void run() {
						// progressDialog is not null here because onCreate creates it before
						// starting the upload thread.
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						loadOrderPage();
					}
				});
			} catch (Exception e1) {
				Utils.logException(e1);
				Utils.logDebug("PrintOrder", "Exception in posting");
				runOnUiThread(new Runnable() {
					public void run() {
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						finish();
					}
				});
			}
		}
		catch(Exception e){
			Utils.logDebug("post", "Exception in multipart building");
			Utils.logException(e);
		}
	}

	/***
	 * 
	 * @param response
	 * @return the image	url
	 * 
	 * Builds the content url string
	 */
	private String parseResponseUrl(Response response) {
		// The image location comes from the response's content type rather than its body.
		String url =response.getContentType();
		Utils.logInfo("imageurl", "response url " + url);                           
		// Keeps the part before the first "&" as the root and the part after the last "&" as the
		// image id, so "A/&B" gives "A/tmp/0_B_0.jpg"; without any "&", indexOf returns -1 and
		// substring throws, which uploadImage catches.
		String rooturl = url.substring(0, url.indexOf("&"));
		String prefix = url.substring(url.lastIndexOf("&")+1);
		String server = rooturl+"tmp/";
		String image_name = "0_" + prefix + "_0.jpg";

		return server+image_name;
	}


	/***
	 * Open the order website in a web browser
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void openOrderInBrowser() {
		try {				
			// Hands the URL to whatever app handles ACTION_VIEW, and finishes this activity only
			// if startActivity succeeds.
			Intent linkIntent = new Intent(Intent.ACTION_VIEW);
			linkIntent.setData(Uri.parse(orderUrl));
			startActivity(linkIntent);
			finish();	

		} catch (NullPointerException e) {
			Utils.logError("Webview", "Null Pointer in webview creation");
			Utils.logException(e);
		} catch (Exception e) {
			Utils.logError("Webview", "Exception in webview creation");
			Utils.logException(e);
		}
	}
}
