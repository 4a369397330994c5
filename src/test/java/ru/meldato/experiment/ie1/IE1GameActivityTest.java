/*
 * Drives IEGameActivity under Robolectric the way the system and the native game would: start
 * builds it through setup from an explicit intent, and the tests then call its static entry points
 * and check results through shadows and captured output lines. The tests cover start-up extras and
 * deep links, the helper singletons, the splash, GL view pausing, device calls such as vibration,
 * the clipboard and URLs, and the two kinds of text input. setUp runs the GameHost preparation and
 * begins output capture before every test.
 */
package ru.meldato.experiment.ie1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.meldato.experiment.ApplicationDemoTest;
import ru.meldato.experiment.GameHost;
import ru.meldato.experiment.ie1.adHelper.IronSourceIntegration;
import ru.meldato.experiment.ie1.alarm.LostAlarmManager;
import ru.meldato.experiment.ie1.billing.InApp;
import ru.meldato.experiment.ie1.imagePicker.AndroidImagePicker;

@RunWith(RobolectricTestRunner.class)
public class IE1GameActivityTest {

    @Before
    public void setUp() throws Exception {
        GameHost.freshProcess();
        GameHost.captureOutput();
    }

    /** Starts the screen by an explicit intent, as the system starts a declared activity. */
    public static ActivityController<IEGameActivity> start(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IEGameActivity.class);
        // Extras and the data URI are copied separately because putExtras does not carry the data;
        // with null, the screen starts from a bare intent.
        if (extras != null) {
            intent.putExtras(extras).setData(extras.getData());
        }
        return Robolectric.buildActivity(IEGameActivity.class, intent).setup();
    }


    @Test
    public void startScalesCreatesTheHelpersAndHidesTheSplash() throws Exception {
        // NotifName and the ref query parameter of the data URI are each passed to native code as
        // a notification name, as the two awaited lines show.
        IEGameActivity activity = start(new Intent().putExtra("NotifName", "daily_bonus")
                .setData(Uri.parse("https://game-site.example/deeplink?ref=friend7"))).get();

        assertTrue(GameHost.awaitLine("nativePostNotification(daily_bonus)"));
        assertTrue(GameHost.awaitLine("nativePostNotification(friend7)"));
        GameHost.assertScaleSent(activity);

        assertNotNull(Statistic.Instance());
        assertNotNull(InApp.getInstance());
        assertNotNull(CloudController.__this);
        assertNotNull(LostAlarmManager.Instance());
        assertNotNull(TTFacebook.Instance());
        assertNotNull(IronSourceIntegration.Instance());
        assertNotNull(AndroidImagePicker.Instance());
        assertNotNull(GameHost.singleton(ru.meldato.experiment.ie1.zendeskIntegration.ZendeskIntegration.class));
        // The splash is gone once the flipper has no children; waits up to 10 s.
        assertTrue(GameHost.runUntil(() -> activity.mFlipper.getChildCount() == 0, 10000));
    }

    @Test
    public void aPauseRightAfterTheResumeKeepsTheGlViewPaused() {
        ActivityController<IEGameActivity> controller = start(null);
        // Pausing right after setup and then running 800 ms gives any delayed resume time to fire;
        // the GL view must still be paused afterwards.
        controller.pause();
        GameHost.runUntil(() -> false, 800);
        org.junit.Assert.assertFalse(ApplicationDemoTest.glViewResumed(controller.get().mGLView));
    }

    @Test
    public void shellCallsFromTheGame() throws Exception {
        IEGameActivity activity = start(null).get();

        // With no display cutout under the test, all four notch sizes are 0.
        assertEquals(0, IEGameActivity.getLeftNotch() + IEGameActivity.getRightNotch()
                + IEGameActivity.getTopNotch() + IEGameActivity.getBottomNotch());
        IEGameActivity.vibrate(200);
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());

        // The copy is posted, so 50 ms pass before pasting; both pastes run in a single GL-thread
        // call.
        IEGameActivity.copyTextToClipboard("ticket 17");
        GameHost.runUntil(() -> false, 50);
        AtomicReference<String> pasted = new AtomicReference<String>();
        GameHost.onGlThread(activity, () -> pasted.set(IEGameActivity.pasteTextFromClipboard() + "|" + IEGameActivity.pasteTextFromClipboard()));
        assertEquals("the second paste in a run too", "ticket 17|ticket 17", pasted.get());

        // openUrl returns 0 for an empty URL, which starts nothing, and 1 when it starts a viewer.
        assertEquals(0, IEGameActivity.openUrl(""));
        assertEquals(1, IEGameActivity.openUrl("https://game-site.example/"));
        assertEquals("https://game-site.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        IEGameActivity.openFBGroup();
        assertEquals("https://www.facebook.com/pages/Example-Page/100000000000000",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The content scale is the display's xdpi divided by 150, so an xdpi of 160 gives about
        // 1.067.
        assertEquals(activity.getResources().getDisplayMetrics().xdpi / 150, IEGameActivity.getContentScale(), 1e-6);
        IEGameActivity.closeApp();
        assertTrue(activity.isFinishing());
    }

    /** Opens the full-screen input as the game asks, and gives back what the input activity returns. */
    static void enterFullscreenText(ActivityController<IEGameActivity> game, java.util.function.Consumer<FullscreenTextInputActivity> finish) {
        // The game sends the request with startActivityForResult after a short post, and its
        // input-text extra carries the initial Hello.
        IEGameActivity.showFullscreenTextInput("Hello", "Done");
        GameHost.runUntil(() -> false, 50);
        Intent request = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        assertEquals("Hello", request.getStringExtra(FullscreenTextInputActivity.sInputTextExtra));

        // The input activity is built from that same request, so it opens with Hello; the text is
        // replaced before the finish step runs.
        FullscreenTextInputActivity input = Robolectric.buildActivity(FullscreenTextInputActivity.class, request).setup().get();
        EditText text = ApplicationDemoTest.findEditText(input.getWindow().getDecorView());
        text.setText("Hello there");
        finish.accept(input);
        assertTrue(input.isFinishing());
        // Pausing before receiveResult and resuming after follows the system's order, so the
        // result reaches the game while it is paused and is acted on at resume.
        game.pause();
        shadowOf(game.get()).receiveResult(request, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        game.resume();
    }

    @Test
    public void fullscreenTextDoneReachesTheGameOnceAfterResume() {
        ActivityController<IEGameActivity> game = start(null);
        enterFullscreenText(game, input -> ApplicationDemoTest.findEditText(input.getWindow().getDecorView()).onEditorAction(EditorInfo.IME_ACTION_DONE));
        assertTrue(GameHost.awaitLine("nativeOnTextEntered(Hello there)"));
        // A further pause and resume, with 700 ms to settle, must not send the text again, leaving
        // exactly one nativeOnTextEntered line.
        game.pause().resume();
        GameHost.runUntil(() -> false, 700);
        assertEquals(1, GameHost.count("nativeOnTextEntered("));
    }

    @Test
    public void fullscreenTextBackAlsoReturnsTheText() {
        ActivityController<IEGameActivity> game = start(null);
        // Releasing the back key on the edit field also finishes the input and returns the typed
        // text.
        enterFullscreenText(game, input -> ApplicationDemoTest.findEditText(input.getWindow().getDecorView()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(GameHost.awaitLine("nativeOnTextEntered(Hello there)"));
    }

    @Test
    public void userIdDialogSendsTheTextOnTheGlThread() {
        start(null);
        // The third entry is the prefilled text, 42, which the positive button sends back
        // unchanged.
        IEGameActivity.showInputUserIdDialog(new String[] {"User id", "Enter it", "42"});
        GameHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(GameHost.awaitLine("nativeOnTextEntered(42)"));
    }
}
