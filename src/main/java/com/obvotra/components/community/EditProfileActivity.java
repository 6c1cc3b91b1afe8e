/*
 * Builds its screen in code as a vertical column with a tappable name, a change-password button
 * and a sign-out button. Tapping the name opens the dialog from showEditTextDialog. Its OK first
 * copies the edited text into the name row and then posts the text as "user[name]" to the server's
 * update-user URL. Sign-out returns at once. The back key is held until the profile has been
 * fetched again, and one of the two callbacks passed to that fetch then ends the activity.
 */
package com.obvotra.components.community;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.net.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's profile settings (request 112 of ProfileFragment): the name, a change of
 * password (ChangePasswordActivity) and sign-out. It returns RESULT_OK, with "logout" true when
 * the user signs out; otherwise after ProfileFragment.sharedProfile has been fetched again.
 */
public class EditProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView name = new TextView(this);
        // Converts 16 dp to pixels. On a screen with density 2.0, pad is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        name.setPadding(pad, pad, pad, pad);
        CommunityModels.User me = ProfileFragment.sharedProfile;
        // A missing profile or a missing name leaves the row blank instead of failing on null. The
        // row can still be tapped and edited.
        name.setText(me != null && me.name != null ? me.name : "");
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts from the text the row shows now, which after an earlier save
                // is the edited name, not the name in sharedProfile. The dialog title is empty.
                showEditTextDialog(EditProfileActivity.this, name, "", name.getText().toString(),
                        InputType.TYPE_CLASS_TEXT, new Runnable() {
                            @Override
                            public void run() {
                                // This runs only after OK has copied the edited text into name, so
                                // reading name here gets the new value.
                                List<NameValuePair> params = new ArrayList<NameValuePair>();
                                params.add(new NameValuePair("user[name]", name.getText().toString()));
                                // No callback is passed, so nothing on this screen reacts to the
                                // server's answer. The row keeps the edited text either way.
                                CommunityFragment.postForm(EditProfileActivity.this,
                                        CommunityFragment.updateUserUrl(CommunityFragment.getServerUrl(EditProfileActivity.this)),
                                        params, (Runnable) null);
                            }
                        }).show();
            }
        });
        Button password = new Button(this);
        password.setText(AppResources.StringRes.change_password);
        password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the password screen without asking for a result, so this activity stays
                // underneath and its own result is unaffected.
                startActivity(new Intent(EditProfileActivity.this, ChangePasswordActivity.class));
            }
        });
        Button logout = new Button(this);
        logout.setText(AppResources.StringRes.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out skips the profile refetch that onBackPressed does and ends the activity
                // straight away.
                setResult(RESULT_OK, new Intent().putExtra("logout", true));
                finish();
            }
        });
        layout.addView(name);
        layout.addView(password);
        layout.addView(logout);
        setContentView(layout);
        setTitle(AppResources.StringRes.edit_profile);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the activity stays open until one of the
        // callbacks below finishes it.
        ProfileFragment.getInstanceProfile(this, true, new Runnable() {
            @Override
            public void run() {
                // The first callback reports a normal exit: RESULT_OK with "logout" false.
                setResult(RESULT_OK, new Intent().putExtra("logout", false));
                finish();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The second callback finishes without calling setResult, so the caller receives
                // Android's default RESULT_CANCELED.
                finish();
            }
        }, CommunityFragment.NO_TTL);
    }

    /** A dialog (not yet shown) that edits a text; on OK the target shows it and onSave runs. */
    public static AlertDialog showEditTextDialog(Activity activity, final TextView target, String title, String initial,
                                                 int inputType, final Runnable onSave) {
        // The EditText is the dialog's only content. inputType lets a caller ask for other kinds
        // of entry, such as a masked password.
        final EditText edit = new EditText(activity);
        edit.setInputType(inputType);
        edit.setText(initial);
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // target is updated before onSave runs, so onSave can read the new text
                        // from target. Cancel has no listener, so it only closes the dialog and
                        // leaves target unchanged.
                        target.setText(edit.getText().toString());
                        if (onSave != null) onSave.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
