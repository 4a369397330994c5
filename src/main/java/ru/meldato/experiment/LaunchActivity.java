/*
 * Starts a background DownloaderThread that fetches the game library and shows its percentage as
 * white text along the bottom of the screen. When the download completes, it opens the game
 * activity with the library's path and whether the library was updated. The delegate methods can
 * run off the UI thread, so each view change and the final start are posted with runOnUiThread.
 */
package ru.meldato.experiment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import ru.meldato.experiment.downloader.DownloaderThread;
import ru.meldato.experiment.downloader.DownloaderThreadDelegate;
import ru.meldato.experiment.ie2.CustomLaunchActivity;

/**
 * The launcher: downloads the game library, shows the progress and then starts ApplicationDemo
 * with the library's path. The delegate calls arrive on the download thread.
 */
public class LaunchActivity extends CustomLaunchActivity implements DownloaderThreadDelegate
{
    static final String sLibraryFileName = "libhelloworld.so";

    TextView mStatus = null;
    /**
     * Written by onNeedUpdate and read later inside the runnable that onDownloadComplete posts to
     * another thread; volatile makes the written value visible there.
     */
    private volatile boolean mLibUpdated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mGameActivityClass = ApplicationDemo.class;
        super.onCreate(savedInstanceState);

        mStatus = new TextView(this);
        mStatus.setTextColor(Color.WHITE);
        mStatus.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        addContentView(mStatus, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        DownloaderThread downloader = new DownloaderThread();
        downloader.setContext(getApplicationContext());
        downloader.setDelegate(this);
        downloader.start();
    }

    /**
     * Logs at once on the calling thread, but the TextView is only touched inside a runnable on
     * the UI thread.
     */
    void showStatus(final String text)
    {
        Utils.log("LaunchActivity: " + text);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatus.setText(text);
            }
        });
    }

    @Override
    public void onUpdateProgressPercent(int val)
    {
        showStatus("Loading " + val + "%");
    }

    @Override
    public void onUpdateSpeed(long kSec)
    {
    }

    @Override
    public void onUpdateBytesGot(long loaded)
    {
    }

    @Override
    public void onUpdateBytesTotal(long total)
    {
    }

    @Override
    public void onNeedUpdate(boolean yes)
    {
        mLibUpdated = yes;
    }

    @Override
    public void onDownloadComplete()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both extras go onto this activity's own intent, which carries them to the game
                // screen that startGameActivity opens. The path is getFilesDir()/libhelloworld.so,
                // where the finished download is expected to be.
                getIntent().putExtra("libPath", new File(getFilesDir(), sLibraryFileName).getPath());
                getIntent().putExtra("libUpdated", mLibUpdated);
                startGameActivity();
            }
        });
    }

    @Override
    public void onDownloadError()
    {
        // LaunchActivityTest stops waiting on a status that starts with "Can't" and checks for
        // "Can't load the game", so rewording this text breaks those tests.
        showStatus("Can't load the game. Please check the connection and start again.");
    }
}
