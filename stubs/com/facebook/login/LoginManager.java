/*
 * Stand-in for the Facebook SDK (login: nobody signs in unless a caller named the user through setSignedInUser; that user grants what is asked, less what a caller says is declined, and becomes the current token; a sign-in service that can't be had here).
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager sInstance = new LoginManager();
    private static AccessToken sSignedInUser;
    private static Collection<String> sDeclined = java.util.Collections.emptySet();
    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return sInstance;
    }

    /** Who signs in when the login dialog opens; null: nobody, the dialog is cancelled. */
    public static void setSignedInUser(AccessToken user) {
        sSignedInUser = user;
    }

    /** The permissions that user declines when asked; none unless a caller names them. */
    public static void setDeclinedPermissions(Collection<String> declined) {
        sDeclined = declined;
    }

    /**
     * The callback manager is ignored; Facebook routes the login result through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /**
     * No dialog opens; the activity is ignored.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    private void logIn(final Collection<String> permissions) {
        android.util.Log.d("LoginManager", "asks for " + permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken user = sSignedInUser;
                if (user == null) {
                    mCallback.onCancel();
                    return;
                }
                java.util.List<String> accepted = new java.util.ArrayList<String>(permissions);
                accepted.removeAll(sDeclined);
                AccessToken granted = user.withPermissions(accepted);
                sSignedInUser = granted;
                AccessToken.setCurrentAccessToken(granted);
                mCallback.onSuccess(new LoginResult(granted));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
