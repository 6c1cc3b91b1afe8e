/*
 * Copies the image behind a Uri into a temp file on a background AsyncTask, optionally showing a
 * progress dialog meanwhile. The constructor starts the task straight away. On success filePath
 * holds the copy and the DownloadCallback gets that path. On failure filePath becomes "" and
 * onCancelled runs. downloading is true while the task runs.
 */
package com.obvotra.components.images;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.view.ContextThemeWrapper;

import com.obvotra.components.R;
import com.obvotra.components.utils.Listeners;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

public class PhotoUriLoader {
	
	private final String tag = "PhotoURI";
	private Uri uri;
	private Context context;
	public String filePath;
	public boolean downloading;
	private Listeners.DownloadCallback callback;
	private Runnable onCancelled;
	
	public PhotoUriLoader(Context context, Uri uri, Listeners.DownloadCallback onDownload, Runnable onCancelled, boolean show_dialog)  {
		this.uri = uri;
		// Only the application context is kept for the task; the dialog below is built from the
		// passed context.
		this.context = context.getApplicationContext();
		callback = onDownload;
		this.onCancelled = onCancelled;

        Utils.logDebug(tag, "selected image "+uri);

		// With a null uri nothing starts: filePath stays null and downloading stays false.
		if (uri!=null) {
			filePath = ImageDownloader.getTempImagePath(this.context);
            ProgressDialog pd;
            if (AppConfig.sdkInt >= 21) {
                pd = new ProgressDialog(new ContextThemeWrapper(context,
                        R.style.Theme_AlertDialogStyle));
            } else {
                pd = new ProgressDialog(context);
            }
            pd.setMessage(context.getString(R.string.loading_image));
			if (show_dialog)
				pd.show();
			downloading = true;
			DownloadTask dt = new DownloadTask(this.uri, filePath, pd);
			dt.execute();
            Utils.logDebug(tag, "Downloading to "+filePath + " from " + this.uri);
		}
	}
	
	private class DownloadTask extends AsyncTask<Void, Void, Void> {
		
		private final ProgressDialog progressDialog;
		private String filePath;
		private Uri uri;
		
		public DownloadTask(Uri uri, String path, ProgressDialog progressDialog)  {
			this.uri = uri;
			filePath = path;
			this.progressDialog = progressDialog;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// A failed download calls cancel(true), so AsyncTask runs onCancelled on the UI thread
			// instead of onPostExecute.
			boolean correct = ImageDownloader.download(context, uri.toString(), filePath);
				if (correct)
                    Utils.logDebug(tag, "Downloaded");
				else {
                    Utils.logDebug(tag, "Not downloaded");
                    cancel(true);
                }
				return null;
		}
		
		@Override
		protected void onCancelled(Void param) {
            Utils.logDebug(tag, "Canceled");
			// An empty path tells pollers that the copy failed.
			PhotoUriLoader.this.filePath = "";
			downloading = false;
			if (onCancelled!=null)
				onCancelled.run();
			// The dialog may never have been shown when show_dialog was false, hence the check
			// before dismissing.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected void onPostExecute(Void param) {
            Utils.logDebug(tag, "Post");
			// Publishes the task's path to the outer field before the callback reads it.
			PhotoUriLoader.this.filePath = filePath;
			downloading = false;
			if (callback!=null)
				callback.onDownloaded(PhotoUriLoader.this.filePath);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

}
