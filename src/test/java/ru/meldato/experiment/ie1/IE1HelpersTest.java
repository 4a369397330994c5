/*
 * Drives the ie1 game's helper classes under Robolectric and checks what each passes back to the
 * native side or to the Android framework. Before every test, setUp calls GameHost.freshProcess
 * and captureOutput, then launches the game activity, so the static helpers have a live activity
 * to work with. Each test calls a helper's static entry point and feeds it scripted answers: Graph
 * responses, picker results, alarm intents or push bundles. It then asserts on captured native
 * calls, logged events, shadowed intents, alarms, notifications and dialogs. Scripted answers are
 * registered before the call that reads them, and shared Facebook sign-in state is reset in a
 * finally block.
 */
package ru.meldato.experiment.ie1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowDialog;

import ru.meldato.experiment.GameHost;
import ru.meldato.experiment.LaunchActivity;
import ru.meldato.experiment.RootHelpersTest;
import ru.meldato.experiment.ie1.adHelper.IronSourceIntegration;
import ru.meldato.experiment.ie1.alarm.AlarmReceiver;
import ru.meldato.experiment.ie1.alarm.LostAlarmManager;
import ru.meldato.experiment.ie1.imagePicker.AndroidImagePicker;

@RunWith(RobolectricTestRunner.class)
public class IE1HelpersTest {

    /**
     * Gives each test its own temporary directory. The picker tests use it as the target folder
     * and as the home of the files they hand over, and the backup test keeps its state file there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Controller of the activity started in setUp. Tests read shadowed started intents from it and
     * drive its pause and resume.
     */
    private ActivityController<IEGameActivity> mGame;

    @Before
    public void setUp() throws Exception {
        GameHost.freshProcess();
        GameHost.captureOutput();
        // Null passes no extras, so the activity starts without a notification name or launch
        // data.
        mGame = IE1GameActivityTest.start(null);
    }

    @Test
    public void facebookLoginLikesInvitesEventsAndUrls() throws Exception {
        // A signed-in user whose token expires 3600000 ms (one hour) from now, so login finds a
        // valid session and can hand token-2 to native.
        LoginManager.setSignedInUser(new AccessToken("token-2", "user-2",
                Collections.singletonList("public_profile"), new Date(System.currentTimeMillis() + 3600000)));
        try {
            TTFacebook.onLogin();
            assertTrue(GameHost.awaitLine("nativeSetFacebookToken(token-2)"));
            // Only post_9 gets a registered reply, with has_liked true. The post_10 query below
            // has no reply and is expected to report false.
            GraphRequest.putResponse("/post_9/likes", new JSONObject().put("summary", new JSONObject().put("has_liked", true)));
            TTFacebook.requestLikeStatus("post_9");
            assertTrue(GameHost.awaitLine("nativeLikeStatusChanged(post_9, true)"));
            TTFacebook.requestLikeStatus("post_10");
            assertTrue(GameHost.awaitLine("nativeLikeStatusChanged(post_10, false)"));
            // Two invite groups, "1,2" and "3". Waiting for nativeFriendsInvited(3) shows the last
            // group was answered.
            TTFacebook.onInviteFriends("Come", new String[] {"1,2", "3"}, "turn", "obj", "");
            assertTrue(GameHost.awaitLine("nativeFriendsInvited(3)"));
        } finally {
            // Runs even when an assertion fails, so the rest of this test and later tests start
            // with nobody signed in and no current token.
            LoginManager.setSignedInUser(null);
            AccessToken.setCurrentAccessToken(null);
        }

        TTFacebook.onPostLevelUp(9);
        // The condition is never true, so runUntil spends its whole bound of 50, giving the event
        // logging time to run before the log is read.
        GameHost.runUntil(() -> false, 50);
        assertTrue(GameHost.loggedBy("AppEventsLogger").contains("fb_level=9"));

        TTFacebook.openFacebookUrl("https://www.facebook.com/events/1");
        // The URL must come back unchanged as the data of the started activity.
        assertEquals("https://www.facebook.com/events/1", shadowOf(mGame.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void ironSourceVideoAndOfferwallCallbacksReachNative() {
        // Before init, the placement reports 0.
        assertEquals(0, IronSourceIntegration.isVideoAvailable("main"));
        // After init, both availability callbacks are expected, and the two queries then report 1.
        IronSourceIntegration.init("1235", 4, 0);
        assertTrue(GameHost.awaitLine("nativeVideoAvailabilityChanged(true)"));
        assertTrue(GameHost.awaitLine("nativeOfferwallAvailabilityChanged(true)"));
        assertEquals(1, IronSourceIntegration.isVideoAvailable("main"));
        assertEquals(1, IronSourceIntegration.isOfferwallAvailable());

        // A shown video is expected to report its opening, a reward for placement main, and its
        // closing.
        IronSourceIntegration.showVideo("main");
        assertTrue(GameHost.awaitLine("nativeVideoOpen(true)"));
        assertTrue(GameHost.awaitLine("nativeVideoRewarded(main, reward, 1)"));
        assertTrue(GameHost.awaitLine("nativeVideoClosed()"));
        IronSourceIntegration.showOfferwall("wall");
        assertTrue(GameHost.awaitLine("nativeOfferwallOpen(true)"));
        assertTrue(GameHost.awaitLine("nativeOfferwallClosed()"));
    }

    /** The game asks for a picture; the picker answers with the given file, or cancels. */
    private void pick(File picked, int maxMb, int resultCode) throws Exception {
        // The target path ends in a slash. The success test expects the stored copy directly under
        // this folder, with a ticket_attachment_ prefix.
        AndroidImagePicker.startPicking(folder.getRoot().getPath() + "/", maxMb);
        // The picker must have started an ACTION_GET_CONTENT activity for result, and the answer
        // goes back to that same request.
        Intent request = shadowOf(mGame.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // A null file gives no data intent, as a cancelled pick returns.
        Intent answer = picked == null ? null : new Intent().setData(Uri.fromFile(picked));
        shadowOf(mGame.get()).receiveResult(request, resultCode, answer);
    }

    private File file(String name, byte[] content) throws Exception {
        // newFolder makes a fresh subfolder on every call, so two files with the same name in one
        // test do not collide.
        File file = new File(folder.newFolder(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void pickedImageIsWrittenAndReported() throws Exception {
        // A real PNG from the app's resources, so the picked file decodes as an image.
        File png = file("photo.png", Files.readAllBytes(new File("src/main/res/drawable/window.png").toPath()));
        pick(png, 5, Activity.RESULT_OK);
        assertTrue(GameHost.awaitLine("nativeDispatchImagePicked(" + folder.getRoot().getPath() + "/ticket_attachment_"));
        // Cuts the reported path out of the first dispatch line: the text after the opening
        // parenthesis up to the first ')'. For example,
        // "nativeDispatchImagePicked(/tmp/t/ticket_attachment_1.png)" gives
        // "/tmp/t/ticket_attachment_1.png".
        String line = GameHost.output().substring(GameHost.output().indexOf("nativeDispatchImagePicked("));
        String path = line.substring("nativeDispatchImagePicked(".length(), line.indexOf(')'));
        assertTrue(new File(path).isFile());
        // Waits out the whole bound, then checks that the image was reported only once.
        GameHost.runUntil(() -> false, 100);
        assertEquals(1, GameHost.count("nativeDispatchImagePicked("));
    }

    @Test
    public void pickerErrorsReachNative() throws Exception {
        File png = file("photo.png", Files.readAllBytes(new File("src/main/res/drawable/window.png").toPath()));
        // A size limit of 0 makes the same PNG too big, so the size error should reach native
        // instead of a path.
        pick(png, 0, Activity.RESULT_OK);
        assertTrue(GameHost.awaitLine("nativeDispatchMaxFileSizeExceeded()"));

        // A cancelled result with no data intent.
        pick(null, 5, Activity.RESULT_CANCELED);
        assertTrue(GameHost.awaitLine("nativeDispatchPickingCancelled()"));

        // A text file returned with RESULT_OK is expected to end in the generic error.
        pick(file("notes.txt", "not an image".getBytes()), 5, Activity.RESULT_OK);
        assertTrue(GameHost.awaitLine("nativeDispatchError()"));
    }

    /** The framework's file backup helper is native; under Robolectric it writes no entity. */
    @Test
    public void backupAndRestoreTellNative() throws Exception {
        // The controller creates the agent so it has a context, which the preferences call below
        // needs.
        SharedPrefBackupAgent agent = BackupAgentController.of(new SharedPrefBackupAgent()).create().get();
        // commit writes synchronously, so the preference exists before the backup runs.
        agent.getSharedPreferences("config.game.example", 0).edit().putInt("level", 12).commit();
        // One read-write descriptor serves as the new state for the backup and as the old state
        // for the restore.
        ParcelFileDescriptor state = ParcelFileDescriptor.open(folder.newFile("state"), ParcelFileDescriptor.MODE_READ_WRITE);

        // A null old state stands for a first backup.
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), state);
        assertTrue(GameHost.awaitLine("nativeOnBackup()"));
        // Restores from an empty input stream with app version 1.
        agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, state);
        assertTrue(GameHost.awaitLine("nativeOnRestore()"));
    }

    @Test
    public void statisticSendsEventsUserAndNotificationIds() {
        // The event name with one key/value pair, id=3. Only the event name is checked in the GAv3
        // log.
        Statistic.onPostEvent("quest", new String[] {"id", "3"});
        assertTrue(GameHost.loggedBy("GAv3").contains("Flurry Event=quest"));
        Statistic.onPostUser("777");
        // The user id is kept in the "Statistic" preferences under the key userId.
        assertEquals("777", mGame.get().getSharedPreferences("Statistic", 0).getString("userId", null));
        Statistic.Instance().sendNotification("weekly");
        assertTrue(GameHost.awaitLine("nativePostNotification(weekly)"));
    }

    @Test
    public void localNotificationIsScheduledFiredAndClearedOnResume() throws Exception {
        Context context = mGame.get();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long before = System.currentTimeMillis();
        // The assertion below reads the delay of 120 as seconds: the trigger must fall at least
        // 120000 ms after the time taken just before scheduling.
        LostAlarmManager.onScheduleExplore("Explorers are back", 120, "explore_done");
        // Scheduling may happen off this thread, so the test waits until an alarm appears.
        GameHost.runUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 2000);
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() >= before + 120000);

        // Takes the intent saved in the alarm's PendingIntent and delivers it to the receiver
        // directly, as the alarm firing would.
        Intent fired = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        new AlarmReceiver().onReceive(context, fired);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification must open LaunchActivity and carry the name given when
        // scheduling as NotifName.
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("explore_done", open.getStringExtra("NotifName"));

        // After a pause and resume, with a short wait, no alarm may remain scheduled.
        mGame.pause().resume();
        GameHost.runUntil(() -> false, 50);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void pushMessageBecomesANotificationAndTheTokenReachesTheGame() {
        // The push carries its text under message and its name under notification_id. The service
        // receives the bundle as intent extras.
        Bundle push = new Bundle();
        push.putString("message", "Your crops are ready");
        push.putString("notification_id", "crops");
        push.putString("from", "sender");
        Robolectric.buildService(IEGcmListenerService.class, new Intent().putExtras(push)).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) mGame.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your crops are ready", shadowOf(notification).getContentText());
        // The notification_id value becomes the NotifName extra of the tap intent.
        assertEquals("crops", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("NotifName"));

        Intent registration = new Intent(mGame.get(), IERegistrationIntentService.class);
        // Calls onHandleIntent directly on the built service, so registration runs on this thread.
        Robolectric.buildIntentService(IERegistrationIntentService.class, registration).create().get().onHandleIntent(registration);
        // Reads the token from Firebase so the same value can be matched in the log and in the
        // native call.
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        assertTrue(GameHost.loggedBy("AppEventsLogger").contains("push registration id " + token));
        assertTrue(GameHost.awaitLine("nativePostNewPushId(" + token + ")"));
    }

    @Test
    public void aWarningFromBeforeARestartIsClearedOnResume() throws Exception {
        AlarmManager alarms = (AlarmManager) mGame.get().getSystemService(Context.ALARM_SERVICE);
        // Schedules a warning with a delay of 60, then waits until the alarm exists.
        LostAlarmManager.onScheduleWarning("The storage is full", 60, "storage_full");
        assertTrue(GameHost.runUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 2000));

        // A fresh process and a new start stand for a restart. The alarm set before it must be
        // cleared by that start.
        GameHost.freshProcess();
        IE1GameActivityTest.start(null);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void videoReportsItsEndOnce() {
        Video.onPlay("teaser");
        // The player is created asynchronously, so the test waits for it before faking its
        // completion.
        GameHost.runUntil(() -> Video.singleton().mVideo != null, 2000);
        // Fires the completion listener with a null player, as only the callback matters here.
        shadowOf(Video.singleton().mVideo).getOnCompletionListener().onCompletion(null);
        assertTrue(GameHost.awaitLine("nativeFinished()"));
        // Closing after the end, then waiting 300, must not report a second finish.
        Video.onClose();
        GameHost.runUntil(() -> false, 300);
        assertEquals(1, GameHost.count("nativeFinished()"));
    }

    @Test
    public void ratePromptAsksAfterTheLaunchesAndLaterCloses() {
        // With these settings the prompt is expected at the first launch report. The last three
        // strings label the buttons the test clicks.
        AppUpdater.setup(0, 1, "Like it?", "Rate", "Yes", "No", "Later");
        // Runs sendAppLaunched on the GL thread, as the game calls it.
        GameHost.onGlThread(mGame.get(), AppUpdater::sendAppLaunched);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RootHelpersTest.clickButton(dialog, "Later");
        assertFalse(dialog.isShowing());
        // Later only closes the dialog and starts no activity, unlike Yes, which opens the store.
        assertNull(shadowOf(mGame.get()).getNextStartedActivity());
    }
}
