// Stand-in for Facebook's ShareDialog. The service's share screen is not rebuilt: show starts it
// for a result (an Intent with ACTION_SHARE that nothing here answers), and its answer, handed to
// CallbackManager.onActivityResult, ends the share.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * Shares content through the service's share screen, started from a fragment.
 */
public final class ShareDialog {

    public enum Mode {
        AUTOMATIC
    }

    /**
     * The action of the service's share screen.
     */
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";

    /**
     * The request code the share screen is started with.
     */
    public static final int REQUEST_CODE = 0xface + 1;

    /**
     * Extras of the started screen: the content's place id, hashtag and link (each may be
     * missing).
     */
    public static final String EXTRA_PLACE_ID = "com.facebook.share.PLACE_ID";
    public static final String EXTRA_HASHTAG = "com.facebook.share.HASHTAG";
    public static final String EXTRA_CONTENT_URL = "com.facebook.share.CONTENT_URL";

    private final Fragment fragment;

    public ShareDialog(final Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The callback hears the answer to the next share: onSuccess for RESULT_OK, onCancel
     * otherwise.
     */
    public void registerCallback(final CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(final int resultCode, final Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result());
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * Starts the service's share screen from the fragment; its answer comes back to the
     * fragment's onActivityResult with REQUEST_CODE.
     */
    public void show(final ShareLinkContent content, final Mode mode) {
        final Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra(EXTRA_PLACE_ID, content.getPlaceId());
        if (content.getShareHashtag() != null) {
            intent.putExtra(EXTRA_HASHTAG, content.getShareHashtag().getHashtag());
        }
        if (content.getContentUrl() != null) {
            intent.putExtra(EXTRA_CONTENT_URL, content.getContentUrl().toString());
        }
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }
}
