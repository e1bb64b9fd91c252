/*
 * Shows a six-slot pin entry screen that sends a local broadcast and closes once the typed text
 * equals the stored pin. onCreate reads the label from the PinType extra, loads the pin for the
 * current site and attaches the listeners. Each edit goes through afterTextChanged, which checks
 * the text at six characters, vibrates and repaints the circles that were built after the first
 * layout. The screen finishes on cancel, on success, or once it stops being visible.
 */
package com.elnerix.androidfilter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnerix.androidfilter.R;
import com.elnerix.androidfilter.util.Util;
import com.elnerix.androidfilter.util.preferences.Preferences;

/**
 * This activity is started via an Intent with extra 'type' of type PinType. It shows a customized
 * pin dialog and as soon as the correct pin has been entered, a broadcast intent is sent.
 * The receiver can then do the appropriate actions.
 */
public class PinActivity extends AppCompatActivity {
    /**
     * This is the intent action that is sent when the correct pin has been entered
     */
    public final static String BROADCAST_ACTION_PIN_SUCCESS = "com.dnsfilter.androidfilter.PIN_CORRECT";

    private final static String LOG_TAG = "[PinActivity]";

    private Handler handler;
    private String pin;
    private EditText pinInput;
    private Vibrator vibrator;
    private GridLayout circleContainer;

    private ImageView[] circles = new ImageView[6]; // 6 Circles

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set; the platform call and the
        // AppCompat call each drop the title bar for their own window handling.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        setContentView(R.layout.dialog_pin);

        // The caller must put a PinType under "type"; without it the extra is null and the label
        // lookup below throws.
        final PinType type = (PinType) getIntent().getSerializableExtra("type");
        TextView pinLabel = findViewById(R.id.pin_label);
        pinLabel.setText(type.getTextToShow());

        pin = Util.GetCurrentPin(Preferences.getSiteID(this));
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        pinInput = findViewById(R.id.pin_dialog_pin);
        // A pin that is not an integer needs a text keyboard, so the field switches to masked text
        // input; otherwise the input type from the layout is kept.
        if (!Util.isInteger(pin))
            pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        findViewById(R.id.pin_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setEditTextFocus();

        pinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Keep the focus on the pin input so the keyboard stays visible.
                if (hasFocus == false && !isFinishing())
                    setEditTextFocus();
            }
        });

        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // After a correct pin finish() has already run, so later edits are ignored here.
                if (isFinishing())
                    return;

                String currentPin = s.toString();
                // Only the sixth character triggers a check. A wrong pin clears the field, and
                // that setText re-enters this watcher with length zero, which gives a short buzz
                // and empties the circles before the outer call's 200 ms vibration.
                if (currentPin.length() == 6) {
                    if (currentPin.equals(pin)) {
                        sendPinCorrectBroadcast();
                    } else {
                        pinInput.setText("");
                        vibrator.vibrate(200);
                    }
                } else {
                    vibrator.vibrate(50);
                }

                updateCircles();
            }
        });

        circleContainer = findViewById(R.id.pin_image_wrap);
        // The measured width is only known after layout, so the circles are built in the first
        // global layout pass; removing the listener first keeps later passes from adding another
        // six.
        circleContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                circleContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                createCircles(circleContainer.getMeasuredWidth());
            }
        });
    }

    private void sendPinCorrectBroadcast()
    {
        // LocalBroadcastManager delivers only inside this app process, to receivers registered for
        // BROADCAST_ACTION_PIN_SUCCESS; the screen then closes.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ACTION_PIN_SUCCESS));
        finish();
    }

    private void createCircles(int containerWidth) {
        int i;
        int size = 16; // dp
        GridLayout pinWrap = findViewById(R.id.pin_image_wrap);
        int pixels = (int) dpToPixel(size);
        // The width left after six circles and the horizontal padding is split evenly, with half
        // on each side of every circle. At 420 dpi a 16 dp circle is 42 px, so in a 600 px
        // container with no padding the margin is (600 - 252) / 6 = 58 and each side gets 29.
        int margin = (containerWidth - circles.length * pixels - circleContainer.getPaddingRight() - circleContainer.getPaddingLeft()) / circles.length;
        for (i = 0; i < circles.length && !isFinishing(); i++) {
            ImageView cView = new ImageView(this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = params.height = pixels;
            params.leftMargin = params.rightMargin = margin / 2;
            cView.setLayoutParams(params);
            cView.setImageResource(R.drawable.circle_empty);

            circles[i] = cView;
            pinWrap.addView(cView);
        }
    }

    private float dpToPixel(float dpToConvert){
        // DENSITY_DEFAULT is 160 dpi, so one dp is one pixel on a 160 dpi screen and 2.625 pixels
        // at 420 dpi.
        return dpToConvert * ((float) getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Fill circle by circle
     */
    private void updateCircles() {
        int i;
        for (i = 0; i < circles.length && !isFinishing(); i++) {
            // Circle i is filled when at least i + 1 characters are typed; with three typed,
            // circles 0 to 2 fill and 3 to 5 stay empty.
            if (pinInput.length() >= i + 1) {
                circles[i].setImageResource(R.drawable.circle_filled);
            } else {
                circles[i].setImageResource(R.drawable.circle_empty);
            }
        }
    }

    private void setEditTextFocus() {
        pinInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onStop() {
        // Close the dialog once it is no longer visible.
        if (!isFinishing())
            finish();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
        pinInput = null;
        vibrator = null;

        super.onDestroy();
    }
}
