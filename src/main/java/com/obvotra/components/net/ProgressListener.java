package com.obvotra.components.net;

/**
 * A progress listener interface.
 */
public interface ProgressListener {


	/**
	 * HttpUtils calls only onProgress, with sent true, while a multipart body is written.
	 */
	void onFinished();

	/**
	 * Updates the listener with the current progress.
	 * 
	 * @param progress The current progress, as a percentage (0-100)
	 */
	void onProgress(float progress, boolean sent);
	
	void setMaxProgress(int max);

}
