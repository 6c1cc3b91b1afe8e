/*
 * Shows a paged list of creations in a ListView backed by CreationListAdapter, in explore or
 * follow mode, with pull-to-refresh and a retry button. onCreate reads the url, mode and
 * empty-state texts from the fragment arguments, and onCreateView and reloadAdapter use them. Each
 * refresh path hides the empty and retry views, releases the old adapter, builds a new one with
 * refresh true and calls reload. The adapter reports back through emptyAdapterTask and
 * errorAdapterTask. The lifecycle callbacks save and restore the scroll position, and detach the
 * activity from the adapter on pause and reattach it on resume.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.net.InternetUtils;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

public class ExploreFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        CommunityModels.Completable, CommunityModels.SignInListener {
  private String url;

  /**
   * Null when the arguments are missing or mode is neither 0 nor 1. onResume then skips all
   * refresh logic, and onCreateView leaves the default empty texts unset.
   */
  private CreationListAdapter.ListMode mode;

  private SwipeRefreshLayout swipeContainer;
  private CreationListAdapter adapter;

  private CustomDialog progressDialog;

  private View emptyView;
  private View refreshButtonLayout;
  private View waitProgress;

  private Handler handler = new Handler();

  private ListView listView;
  /**
   * Saved in onPause and onConfigurationChanged, and reapplied in onCreateView and after a
   * configuration change.
   */
  private int firstVisiblePosition;

  private String emptyTitle;

  private String emptyDescription;

  /**
   * Records the scroll position before the superclass handles the change, then reapplies it 250 ms
   * later. The delayed task returns early if the fragment is no longer attached.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    if (listView != null) {
      firstVisiblePosition = listView.getFirstVisiblePosition();
    }
    Utils.logDebug("TabExplore", "firstVisiblePosition: " + firstVisiblePosition);
    super.onConfigurationChanged(newConfig);
    if (listView != null) listView.clearFocus();

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (listView != null) {
              Utils.logDebug("TabExplore", "firstVisiblePosition count: " + listView.getCount());
              listView.setSelection(firstVisiblePosition);
              listView.invalidate();
              Utils.logDebug("TabExplore", "firstVisiblePosition handler: " + firstVisiblePosition);
            }
          }
        });
      }
    }, 250);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = this.getArguments();
    if (bundle != null) {
      url = bundle.getString("url");

      // Bundle.getInt returns 0 for a missing key, so arguments without a mode open in explore
      // mode.
      int int_mode = bundle.getInt("mode");
      if (int_mode == 0) {
        mode = CreationListAdapter.ListMode.mode_explore;
      } else if (int_mode == 1) {
        mode = CreationListAdapter.ListMode.mode_follow;
      }

      emptyTitle = bundle.getString("empty_title");
      emptyDescription = bundle.getString("empty_description");

    }

    Utils.logDebug("onCreate", "bundle: " + bundle);
    Utils.logDebug("onCreate", "mode: " + mode);
    Utils.logDebug("onCreate", "empty_title: " + emptyTitle);
    Utils.logDebug("onCreate", "empty_description: " + emptyDescription);

    Utils.logDebug("TabExplore", "onCreate");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Utils.logDebug("TabExplore", "onCreateView");
    final View view = inflater.inflate(R.layout.tab_explore, container, false);

    swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
    // Setup refresh listener which triggers new data loading
    swipeContainer.setOnRefreshListener(this);
    // Configure the refreshing colors
    swipeContainer.setColorSchemeResources(R.color.refresh_color,
        R.color.refresh_color_2,
        R.color.refresh_color_3,
        R.color.refresh_color_4);

    waitProgress = view.findViewById(R.id.wait_progress);

    emptyView = view.findViewById(R.id.adapter_empty);

    // Texts from the arguments take precedence. If either one is supplied, only the supplied texts
    // are shown and the other view is hidden; if neither is, the mode picks string resources.
    if (emptyDescription != null || emptyTitle != null) {
      if (emptyTitle != null) {
        view.findViewById(R.id.adapter_empty_title).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.adapter_empty_title)).setText(emptyTitle);
      } else {
        view.findViewById(R.id.adapter_empty_title).setVisibility(View.GONE);
      }
      if (emptyDescription != null) {
        view.findViewById(R.id.adapter_empty_description).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.adapter_empty_description)).setText(emptyDescription);
      } else {
        view.findViewById(R.id.adapter_empty_description).setVisibility(View.GONE);
      }
    } else {
      view.findViewById(R.id.adapter_empty_title).setVisibility(View.VISIBLE);
      view.findViewById(R.id.adapter_empty_description).setVisibility(View.VISIBLE);
      if (mode == CreationListAdapter.ListMode.mode_explore) {
        ((TextView) view.findViewById(R.id.adapter_empty_title)).setText(R.string.explore_adapter_title);
        ((TextView) view.findViewById(R.id.adapter_empty_description)).setText(R.string.explore_adapter_description);
      } else if (mode == CreationListAdapter.ListMode.mode_follow) {
        ((TextView) view.findViewById(R.id.adapter_empty_title)).setText(R.string.follow_adapter_title);
        ((TextView) view.findViewById(R.id.adapter_empty_description)).setText(R.string.follow_adapter_description);
      }
    }

    refreshButtonLayout = view.findViewById(R.id.refresh_layout);
    refreshButtonLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utils.logDebug("TabExplore", "REFRESH BUTTON");
        new Thread(reloadTask).start();
      }
    });

    listView = (ListView) view.findViewById(R.id.userscreations_listview);
    // On sdkVersion 10 or below the list clips to its padding; on newer versions rows may scroll
    // into the padding area.
    if (AppConfig.sdkVersion <= 10) {
      listView.setClipToPadding(true);
    } else {
      listView.setClipToPadding(false);
    }

    Utils.logInfo("TabExplore", "firstVisiblePosition create: " + firstVisiblePosition);
    listView.setSelection(firstVisiblePosition);

    // The first adapter is built with refresh false, and reload runs only if it starts empty, so
    // an adapter that already has rows is not reloaded here.
    reloadAdapter(false);

    if (adapter != null) {
      if (adapter.isEmpty()) {
        adapter.reload();
      }
    }
    return view;
  }

  private void hideEmptyViews() {
    if (emptyView != null) emptyView.setVisibility(View.GONE);
    if (refreshButtonLayout != null) refreshButtonLayout.setVisibility(View.GONE);
  }

  /**
   * The old adapter is released even when the fragment is detached and no replacement can be
   * built.
   */
  private void reloadAdapter(boolean refresh) {
    Utils.logDebug("TabExplore", "clearAdapter");
    if (adapter != null) adapter.release();

    if (this.getActivity() != null) {
      adapter = new CreationListAdapter(this.getActivity(), null, url, emptyAdapterTask, errorAdapterTask, mode,
          waitProgress, handler, refresh);
      if (listView != null) {
        listView.setAdapter(adapter);
        listView.invalidate();
      }
    }
  }

  @Override
  public void onResume() {
    // Only the two known modes run the cache check, and follow mode first refreshes if the follow
    // state has changed. A non-empty creationCache reattaches the activity to the existing adapter
    // and redraws; an empty or null cache calls onRefresh.
    if (mode == CreationListAdapter.ListMode.mode_explore) {
      Utils.logDebug("ActivityCicle", "onResume TabExplore");
    } else if (mode == CreationListAdapter.ListMode.mode_follow) {
      Utils.logDebug("ActivityCicle", "onResume TabFollowing");
      refreshIfFollowing();
    } else {
      super.onResume();
      return;
    }

    if (CommunityFragment.creationCache != null && !CommunityFragment.creationCache.isEmpty()) {
      Utils.logDebug("TabExplore", "all_creations != null");
      if (adapter != null) {
        adapter.setActivity(this.getActivity());
        adapter.notifyDataSetChanged();
      }
    } else {
      Utils.logDebug("TabExplore", "all_creations == null");
      onRefresh();
    }

    super.onResume();
  }

  @Override
  public void onComplete() {
    if (adapter != null) adapter.notifyDataSetChanged();
  }

  @Override
  public void onPause() {
    if (mode == CreationListAdapter.ListMode.mode_explore) {
      Utils.logDebug("ActivityCicle", "onPause TabExplore");
    } else {
      Utils.logDebug("ActivityCicle", "onPause TabFollowing");
    }

    Utils.logDebug("TabExplore", "firstVisiblePosition pause: " + firstVisiblePosition);

    if (listView != null) {
      firstVisiblePosition = listView.getFirstVisiblePosition();
    }

    // Keeps the no-internet dialog from staying up after the pause.
    if (progressDialog != null) progressDialog.dismiss();

    if (adapter != null) {
      // The adapter holds no activity while paused; onResume sets it again before redrawing.
      adapter.pause();
      adapter.setActivity(null);
    }

    // A pending like task is removed from the handler queue and posted again, so it runs on the
    // next loop pass instead of waiting for its original delay.
    if (CommunityFragment.pendingLikeRunnable != null) {
      handler.removeCallbacks(CommunityFragment.pendingLikeRunnable);
      handler.post(CommunityFragment.pendingLikeRunnable);
    }
    super.onPause();
  }

  @Override
  public void onDestroy() {
    Utils.logDebug("TabExplore", "onDestroy");
    // View references and the handler are cleared only after the adapter has been released.
    if (adapter != null) adapter.release();
    swipeContainer = null;
    refreshButtonLayout = null;
    emptyView = null;
    waitProgress = null;
    listView = null;
    progressDialog = null;
    handler = null;
    super.onDestroy();
  }

  /**
   * Reached from the swipe gesture, onResume, onActivityResult and onSignedIn. It always rebuilds
   * the adapter with refresh true.
   */
  @Override
  public synchronized void onRefresh() {
    Utils.logDebug("TabExplore", "onRefresh");

    hideEmptyViews();

    if (swipeContainer != null) swipeContainer.setRefreshing(false);

    reloadAdapter(true);

    if (adapter != null) adapter.reload();
    else Utils.logError("TabExplore", "ADAPTER IS NULL");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Utils.logDebug("TabExplore", "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode
        + ", data: " + data);

    // For request 109 with RESULT_OK, a true "dirty" extra rebuilds the list; otherwise the list
    // is only redrawn.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case 109:
          if (data != null && data.getBooleanExtra("dirty", false)) onRefresh();
          else onComplete();
          break;
      }
    }

    // Whatever the result, onRefresh also runs whenever the wait progress view is still visible.
    if (waitProgress != null && waitProgress.getVisibility() == View.VISIBLE) onRefresh();
  }

  /**
   * Started on a new thread by the retry button. ensureAssetsServer runs on that thread, the
   * adapter rebuild is posted to the UI thread, and a failed connection check posts the dialog. A
   * NullPointerException from the fragment detaching partway through is caught and logged.
   */
  private Runnable reloadTask = new Runnable() {
    public void run() {
      try {
        if (getActivity() != null) {
          ServerManager.ensureAssetsServer(getActivity());
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              hideEmptyViews();
              reloadAdapter(true);
              if (adapter != null) adapter.reload();
            }
          });
          if (!InternetUtils.isInternetConnected(getActivity())) getActivity().runOnUiThread(showDialogTask);
        }
      } catch (NullPointerException npe) {
        Utils.logException(npe);
      }
    }
  };

  /**
   * Acts only in follow mode. The shared followChanged flag is cleared before the refresh, so
   * later checks do nothing until it is set again.
   */
  public void refreshIfFollowing() {
    if (mode == CreationListAdapter.ListMode.mode_follow && CommunityFragment.followChanged) {
      CommunityFragment.followChanged = false;
      onRefresh();
    }
  }

  /**
   * Unlike the other tasks it does not check for a detached activity; it is posted only after
   * reloadTask has checked getActivity().
   */
  private Runnable showDialogTask = new Runnable() {
    public void run() {
      progressDialog = InternetUtils.showNoInternetDialog(getActivity());
    }
  };

  /**
   * Passed to each adapter as its empty callback. The spinner is stopped in every case, and the
   * empty view is shown only when there is no adapter or it has no rows.
   */
  private Runnable emptyAdapterTask = new Runnable() {
    public void run() {
      Utils.logDebug("TabExplore", "emptyAdapter");
      if (swipeContainer != null) swipeContainer.setRefreshing(false);

      if (emptyView != null) {
        if ((adapter == null) || (adapter.isEmpty())) {
          Utils.logDebug("TabExplore", "showRefresh");
          emptyView.setVisibility(View.VISIBLE);
        } else emptyView.setVisibility(View.GONE);
      }
    }
  };

  /**
   * Passed to each adapter as its error callback. It releases the adapter and redraws the list,
   * then reveals the retry button, which starts reloadTask when clicked.
   */
  private Runnable errorAdapterTask = new Runnable() {
    public void run() {
      Utils.logDebug("TabExplore", "errorAdapter");
      if (swipeContainer != null) swipeContainer.setRefreshing(false);

      if (adapter != null) {
        adapter.release();
        adapter.notifyDataSetChanged();
      }

      if (refreshButtonLayout != null) {
        Utils.logDebug("TabExplore", "showRefresh");
        refreshButtonLayout.setVisibility(View.VISIBLE);
      }
    }
  };

  @Override
  public void onSignedIn() {
    Utils.logDebug("TabExplore", "notifyAuthentication");
    onRefresh();
  }
}
