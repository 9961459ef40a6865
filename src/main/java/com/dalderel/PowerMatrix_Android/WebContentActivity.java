/*
 * Hosts a WebContentFragment and passes on the title resource id and URL from its own intent
 * extras as the fragment's arguments. The fragment reports a close click through its Listener, and
 * this activity turns that into a back press.
 */
package com.dalderel.PowerMatrix_Android;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.dalderel.PowerMatrix_Android.fragments.WebContentFragment;

public class WebContentActivity extends AppCompatActivity implements WebContentFragment.Listener {

    private static final String TAG = "WebContentActivity";

    public static final String TITLE_RES_ARG = "web_content_title_arg";
    public static final String URL_ARG = "web_content_url_arg";

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_content_activity);
        // A recreated activity gets its fragment back from the saved state, without a listener.
        if (savedInstanceState != null) {
            ((WebContentFragment) getSupportFragmentManager().findFragmentById(R.id.web_content_activity_root))
                    .setListener(this);
            return;
        }
        WebContentFragment webContentFragment = new WebContentFragment();
        webContentFragment.setListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle arguments = new Bundle();
            // A missing title extra becomes 0 and a missing URL becomes null. With no intent at
            // all, the fragment gets no arguments.
            arguments.putInt(TITLE_RES_ARG, intent.getIntExtra(TITLE_RES_ARG, 0));
            arguments.putString(URL_ARG, intent.getStringExtra(URL_ARG));
            webContentFragment.setArguments(arguments);
        }
        getSupportFragmentManager().beginTransaction().add(R.id.web_content_activity_root, webContentFragment).commit();
    }

    @Override
    public void onCloseClicked() {
        // Routing close through onBackPressed gives it the same behaviour as the system back
        // button.
        onBackPressed();
    }
}
