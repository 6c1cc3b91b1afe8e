/*
 * Builds its form in code: username, masked password, a sign-in button and a hidden error line.
 * The button passes both fields to signIn. signIn posts them as an OAuth-style password grant on a
 * background thread, parses the reply into an AuthToken, and decides the outcome back on the UI
 * thread. onCreate sets the result to RESULT_CANCELED first, so leaving by back reports a
 * cancellation. Only a reply that carries an access token replaces that result.
 */
package com.obvotra.components.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.net.HttpUtils;
import com.obvotra.components.net.NameValuePair;
import com.obvotra.components.net.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in screen that CommunityFragment.requestAccessCode opens (request 101): the username
 * and password go to the community server's token endpoint; on success it returns RESULT_OK with
 * the extras it was given (request_code among them) and the token as JSON in "token", which
 * CommunityFragment.verifyAuthenticationResult keeps.
 */
public class SignInActivity extends AppCompatActivity {

    /**
     * These views are kept as fields because signIn and its UI-thread callback read or change them
     * after onCreate has returned.
     */
    private EditText username;
    private EditText password;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, used as padding on every side of the form. On a density 2.0
        // screen it is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        username = new EditText(this);
        username.setHint(AppResources.StringRes.username_hint);
        username.setInputType(InputType.TYPE_CLASS_TEXT);
        password = new EditText(this);
        password.setHint(AppResources.StringRes.password);
        // The password variation hides the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        error = new TextView(this);
        error.setVisibility(View.GONE);
        Button signIn = new Button(this);
        signIn.setText(AppResources.StringRes.sign_in);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(username.getText().toString(), password.getText().toString());
            }
        });
        layout.addView(username);
        layout.addView(password);
        layout.addView(signIn);
        layout.addView(error);
        setContentView(layout);
        setTitle(AppResources.StringRes.sign_in);
        setResult(RESULT_CANCELED);
    }

    private void signIn(final String user, final String pass) {
        // Any message from an earlier failed attempt is hidden at the start of each try. It comes
        // back only if this attempt fails too.
        error.setVisibility(View.GONE);
        // The HTTP post runs off the main thread, because Android refuses network calls there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair("grant_type", "password"));
                params.add(new NameValuePair("username", user));
                params.add(new NameValuePair("password", pass));
                Response r = HttpUtils.post(CommunityFragment.tokenUrl(CommunityFragment.getServerUrl(SignInActivity.this)),
                        params, null, null, false);
                // When there is no response, json is null. The check below treats a null token, or
                // one without an access token, as a failed sign-in.
                final String json = r == null ? null : r.getContent();
                final CommunityModels.AuthToken token = CommunityFragment.parseJson(CommunityModels.AuthToken.class, json);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (token != null && token.accessToken != null) {
                            Intent data = new Intent();
                            // The incoming extras are copied first, so "token" overwrites any
                            // extra of the same name that the caller passed in.
                            if (getIntent().getExtras() != null) data.putExtras(getIntent().getExtras());
                            // The raw JSON text is returned, not the parsed AuthToken.
                            data.putExtra("token", json);
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            // Both fields keep their text, so the user can correct them and tap
                            // sign-in again.
                            error.setText(AppResources.StringRes.error_sign_in);
                            error.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }
}
