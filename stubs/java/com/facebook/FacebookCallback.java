// Stand-in for Facebook's FacebookCallback: the outcome of a login or share.
package com.facebook;

/**
 * Hears how a login or share ended.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
