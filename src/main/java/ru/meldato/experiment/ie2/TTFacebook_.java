/*
 * TTFacebook.createInstanceWithContext builds its instance as this subclass. It overrides each
 * @UiThread method of TTFacebook so the parent body runs on the UI thread through
 * UiThreadExecutor.runTask, with an empty id and no delay. A call from native code or the GL
 * thread therefore returns before the work is done. The parent state checks, such as the
 * running-login test, are made when the task runs.
 */
package ru.meldato.experiment.ie2;

import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;

public final class TTFacebook_ extends TTFacebook {


    /**
     * Stored by the constructor and by rebind; the shown code does not read it.
     */
    private Context context_;

    private TTFacebook_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call makes a new object; TTFacebook keeps the first one in its static instance.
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
    void login() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TTFacebook_.super.login();
            }
        }, 0L);
    }

    @Override
    void inviteFriends(final String text, final String[] friends, final int iterId, final String action, final String obj, final String type) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TTFacebook_.super.inviteFriends(text, friends, iterId, action, obj, type);
            }
        }, 0L);
    }

    @Override
    void forceRefreshAndCheckPermissions() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TTFacebook_.super.forceRefreshAndCheckPermissions();
            }
        }, 0L);
    }

    @Override
    void checkAndUpdateReadPermissionsFirst() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TTFacebook_.super.checkAndUpdateReadPermissionsFirst();
            }
        }, 0L);
    }

    @Override
    void checkAndUpdatePublishPermissionsSecond() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TTFacebook_.super.checkAndUpdatePublishPermissionsSecond();
            }
        }, 0L);
    }

    @Override
    void postTransaction(final double aCostUSD) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TTFacebook_.super.postTransaction(aCostUSD);
            }
        }, 0L);
    }

    @Override
    void postQuestDone(final String aEvent, final long aId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TTFacebook_.super.postQuestDone(aEvent, aId);
            }
        }, 0L);
    }

    @Override
    void postLevelUp(final int aLevel) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TTFacebook_.super.postLevelUp(aLevel);
            }
        }, 0L);
    }

    @Override
    void postEventStart(final String aEvent, final long aId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TTFacebook_.super.postEventStart(aEvent, aId);
            }
        }, 0L);
    }

    @Override
    void postEventFinish(final String aEvent, final long aId, final int aStarCount) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TTFacebook_.super.postEventFinish(aEvent, aId, aStarCount);
            }
        }, 0L);
    }

    @Override
    void postChestOpen(final String aEvent, final long aId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TTFacebook_.super.postChestOpen(aEvent, aId);
            }
        }, 0L);
    }

}
