/*
 * Stand-in for the Facebook SDK (access token; a sign-in service that can't be had here).
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Date mExpires;

    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        mToken = token;
        mUserId = userId;
        mPermissions = new HashSet<String>(permissions);
        mExpires = expires;
    }

    /** The signed-in user's token; nobody is signed in until a caller sets one. */
    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    /**
     * Answers on the main thread with the current token as it is, unlike the real SDK, which asks
     * Facebook's servers and hands back a refreshed token.
     */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sCurrent == null) {
                    callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
                } else {
                    callback.OnTokenRefreshed(sCurrent);
                }
            }
        });
    }

    public AccessToken withPermissions(Collection<String> granted) {
        Set<String> permissions = new HashSet<String>(mPermissions);
        permissions.addAll(granted);
        return new AccessToken(mToken, mUserId, permissions, mExpires);
    }

    public String getToken() {
        return mToken;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }
}
