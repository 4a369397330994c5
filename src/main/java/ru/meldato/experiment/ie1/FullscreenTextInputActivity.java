/*
 * Shows a fullscreen editor beside a Done button and returns the edited text to the caller. The
 * editor is prefilled from the sInputTextExtra extra, and the button label comes from
 * sDoneButtonLocaleExtra. The Done button, the IME Done action, the Back key, onBackPressed and
 * onPause all go through tryFinishTextInput, and the mIsFinishing flag lets it run only once. The
 * result is always RESULT_OK with the current text under sInputTextExtra, so the caller cannot
 * tell a cancel from a confirm.
 */
package ru.meldato.experiment.ie1;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

public class FullscreenTextInputActivity extends Activity
{
    /**
     * Set by the first tryFinishTextInput call and never cleared. Later triggers, such as the
     * onPause that follows finish(), return early instead of setting the result a second time.
     */
    private boolean mIsFinishing = false;

    /**
     * Editor that hands the Back key to its own key dispatch before the soft keyboard handles it.
     * This lets the OnKeyListener set in onCreate see Back even while the keyboard is open.
     */
    private class EditTextWithBackDispatch extends AppCompatEditText
    {
        public EditTextWithBackDispatch(final Context context, final AttributeSet attr)
        {
            super(context, attr);
        }

        public EditTextWithBackDispatch(final Context context)
        {
            super(context);
        }

        public EditTextWithBackDispatch(final Context context, final AttributeSet attr, final int defStyle)
        {
            super(context, attr, defStyle);
        }


        @Override
        public boolean onKeyPreIme(int nKeyCode, KeyEvent event)
        {
            // Dispatching here reaches the OnKeyListener, which finishes on ACTION_UP. Returning
            // false still lets the IME process the same key.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                dispatchKeyEvent(event);
                return false;
            }
            else
            {
                return super.onKeyPreIme(nKeyCode, event);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        final ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }


        final LinearLayout contentLayout = new LinearLayout(this);

        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setBackgroundColor(Color.WHITE);


        final LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // The right padding is 0 because the buttons column next to it has sPadding on every side
        // of its own.
        rootLayout.setPadding(sPadding, sPadding, 0, sPadding);
        LinearLayout.LayoutParams rootLayoutLP = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Width 0 with weight 1 gives this column all the horizontal space left after the
        // wrap-content buttons column.
        rootLayoutLP.width = 0;
        rootLayoutLP.weight = 1;
        contentLayout.addView(rootLayout, rootLayoutLP);



        final ScrollView scrollView = new ScrollView(this);
        rootLayout.addView(scrollView);

        mEditText = new EditTextWithBackDispatch(this);
        // Keeps the IME from swapping in its own extract editor, for example in landscape, so this
        // view stays the one being edited.
        mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mEditText.setLayoutParams(
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        );

        mEditText.setTextColor(Color.BLACK);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);

        scrollView.addView(mEditText);


        final LinearLayout buttonsLayout = new LinearLayout(this);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        buttonsLayout.setPadding(sPadding, sPadding, sPadding, sPadding);
        final LinearLayout.LayoutParams buttonsLayoutLP = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        buttonsLayoutLP.gravity = Gravity.CENTER;
        buttonsLayout.setGravity(Gravity.CENTER);


        final Button doneButton = new Button(this);
        doneButton.setText(getIntent().getStringExtra(sDoneButtonLocaleExtra));
        doneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(final View view)
            {
                tryFinishTextInput();
            }
        });
        buttonsLayout.addView(doneButton);


        contentLayout.addView(buttonsLayout, buttonsLayoutLP);


        final String initialText = getIntent().getStringExtra(sInputTextExtra);
        mEditText.setText(initialText);
        // Puts the cursor after the last character. With a null extra the text is empty and the
        // selection is 0.
        mEditText.setSelection(mEditText.getText().length());

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    tryFinishTextInput();
                    return true;
                }
                return false;
            }
        });


        mEditText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event)
            {
                // Only the release of Back finishes. The ACTION_DOWN of the same press returns
                // false and passes on.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
                {
                    tryFinishTextInput();
                    return true;
                }
                return false;
            }
        });

        setContentView(
            contentLayout,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Focus is requested on every resume, so typing goes into the editor whenever this screen
        // comes back.
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // Leaving the screen, even briefly, also ends input and returns the current text as
        // RESULT_OK.
        tryFinishTextInput();
    }


    @Override
    public void onBackPressed()
    {
        // Replaces the default Back handling, so Back returns the text with RESULT_OK instead of
        // cancelling.
        tryFinishTextInput();
    }


    void tryFinishTextInput()
    {
        if (mIsFinishing)
        {
            return;
        }
        mIsFinishing = true;

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            // The keyboard is hidden using the editor's window token before finish(), while the
            // window still exists.
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        Intent intent = new Intent();
        intent.putExtra(sInputTextExtra, mEditText.getText().toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private EditTextWithBackDispatch mEditText;

    /**
     * Value in pixels, since setPadding takes raw pixels.
     */
    private static final int sPadding = 10;

    /**
     * The same key carries the initial text in and the edited text back out.
     */
    public static final String sInputTextExtra = "sInputTextExtra";
    public static final String sDoneButtonLocaleExtra = "sDoneButtonLocaleExtra";
}
