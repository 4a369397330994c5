/*
 * Connects the game's native code to the Facebook SDK: login with a fixed set of read permissions,
 * like-status lookups, batched game-request invites, app event logging and opening URLs.
 * createInstanceWithContext creates a single instance of the TTFacebook_ subclass. The static
 * entry points reach it through __this, and most of them do nothing until it exists. Login works
 * as a small state machine: login or userLogin starts it, SDK results come back through the
 * CallbackManager that activityResult feeds, LoginCallback hands off to
 * forceRefreshAndCheckPermissions, and sendTokenToNative ends it. Results go back to native
 * through native methods queued on mParent.mGLView rather than called directly.
 */
package ru.meldato.experiment.ie1;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

public class TTFacebook {

    public static final String TAG = "TTFacebook";
    
    /**
     * The sole instance. createInstanceWithContext sets it once and nothing in this class clears
     * it, so most static entry points check it for null first.
     */
    private static TTFacebook __this = null;

    private IEGameActivity mParent = null;

    /**
     * Run from the moment login accepts a request until sendTokenToNative delivers a result. It
     * blocks a second login while one is running and decides whether a token may be passed to
     * native at all.
     */
    private StateFlag mNativeTokenRequest = StateFlag.None;
    /**
     * Separates the first permission check after a login starts from the check after the login
     * dialog returns. None is the first check, which may still send the user to the login dialog.
     * Run is the later check, which either sends the token or gives up.
     */
    private StateFlag mPermissionsRequest = StateFlag.None;

    private CallbackManager mCallbackManager = null;
    private AppEventsLogger mLogger = null;

    /**
     * userLogin requests these, and both permission checks require all of them. A token missing
     * any one of these three counts as a failed login.
     */
    private static final List<String> sReadPermissions = Arrays.asList("public_profile", "email", "user_friends");

    /**
     * All invites share one dialog and one callback, so the callback's fields hold the state of
     * the batch currently shown.
     */
    private GameRequestDialog mGameRequestDialog;
    private RequestDialogCallback mRequestDialogCallback = null;

    /**
     * Builds the TTFacebook_ subclass, not TTFacebook itself, so the overridden package methods
     * run through its UI-thread hop. Later calls are ignored while an instance exists.
     */
    static void createInstanceWithContext(IEGameActivity parent) {
        if (__this == null) {
            __this = TTFacebook_.getInstance_(parent);
            __this.init(parent);
        }
    }

    public static TTFacebook Instance() {
        return __this;
    }

    /**
     * Receives the access token string. It receives an empty string when login failed, was
     * cancelled or lacked permissions.
     */
    static native void nativeSetFacebookToken(String token);

    static native void nativeLikeStatusChanged(String postId, boolean liked);

    /**
     * Receives the comma-joined recipient ids of one sent batch. It receives an empty string on
     * failure, on cancel, or when the dialog cannot be shown.
     */
    static native void nativeFriendsInvited(String name);

    /**
     * Receives the launching intent's data URI as a string.
     */
    static native void nativeOnHandleOpenURL(String name);

    private void init(IEGameActivity parent) {
        Utils.log("Facebook init");
        
        mParent = parent;
        // The manager must exist before the login and dialog callbacks are registered on it.
        // activityResult forwards results into it, which is the only way those callbacks get
        // called.
        mCallbackManager = CallbackManager.Factory.create();
        // register login callbacks
        LoginManager.getInstance().registerCallback(mCallbackManager, new LoginCallback());
        // register request callbacks
        mRequestDialogCallback = new RequestDialogCallback();
        mGameRequestDialog = new GameRequestDialog(mParent);
        mGameRequestDialog.registerCallback(mCallbackManager, mRequestDialogCallback);

        //init statistic
        mLogger = AppEventsLogger.newLogger(mParent);
        // log activate application event
        Intent intent = mParent.getIntent();
        // A "push" bundle extra on the launching intent is logged as a push notification open,
        // together with the intent's action.
        Bundle extras = intent.getBundleExtra("push");
        if (extras != null) {
            mLogger.logPushNotificationOpen(extras, intent.getAction());
        }
        mLogger.logEvent("fb_mobile_activate_app");
    }

    static void onLogin() {
        if (__this != null) {
            __this.login();
        }
    }

    static void requestLikeStatus(String postId) {
        if (__this != null) {
            __this.doRequestLikeStatus(postId);
        }
    }

    void doRequestLikeStatus(final String postId) {
        try {
            // With no current token the method returns without notifying native, so no like status
            // arrives for that post.
            final AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken == null) {
                return;
            }

            Bundle params = new Bundle();
            params.putBoolean("summary", true);
            params.putString("fields", "");
            // Queries the post's likes edge with summary=true and an empty field list, so only the
            // summary is asked for, not the list of likers.
            final GraphRequest request = new GraphRequest(accessToken, "/" + postId + "/likes", params, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse graphResponse) {
                            boolean liked = false;
                            // Native still gets a status after an error, reported as not liked.
                            if (graphResponse.getError() != null) {
                                Utils.log(graphResponse.getError().getErrorMessage());
                            } else {
                                // A response with no summary object reports "not liked" as well.
                                JSONObject summary = graphResponse.getJSONObject().optJSONObject("summary");
                                liked = summary != null && summary.optBoolean("has_liked", false);
                            }
                            final boolean finalStatus = liked;
                            mParent.mGLView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    nativeLikeStatusChanged(postId, finalStatus);
                                }
                            });
                        }
                    });
            // The request runs in the background, and its callback later queues the result to
            // native.
            request.executeAsync();
        } catch (Exception ex) {
            Utils.logException(ex);
        }
    }

    /**
     * Failure path: native is told with an empty token, if a request is waiting, and the SDK
     * session and both flags are reset.
     */
    private void sendEmptyTokenLogoutAndCleanup() {
        sendTokenToNative("");
        logOutAndCleanup();
    }

    /**
     * Example with a saved token: the refresh succeeds, all permissions are granted, and
     * sendTokenAndFinishPermissionRequest sends the token. If the refresh fails or returns a null
     * or expired token, the user goes through userLogin instead.
     */
    void login() {
        // Allow only one request at a time
        if (mNativeTokenRequest == StateFlag.Run) {
            Utils.showToast("Facebook login request is already running");
            return;
        }
        mNativeTokenRequest = StateFlag.Run;

        try {
            final AccessToken currentToken = AccessToken.getCurrentAccessToken();

            if (currentToken != null) {
                AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                    @Override
                    public void OnTokenRefreshed(AccessToken token) {
                        if (token != null && !token.isExpired()) {
                            // Reset so the next check counts as the first one, which may still
                            // fall back to the login dialog.
                            mPermissionsRequest = StateFlag.None;
                            forceRefreshAndCheckPermissions();
                        } else {
                            userLogin();
                        }
                    }

                    @Override
                    public void OnTokenRefreshFailed(FacebookException ex) {
                        userLogin();
                    }
                });
            } else {
                userLogin();
            }
        } catch (Exception ex) {
            Utils.logException(ex);
            // Any exception here ends the request with an empty token, so native is not left
            // waiting.
            sendEmptyTokenLogoutAndCleanup();
        }
    }

    void userLogin() {
        try {
            // Logging out first makes the dialog ask afresh instead of reusing the old session.
            // The outcome arrives later in LoginCallback.
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions(mParent, sReadPermissions);
        } catch (Exception ex) {
            Utils.logException(ex);
            sendEmptyTokenLogoutAndCleanup();
        }
    }

    static public void onInviteFriends(String text,
                                       String[] friends, String action, String obj, String type) {
        if (__this != null) {
            // Invites always start at batch 0, and RequestDialogCallback.onSuccess chains the
            // later batches.
            __this.inviteFriends(text, friends, 0, action, obj, type);
        }
    }

    /**
     * iterId picks one batch from friends, and each element is a comma-separated list of
     * recipient ids. The callback stores the arguments so that success can go on to batch iterId
     * + 1. Example: {"a,b","c"} gives two dialogs, the first to a and b, the second to c.
     */
    void inviteFriends(String text, String[] friends, int iterId, String action, String objectId, String type) {
        Utils.log("TTFacebook::inviteFriends( ");
        Utils.log("text: " + text);
        Utils.log("iterId: " + iterId);
        Utils.log("action: " + action);
        Utils.log("obj: " + objectId);
        Utils.log("type: " + type + ")");
        // When the dialog cannot be shown, native gets an empty result and no batch is sent.
        if (!GameRequestDialog.canShow()) {
            Utils.showToast("Unable to show invite dialog!");
            friendsInvited("");
            return;
        }
        try {
            // Stored before show because the result arrives in the shared callback, which needs
            // these values to start the next batch. A new invite overwrites them.
            mRequestDialogCallback.mFriends = friends;
            mRequestDialogCallback.mIterId = iterId;
            mRequestDialogCallback.mText = text;
            mRequestDialogCallback.mAction = action;
            mRequestDialogCallback.mObjectId = objectId;
            mRequestDialogCallback.mType = type;

            // An iterId past the end of friends throws and lands in the catch, which reports an
            // empty result.
            List<String> recipients = Arrays.asList(friends[iterId].split(","));
            GameRequestContent.ActionType actionType = null;
            // An unknown action leaves actionType null, and a null action makes the switch throw,
            // which lands in the catch. The action type and object id are only set together, when
            // both are present.
            switch (action) {
                case "send":
                    actionType = GameRequestContent.ActionType.SEND;
                    break;
                case "askfor":
                    actionType = GameRequestContent.ActionType.ASKFOR;
                    break;
                case "turn":
                    actionType = GameRequestContent.ActionType.TURN;
                    break;
            }
            GameRequestContent.Builder builder = new GameRequestContent.Builder()
                    .setMessage(text)
                    .setRecipients(recipients);
            // Without both values, the request goes out with only the message and the recipients.
            if (actionType != null && objectId != null && !objectId.isEmpty()) {
                builder.setActionType(actionType);
                builder.setObjectId(objectId);
            }
            Utils.log("inviteFriends: " + friends[iterId]);
            mGameRequestDialog.show(builder.build());
        } catch (Exception ex) {
            Utils.logException(ex);
            ex.printStackTrace();
            // Native is told with an empty string so it is not left waiting for this batch.
            friendsInvited("");
        }
    }

    private void sentInviteCountStat(int count) {
        // Sent as a key, value pair. The count is -1 for a cancelled or failed dialog.
        String[] statMap = {"count", String.valueOf(count)};
        Statistic.onPostEvent("FB_MASS_REQUEST", statMap);
    }

    private void friendsInvited(final String name) {
        // Queued so nativeFriendsInvited runs through mGLView's event queue rather than on the
        // caller's thread.
        mParent.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeFriendsInvited(name);
            }
        });
    }

    /**
     * The first call after a login starts takes the None branch. It marks the check as running and
     * goes to checkAndUpdateReadPermissionsFirst, which may open the login dialog once more. The
     * next call, from LoginCallback, takes the Run branch: if all read permissions are granted the
     * token is sent, otherwise the request ends with an empty token and a logout. Example: a user
     * who declines email is sent back to userLogin on the first pass, and the second pass ends
     * with an empty token.
     */
    void forceRefreshAndCheckPermissions() {
        switch (mPermissionsRequest) {
            case None: {
                mPermissionsRequest = StateFlag.Run;
                checkAndUpdateReadPermissionsFirst();
                break;
            }
            case Run: {
                AccessToken currentToken = AccessToken.getCurrentAccessToken();
                if (currentToken.getPermissions().containsAll(sReadPermissions)) {
                    sendTokenAndFinishPermissionRequest();
                } else {
                    sendEmptyTokenLogoutAndCleanup();
                }
                break;
            }
        }
    }

    void checkAndUpdateReadPermissionsFirst() {
        try {
            final AccessToken currentToken = AccessToken.getCurrentAccessToken();
            // A null token is treated like missing permissions and leads to the login dialog.
            if (currentToken != null && currentToken.getPermissions().containsAll(sReadPermissions)) {
                sendTokenAndFinishPermissionRequest();
            } else {
                userLogin();
            }
        } catch (Exception ex) {
            Utils.logException(ex);
            ex.printStackTrace();
            sendEmptyTokenLogoutAndCleanup();
        }
    }

    /**
     * Ends a successful check. Native gets the current token, or an empty string if it has gone,
     * and the permission flag returns to None for the next login.
     */
    private void sendTokenAndFinishPermissionRequest() {
        final AccessToken currentToken = AccessToken.getCurrentAccessToken();
        if (currentToken != null) {
            sendTokenToNative(currentToken.getToken());
        } else {
            sendTokenToNative("");
        }
        mPermissionsRequest = StateFlag.None;
    }

    private void sendTokenToNative(final String token) {
        // Pass the token only while native is waiting for it
        if (mNativeTokenRequest == StateFlag.Run) {
            mParent.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeSetFacebookToken(token);
                }
            });
        } else {
            Utils.log("TTFacebook::sendTokenToNative() -> ERROR\n native isn't ready to process FB login");
        }
        // Reset in both branches, so each login request delivers at most one token. A later result
        // is only logged.
        mNativeTokenRequest = StateFlag.None;
    }

    void processUrlArg() {
        // ignore urls until native has started
        if (!Statistic.Instance().isNativStart) {
            return;
        }

        // Reads the activity's intent. Once native has started, each call sends the intent's data
        // URI, if there is one, to native.
        Intent intent = mParent.getIntent();
        if (intent != null) {
            if (intent.getData() != null) {
                final String gift = intent.getData().toString();
                sendOpenUrlToNative(gift);
                Utils.log("found url: " + gift);
            }
        }
    }

    private void sendOpenUrlToNative(final String gift) {
        mParent.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeOnHandleOpenURL(gift);
            }
        });
    }

    static void openFacebookUrl(String url) {
        try {
            // getApplicationInfo throws when the package is not installed. That exception is
            // swallowed, so the plain URL below is tried instead, just as when the app is
            // disabled.
            PackageManager packageManager = __this.mParent.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo("com.facebook.katana", 0);
            if (appInfo.enabled) {
                // use the native facebook app
                Uri fb_uri = Uri.parse("fb://facewebmodal/f?href=" + url);
                Intent fb_intent = new Intent(Intent.ACTION_VIEW, fb_uri);
                __this.mParent.startActivity(fb_intent);
                return;
            }
        } catch (Exception ignore) {
        }
        try {
            Uri fb_uri = Uri.parse(url);
            Intent fb_intent = new Intent(Intent.ACTION_VIEW, fb_uri);
            __this.mParent.startActivity(fb_intent);
        } catch (Exception err) {
            Utils.logException(err);
        }
    }

    static void onPostTransaction(double costUSD) {
        if (__this != null) {
            __this.postTransaction(costUSD);
        }
    }

    void postTransaction(double costUSD) {
        mLogger.logPurchase(new BigDecimal(costUSD), Currency.getInstance("USD"));
    }

    static public void onClear() {
        if (__this != null) {
            __this.logOutAndCleanup();
        }
    }

    /**
     * Resets both flags before logging out so a later login starts from a clean state. No token is
     * sent to native here.
     */
    private void logOutAndCleanup() {
        mNativeTokenRequest = StateFlag.None;
        mPermissionsRequest = StateFlag.None;
        LoginManager.getInstance().logOut();
    }

    static public void onResume() {
        if (__this != null) {
            __this.resume();
        }
    }

    private void resume() {
        processUrlArg();
    }

    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (__this != null) {
            __this.activityResult(requestCode, resultCode, data);
        }
    }

    private void activityResult(int requestCode, int resultCode, Intent data) {
        // The activity's result handler must call this. Without it, login and game-request results
        // never reach LoginCallback or RequestDialogCallback.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    void postQuestDone(String name, long id) {
        Bundle parameters = new Bundle();
        parameters.putLong("ID", id);
        mLogger.logEvent(name, parameters);
    }

    static public void onPostQuestDone(String name, long id) {
        if (__this != null) {
            __this.postQuestDone(name, id);
        }
    }

    void postLevelUp(int level) {
        Bundle parameters = new Bundle();
        // The level is sent as a string under fb_level, with the standard level-achieved event
        // name.
        parameters.putString("fb_level", String.valueOf(level));
        mLogger.logEvent("fb_mobile_level_achieved", parameters);
    }

    static public void onPostLevelUp(int level) {
        if (__this != null) {
            __this.postLevelUp(level);
        }
    }

    void postEventStart(String name, long id) {
        Bundle parameters = new Bundle();
        parameters.putLong("ID", id);
        mLogger.logEvent(name, parameters);
    }

    static public void onPostEventStart(String name, long id) {
        if (__this != null) {
            __this.postEventStart(name, id);
        }
    }

    void postEventFinish(String name, long id, int starsCount) {
        Bundle parameters = new Bundle();
        parameters.putLong("ID", id);
        parameters.putInt("STARS_COUNT", starsCount);
        mLogger.logEvent(name, parameters);
    }

    static public void onPostEventFinish(String name, long id, int starsCount) {
        if (__this != null) {
            __this.postEventFinish(name, id, starsCount);
        }
    }

    void postChestOpen(String name, long chest_type) {
        Bundle parameters = new Bundle();
        // The chest type goes under the same ID key that quests and events use.
        parameters.putLong("ID", chest_type);
        mLogger.logEvent(name, parameters);
    }

    static public void onPostChestOpen(String name, long chest_type) {
        if (__this != null) {
            __this.postChestOpen(name, chest_type);
        }
    }

    /**
     * None means idle. Run means a request is waiting for its outcome.
     */
    enum StateFlag {
        None, Run
    }

    class LoginCallback implements FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult loginResult) {
            // A null result counts as a failed login.
            if (loginResult == null) {
                sendEmptyTokenLogoutAndCleanup();
            } else {
                // Goes on to the permission check. After a dialog opened by
                // checkAndUpdateReadPermissionsFirst, this is the Run pass that sends or drops the
                // token.
                forceRefreshAndCheckPermissions();
            }
        }

        @Override
        public void onCancel() {
            // Notify native with an empty token
            sendEmptyTokenLogoutAndCleanup();
        }

        @Override
        public void onError(FacebookException exception) {
            // Shows the SDK's message to the user before ending the request with an empty token.
            Utils.showToast(exception.getLocalizedMessage());
            sendEmptyTokenLogoutAndCleanup();
        }
    }

    /**
     * Holds the arguments of the batch on screen, so a successful send can start the next batch
     * with the same text, action, object and type.
     */
    class RequestDialogCallback implements FacebookCallback<GameRequestDialog.Result> {

        String[] mFriends;
        int mIterId;
        String mAction;
        String mObjectId;
        public String mText;
        public String mType;

        @Override
        public void onSuccess(GameRequestDialog.Result result) {
            String resp;
            if (result == null) {
                friendsInvited("");
                return;
            }
            final List<String> listResp = result.getRequestRecipients();
            // Counts only the recipients the SDK reports as sent to.
            sentInviteCountStat(listResp.size());

            resp = TextUtils.join(",", listResp);
            friendsInvited(resp);

            // Example with {"a,b","c"}: success at iterId 0 shows the dialog for c, and success at
            // iterId 1 ends the chain. A cancel or error stops the chain at the current batch.
            if (mFriends.length > mIterId + 1) {
                inviteFriends(mText, mFriends, mIterId + 1, mAction, mObjectId, mType);
            }
        }

        @Override
        public void onCancel() {
            // -1 marks a cancelled dialog in the statistic, and the chain ends here.
            sentInviteCountStat(-1);
            friendsInvited("");
        }

        @Override
        public void onError(FacebookException e) {
            Utils.showToast(e.getLocalizedMessage());
            sentInviteCountStat(-1);
            friendsInvited("");
        }
    }
}
