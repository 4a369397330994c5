/*
 * Subclass that TTFacebook.createInstanceWithContext instantiates. Each overridden method wraps
 * the matching TTFacebook method in a Runnable and hands it to UiThreadExecutor.runTask with an
 * empty id and no delay, so the Facebook work runs on the Android main thread. TTFacebook also
 * calls these methods on itself, for example userLogin from a token refresh callback and
 * forceRefreshAndCheckPermissions from LoginCallback, so those internal calls take the same hop.
 * Methods not overridden here, such as sendTokenToNative and friendsInvited, run on whatever
 * thread calls them.
 */
package ru.meldato.experiment.ie1;

import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;

public final class TTFacebook_ extends TTFacebook
{

    private Context context_;

    private TTFacebook_(Context context)
    {
        context_ = context;
        init_();
    }

    /**
     * Returns a new instance on every call. Keeping just one instance is up to
     * createInstanceWithContext.
     */
    public static TTFacebook_ getInstance_(Context context)
    {
        return new TTFacebook_(context);
    }

    private void init_()
    {
    }

    public void rebind(Context context)
    {
        context_ = context;
        init_();
    }

    @Override
    void doRequestLikeStatus(final String postId)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                TTFacebook_.super.doRequestLikeStatus(postId);
            }
        }, 0L);
    }

    @Override
    void login()
    {
        // The mNativeTokenRequest check inside TTFacebook.login runs when this task runs on the
        // main thread, not when the caller invokes login.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                TTFacebook_.super.login();
            }
        }, 0L);
    }

    @Override
    void userLogin()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                TTFacebook_.super.userLogin();
            }
        }, 0L);
    }

    @Override
    void inviteFriends(final String text, final String[] friends, final int iterId, final String action, final String objectId, final String type)
    {
        // The friends array reference is captured as it is, so changes made to the array before
        // the task runs are seen by the invite.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                TTFacebook_.super.inviteFriends(text, friends, iterId, action, objectId, type);
            }
        }, 0L);
    }

    @Override
    void forceRefreshAndCheckPermissions()
    {
        // Reached from both the token refresh callback and LoginCallback. mPermissionsRequest is
        // read only when the task runs.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                TTFacebook_.super.forceRefreshAndCheckPermissions();
            }
        }, 0L);
    }

    @Override
    void checkAndUpdateReadPermissionsFirst()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                TTFacebook_.super.checkAndUpdateReadPermissionsFirst();
            }
        }, 0L);
    }

    @Override
    void postTransaction(final double costUSD)
    {
        // The analytics calls from here to the end take the same hop, so their events are logged
        // on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                TTFacebook_.super.postTransaction(costUSD);
            }
        }, 0L);
    }

    @Override
    void postQuestDone(final String name, final long id)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                TTFacebook_.super.postQuestDone(name, id);
            }
        }, 0L);
    }

    @Override
    void postLevelUp(final int level)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                TTFacebook_.super.postLevelUp(level);
            }
        }, 0L);
    }

    @Override
    void postEventStart(final String name, final long id)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                TTFacebook_.super.postEventStart(name, id);
            }
        }, 0L);
    }

    @Override
    void postEventFinish(final String name, final long id, final int starsCount)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                TTFacebook_.super.postEventFinish(name, id, starsCount);
            }
        }, 0L);
    }

    @Override
    void postChestOpen(final String name, final long id)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run()
            {
                TTFacebook_.super.postChestOpen(name, id);
            }
        }, 0L);
    }
}
