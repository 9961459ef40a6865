// Stand-in for Facebook's CallbackManager: routes the result of the service's screen, as the host
// activity or fragment hands it over, to the login or share that started that screen.
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Keeps one result handler per request code.
 */
public final class CallbackManager {

    /**
     * Turns the service's answer into a callback.
     */
    public interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    private final SparseArray<ResultHandler> handlers = new SparseArray<>();

    private CallbackManager() {
    }

    public static final class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * Sets the handler of results for this request code, in place of any earlier one.
     */
    public void registerHandler(final int requestCode, final ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    /**
     * @return false when no login or share of this manager waits for this request code
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final ResultHandler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onActivityResult(resultCode, data);
        return true;
    }
}
