/*
 * Makes every @UiThread method of TTFacebook run on the main thread: each override wraps the
 * superclass call in a Runnable posted to a Handler on the main looper. Posting always defers,
 * even for a caller already on the main thread, so each call returns before its work runs. Inner
 * callbacks of TTFacebook call these methods on the same object, so their re-entries are posted
 * too. All other methods are inherited unchanged.
 */
package ru.meldato.fb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTFacebook_
    extends TTFacebook
{


    private Context context_;

    /**
     * The handler is bound to the main looper explicitly, so posting targets the main thread
     * whichever thread constructs the instance.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    /**
     * Private, so instances come only from getInstance_.
     */
    private TTFacebook_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call makes a new instance; a single instance is kept only through the null check in
     * createInstanceWithContext.
     */
    public static TTFacebook_ getInstance_(Context context) {
        return new TTFacebook_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public  void postLevelUp(final int level) {
            // TTFacebook_.super calls the base method directly, skipping this override, so the
            // Runnable does not post itself again; parameters are final so that the Runnable can
            // capture them.
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    TTFacebook_.super.postLevelUp(level);
                }

            });
    }

    @Override
    public  void checkAndUpdatePublishPermissionsSecond() {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    TTFacebook_.super.checkAndUpdatePublishPermissionsSecond();
                }

            });
    }

    @Override
    public  void postQuestDone(final String name, final long uid) {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    TTFacebook_.super.postQuestDone(name, uid);
                }

            });
    }

    @Override
    public  void login() {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    TTFacebook_.super.login();
                }

            });
    }

    @Override
    public  void postChestOpen(final String name, final long value) {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    TTFacebook_.super.postChestOpen(name, value);
                }

            });
    }

    @Override
    public  void forceRefreshAndCheckPermissions() {
            // LoginCallback re-enters here after each permission login, so every step of the state
            // machine runs as a separate main-thread message.
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    TTFacebook_.super.forceRefreshAndCheckPermissions();
                }

            });
    }

    @Override
    public  void inviteFriends(final String text, final String[] recipients, final int iterator, final String actionType, final String object_id, final String filters) {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    TTFacebook_.super.inviteFriends(text, recipients, iterator, actionType, object_id, filters);
                }

            });
    }

    @Override
    public  void postEventStart(final String name, final long uid) {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    TTFacebook_.super.postEventStart(name, uid);
                }

            });
    }

    @Override
    public  void checkAndUpdateReadPermissionsFirst() {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    TTFacebook_.super.checkAndUpdateReadPermissionsFirst();
                }

            });
    }

    @Override
    public  void postEventFinish(final String name, final long uid, final int stars) {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    TTFacebook_.super.postEventFinish(name, uid, stars);
                }

            });
    }

    @Override
    public  void postTransaction(final double transactionVal) {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    TTFacebook_.super.postTransaction(transactionVal);
                }

            });
    }

}
