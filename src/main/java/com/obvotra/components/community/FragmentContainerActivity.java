/*
 * Hosts a single fragment in a screen with an up button and a title supplied by the subclass.
 * Intent extras become the fragment's arguments. Back navigation, whether by key or by the up
 * button, always ends with RESULT_OK and the starting intent. Activity results are passed to the
 * hosted fragment before the default handling.
 */
package com.obvotra.components.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.obvotra.components.AppResources;
import com.obvotra.components.activities.MLActivity;
import com.obvotra.components.utils.Utils;

public abstract class FragmentContainerActivity extends MLActivity {

    /**
     * This field is assigned only in onCreate, and onActivityResult relies on it being set.
     */
    protected Fragment fragment;

    protected abstract String getContainerTitle();

    protected abstract Fragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutRes.fragment_container);

        Utils.setupActionBar(this, getContainerTitle(), 0);
        try {
            // If the activity has no support action bar, the resulting NullPointerException is
            // only logged and the screen opens without an up arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Utils.logException(e);
        }

        // After a configuration change, the fragment manager has already restored the fragment
        // into the container. Creating a new one only when none is found avoids stacking a second
        // copy.
        fragment = getSupportFragmentManager().findFragmentById(AppResources.IdRes.fragment_container);
        if (fragment == null) {
            fragment = createFragment();
            // The intent extras become the fragment arguments, which is how fragments such as
            // FollowedFollowingFragment receive profile_id, profile_server and activity_mode.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(AppResources.IdRes.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The caller receives RESULT_OK together with the intent that started this screen, with
        // its extras, whenever the user leaves.
        setResult(RESULT_OK, getIntent());
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean run = false;
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, so it returns the same result as the back
            // key.
            case android.R.id.home:
                Utils.logDebug("FragmentContainerAbs", "onBackPressed");
                onBackPressed();
                run = true;
                break;
            default:
                run = super.onOptionsItemSelected(item);
                break;
        }
        return run;
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        Utils.logDebug("FragmentContainerAbs",
                "request code " + requestCode + " result " + result + " data " + data  + " currentFragment " + fragment);

        // The hosted fragment sees the result first, then the activity's default handling runs.
        fragment.onActivityResult(requestCode, result, data);
        super.onActivityResult(requestCode, result, data);
    }
}
