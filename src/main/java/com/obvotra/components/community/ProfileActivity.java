package com.obvotra.components.community;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.obvotra.components.AppResources;
import com.obvotra.components.dialogs.CardDialog;

/**
 * This class holds the Profile screen
 */
public class ProfileActivity extends FragmentContainerActivity implements CardDialog.DialogHost {

    private Dialog cardDialog;

    //android doesn't redraw the dialog to the new position itself
    //so we dismiss the card dialog
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final boolean shouldShowCard = cardDialog !=null;
        if(shouldShowCard)
            cardDialog.dismiss();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected Fragment createFragment() {
        return new ProfileFragment();
    }

    @Override
    protected String getContainerTitle() {

        // Uses the name extra as the title, falling back to the app name when it is absent.
        String title = getIntent().getStringExtra("name");
        if(title==null)
            title = getString(AppResources.StringRes.app_name);

        return title;
    }

    @Override
    public void attach(Dialog cardDialog) {
        this.cardDialog = cardDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {

        // The superclass, last, hands every result to the fragment once; a sign-in result is
        // replayed under the request code it carries.
        if(resultCode == RESULT_OK) {
            if (requestCode == 101) {

                // The hosted fragment must implement CommunityModels.SignInListener, or the cast
                // inside throws ClassCastException.
                CommunityFragment.verifyAuthenticationResult(ProfileActivity.this,
                        new Runnable() {
                            @Override
                            public void run() {
                                ((CommunityModels.SignInListener) fragment).onSignedIn();
                                // forward the original request's result after a short delay
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // -100 is passed when the result carries no request_code.
                                        fragment.onActivityResult(data.getIntExtra("request_code", -100), resultCode, data);
                                    }
                                }, 150);
                            }
                        },
                        null,
                        data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
