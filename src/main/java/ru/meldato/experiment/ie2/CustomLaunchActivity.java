/*
 * Launch-screen activity that shows a full-screen logo, starts attribution tracking, presents any
 * Facebook notification card and keeps the window immersive. It also forwards Adjust pause and
 * resume calls and deep-link URIs. mGameActivityClass must be set before startGameActivity, which
 * passes the current intent's extras and data URI on to the game activity and finishes this one.
 */
package ru.meldato.experiment.ie2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.adjust.sdk.Adjust;
import com.crashlytics.android.Crashlytics;
import com.facebook.notifications.NotificationsManager;

public class CustomLaunchActivity extends Activity
{
    // Class of a main game activity
    protected Class<? extends Activity> mGameActivityClass;

    /**
     * Copies the launch intent's data URI and all of its extras into out; leaves out untouched
     * when there is no launch intent.
     */
    protected void copyIntentData(Intent out)
    {
        Intent in = this.getIntent();

        //porting the data from the launch intent to our new intent
        if (in != null)
        {
            //the data - which is the link to the opened url
            out.setData(in.getData());
            //any and all extra details that came with the launch intent
            out.putExtras(in);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("LaunchActivity", "______________________");
        Log.d("LaunchActivity", "onCreate ");
        Log.d("LaunchActivity", "______________________");

        // Built here so that AdX and Adjust read this activity's launch intent, including any
        // deep-link URI, before the game activity exists.
        AdReferralGetter.getInstance(this);

        // Create primary content of the Activity
        createPrimaryContent();

        // Try to present card from the notification
        NotificationsManager.presentCardFromNotification(this);

        // Hide action bar in immersive more plus pin it
        onChangeUIListener();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Adjust tracks sessions through these paired lifecycle calls.
        Adjust.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Adjust.onResume();
    }

    // Set flag "Immersive mode" for UI
    void setFlagFullscreen()
    {
        // The immersive-sticky flag exists only from KitKat, API 19; older devices keep their
        // system bars.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            try
            {
                getWindow().getDecorView().setSystemUiVisibility(uiFlags);
            }
            catch (Exception er)
            {
                Crashlytics.logException(er);
                er.printStackTrace();
            }
        }
    }

    // This snippet hides the system bars.
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the flags each time the window regains focus.
        if (hasFocus)
            setFlagFullscreen();
    }

    // Make the actionBar immersive
    public void onChangeUIListener()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            View decorView = getWindow().getDecorView();

            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // For example, a swipe that reveals the bars clears SYSTEM_UI_FLAG_FULLSCREEN,
                    // the masked value becomes 0, and the flags are set again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                        setFlagFullscreen();
                }
            });

            setFlagFullscreen();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Handle Adjust intent data
        Uri applicationUri = intent.getData();
        // A URI delivered to the running activity is reported to Adjust the same way as a launch
        // URI.
        Adjust.appWillOpenUrl(applicationUri);

        // Stored so that getIntent, and therefore startGameActivity, pass on this newer intent
        // rather than the original launch intent.
        setIntent(intent);
        NotificationsManager.presentCardFromNotification(this);
    }

    private void createPrimaryContent()
    {
        RelativeLayout layout = new RelativeLayout(this);
        layout.setGravity(Gravity.START);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        Drawable background = getResources().getDrawable(R.raw.logo_cb);
        layout.setBackgroundDrawable(background);
        this.setContentView(layout);
    }

    // Run main activity
    protected void startGameActivity()
    {
        // Missing extras become an empty bundle, and the data URI is copied only when present.
        Bundle extras = getIntent().getExtras();
        if (extras == null)
            extras = new Bundle();

        Intent intent = new Intent(getApplicationContext(), mGameActivityClass);
        intent.putExtras(extras);

        if (getIntent().getData() != null)
            intent.setData(getIntent().getData());

        startActivity(intent);
        // finish drops the launch screen from the back stack, so pressing Back in the game does
        // not return to it.
        finish();
    }
}
