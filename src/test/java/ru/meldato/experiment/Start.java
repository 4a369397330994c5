/*
 * Runs the app end to end for a person watching the console rather than asserting: each step is
 * printed, and the server is stopped in finally whatever happens. Without the screen property it
 * builds LaunchActivity, polls its status text and started activities for up to 60 s, and takes
 * the first activity the launcher starts; a status beginning with Can't ends the wait early. The
 * chosen activity is then built from that intent. Its class must declare mFlipper, and when that
 * flipper is set, the splash counts as hidden once it has no children within 15 s.
 */
package ru.meldato.experiment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;

/**
 * The start (README): the host's part, with Robolectric as Android. It starts the game server
 * stand-in, taps the launcher icon and runs the main looper until the game screen is on, or,
 * given -Dscreen=ie1.IEGameActivity or ie2.IEGameActivity, starts that declared screen by an
 * explicit intent. Not one of the tests: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Every line gets a [host] prefix so it stands apart from the app's own output.
     */
    private static void say(String text) {
        System.out.println("[host] " + text);
    }

    @Test
    public void start() throws Exception {
        // Empty when no screen property is given, which selects the launcher path.
        String screen = System.getProperty("screen", "");
        GameServer server = GameHost.startServer(GameHost.SERVER_FOLDER);
        try {
            Intent intent;
            if (screen.isEmpty()) {
                say("tap on the icon: " + LaunchActivity.class.getName());
                final LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, LaunchActivityTest.launcherIntent()).setup().get();
                // One-element arrays let the polling lambda hand results out, since captured
                // locals must be effectively final.
                final Intent[] next = new Intent[1];
                final String[] shown = {""};
                GameHost.runUntil(() -> {
                    String status = launcher.mStatus.getText().toString();
                    // Prints the status only when it changes, so a 60 s poll does not flood the
                    // console.
                    if (!status.equals(shown[0])) {
                        say("launcher shows: " + status);
                        shown[0] = status;
                    }
                    next[0] = shadowOf(launcher).getNextStartedActivity();
                    return next[0] != null || status.startsWith("Can't");
                }, 60000);
                // Reached on a Can't status or on the 60 s timeout; the server is still stopped by
                // finally.
                if (next[0] == null) {
                    say("no game started");
                    return;
                }
                intent = next[0];
                say("launcher starts " + intent.getComponent().getClassName() + " with " + intent.getExtras());
            } else {
                // The property is a class name relative to ru.meldato.experiment, such as
                // ie1.IEGameActivity; an unknown name throws ClassNotFoundException.
                intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName("ru.meldato.experiment." + screen));
                say("explicit intent for " + intent.getComponent().getClassName());
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> gameClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            final Activity game = Robolectric.buildActivity(gameClass, intent).setup().get();
            say("on screen: " + game.getClass().getName() + (game.isFinishing() ? " (finishing)" : " (resumed)"));
            // getDeclaredField sees only fields declared on gameClass itself, not inherited ones,
            // and throws NoSuchFieldException if there is none; setAccessible is needed in case
            // the field is private.
            Field flipperField = gameClass.getDeclaredField("mFlipper");
            flipperField.setAccessible(true);
            final ViewFlipper flipper = (ViewFlipper) flipperField.get(game);
            if (flipper != null) {
                say("splash shown: " + (flipper.getChildCount() > 0));
                // A flipper with no children is taken to mean the splash was removed after the
                // first frames.
                boolean hidden = GameHost.runUntil(() -> flipper.getChildCount() == 0, 15000);
                say(hidden ? "splash hidden after the first frames" : "splash still shown");
            }
        } finally {
            server.stop();
        }
    }
}
