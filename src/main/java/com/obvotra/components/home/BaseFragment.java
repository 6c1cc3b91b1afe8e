/*
 * Gives subclasses no-op defaults for the enable, menu, effect and progress callbacks, to be
 * overridden as needed. It also detaches the shared progress thread on back press and, when
 * AppConfig.watchLeaks is on, hands the destroyed fragment to LeakCanary.
 */
package com.obvotra.components.home;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.obvotra.components.activities.MLApplication;
import com.obvotra.components.activities.ProgressBackgroundThread;
import com.obvotra.components.adapters.DrawerItem;
import com.obvotra.components.utils.AppConfig;

import io.zentevan.opengl.ProgressBackgroundInterface;

import java.util.List;

public abstract class BaseFragment extends Fragment implements ProgressBackgroundInterface {

	@Deprecated
	private boolean startingFromWeb = false;

	@Deprecated
	public boolean getStartingFromWeb() {
		return startingFromWeb;
	}

	@Deprecated
	public void setStartingFromWeb(boolean startingFromWeb) {
		this.startingFromWeb = startingFromWeb;
	}

	public void setEnabled(boolean enabled) {
		// Do nothing by default
	}

	public void updateMenu(Menu menu, boolean fullyFetched) {
		// Do nothing by default
	}

	public void onEffectChanged(Context context, String sid) {

	}

	public void onPrepare() {

	}

	/**
	 * Detaches the shared ProgressBackgroundThread only when it is attached to this fragment's
	 * activity, then returns false.
	 */
	public boolean handleBackPressed(List<DrawerItem> items) {

		ProgressBackgroundThread progress = ProgressBackgroundThread.getInstance();
		if (progress != null && progress.getActivity() != null && progress.getActivity().equals(getActivity())) {
			progress.attach((Activity) null);
		}

		return false;
	}

	public boolean isFreeCategory() {
		return false;
	}

	public boolean isPremiumCategory() {
		return false;
	}

	@Override
	public void onError(int error_code, String detail) {
	}

	@Override
	public void onCreateProcess(boolean is_retry_creation) {

	}

	@Override
	public void onStartProcess() {

	}

	@Override
	public void onUploaded(String movie_url, int result) {

	}

	@Override
	public void onProgress(boolean is_uploading, int progress) {
	}

	@Override
	public void onDone(String movie_url, String msg) {
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// watch runs after super.onDestroy, so the fragment is already destroyed when LeakCanary
		// starts tracking it.
		if(AppConfig.watchLeaks) {
			com.squareup.leakcanary.RefWatcher refWatcher = MLApplication.getRefWatcher(getActivity());
			refWatcher.watch(this);
		}
	}
}
