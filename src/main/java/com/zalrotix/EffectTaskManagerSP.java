/*
 * Runs an effect online, on a background thread, when no local effect configuration exists, and
 * otherwise prepares local grid and mask settings. prepareSource picks the path. processOnline
 * builds a progress listener and a cache target and starts an OnlineProcessor thread. The target
 * stores the returned file path in the static onlineImagePath; hasOnlineImage and
 * isPreviewSupported read that field, and onFinished passes it to onPathResult. Both static fields
 * are shared by every instance, and onlineImageUrl also travels through the Parcel.
 */
package com.zalrotix;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvotra.components.net.ProgressListener;
import com.obvotra.components.utils.Listeners;
import com.obvotra.components.utils.Utils;

import io.zentevan.ipvm.EffectListener;
import io.zentevan.taskmanager.EffectTask;
import io.zentevan.taskmanager.EffectTaskManager;

import java.io.File;

public class EffectTaskManagerSP extends EffectTaskManager {

	/**
	 * Reset to null at the start of each processOnline run and set in setImageFile, so non-null
	 * means an online result has arrived.
	 */
	private static String onlineImagePath;
	public static String onlineImageUrl;
	
	/**
	 * Rebuilds instances through the Parcel constructor, which also overwrites the static
	 * onlineImageUrl.
	 */
	public static final Parcelable.Creator<EffectTaskManagerSP> CREATOR 
	= new Parcelable.Creator() {
		public EffectTaskManagerSP createFromParcel(Parcel in) {
			return new EffectTaskManagerSP(in);
		}
		
		public EffectTaskManagerSP[] newArray(int size) {
			return new EffectTaskManagerSP[size];
		}

	};	
	
	public EffectTaskManagerSP(Context c, EffectListener aec, String effid, String effect_name,
	        String thumb_md, String thumb_lg, String area, String abi, boolean watermark) {
	    super(c, aec, effid, effect_name, thumb_md, thumb_lg, area, abi, watermark);
	}	
	
	public EffectTaskManagerSP(Parcel in) {
	    super(in);
		// Read after super(in) to mirror writeToParcel, which writes the base fields first and the
		// URL last; changing either order misaligns the Parcel.
		onlineImageUrl = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
	    super.writeToParcel(out, flags);
		out.writeString(onlineImageUrl);
	}
	
	@Override
	public boolean hasOnlineImage() {
		return onlineImagePath != null;
	}

	/** Without task checks a preview is complete once the online result has arrived. */
	@Override
	public boolean isPreviewSupported() {
		return hasOnlineImage();
	}
	
	@Override
	protected void prepareSource() {
		// Without an offline effect config the effect is processed online
		if (effectConfig == null) {
			processOnline(context);
		}
		else {
			if (useGrid) {
				
				// With the grid on, concurrency equals the grid size; otherwise a single pass
				// runs.
				concurrency = getGridSize();
				
			}
			else {
				concurrency = 1;
			}

			Utils.logDebug("EffectTaskManagerSP", "Grid size "+concurrency);

			// area must not be null here. A missing custom mask file resets maskIndex to -1
			// and sourceMaskPath to empty so later steps run without it.
			if (area.equals("custom")) {
				if (!new File(sourceMaskPath).exists()) {
					Utils.logError("EffectTaskManagerSP", "mask image doesn't exist "+sourceMaskPath);
					maskIndex = -1;
					sourceMaskPath = "";

					// The mask callback is posted to the main thread, and the listener is checked
					// there because it may be null by the time the post runs.
					postToMainThread(new Runnable() {
						@Override
						public void run() {
							if (listener != null)
								listener.onMaskMissing();
						}
					});
				}
			}
		}
	}
    
	
	public String getOnlineImageUrl() {
	    return onlineImageUrl;
	}
		
	@Override
	public void processOnline(final Context appcontext) {
		// A null context does nothing: no thread starts and neither a result nor an error is
		// reported.
		if (appcontext != null) {

			ProgressListener progressListener = new ProgressListener() {

				@Override
				public void onFinished() {
					Utils.logDebug("EffectTaskManagerSP", "onlineImageFinal: "+onlineImagePath);
					// Hands the path recorded by setImageFile to onPathResult with index -1.
					onPathResult(-1, onlineImagePath);
				}

				@Override
				public void onProgress(float progress, boolean fromPost) {

					Utils.logDebug("onProgressUpdate", "progress: " + progress + ", fromPost: " + fromPost);

					// Post-phase progress is scaled into the first 30 percent, so 50 gives
					// 0.3*50/100 = 0.15. Later progress is reported only above 30, as progress/100
					// (60 gives 0.6), so reports never fall below the 0.3 the post phase reaches
					// at 100.
					if (fromPost) {
						reportProgress(0.3f*progress / 100);					
					} 
					else {
						if ((progress > 30)) {
							reportProgress(progress / 100);
						}
					}
				}

				@Override
				public void setMaxProgress(int progress) {
					Utils.logDebug("setProgressMax", "progress: " + progress);
				}
			};

			Listeners.CacheTarget resultTarget = new Listeners.CacheTarget() {


				// The result path is built once per target from the current time modulo 10000, so
				// an index from 0 to 9999. The two getters split it at the last '/': "/a/b/c.jpg"
				// gives the name "c.jpg" and the path "/a/b".
				String resultPath = EffectTask.buildResultPath(appcontext, 
				        (int) (System.currentTimeMillis() % 10000L));

				@Override
				public void setImageUrl(String image_url) {
					onlineImageUrl = image_url;
					Utils.logDebug("EffectTaskManagerSP", "online image_url: " + image_url);
				}

				@Override
				public void setCachePath(String cachePath) {

				}

				@Override
				public void setCacheFileName(String cacheFilename) {

				}

				@Override
				public String getCacheFileName() {
					return resultPath.substring(resultPath.lastIndexOf("/")+1);
				}

				@Override
				public void setSavedTemp(boolean savedTemp) {

				}

				@Override
				public void setImageFile(File imageFile) {
					Utils.logDebug("EffectTaskManagerSP", "setImageFile: watermark: " + watermarkEnabled);
					Utils.logDebug("EffectTaskManagerSP", "appcontext: " + appcontext);

					// Only this callback sets the path that onFinished later passes on, so
					// onFinished before setImageFile passes null.
					onlineImagePath = imageFile.getPath();

					Utils.logDebug("EffectTaskManagerSP", "onlineImageFinal: "+onlineImagePath);

				}

				@Override
				public String getCachePath() {
					return resultPath.substring(0, resultPath.lastIndexOf("/"));
				}

			};

			// Cleared before the thread starts, so hasOnlineImage stays false until this run's
			// setImageFile.
			onlineImagePath = null;

			// Reports onError(0, 7); it is also installed through withErrorHandler. The
			// image-not-found runnable below reports code 8.
			Runnable error = new Runnable() {
				@Override
				public void run() {
					onError(0, 7);
				}
			};

			Runnable error_imageNotFound = new Runnable() {
				@Override
				public void run() {
					onError(0, 8);
				}
			};


			OptionsBox ob = OptionsBox.getInstance(appcontext);

			Runnable task = new OnlineProcessor(
					appcontext, ob, "ZalroTix", progressListener, resultTarget, 
					error, error_imageNotFound)
			.withErrorHandler(error);

			Thread thread = new Thread(task);
			thread.start();

		}

	}
}
