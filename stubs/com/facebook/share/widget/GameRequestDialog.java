/*
 * Stand-in for the Facebook SDK (game request dialog: a signed-in user sends the request to every recipient; with nobody signed in the dialog is cancelled; a sign-in service that can't be had here).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {

    public static final class Result {
        private final String mRequestId;
        private final List<String> mRecipients;

        Result(String requestId, List<String> recipients) {
            mRequestId = requestId;
            mRecipients = recipients;
        }

        public String getRequestId() {
            return mRequestId;
        }

        public List<String> getRequestRecipients() {
            return mRecipients;
        }
    }

    private static int sRequests;
    private FacebookCallback<Result> mCallback;

    public GameRequestDialog(Activity activity) {
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        mCallback = callback;
    }

    public void show(final GameRequestContent content) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AccessToken.getCurrentAccessToken() == null) {
                    mCallback.onCancel();
                } else {
                    // Ids are a running count from 1, not Facebook's request ids.
                    mCallback.onSuccess(new Result(String.valueOf(++sRequests), content.getRecipients()));
                }
            }
        });
    }
}
