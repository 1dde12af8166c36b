package com.dg.gtd.vp.dropbox.v2;

import android.support.v7.app.AppCompatActivity;

import com.dg.gtd.vp.dropbox.DropboxProvider;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;

/**
 * A screen that works on the user's Dropbox. On resume it takes the stored access token, or the
 * one the sign-in has just handed back, which it stores; with a token it makes the client and
 * loads its data.
 */
public abstract class DropboxActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        String accessToken = DropboxProvider.getAccessToken(getApplicationContext());
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                DropboxProvider.saveAccessToken(getApplicationContext(), accessToken);
                // The sign-in's answer is taken once, so that an unlinked token doesn't come back.
                AuthActivity.result = null;
            }
        }
        if (accessToken != null) {
            DropboxClientFactory.init(accessToken);
            loadData();
        }
    }

    protected abstract void loadData();
}
