package com.obvotra.components.featured;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.obvotra.components.R;
import com.obvotra.components.activities.MLActivity;
import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.net.Response;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.notifications.NotificationRegistrar;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Listeners.Callback;
import com.obvotra.components.utils.PrefixTable;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the selected work, then opens the creation form in a browser and closes itself. It
 * implements Callback so that UploadTask can hand its result back through onUploadComplete.
 */
public class SendToFeatured extends MLActivity implements Callback{

    //effect id
    private String effId;
    //check if the activity is started
    private boolean started;
    //result kept while the activity is stopped
    private boolean resultPending;
    private String pendingImageUrl;
    private String pendingOriginalImageUrl;

    //called on activity create
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set layout
        setContentView(R.layout.send_to_featured);
        Utils.setupHeader(this, getString(R.string.users_creations),
                R.id.sendtofeatured_header);
        if (getSupportActionBar()!=null)
            getSupportActionBar().hide();

        //get extras
        boolean is_video = getIntent().getBooleanExtra("isVideo", false);
        boolean upload = getIntent().getBooleanExtra("upload", false);
        String selected_work;
        selected_work = getIntent().getStringExtra("selected_work");
        //get effect id
        effId = getIntent().getStringExtra("effid");

        //set extras
        if (selected_work == null) {
            // Missing extras become empty strings so they can be concatenated into the URL. An
            // empty effId is still sent, as "&effid=", because it is not null.
            selected_work = "";
        }
        if (effId == null) {
            effId = "";
        }
        //create request
        UploadTask ut = new UploadTask(this, selected_work, null, is_video, false, false, upload);
        // No original URL is passed, so only image_array[0] is filled and the refilter flag has no
        // effect.
        ut.execute();
    }

    //called on upload complete
    @Override
    public void onUploadComplete(String image_url, String original_image_url) {

        // A result that arrives while the activity is stopped is kept and handled in onStart.
        if(started){
            // Without an uploaded image there is nothing to open, so the activity closes.
            if (image_url == null) {
                Utils.logError("SendToFeatured", "No image url to open");
                finish();
                return;
            }
            //create progress dialog
            ProgressDialog mSpinner;

            // Uses the themed dialog only from API 21 on.
            if (AppConfig.sdkVersion >= 21) {
                mSpinner = new ProgressDialog(this,
                        R.style.Theme_AlertDialogStyle);
            } else {
                mSpinner = new ProgressDialog(this);
            }
            //set the spinner
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSpinner.setMessage(getString(R.string.loading));
            // This spinner is never dismissed here; it goes away when openUrl finishes the
            // activity.
            mSpinner.show();
            //open the url
            openUrl(buildCreationUrl(this, image_url, effId));
        } else {
            resultPending = true;
            pendingImageUrl = image_url;
            pendingOriginalImageUrl = original_image_url;
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // started is true only between onStart and onStop.
        started = true;
        if (resultPending) {
            resultPending = false;
            onUploadComplete(pendingImageUrl, pendingOriginalImageUrl);
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        started = false;
    }

    @Override
    protected void onDestroy(){
        started = false;
        super.onDestroy();
    }

    /**
     * Open a url
     * @param url the url
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void openUrl(String url) {
        try {
            //open intent
            Intent linkIntent = new Intent(Intent.ACTION_VIEW);
            linkIntent.setData(Uri.parse(url));
            startActivity(linkIntent);
            // The activity finishes only after startActivity returns. On any exception it stays
            // open with the spinner showing.
            finish();

        } catch (NullPointerException e) {
            Utils.logError("Webview", "Null Pointer in webview creation");
            Utils.logException(e);
        } catch (Exception e) {
            Utils.logError("Webview", "Exception in webview creation");
            Utils.logException(e);
        }
    }

    /**
     * Build the creation rul
     * @param context the context
     * @param selected_work the image
     * @param effid the effect id
     * @return the url string
     */
    public static String buildCreationUrl(Context context, String selected_work, String effid) {

        //create base url
        String creation_url = ServerManager.getAssetsServer(context) + "/creations/new";
        //get notification id
        String notif_id = NotificationRegistrar.getAppInDeviceId(context);
        //create full url
        creation_url += "?url=" + selected_work;
        // The values are appended as given, without URL encoding. A selected_work that contains
        // '&' or '#' changes the query. The result has the form
        // <assets>/creations/new?url=...&app=...&lang=...&platform=android&effid=7.
        creation_url += "&app=" + Utils.getAppNameLower(context.getPackageName());
        creation_url += "&lang=" + Utils.getLanguageCode(context);
        creation_url += "&platform=" + "android";
        if (effid != null) {
            creation_url += "&effid=" + effid;
        }
        // The notification id is left out entirely when it is null or empty.
        if (notif_id != null && !notif_id.equals("")) {
            creation_url += "&notification_id=" + notif_id;
        }

        Utils.logInfo("URL CREATION", creation_url);
        return creation_url;
    }

    /**
     *
     * Class which uploads a creation to the server before posting it to the creations section
     *
     */
    public static class UploadTask extends AsyncTask<Void, Void, String[]> {

        //the activity
        private Activity activity;

        //image url
        private String imageUrl;
        //original image url
        private String originalImageUrl;

        //indicates if media is video or image
        //for each, there's a variable which indicates if it's video or image
        private boolean isVideoImage;
        /**
         * The store below is static, so it is shared by every UploadTask. The prefix rows and
         * dialog belong to each task.
         */
        private boolean isVideoOriginal;
        //indicates if the filters are different
        private boolean isRefilter;
        //used to know if we need to upload
        private boolean upload;

        //the used prefix for the original image
        //used to avoid uploading a file if it exists in the server
        private PrefixTable.PrefixRow originalPrefix;
        //same for the current image
        private PrefixTable.PrefixRow selectedPrefix;

        //callback to show the url creation
        private Callback callback;

        //progress spinner
        private ProgressDialog progressDialog;

        //prefix table
        private static PrefixTable prefixStore;

        //constructor
        //inputs:
        //-> activity
        //-> image url (even video)
        //-> original image url (even video)
        //-> is the image a video?
        //-> is the original image a video?
        //-> if the filters are different
        //-> if the image must be uploaded
        public UploadTask(Activity activity, String image_url, String original_image_url,
                          boolean is_video_image, boolean is_video_original, boolean is_refilter, boolean upload)
        {
            //assign fields
            this.activity = activity;
            // The constructor runs the table lookups and shows a dialog, so it must be called on
            // the UI thread with a live activity.
            imageUrl = image_url;
            originalImageUrl = original_image_url;
            isVideoImage = is_video_image;
            isVideoOriginal = is_video_original;
            isRefilter = is_refilter;
            this.upload = upload;
            //the activity is the callback
            callback = (Callback) activity;
            //init table
            prefixStore = PrefixTable.getInstance(activity);

            //get images from table

            //image prefix
            if (!is_video_image) {
                Utils.logDebug("sendToFeaturedAsyncTask", "selected_prefix_row insert: " + image_url);
                selectedPrefix = prefixStore.findRow(image_url);

                Utils.logDebug("sendToFeaturedAsyncTask", "selected_prefix_row: " + selectedPrefix);

                if ( selectedPrefix != null ) {
                    Utils.logDebug("sendToFeaturedAsyncTask", "selected_prefix_row.rootUrl: " + selectedPrefix.rootUrl);
                    Utils.logDebug("sendToFeaturedAsyncTask", "selected_prefix_row.prefix: " + selectedPrefix.prefix);
                }

            }

            //original image prefix
            if (!is_video_original) {
                Utils.logDebug("sendToFeaturedAsyncTask", "original_prefix_row insert: " + original_image_url);
                originalPrefix = prefixStore.findRow(original_image_url);
                Utils.logDebug("sendToFeaturedAsyncTask", "original_prefix_row: " + originalPrefix);

                if ( originalPrefix != null ) {
                    Utils.logDebug("sendToFeaturedAsyncTask", "original_prefix_row.rootUrl: " + originalPrefix.rootUrl);
                    Utils.logDebug("sendToFeaturedAsyncTask", "original_prefix_row.prefix: " + originalPrefix.prefix);
                }

            }

            //create empty ones if there isn't any
            if (originalPrefix == null) {
                // Empty rows stand in for missing ones so that buildImageArray can read rootUrl
                // and prefix without null checks.
                originalPrefix = prefixStore.new PrefixRow();
            }
            if (selectedPrefix == null) {
                selectedPrefix = prefixStore.new PrefixRow();
            }

            //create spinner
            if (AppConfig.sdkVersion >= 21) {
                progressDialog = new ProgressDialog(activity, R.style.Theme_AlertDialogStyle);
            } else {
                progressDialog = new ProgressDialog(activity);
            }
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setMessage(activity.getString(R.string.please_wait));
            progressDialog.show();
        }

        //perform calculation in background
        @Override
        protected String[] doInBackground(Void... args) {
            return buildImageArray(args);
        }

        //perform post execution
        @Override
        protected void onPostExecute(String[] image_array) {
            deliverResult(image_array);
        }

        //create the image array
        protected String[] buildImageArray(Void... args) {
            // perform background computation and return image array
            String[] image_array = new String[2];

            try {

                // When upload is false, imageUrl is passed through unchanged and no request is
                // made.
                if (upload) {

                    //build the selected url (the one with the effect)
                    if (imageUrl != null) {

                        //if we have the prefix of the image in the table,
                        // we get that url
                        if (!selectedPrefix.rootUrl.equals("") &&
                                !selectedPrefix.prefix.equals("") && !isVideoImage){
                            // The server copy is reused without uploading again. With rootUrl "r/"
                            // and prefix "ab" this gives "r/tmp/0_ab_0.jpg". Videos never take
                            // this path.
                            image_array[0] = selectedPrefix.rootUrl +
                                    "tmp/" + "0_" +
                                    selectedPrefix.prefix + "_0.jpg";
                        }
                        //if we don't have the prefix in the table
                        //we upload it
                        else {
                            // uploadImage returns null on failure, which leaves this slot null.
                            image_array[0] = uploadImage(ServerManager.getRenderServer(activity.getBaseContext()),
                                    imageUrl, selectedPrefix, isVideoImage);
                        }
                    }
                } else {
                    //we add the existing url
                    image_array[0] = imageUrl;
                }

                //build the original url
                if (originalImageUrl != null) {
                    //Filter in device
                    if (!isRefilter) {

                        //if we have the prefix of the image in the table,
                        // we get that url
                        if (!originalPrefix.rootUrl.equals("") &&
                                !originalPrefix.prefix.equals("") && !isVideoOriginal){
                            image_array[1] = originalPrefix.rootUrl +
                                    "tmp/" + "0_" +
                                    originalPrefix.prefix + "_0.jpg";
                        }
                        //if we don't have the prefix in the table
                        //we upload it
                        else {
                            image_array[1] = uploadImage(ServerManager.getRenderServer(activity.getBaseContext()),
                                    originalImageUrl, originalPrefix, isVideoOriginal);
                        }

                    }
                    //rerender image
                    else {
                        // A refilter passes the original URL through as is.
                        image_array[1] = originalImageUrl;
                    }

                }

                Utils.logDebug("sendToFeaturedAsyncTask", "doInBackground imageUrl: " + imageUrl);
                Utils.logDebug("sendToFeaturedAsyncTask", "doInBackground original_image_url: " + originalImageUrl);
                Utils.logDebug("sendToFeaturedAsyncTask", "doInBackground image_array[0]: " + image_array[0]);
                Utils.logDebug("sendToFeaturedAsyncTask", "doInBackground image_array[1]: " + image_array[1]);

                return image_array;
            } catch (Exception e) {
                Utils.logDebug("sendToFeaturedAsyncTask", "Error creating image to post");
                Utils.logException(e);
            }
            // Any exception yields null. deliverResult then passes nulls to the callback, so the
            // caller hears of the failure.
            return null;
        }

        //called only if the doInBackground method completed normally
        protected void deliverResult(String[] image_array) {

            // The dialog is dismissed whether or not a result came back.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Only the array is checked; either element may still be null.
            if (image_array != null && image_array.length == 2) {
                callback.onUploadComplete(image_array[0], image_array[1]);
            } else {
                callback.onUploadComplete(null, null);
            }

            // The references are dropped so the finished task does not hold on to the activity.
            clearReferences();
        }

        //clear all references
        private void clearReferences() {
            activity = null;
            progressDialog = null;
            callback = null;
        }

        /**
         *
         * Upload the image
         *
         * @param post_url the url to upload the image
         * @param filename image to upload
         * @param prefix_row used to save the prefix
         * @param isVideo whether the file is a video
         * @return the url of the uploaded file, or null on failure
         */
        private String uploadImage(String post_url, String filename, PrefixTable.PrefixRow prefix_row, boolean isVideo) {
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                //if image is a video, the url is different
                if (isVideo) {
                    // The endpoint and the parameter name both follow the media type.
                    post_url += "/main/upload_video";
                    params.add(new NameValuePair("video", filename));
                } else {
                    post_url += "/main/upload";
                    params.add(new NameValuePair("image", filename));
                }

                try {

                    Utils.logDebug("postCreation", "Uploading file");
                    //upload the file
                    Response response = HttpUtils.post(post_url, params);
                    Utils.logDebug("postCreation", "Uploaded file");

                    String url_download;
                    //get the url of the uplaoded video
                    if (isVideo) {
                        url_download = extractVideoUrl(response);
                    }
                    //or image
                    else {
                        url_download = extractImageUrl(response, filename, prefix_row);
                    }
                    Utils.logDebug("postCreation", "Url download "+url_download);
                    return url_download;


                } catch (Exception e){
                    Utils.logDebug("postCreation", "Exception in posting");
                    Utils.logException(e);
                }
            } catch (Exception e) {
                Utils.logDebug("postCreation", "Exception in multipart building");
                Utils.logException(e);
            }
            // Reached only after an exception; the caller treats null as a failed upload.
            return null;
        }

        /**
         * Extract url from the video response
         *
         * @param response the response of the upload
         * @return the url of the video in the server
         */
        private String extractVideoUrl(Response response){

            String image_url = null;

            if ( response != null ){
                // The reply is read from the content type as "<root>&...&<prefix>". The root is
                // the text before the first '&' and the prefix is the text after the last. For
                // example, "R/&x&p1" gives "R/tmp/0_p1.mp4". A value with no '&' throws
                // StringIndexOutOfBoundsException, which is caught in uploadImage and turned into
                // null.
                String response_string = response.getContentType();
                Utils.logInfo("sendToFeaturedAsyncTask", "response url " + response_string);

                String root_url = response_string.substring( 0, response_string.indexOf("&"));
                String prefix = response_string.substring( response_string.lastIndexOf("&") + 1 );

                image_url = root_url + "tmp/" ;
                String filename = "0_" + prefix + ".mp4";
                image_url += filename;
            }

            return image_url;
        }

        /**
         *
         * Extract the URL from the response from the server
         * @param response the response of the upload
         * @param filename the name of the file
         * @param prefix_row the prefix row object to store the prefix
         * @return the url of the image in the server
         *
         */
        private String extractImageUrl(Response response, String filename, PrefixTable.PrefixRow prefix_row){

            String image_url = null;

            //if the response isn't empty
            if ( response != null ){
                String response_string = response.getContentType();
                Utils.logInfo("sendToFeaturedAsyncTask", "response url " + response_string);

                //get the url of the file
                String root_url = response_string.substring( 0, response_string.indexOf("&"));
                //get the prefix of the file
                String prefix = response_string.substring( response_string.lastIndexOf("&") + 1 );

                //generate the url
                image_url = root_url + "tmp/" ;
                // Images get a "_0.jpg" suffix, while videos get ".mp4" with no "_0".
                String filename_url = "0_" + prefix + "_0.jpg";
                image_url += filename_url;

                // dirty is set only when the server's root or prefix differs from the stored row.
                // It tells refreshPrefix whether the row changed.
                boolean dirty = false;

                Utils.logDebug("sendToFeaturedAsyncTask", "image_url: " + filename);
                Utils.logDebug("sendToFeaturedAsyncTask", "prefix_row.root_url: " + prefix_row.rootUrl);
                Utils.logDebug("sendToFeaturedAsyncTask", "root_url: " + root_url);
                Utils.logDebug("sendToFeaturedAsyncTask", "prefix_row.prefix: " + prefix_row.prefix);
                Utils.logDebug("sendToFeaturedAsyncTask", "prefix: " + prefix);
                //if we haven't uploaded the url
                if ( prefix_row != null && ( !prefix_row.prefix.equals(prefix) || !prefix_row.rootUrl.equals(root_url) ) ) {
                    prefix_row.rootUrl = root_url;
                    prefix_row.prefix = prefix;
                    dirty = true;
                }
                Utils.logDebug("sendToFeaturedAsyncTask", "dirty: " + dirty);
                Utils.logDebug("sendToFeaturedAsyncTask", "checkOnTop: " + filename);

                //add this url to the table
                prefixStore.refreshPrefix(filename, prefix_row, dirty);
            }

            return image_url;
        }
    }
}
