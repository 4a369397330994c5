/*
 * Tests TTFacebook's login, publish permission, invites and event logging, with LoginManager and
 * AccessToken scripted through static setters. Each test starts the game after a fresh process.
 * signOut runs after every test and clears the signed-in user, declined permissions and current
 * token, so no test inherits a session. Several assertions wait out a bound and then count native
 * calls, to show each result reaches native exactly once. publishAsksOfADecliningUser is public so
 * the ie2 activity test can run the same check on its own login.
 */
package ru.meldato.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.meldato.experiment.ApplicationDemoTest;
import ru.meldato.experiment.GameHost;

@RunWith(RobolectricTestRunner.class)
public class TTFacebookTest {

    @Before
    public void setUp() throws Exception {
        GameHost.freshProcess();
        GameHost.captureOutput();
        ApplicationDemoTest.startGame(null);
    }

    @After
    public void signOut() {
        LoginManager.setSignedInUser(null);
        LoginManager.setDeclinedPermissions(Collections.<String>emptySet());
        AccessToken.setCurrentAccessToken(null);
    }


    /** A user with a session from an earlier start, who signs in again when asked. */
    static void signIn() {
        // A token valid for one hour, holding only public_profile. It is set both as the signed-in
        // user and as the current token.
        AccessToken user = new AccessToken("token-1", "user-1",
                Collections.singletonList("public_profile"), new Date(System.currentTimeMillis() + 3600000));
        LoginManager.setSignedInUser(user);
        AccessToken.setCurrentAccessToken(user);
    }

    @Test
    public void loginWithNobodySignedInSendsAnEmptyTokenOnce() {
        // With nobody signed in, native gets an empty token. After waiting out 200, no second call
        // may follow.
        TTFacebook.onLogin();
        assertTrue(GameHost.awaitLine("nativeSetFacebookToken()"));
        GameHost.runUntil(() -> false, 200);
        assertEquals(1, GameHost.count("nativeSetFacebookToken("));
    }

    @Test
    public void loginOfASignedInUserAsksForThePermissionsAndSendsTheTokenOnce() {
        signIn();
        TTFacebook.onLogin();
        assertTrue(GameHost.awaitLine("nativeSetFacebookToken(token-1)"));
        GameHost.runUntil(() -> false, 200);
        assertEquals(1, GameHost.count("nativeSetFacebookToken("));
        // After login the current token must also hold email, user_friends and publish_actions.
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().containsAll(
                Arrays.asList("public_profile", "email", "user_friends", "publish_actions")));
    }

    /** Runs the login of a user who declines publishing, a bounded number of main-looper tasks; how often publishing was asked for. */
    public static int publishAsksOfADecliningUser(Runnable login) {
        // Makes the scripted login decline publish_actions.
        LoginManager.setDeclinedPermissions(Collections.singletonList("publish_actions"));
        login.run();
        // Runs at most 30 main-looper tasks, so a login that keeps asking again still ends and its
        // asks are counted.
        for (int i = 0; i < 30; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        // Counts occurrences of publish_actions in the LoginManager log. The -1 limit keeps
        // trailing empty pieces, so a log ending with the word still counts. For example, "ask
        // publish_actions" splits into two pieces, giving 1.
        return GameHost.loggedBy("LoginManager").split("publish_actions", -1).length - 1;
    }

    @Test
    public void aUserWhoDeclinesPublishingGetsTheTokenOnce() {
        signIn();
        assertEquals(1, publishAsksOfADecliningUser(TTFacebook::onLogin));
        assertTrue(GameHost.awaitLine("nativeSetFacebookToken(token-1)"));
        GameHost.runUntil(() -> false, 200);
        assertEquals(1, GameHost.count("nativeSetFacebookToken("));
    }

    @Test
    public void invitesGoOutOneGroupAtATime() {
        signIn();
        // Both groups must be reported, "11,22" before "33".
        TTFacebook.onInviteFriends("Join me", new String[] {"11,22", "33"}, "send", "", "");
        assertTrue(GameHost.awaitLine("nativeFriendsInvited(33)"));
        assertTrue(GameHost.output().indexOf("nativeFriendsInvited(11,22)") < GameHost.output().indexOf("nativeFriendsInvited(33)"));
    }

    @Test
    public void invitesWithNobodySignedInStopAtTheFirstGroup() {
        // With nobody signed in, only the first group is answered, with an empty list. GAv3 logs
        // count=-1.
        TTFacebook.onInviteFriends("Join me", new String[] {"11,22", "33"}, "askfor", "obj", "");
        assertTrue(GameHost.awaitLine("nativeFriendsInvited()"));
        GameHost.runUntil(() -> false, 200);
        assertEquals(1, GameHost.count("nativeFriendsInvited("));
        assertTrue(GameHost.loggedBy("GAv3").contains("count=-1"));
    }

    @Test
    public void eventsAreLoggedAndClearSignsOut() {
        TTFacebook.onPostLevelUp(5);
        TTFacebook.onPostQuestDone("quest_done", 7);
        TTFacebook.onPostEventFinish("event_finish", 8, 3);
        TTFacebook.onPostTransaction(1.5);
        GameHost.runUntil(() -> false, 50);
        String events = GameHost.loggedBy("AppEventsLogger");
        // A level-up is logged as the standard level event with fb_level. The quest id goes in as
        // ID, stars as STARS_COUNT, and the transaction amount in USD.
        assertTrue(events, events.contains("event fb_mobile_level_achieved Bundle[{fb_level=5}]"));
        assertTrue(events, events.contains("event quest_done Bundle[{ID=7}]"));
        assertTrue(events, events.contains("STARS_COUNT=3"));
        assertTrue(events, events.contains("purchase 1.5 USD"));

        signIn();
        // onClear must drop the current token without sending any token to native.
        TTFacebook.onClear();
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(GameHost.output().contains("nativeSetFacebookToken"));
    }
}
