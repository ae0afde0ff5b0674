/*
 * Shows a dialog that cannot be cancelled, with a seek bar for previewing screen brightness. Each
 * slider move goes to a BrightnessListener and is written to config. OK closes and keeps the last
 * previewed value. Cancel sends back the value read in onCreate, then closes. Every dismissal
 * calls the listener's onDismissed. onStart sizes the window to the screen and resets the slider
 * from config.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.utils.AndroidUtils;

public class PdfSettingDialog extends BaseDialogFragment implements View.OnClickListener {

    private Button positiveButton;
    private Button negativeButton;

    // 밝기
    private SeekBar brightnessBar;
    /**
     * Holds the brightness as it was when the dialog was created; Cancel reports this value to
     * undo the live preview.
     */
    private int savedBrightness;
    private int currentBrightness;

    /**
     * Set through setListener, but onAttach runs after a builder-style setListener call and
     * replaces it whenever the host activity implements the interface.
     */
    private BrightnessListener listener;

    public static final String TAG = PdfSettingDialog.class.getSimpleName();
    public static PdfSettingDialog newInstance() {
        PdfSettingDialog dialog = new PdfSettingDialog();
        dialog.createArguments(TAG);
        return dialog;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        this.brightnessBar = (SeekBar)this.findView(R.id.seek_set_brightness);
        // Slider progress, and so every previewed brightness, ranges from 0 to 255.
        this.brightnessBar.setMax(255);
        this.brightnessBar.setProgress(this.savedBrightness);
        this.brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so the setProgress call in onStart also reaches the
                // listener when it changes the value.
                currentBrightness = progress;
                if (listener != null) {
                    listener.onBrightnessChanged(currentBrightness);
                    config.setSettingDisplayBright(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        this.positiveButton = (Button)this.findView(R.id.button_positive);
        this.positiveButton.setOnClickListener(this);

        this.negativeButton = (Button)this.findView(R.id.button_negative);
        this.negativeButton.setOnClickListener(this);
    }

    public PdfSettingDialog setListener(BrightnessListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that implements the interface takes priority over a listener passed earlier
        // to setListener.
        if (activity instanceof BrightnessListener) {
            this.listener = (BrightnessListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(false);
        // A stored value of -1 means no brightness was ever saved, so the dialog falls back to
        // 150.
        if (this.config.getSettingDisplayBright() == -1) {
            this.savedBrightness = 150;
        } else {
            this.savedBrightness = this.config.getSettingDisplayBright();
        }

        this.currentBrightness = this.savedBrightness;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // OK does nothing beyond dismissing, because the slider has already applied and stored
            // the chosen value.
            case R.id.button_positive:
                this.dismiss();
                break;
            case R.id.button_negative:
                if (this.listener != null) {
                    // Reverts the preview to the brightness captured in onCreate, not to the value
                    // onStart reloaded.
                    listener.onBrightnessChanged(this.savedBrightness);
                }
                this.dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for both buttons, since each of them ends in dismiss().
        if(this.listener != null) {
            this.listener.onDismissed();
        }
    }

    @Override
    public void onStart() {
        DisplayMetrics displayMetrics;
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // 화면 비율에 맞게 폭 조정(태블릿 가로 모드의 경우 0.6)
        float fRatio = 0.8F;
        // Tablets in landscape use 0.6 of the width, and everything else uses 0.8. For example, a
        // 1920 px landscape tablet gives a 1152 px dialog, and a 1080 px phone gives 864 px.
        if ( AndroidUtils.isTablet( getActivity() ) ) {
            if ( (display.getRotation() == Surface.ROTATION_90) || (display.getRotation() == Surface.ROTATION_270) ) {  // 가로 모드
                fRatio = 0.6F;
            }
        }
        params.width =  (int) (displayMetrics.widthPixels * fRatio);

        // The modified attributes must be set back on the window for the new width to apply.
        getDialog().getWindow().setAttributes(params);

        // Re-reads config on every start, overwriting the current value set in onCreate (150 when
        // unset). The opening value that Cancel sends stays as onCreate read it.
        int brightness = config.getSettingDisplayBright() == -1 ? 150 : config.getSettingDisplayBright();
        this.currentBrightness = brightness;
        this.brightnessBar.setProgress(brightness);
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only delegates; the slider position is not saved in the bundle, and onStart restores it
        // from config instead.
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_viewer_setting_pdf;
    }

    public interface BrightnessListener {
        public void onBrightnessChanged(int brightness);
        public void onDismissed();
    }
}
