/*
 * Connects Facebook login, game requests and app event logging to the native game code. One
 * instance registers a login callback and a game request dialog on a shared CallbackManager, and
 * activityResult passes activity results to it. Login runs as a state machine. mNativeTokenRequest
 * marks a login the native side is waiting for. mPermissionsRequest steps through None, Run and
 * Publish as read and then publish permissions are requested. Each path ends by sending a token or
 * an empty string to native code on the GL thread and resetting the states. Methods marked
 * @UiThread reach the UI thread through the TTFacebook_ overrides.
 */
package ru.meldato.experiment.ie2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.notifications.NotificationsManager;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class TTFacebook {

//================================================================================//
//================================================================================//
//||||||||||||||||||||||||||||||| STATICS |||||||||||||||||||||||||||||||||||||||||//
//================================================================================//
//================================================================================//

    public static final String TAG = "TTFacebook";

//================================================================================//
//================================================================================//
//||||||||||||||||||||||||||||||| MEMBERS |||||||||||||||||||||||||||||||||||||||||//
//================================================================================//
//================================================================================//

    static TTFacebook instance = null;

    IEGameActivity mParent = null;
    /**
     * Run from login until sendTokenToNative. Tokens arriving while it is not Run are logged and
     * not sent to native code.
     */
    StateFlag mNativeTokenRequest = StateFlag.None;
    /**
     * The current step of forceRefreshAndCheckPermissions. sendTokenAndFinishPermissionRequest and
     * logOutAndCleanup reset it to None.
     */
    StateFlag mPermissionsRequest = StateFlag.None;

    /**
     * Shared by the login callback and the game request dialog; activityResult feeds it results.
     */
    private CallbackManager mCallbackManager = null;

    AppEventsLogger mLogger;

    /**
     * Only the first call builds and initializes the instance; later calls are ignored.
     */
    public static void createInstanceWithContext(IEGameActivity parent) {
        if(instance == null) {
            instance = TTFacebook_.getInstance_(parent);
            instance.init(parent);
        }
    }

    public static TTFacebook Instance() {
        return instance;
    }

    void init(IEGameActivity parent) {
        Utils.log("Facebook init");

        mParent = parent;

        // The callback manager has to exist before the login manager and the request dialog
        // register on it.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new LoginCallback());

        mRequestDialogCallback = new RequestDialogCallback();
        mGameRequestDialog = new GameRequestDialog(mParent);
        mGameRequestDialog.registerCallback(mCallbackManager, mRequestDialogCallback);

        // The logger is created before the push and activation logging below, which use it.
        mLogger = AppEventsLogger.newLogger(mParent);

        // Log the opening of a push notification, if the app was started from one
        final Intent intent = mParent.getIntent();
        // The "push" bundle is present only when the activity was started with it, for example
        // from a notification.
        final Bundle pushBundle = intent.getBundleExtra("push");
        if (pushBundle != null) {
            mLogger.logPushNotificationOpen(pushBundle, intent.getAction());
        }

        mLogger.logEvent("fb_mobile_activate_app");
        NotificationsManager.presentCardFromNotification(mParent);
    }

    /**
     * Entry point from native code; it does nothing before the instance exists.
     */
    static void onLogin() {
        if(instance != null) {
            instance.login();
        }
    }

    void sendEmptyTokenLogoutAndCleanup() {
        // The empty token has to go out before logOutAndCleanup, because logOutAndCleanup resets
        // mNativeTokenRequest to None and sendTokenToNative then drops the token.
        sendTokenToNative("");
        logOutAndCleanup();
    }

    @UiThread
    void login() {
        // A second login while one is running only shows a toast, so there is one token reply per
        // request.
        if(mNativeTokenRequest == StateFlag.Run) {
            Utils.showToast("Facebook login request is already running");
        }else {
            mNativeTokenRequest = StateFlag.Run;

            AccessToken token = AccessToken.getCurrentAccessToken();
            if( token != null ) {
                // An existing token skips the login screen and goes straight to the permission
                // checks.
                forceRefreshAndCheckPermissions();
            }else {
                try {
                    // The result arrives in LoginCallback. If the call throws, the request ends at
                    // once with an empty token and a logout.
                    LoginManager.getInstance().logInWithReadPermissions(mParent, sReadPermissions);
                }catch (Exception e) {
                    Crashlytics.logException(e);

                    sendEmptyTokenLogoutAndCleanup();
                }
            }
        }
    }


    /**
     * friends is an array of groups, each a comma-separated list of ids. Sending starts at group
     * 0, and RequestDialogCallback.onSuccess moves on to the next group.
     */
    public static void onInviteFriends(String text, String[] friends, String action, String obj, String type) {
        if (instance != null) {
            instance.inviteFriends(text, friends, 0, action, obj, type);
        }
    }

    /**
     * A single callback object serves every dialog. inviteFriends fills its fields before each
     * show, so onSuccess knows which group was sent and what comes next.
     */
    class RequestDialogCallback implements FacebookCallback<GameRequestDialog.Result> {
        public String[] mFriends;
        public int mIterId;
        public String mText;
        public String mAction;
        public String mObjectId;
        public String mType;

        @Override
        public void onSuccess(GameRequestDialog.Result result) {
            // A null result is reported as no recipients, and the chain stops.
            if (result == null) {
                friendsInvited("");
            } else {
                List<String> recipients = result.getRequestRecipients();

                // The recipient count goes to analytics, and the ids go to native code joined with
                // commas: ["1","2"] becomes "1,2".
                sentInviteCountStat(recipients.size());
                friendsInvited(TextUtils.join(",", recipients));

                // With 3 groups, success on group 0 shows group 1 and success on group 1 shows
                // group 2. After group 2, 3 > 3 is false and the chain ends. Cancel and error also
                // end it.
                if (mFriends.length > mIterId + 1) {
                    inviteFriends(mText, mFriends, mIterId + 1, mAction, mObjectId, mType);
                }
            }
        }

        @Override
        public void onCancel() {
            // -1 marks a cancelled or failed request in the FB_MASS_REQUEST statistic.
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

    RequestDialogCallback mRequestDialogCallback = null;
    GameRequestDialog mGameRequestDialog;

    @UiThread
    void inviteFriends(String text, String[] friends, int iterId, String action, String obj, String type) {
        Utils.log("TTFacebook::inviteFriends( ");
        Utils.log("text: " + text);
        Utils.log("iterId: " + iterId);
        Utils.log("action: " + action);
        Utils.log("obj: " + obj);
        Utils.log("type: " + type + ")");

        if (!GameRequestDialog.canShow()) {
            Utils.showToast("Unable to show invite dialog!");
            friendsInvited("");
        } else {
            try {
                mRequestDialogCallback.mFriends = friends;
                mRequestDialogCallback.mIterId = iterId;
                mRequestDialogCallback.mText = text;
                mRequestDialogCallback.mAction = action;
                mRequestDialogCallback.mObjectId = obj;
                mRequestDialogCallback.mType = type;

                // The group string is split into single recipients: "a,b" becomes [a, b].
                List<String> friend_group = Arrays.asList(friends[iterId].split(","));

                GameRequestContent.ActionType actionType = null;
                // An action other than send, askfor or turn leaves actionType null. A null action
                // throws here and ends in the catch below.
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

                GameRequestContent.Builder contentBuilder = new GameRequestContent.Builder()
                        .setMessage(text)
                        .setRecipients(friend_group);

                // The action type and object id are set only together. That needs a known action
                // and a non-empty obj; otherwise the request is sent without them.
                if (actionType != null) {
                    if (obj != null && !obj.isEmpty()) {
                        contentBuilder.setActionType(actionType);
                        contentBuilder.setObjectId(obj);
                    }
                }

                Utils.log("inviteFriends: " + friends[iterId]);

                mGameRequestDialog.show(contentBuilder.build());
            }catch(Exception e) {
                Crashlytics.logException(e);

                e.printStackTrace();
                friendsInvited("");
            }
        }
    }

    void sentInviteCountStat(int aCount) {
        // -1 stands for cancel or error; any other value is the number of recipients.
        String ph[] = {"count", String.valueOf(aCount)};
        Statistic.onPostEvent("FB_MASS_REQUEST", ph);
    }

    /**
     * Native code receives the recipients on the GL thread; an empty string means nobody was
     * invited.
     */
    void friendsInvited(final String s) {
        mParent.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeFriendsInvited(s);
            }
        });
    }

    native static void nativeFriendsInvited(final String friendIds);

    private static final List<String> sPublishPermissions = Collections.singletonList("publish_actions");
    private static final List<String> sReadPermissions = Arrays.asList("public_profile", "email", "user_friends");

    @UiThread
    void forceRefreshAndCheckPermissions() {
        // The first pass makes sure the read permissions exist. The second pass, reached through
        // LoginCallback with the state at Run, checks the result and asks for publish permission
        // once if it is missing (state Publish); back from that login the token is sent.
        switch (mPermissionsRequest) {
            case None: {
                mPermissionsRequest = StateFlag.Run;
                checkAndUpdateReadPermissionsFirst();
            }break;
            case Run:
            {
                // Reached after a login returns. If any read permission is missing, the request
                // ends with an empty token and a logout.
                Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();
                if(permissions.containsAll(sReadPermissions)) {
                    if(!permissions.containsAll(sPublishPermissions)) {
                        mPermissionsRequest = StateFlag.Publish;
                        LoginManager.getInstance().logInWithPublishPermissions(mParent, sPublishPermissions);
                    }else {
                        sendTokenAndFinishPermissionRequest();
                    }
                }else {
                    sendEmptyTokenLogoutAndCleanup();
                }
            }break;
            case Publish:
            {
                // the user may have declined publish permission: not asked again
                sendTokenAndFinishPermissionRequest();
            }break;
        }
    }

    /**
     * None is idle, Run is a request in progress, and Publish is waiting for the
     * publish-permission login. mNativeTokenRequest uses only None and Run.
     */
    enum StateFlag {
        None,
        Run,
        Publish
    }

    @UiThread
    void checkAndUpdateReadPermissionsFirst() {
        try {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if(token == null || !token.getPermissions().containsAll(sReadPermissions)) {
                LoginManager.getInstance().logInWithReadPermissions(mParent, sReadPermissions);
            }else {
                checkAndUpdatePublishPermissionsSecond();
            }
        }catch(Exception e) {
            Crashlytics.logException(e);

            e.printStackTrace();
            sendEmptyTokenLogoutAndCleanup();
        }
    }

    @UiThread
    void checkAndUpdatePublishPermissionsSecond() {
        try {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if(token == null || !token.getPermissions().containsAll(sPublishPermissions)) {
                mPermissionsRequest = StateFlag.Publish;
                LoginManager.getInstance().logInWithPublishPermissions(mParent, sPublishPermissions);
            }else {
                sendTokenAndFinishPermissionRequest();
            }
        }catch(Exception e) {
            Crashlytics.logException(e);

            e.printStackTrace();
            sendEmptyTokenLogoutAndCleanup();
        }
    }

    /**
     * Sends the current token, or an empty string when there is none, then resets only
     * mPermissionsRequest; sendTokenToNative resets the other state.
     */
    void sendTokenAndFinishPermissionRequest() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if(token != null) {
            sendTokenToNative(token.getToken());
        }else {
            sendTokenToNative("");
        }
        mPermissionsRequest = StateFlag.None;
    }

    //
    //  Callback Section
    //
    //
    class LoginCallback implements FacebookCallback<LoginResult> {
        /**
         * Every successful login goes back into forceRefreshAndCheckPermissions, and
         * mPermissionsRequest picks the next step. A null result, cancel or error ends the request
         * with an empty token and a logout.
         */
        @Override
        public void onSuccess(LoginResult loginResult) {
            if(loginResult == null) {
                sendEmptyTokenLogoutAndCleanup();
            }else {
                forceRefreshAndCheckPermissions();
            }
        }

        @Override
        public void onCancel() {
            sendEmptyTokenLogoutAndCleanup();
        }

        @Override
        public void onError(FacebookException e) {
            Utils.showToast(e.getLocalizedMessage());
            sendEmptyTokenLogoutAndCleanup();
        }
    }

    /**
     * The token goes to native code only while a login request is Run. The state is reset in both
     * branches, so a second token for the same request is logged and not sent.
     */
    void sendTokenToNative(final String token) {
        if(mNativeTokenRequest == StateFlag.Run) {
            //  handle the data in the GL Thread
            mParent.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeSetFacebookToken(token);
                }
            });
        }else {
            Utils.log("TTFacebook::sendTokenToNative() -> ERROR\n" +
                    " native isn't ready to process FB login");
        }
        mNativeTokenRequest = StateFlag.None;
    }

    public void processUrlArg() {
        // Nothing is sent until the native side is ready. The link is read from the current intent
        // each time, so a resume with the same intent sends it again.
        if( Statistic.Instance().isNativStart ) {
            final Intent intent = mParent.getIntent();
            if (intent != null && intent.getData() != null) {
                String link = intent.getData().toString();

                sendOpenUrlToNative(link);

                Utils.log("found url: " + link);
            }
        }
    }

    void sendOpenUrlToNative(final String aUrl) {
        mParent.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeOnHandleOpenURL(aUrl);
            }
        });
    }

    native static void nativeOnHandleOpenURL(final String aGift);

    /**
     * Entry point from native code; the cost is logged in USD.
     */
    static void onPostTransaction(double aCostUSD) {
        if(instance != null) {
            instance.postTransaction(aCostUSD);
        }
    }

    @UiThread
    void postTransaction(double aCostUSD) {
        // new BigDecimal(double) keeps the exact binary value, so 0.99 is logged as
        // 0.9899999999999999911182158029987….
        mLogger.logPurchase(new BigDecimal(aCostUSD), Currency.getInstance("USD"));
    }

    public static void onClear() {
        if(instance != null) {
            instance.logOutAndCleanup();
        }
    }

    /**
     * Clears both request states so a new login can start, then logs out of the SDK.
     */
    void logOutAndCleanup() {
        mNativeTokenRequest = StateFlag.None;
        mPermissionsRequest = StateFlag.None;

        LoginManager.getInstance().logOut();
    }

    /**
     * A resume only checks the launch intent again for a link.
     */
    public static void onResume() {
        if (instance != null) {
            instance.resume();
        }
    }

    private void resume() {
        processUrlArg();
    }

    public static void onActivityResult(final int requestCode,
                                        final int resultCode,
                                        final Intent data) {
        if(instance != null) {
            instance.activityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The login and game request callbacks registered in init are reached only through this call.
     */
    private void activityResult(final int requestCode,
                                final int resultCode,
                                final Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @UiThread
    void postQuestDone(final String aEvent, long aId) {
        Bundle bundle = new Bundle();
        bundle.putLong("ID", aId);
        mLogger.logEvent(aEvent, bundle);
    }

    public static void onPostQuestDone(final String aEvent, long aId) {
        if(instance != null) {
            instance.postQuestDone(aEvent, aId);
        }
    }

    @UiThread
    void postLevelUp(int aLevel) {
        Bundle params = new Bundle();
        // The level is stored as a string under fb_level: 7 becomes "7".
        params.putString("fb_level", String.valueOf(aLevel));
        mLogger.logEvent("fb_mobile_level_achieved", params);
    }

    public static void onPostLevelUp(int aLevel) {
        if(instance != null) {
            instance.postLevelUp(aLevel);
        }
    }

    @UiThread
    void postEventStart(final String aEvent, long aId) {
        Bundle bundle = new Bundle();
        bundle.putLong("ID", aId);
        mLogger.logEvent(aEvent, bundle);
    }

    public static void onPostEventStart(final String aEvent, long aId) {
        if(instance != null) {
            instance.postEventStart(aEvent, aId);
        }
    }

    @UiThread
    void postEventFinish(final String aEvent, long aId, int aStarCount) {
        Bundle bundle = new Bundle();
        bundle.putLong("ID", aId);
        bundle.putInt("STARS_COUNT", aStarCount);
        mLogger.logEvent(aEvent, bundle);
    }

    public static void onPostEventFinish(final String aEvent, long aId, int aStarCount) {
        if(instance != null) {
            instance.postEventFinish(aEvent, aId, aStarCount);
        }
    }

    @UiThread
    void postChestOpen(final String aEvent, long aId) {
        Bundle bundle = new Bundle();
        bundle.putLong("ID", aId);
        mLogger.logEvent(aEvent, bundle);
    }

    public static void onPostChestOpen(final String aEvent, long aId) {
        if(instance != null) {
            instance.postChestOpen(aEvent, aId);
        }
    }

    /**
     * Receives an empty string when login failed, was cancelled or was cleaned up.
     */
    native static void nativeSetFacebookToken(final String aToken);

}
