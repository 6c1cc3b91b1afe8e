/*
 * Shows a paged list of users in a RecyclerView inside a pull-to-refresh container. Subclasses
 * supply the adapter and the raw fetch for each page. The inner adapter parses each page, stores
 * every user in the shared CommunityFragment.userCache and keeps only the ids as list items;
 * binding looks each id back up in that cache. A swipe or the refresh button replaces the adapter
 * through resetAdapter, which releases the old one first. The empty and error runnables are given
 * to each adapter and switch the empty view and refresh button when a load ends.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.net.InternetUtils;
import com.obvotra.components.net.ServerManager;
import com.obvotra.components.utils.Utils;

public abstract class AbstractUserListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

  private SwipeRefreshLayout swipeContainer;
  /**
   * Replaced on every reset, and the previous instance is released first; onDestroy releases
   * whichever one is current.
   */
  protected UserListAdapter adapter;
  private View refreshButtonLayout;

  protected View emptyView;
  protected View waitProgress;

  protected RecyclerView list;

  private CustomDialog progressDialog;

  /**
   * Items are boxed user ids, not user objects, and bindUser hides any row whose id has no
   * userCache entry.
   */
  protected class UserListAdapter extends PagedRecyclerAdapter {

    private LayoutInflater inflater;
    /**
     * True makes loadPage bypass the response cache and overwrite cached users; false accepts a
     * ten-minute TTL and keeps users that are already cached.
     */
    private boolean refresh;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindUser((UserViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
      return createUserViewHolder(group, viewType);
    }

    public UserListAdapter(Activity activity, Runnable emptyAdapterTask, Runnable errorAdapterTask,
        View waitProgress, boolean refresh) {
      super(activity, emptyAdapterTask, errorAdapterTask, waitProgress);
      inflater = LayoutInflater.from(activity);
      this.refresh = refresh;
      // The progress view becomes visible as soon as an adapter is built, so every reset starts
      // with it showing.
      if (waitProgress != null) waitProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void release() {
      inflater = null;
      super.release();
    }

    @Override
    protected List<Object> loadPage(int currentPage) {
      // A detached fragment returns null to PagedRecyclerAdapter instead of a list, and no fetch
      // is made.
      if (AbstractUserListFragment.this.getActivity() == null) {
        return null;
      }

      Long ttl;
      if (refresh) {
        ttl = CommunityFragment.NO_TTL;
      } else {
        ttl = CommunityFragment.TEN_MINUTES_TTL;
      }

      // fetchUsers receives the page number together with the TTL chosen above.
      String response = fetchUsers(currentPage, ttl);

      Utils.logDebug("UserListFragmentAbs", "response following user: " + response);

      // A null parse result leaves list empty, so an unparsable response yields an empty page
      // rather than null.
      List<CommunityModels.User> user_list = CommunityFragment.parseUserList(response);
      List<Object> list = new LinkedList<>();

      if (user_list != null) {
        // In the cached path a user already in the cache keeps its cached object and only the id
        // is added, while an unseen user is stored. Example: page [5, 7] with 5 already cached
        // stores only 7 and returns [5, 7].
        if (!refresh) {
          for (int i = 0; i < user_list.size(); i++) {
            CommunityModels.User user = user_list.get(i);
            if (CommunityFragment.userCache.containsKey(user.id)) {
              CommunityModels.User new_user = CommunityFragment.userCache.get(user.id);
              list.add(new_user.id);
            } else {
              list.add(user.id);
              CommunityFragment.userCache.put(user.id, user);
            }
          }
        } else {
          // In the refresh path each non-null user overwrites its cache entry, so rows show the
          // latest following flag and image; null users are skipped.
          for (int i = 0; i < user_list.size(); i++) {
            CommunityModels.User user = user_list.get(i);
            if (user != null) {
              if (CommunityFragment.userCache != null) {
                CommunityFragment.userCache.remove(Integer.valueOf(user.id));
                CommunityFragment.userCache.put(user.id, user);

                // The signed-in user's record is also stored under key -1.
                if (ProfileFragment.sharedProfile != null &&
                ProfileFragment.sharedProfile.id == user.id)
                  CommunityFragment.userCache.put(-1, user);
              }

              list.add(user.id);
            }
          }
        }
      }
      return list;
    }

    @Override
    protected void onFirstPageLoaded() {
    }

    public UserViewHolder createUserViewHolder(ViewGroup parent, int viewType) {
      View v = inflater.inflate(R.layout.activitylistview, parent, false);

      UserViewHolder vh = new UserViewHolder(v);
      vh.cardView = (CardView) v.findViewById(R.id.activity_card_view);
      vh.avatar = (ImageView) v.findViewById(R.id.user_avatar);
      vh.text = (TextView) v.findViewById(R.id.text_activity);
      vh.recipientImage = (ImageView) v.findViewById(R.id.recipient_image);
      return vh;
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
      CardView cardView;
      TextView text;
      ImageView avatar;
      ImageView recipientImage;

      public UserViewHolder(View itemView) {
        super(itemView);
      }
    }

    public void bindUser(UserViewHolder holder, final int position) {

      // Binding the last row asks for the next page. For example, with 10 items, binding position
      // 9 calls startLoading.
      if (position >= getItemCount() - 1) startLoading();

      // Any bound row means the list has content, so the empty view is hidden.
      if (emptyView != null) emptyView.setVisibility(View.GONE);

      // A missing cache entry leaves user null, so the first dereference throws and the catch
      // hides the card instead of drawing a partial row.
      try {
        final Integer id = (Integer) getItem(position);
        final CommunityModels.User user = CommunityFragment.userCache.get(id);

        Utils.logDebug("UserListFragmentAbs", "user.id: " + user.id);
        Utils.logDebug("UserListFragmentAbs", "user.followings: " + user.following);

        holder.cardView.setVisibility(View.VISIBLE);
        holder.text.setText(user.username);

        CommunityFragment.loadProfileAvatar(AbstractUserListFragment.this.getContext(), user.image, user.updatedAt,
            holder.avatar, false);

        holder.avatar.setVisibility(View.VISIBLE);

        Utils.logDebug("UserListFragmentAbs", "user.username: " + user.username);
        Utils.logDebug("UserListFragmentAbs", "user.following: " + user.following);

        // The signed-in user's own row gets an invisible button, which keeps its space in the
        // layout but offers no follow action on oneself.
        if (CommunityFragment.isAuthenticated(AbstractUserListFragment.this.getContext()) &&
            ProfileFragment.sharedProfile != null && user.id == ProfileFragment.sharedProfile.id) {
          holder.recipientImage.setVisibility(View.INVISIBLE);
        } else {
          holder.recipientImage.setVisibility(View.VISIBLE);
          // A green check marks a followed user and its click asks to unfollow; a blue check
          // follows. Both pass the same runnable as success and failure callbacks, so the list is
          // redrawn whatever the outcome.
          if (user.following) {
            holder.recipientImage.setImageResource(R.drawable.green_check);
            holder.recipientImage.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Stops the parent views from intercepting this touch, so the tap is not taken
                // over as a scroll or swipe.
                list.requestDisallowInterceptTouchEvent(true);
                Runnable run = new Runnable() {
                  @Override
                  public void run() {
                    UserListAdapter.this.notifyDataSetChanged();
                  }
                };
                CommunityFragment.confirmUnfollow(AbstractUserListFragment.this.getActivity(), user.id, run, run);
              }
            });
          } else {
            holder.recipientImage.setImageResource(R.drawable.blue_check);
            holder.recipientImage.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                list.requestDisallowInterceptTouchEvent(true);
                Runnable run = new Runnable() {
                  @Override
                  public void run() {
                    UserListAdapter.this.notifyDataSetChanged();
                  }
                };
                CommunityFragment.followUser(AbstractUserListFragment.this.getActivity(), user.id, run, run);
              }
            });
          }
        }
      } catch (Exception e) {
        holder.cardView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Posted to the UI thread by reloadTask when there is no connection; the dialog is kept so
   * onPause can dismiss it.
   */
  private Runnable showDialogTask = new Runnable() {
    public void run() {
      if (getActivity() != null) {
        progressDialog = InternetUtils.showNoInternetDialog(getActivity());
      }
    }
  };

  /**
   * Runs on its own thread, started by the refresh button. ensureAssetsServer is called off the UI
   * thread and the adapter reset is posted back to it. If the fragment detaches, getActivity()
   * returns null and the resulting NullPointerException is caught and logged.
   */
  private Runnable reloadTask = new Runnable() {
    public void run() {
      try {
        ServerManager.ensureAssetsServer(getActivity());
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Rebuilds with refresh true, starts loading the first page, then clears the empty
            // view and retry button.
            resetAdapter(true);
            if (adapter != null) adapter.startLoading();
            hideLoadingViews();
          }
        });
        if (!InternetUtils.isInternetConnected(getActivity())) getActivity().runOnUiThread(showDialogTask);
      } catch (NullPointerException npe) {
        Utils.logException(npe);
      }
    }
  };

  /**
   * Passed to each adapter as its empty callback. The swipe spinner is stopped in every case, and
   * the empty view is shown only when there is no adapter or it has no rows.
   */
  protected Runnable emptyAdapterTask = new Runnable() {
    public void run() {
      Utils.logDebug("UserListFragmentAbs", "emptyAdapter");
      if (swipeContainer != null) swipeContainer.setRefreshing(false);

      if (emptyView != null) {
        if ((adapter == null) || (adapter.getItemCount() == 0)) {
          Utils.logDebug("UserListFragmentAbs", "showRefresh");
          emptyView.setVisibility(View.VISIBLE);
        } else emptyView.setVisibility(View.GONE);
      }
    }
  };

  /**
   * Passed to each adapter as its error callback; the refresh button it reveals starts reloadTask
   * when clicked.
   */
  protected Runnable errorAdapterTask = new Runnable() {
    public void run() {
      Utils.logDebug("UserListFragmentAbs", "errorAdapter");
      if (swipeContainer != null) swipeContainer.setRefreshing(false);

      if (refreshButtonLayout != null) {
        Utils.logDebug("UserListFragmentAbs", "showRefresh");
        refreshButtonLayout.setVisibility(View.VISIBLE);
      }
    }
  };

  @Override
  public void onPause() {
    // Dismisses the no-internet dialog so it does not stay up after the fragment is paused.
    if (progressDialog != null) progressDialog.dismiss();
    super.onPause();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Utils.logDebug("UserListFragmentAbs", "onCreateView");
    View v =  inflater.inflate(R.layout.tab_activity, container, false);

    refreshButtonLayout = v.findViewById(R.id.refresh_layout);
    refreshButtonLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utils.logDebug("UserListFragmentAbs", "REFRESH BUTTON");
        new Thread(reloadTask).start();
      }
    });

    swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
    // Setup refresh listener which triggers new data loading
    swipeContainer.setOnRefreshListener(this);
    // Configure the refreshing colors
    swipeContainer.setColorSchemeResources(R.color.refresh_color,
        R.color.refresh_color_2,
        R.color.refresh_color_3,
        R.color.refresh_color_4);


    waitProgress = v.findViewById(R.id.wait_progress);

    emptyView = v.findViewById(R.id.adapter_empty);

    list = (RecyclerView) v.findViewById(R.id.list_activity);
    // Rows never change the RecyclerView's size, which lets it skip relayout when the adapter
    // contents change.
    list.setHasFixedSize(true);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    list.setLayoutManager(layoutManager);

    return v;
  }

  @Override
  public void onRefresh() {
    refreshData(true);
  }

  /**
   * Public so callers can rebuild with a chosen flag; the swipe gesture always passes true.
   */
  public void refreshData(boolean refresh) {
    Utils.logDebug("UserListFragmentAbs", "onRefresh");

    // The spinner is stopped at once because the new adapter's constructor shows waitProgress
    // instead.
    if (swipeContainer != null) swipeContainer.setRefreshing(false);

    hideLoadingViews();

    resetAdapter(refresh);

    // The adapter is created before refresh is called; nothing is reloaded when the fragment is
    // detached, because resetAdapter then leaves the field as it was.
    if (adapter != null) adapter.refresh();
  }

  private void hideLoadingViews() {
    if (refreshButtonLayout != null) refreshButtonLayout.setVisibility(View.GONE);

    Utils.logDebug("UserListFragmentAbs", "adapter_empty outside");
    if (emptyView != null) {
      Utils.logDebug("UserListFragmentAbs", "adapter_empty is gone");
      emptyView.setVisibility(View.GONE);
    }
  }

  /**
   * Does nothing when detached. Otherwise it releases the old adapter before installing the new
   * one in the list.
   */
  private void resetAdapter(boolean refresh) {
    if (getActivity() != null) {
      Utils.logDebug("UserListFragmentAbs", "cleanAdapter");
      if (adapter != null) adapter.release();
      adapter = createAdapter(refresh);

      list.setAdapter(adapter);
      list.invalidate();
    }
  }

  @Override
  public void onDestroy() {
    if (adapter != null) {
      adapter.release();
    }
    swipeContainer = null;
    super.onDestroy();
  }

  /**
   * Called by resetAdapter; the flag given here decides the returned adapter's TTL and caching
   * behaviour in loadPage.
   */
  protected abstract UserListAdapter createAdapter(boolean refresh);

  /**
   * Returns the raw response for one page, which loadPage passes to
   * CommunityFragment.parseUserList. ttl is NO_TTL or TEN_MINUTES_TTL.
   */
  protected abstract String fetchUsers(int page, long ttl);
}
