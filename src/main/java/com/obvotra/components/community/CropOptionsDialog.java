/*
 * Gives PickPhotoDialogAbs a concrete dialog whose crop intents open CropActivity and which hides
 * the current_input_view widget when it is built. Every other hook it overrides is empty or
 * returns null or 0.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obvotra.components.AppResources;
import io.zentevan.ipvm.CropActivity;
import com.obvotra.components.dialogs.PickPhotoDialogAbs;

public abstract class CropOptionsDialog extends PickPhotoDialogAbs {

	/** constructor for the dialog that picks photo
	 * @param activity the activity that creates the dialog*/
	public CropOptionsDialog(Activity activity, int theme) {
		super(activity, null, theme);
		// The lookup runs once the parent constructor has built the dialog, and the null check
		// lets layouts without this view pass.
		View current_input_view = this.findViewById(AppResources.IdRes.current_input_view);
		if (current_input_view != null) {
			current_input_view.setVisibility(View.GONE);
		}
	}

    @Override
    protected void hideDescription() {

    }

	@Override
	protected Intent createCropIntent() {
		// The owner activity is the context of the intent, so the crop screen is started from the
		// activity that created the dialog.
		return new Intent(getOwnerActivity(), CropActivity.class);
	}

	@Override
	public void onInitialized() {

	}

	@Override
	public void prepareEffect() {

	}

	@Override
	public String getThumbUrl(String effid) {
		return null;
	}

	@Override
	protected int getPickKind() {
		return 0;
	}

	@Override
	public void onPhotoReady() {

	}

	@Override
	public String getMaskUrl() {
		return null;
	}

	@Override
	public void onResult(int requestcode, int resultcode, Intent data) {

	}

	@Override
	protected void onVideoStatusChanged(boolean force_video) {

	}

	@Override
	protected void onPreviewShown() {

	}
}
