/*
 * Connects the game's native layer to the Facebook SDK. It covers login with read and then publish
 * permissions, game request dialogs, app event logging, and handing the launch URL to native code.
 * One instance is built by createInstanceWithContext and reached through static on* entry points,
 * each of which does nothing while that instance is null. Login is tracked in two fields:
 * mNativeTokenRequest marks that native code awaits a token, and mPermissionsRequest steps through
 * the permission checks, with LoginCallback feeding SDK results back into
 * forceRefreshAndCheckPermissions. Results reach native code as Runnables queued on
 * mParent.mGLView, and SDK callbacks fire only after onActivityResult forwards activity results to
 * mCallbackManager.
 */
package ru.meldato.fb;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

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

import ru.meldato.experiment.ApplicationDemo;
import ru.meldato.experiment.Statistic;
import ru.meldato.experiment.Utils;

@EBean
public class TTFacebook {
    public final static String TAG = "TTFacebook";
    /**
     * Checks use containsAll, so every listed permission must be granted: a token lacking "email"
     * counts as lacking read permission.
     */
    private final static List<String> sPublishPermissions = Collections.singletonList("publish_actions");
    private final static List<String> sReadPermissions = Arrays.asList("public_profile", "email", "user_friends");

    /**
     * None is idle and Run is in progress; Publish is set only in mPermissionsRequest, once a
     * publish-permission login has been started.
     */
    enum StateFlag {
        None,
        Run,
        Publish,
    }

    static TTFacebook __this = null;
    /**
     * Only the first call builds and initializes the instance; later calls are ignored, even with
     * a different parent.
     */
    static public void createInstanceWithContext(ApplicationDemo parentRef) {        
        if (__this == null) {
            __this = TTFacebook_.getInstance_(parentRef);
            __this.init(parentRef);
        }
    }

    static public TTFacebook Instance() {
        return __this;
    }        

    ApplicationDemo            mParent = null;      

    /**
     * Set to Run by login and back to None by sendTokenToNative or logOutAndCleanup; while it is
     * Run, a second login call shows a toast and returns.
     */
    StateFlag                           mNativeTokenRequest = StateFlag.None; 
    /**
     * Position in the forceRefreshAndCheckPermissions state machine;
     * sendTokenAndFinishPermissionRequest and logOutAndCleanup reset it to None.
     */
    StateFlag                           mPermissionsRequest = StateFlag.None;

    private CallbackManager             mCallbackManager = null;
    GameRequestDialog                   mGameRequestDialog;
    RequestDialogCallback               mRequestDialogCallback = null;
    AppEventsLogger                     mLogger;

    void init(ApplicationDemo parentRef) {        
        Utils.log("Facebook init");        
        mParent = parentRef;
        // The manager must exist before the login and dialog callbacks register on it; both share
        // it, so a single activityResult forward serves both.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new LoginCallback());

        mRequestDialogCallback = new RequestDialogCallback();
        mGameRequestDialog = new GameRequestDialog(mParent);
        mGameRequestDialog.registerCallback(mCallbackManager, mRequestDialogCallback);
        
        mLogger = AppEventsLogger.newLogger(parentRef);
        Intent i = mParent.getIntent();
        // A "push" bundle extra on the launch intent is logged as a notification open, together
        // with the intent's action.
        Bundle notification_data = i.getBundleExtra("push");
        if (notification_data != null) {
            mLogger.logPushNotificationOpen(notification_data, i.getAction());
        }
        mLogger.logEvent("fb_mobile_activate_app");
        NotificationsManager.presentCardFromNotification(parentRef);
    }
    
    static void onLogin() {
        if (__this != null) {
            __this.login();
        }
    }

    /**
     * The empty token must go out before logout, because sendTokenToNative delivers only while
     * mNativeTokenRequest is Run and logOutAndCleanup resets it to None.
     */
    void sendEmptyTokenLogoutAndCleanup() {
        sendTokenToNative("");
        logOutAndCleanup();
    }

    @UiThread
    void login() {
        if (mNativeTokenRequest == StateFlag.Run) {
            Utils.showToast("Facebook login request is already running");
            return;
        }        

        mNativeTokenRequest = StateFlag.Run;                
        // With an existing token, permissions are checked on that token instead of starting a
        // fresh login; the result arrives later through LoginCallback.
        if (AccessToken.getCurrentAccessToken() != null) {
            forceRefreshAndCheckPermissions();
        } else {            
            try {
                LoginManager.getInstance().logInWithReadPermissions(mParent, sReadPermissions);
            } catch (Exception e) {
                Utils.showToast(e.toString());                
                sendEmptyTokenLogoutAndCleanup();
            }            
        }        
    }

    //text - what will be written in msg
    //recipients - array of comma-separated recipient ID lists, one request dialog per element
    //actionType - one of 'send','askfor','turn'; any other value sends the request without an action type
    public static void onInviteFriends(String text, String[] recipients, String actionType, String object_id, String filters) {        
        // Every batch starts at element 0; RequestDialogCallback moves on to the following
        // elements.
        if (__this != null) {            
            __this.inviteFriends(text, recipients, 0, actionType, object_id, filters);
        }        
    }

    @UiThread
    void inviteFriends(String text, final String[] recipients, final int iterator, String actionType, String object_id, String filters) {
        Utils.log("TTFacebook::inviteFriends( ");
        Utils.log("text: " + text);
        Utils.log("iterator: " + iterator);
        Utils.log("actionType: " + actionType);
        Utils.log("object_id: " + object_id);
        Utils.log("filters: " + filters + ")");
        

        // Native code is still told the result, as an empty string, so it is not left waiting for
        // a dialog that never opens.
        if (!GameRequestDialog.canShow()) {
            Utils.showToast("Unable to show invite dialog!");
            friendsInvited("");
            return;
        }

        try {
            // Kept in the shared callback so that onSuccess can show the next group; a second
            // invite started before the first dialog ends overwrites these values.
            mRequestDialogCallback.mFriends = recipients;
            mRequestDialogCallback.mIterId = iterator;
            mRequestDialogCallback.mAction = actionType;
            mRequestDialogCallback.mObjectId = object_id;
            mRequestDialogCallback.mType = filters;
            mRequestDialogCallback.mText = text;

            // With recipients {"1,2","3"} and iterator 0, the dialog targets ["1","2"]. An index
            // past the end, or a null actionType reaching the switch, throws, and the catch
            // reports an empty result.
            List<String> recipientIds = Arrays.asList(recipients[iterator].split(","));
            GameRequestContent.ActionType actionTypeEnum = null;

            switch (actionType) {
                case "send":
                    actionTypeEnum = GameRequestContent.ActionType.SEND;
                    break;
                case "askfor":
                    actionTypeEnum = GameRequestContent.ActionType.ASKFOR;
                    break;
                case "turn":
                    actionTypeEnum = GameRequestContent.ActionType.TURN;
                    break;
                default:
                    break;
            }

            GameRequestContent.Builder requestContentBuilder = new GameRequestContent.Builder()
                    .setMessage(text)
                    .setRecipients(recipientIds);

            // The action type is set only together with a non-empty object_id: "send" with an
            // empty object_id produces a plain request.
            if (actionTypeEnum != null){
                if (object_id != null && !object_id.isEmpty()){
                    requestContentBuilder.setActionType(actionTypeEnum);
                    requestContentBuilder.setObjectId(object_id);
                }
            }

            Utils.log("inviteFriends: " + recipients[iterator]);

            mGameRequestDialog.show(requestContentBuilder.build());
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
            friendsInvited("");
        }
    }

    /**
     * Callers pass the number of recipients sent, or -1 when the dialog was cancelled or failed.
     */
    void sentInviteCountStat(int count) {
        Statistic.onPostEvent("FB_MASS_REQUEST", new String[] {
            "count",
            String.valueOf(count)
        });
    }

    /**
     * recipients holds comma-joined IDs of sent requests, or "" when nothing was sent.
     */
    void friendsInvited(final String recipients) {
        mParent.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeFriendsInvited(recipients);
            }
        });
    }    

    /**
     * A two-pass state machine. The first call, with state None, sets Run and checks read
     * permission, then publish permission. Later calls, with state Run, come back after a
     * permission login and decide the outcome: missing read permission ends in an empty token and
     * logout; missing publish permission asks for it once (state Publish); holding both sends the
     * token. Back from that publish login, the token is sent whether or not publish was granted.
     */
    @UiThread
    void forceRefreshAndCheckPermissions() {
        switch (mPermissionsRequest) {
            case None: {
                mPermissionsRequest = StateFlag.Run;
                checkAndUpdateReadPermissionsFirst();
                break;
            }
            case Run: {
                AccessToken token = AccessToken.getCurrentAccessToken();
                Set<String> grantedPermissions = token.getPermissions();
                if (grantedPermissions.containsAll(sReadPermissions)) {
                    if (!grantedPermissions.containsAll(sPublishPermissions)) {
                        mPermissionsRequest = StateFlag.Publish;
                        // When this login finishes, LoginCallback.onSuccess re-enters with the
                        // state already at Publish.
                        LoginManager.getInstance().logInWithPublishPermissions(mParent, sPublishPermissions);
                    } else {
                        sendTokenAndFinishPermissionRequest();
                    }
                } else {
                    sendEmptyTokenLogoutAndCleanup();
                }
                break;
            }
            case Publish: {
                // the user may have declined publish permission: not asked again
                sendTokenAndFinishPermissionRequest();
                break;
            }
        }
    }

    /**
     * With all read permissions it moves on to the publish check; otherwise it starts a read login
     * whose callback re-enters forceRefreshAndCheckPermissions in the Run state. Any exception
     * ends in an empty token and logout.
     */
    @UiThread
    void checkAndUpdateReadPermissionsFirst() {
        try {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token != null) {
                Set<String> grantedPermissions = token.getPermissions();
                if (grantedPermissions.containsAll(sReadPermissions)) {
                    checkAndUpdatePublishPermissionsSecond();
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(mParent, sReadPermissions);
                }
            } else {
                LoginManager.getInstance().logInWithReadPermissions(mParent, sReadPermissions);
            }
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
            sendEmptyTokenLogoutAndCleanup();
        }
    }

    /**
     * Publish is set before the login starts, so that the callback's re-entry lands on the Publish
     * case and the permission is not requested a second time.
     */
    @UiThread
    void checkAndUpdatePublishPermissionsSecond() {
        try {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token != null) {
                Set<String> grantedPermissions = token.getPermissions();
                if (grantedPermissions.containsAll(sPublishPermissions)) {
                    sendTokenAndFinishPermissionRequest();
                } else {
                    mPermissionsRequest = StateFlag.Publish;
                    LoginManager.getInstance().logInWithPublishPermissions(mParent, sPublishPermissions);
                }
            } else {
                mPermissionsRequest = StateFlag.Publish;
                LoginManager.getInstance().logInWithPublishPermissions(mParent, sPublishPermissions);
            }
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
            sendEmptyTokenLogoutAndCleanup();
        }
    }

    /**
     * Sends the current token, or "" if there is none, then resets mPermissionsRequest so that the
     * next login starts again at the first pass.
     */
    void sendTokenAndFinishPermissionRequest() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            sendTokenToNative(token.getToken());
        } else {
            sendTokenToNative("");
        }
        mPermissionsRequest = StateFlag.None;
    }

    /**
     * The token reaches native code only while a login request is Run; otherwise it is logged and
     * dropped. In both cases the flag ends at None, so a new login can start.
     */
    void sendTokenToNative(final String token) {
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
        mNativeTokenRequest = StateFlag.None;
    }    

    /**
     * gift is the full string form of the intent's data URI.
     */
    void sendOpenUrlToNative(final String gift) {
        mParent.mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeOnHandleOpenURL(gift);
            }
        });
    }    

    /**
     * All three are invoked only from Runnables queued on mGLView, never directly from the
     * caller's thread.
     */
    static native void nativeSetFacebookToken(String token);
    static native void nativeFriendsInvited(String recipients);
    static native void nativeOnHandleOpenURL(String gift);

    /**
     * Nothing here clears the intent data, so each resume with the same intent sends the same URL
     * again while isNativStart is true.
     */
    public void processUrlArg() {
        if(Statistic.Instance().isNativStart){
            Intent i = mParent.getIntent();
            if (i != null) {
                if (i.getData() != null) {
                    String gift = i.getData().toString();
                    sendOpenUrlToNative(gift);
                    Utils.log("found url: " + gift);
                }
            }
        }
    }

    static void onPostTransaction(double cost) {
        if (__this != null) {
            __this.postTransaction(cost);
        }
    }

    @UiThread
    void postTransaction(double transactionVal) {
       // The amount is always logged as US dollars.
       mLogger.logPurchase(new BigDecimal(transactionVal), Currency.getInstance("USD"));
    }

    public static void onClear() {
        if (__this != null) {
            __this.logOutAndCleanup();
        }
    }

    /**
     * Resets both flags so that the next login starts from the first pass; a pending token request
     * is dropped without notifying native code.
     */
    void logOutAndCleanup() {
        mNativeTokenRequest = StateFlag.None;
        mPermissionsRequest = StateFlag.None;
        LoginManager.getInstance().logOut();
    }    

    /**
     * A result goes back into the permission state machine; a null result, a cancel or an error
     * sends an empty token and logs out.
     */
    class LoginCallback implements FacebookCallback<LoginResult> {
        @Override
        public void onSuccess(LoginResult loginResult) {
            if (loginResult == null) {
                sendEmptyTokenLogoutAndCleanup();
            } else {
                forceRefreshAndCheckPermissions();
            }
        }

        @Override
        public void onCancel() {
            sendEmptyTokenLogoutAndCleanup();
        }

        @Override
        public void onError(FacebookException error) {
            Utils.showToast(error.getLocalizedMessage());
            sendEmptyTokenLogoutAndCleanup();
        }
    }

    public static void onResume() {
        if (__this != null) {
            __this.resume();
        }
    }

    private void resume() {
        // Resuming only re-checks the intent for a URL to pass to native code.
        processUrlArg();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (__this != null) {
            __this.activityResult(requestCode, resultCode, data);
        }
    }

    private void activityResult(int requestCode, int resultCode, Intent data) {
        // This forward is the only route by which login and request-dialog results reach their
        // callbacks.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @UiThread
    void postQuestDone(final String name, final long uid) {
        Bundle parameters = new Bundle();
        // Quest, event-start, event-finish and chest events all carry their number as a long under
        // "ID".
        parameters.putLong("ID", uid);
        mLogger.logEvent(name, parameters);
    }

    public static void onPostQuestDone(final String name, final long uid) {
        if (__this != null) {
            __this.postQuestDone(name, uid);
        }
    }

    @UiThread
    void postLevelUp(int level) {
        Bundle parameters = new Bundle();
        // The level is sent as a string under the fb_level parameter of the standard level event.
        parameters.putString("fb_level", String.valueOf(level));
        mLogger.logEvent("fb_mobile_level_achieved", parameters);
    }

    public static void onPostLevelUp(int level) {
        if (__this != null) {
            __this.postLevelUp(level);
        }
    }

    @UiThread
    void postEventStart(final String name, final long uid) {
        Bundle parameters = new Bundle();
        parameters.putLong("ID", uid);
        mLogger.logEvent(name, parameters);
    }

    public static void onPostEventStart(final String name, final long uid) {
        if (__this != null) {
            __this.postEventStart(name, uid);
        }
    }

    @UiThread
    void postEventFinish(final String name, final long uid, final int stars) {
        Bundle parameters = new Bundle();
        parameters.putLong("ID", uid);
        parameters.putInt("STARS_COUNT", stars);
        mLogger.logEvent(name, parameters);
    }

    public static void onPostEventFinish(final String name, final long uid, final int stars) {
        if (__this != null) {
            __this.postEventFinish(name, uid, stars);
        }
    }

    @UiThread
    void postChestOpen(final String name, final long value) {
        Bundle parameters = new Bundle();
        parameters.putLong("ID", value);
        mLogger.logEvent(name, parameters);
    }

    public static void onPostChestOpen(final String name, final long value) {
        if (__this != null) {
            __this.postChestOpen(name, value);
        }
    }

    /**
     * Holds the batch parameters between dialogs, so that each success can open the dialog for the
     * next recipient group.
     */
    class RequestDialogCallback implements FacebookCallback<GameRequestDialog.Result> {
        public String mAction;
        public String[] mFriends;
        public int mIterId;
        public String mObjectId;
        public String mType;
        public String mText;

        @Override
        public void onSuccess(GameRequestDialog.Result gameRequestResult) {                
            if (gameRequestResult == null) {                    
                friendsInvited("");
            } else {
                List<String> sentRequests = gameRequestResult.getRequestRecipients();
                // The statistic counts the recipients actually reported for this dialog, not the
                // size of the requested group.
                sentInviteCountStat(sentRequests.size());
                friendsInvited(TextUtils.join(",", sentRequests));

                // send the next group of recipients, if any
                if (mFriends.length > (mIterId + 1)){
                    // Chaining happens only on success; a cancel or error stops the remaining
                    // groups. With 3 groups and mIterId 1, group 2 is shown, and after it 3 > 3
                    // fails, so the chain ends.
                    inviteFriends(mText, mFriends, (mIterId + 1), mAction, mObjectId, mType);
                }
            }
        }

        @Override
        public void onCancel() {
            // -1 marks a cancelled or failed dialog in the statistic, separate from a dialog that
            // sent to zero recipients.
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
