/*
 * Stand-in for the Facebook SDK (callback manager: results arrive straight from the stand-in, none through activity results; a sign-in service that can't be had here).
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Never handles a result, unlike Facebook's.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
