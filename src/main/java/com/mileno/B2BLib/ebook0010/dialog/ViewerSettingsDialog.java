/*
 * Lets the reader change font, font size, line spacing, background theme and screen brightness,
 * previewing each change live and saving only on confirm. onCreate copies the book's values and
 * the stored theme and brightness into fields. initViews builds the controls, and the update
 * methods keep the controls in step with those fields; they pass notify true on user edits, so
 * SettingsListener.onSettingsChanged sees every change. Brightness goes to the listener and to
 * config as the bar moves. The positive button writes any changed values to the book, the database
 * and config, and the negative button restores the opening brightness.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.popup.FontSubmenuPopup;
import com.mileno.B2BLib.ebook0010.utils.AndroidUtils;
import com.mileno.B2BLib.ebook0010.utils.ViewerSettings;

/**
 * 전자책 뷰어 환경설정 다이얼로그
 */
public class ViewerSettingsDialog extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = ViewerSettingsDialog.class.getSimpleName();


    private LinearLayout reflowableLayout;

    private Button fontButton;
    private FontSubmenuPopup fontPopup;

    private ImageButton fontSizeMinusButton;
    private ImageButton fontSizePlusButton;

    private RadioButton lineSpacingRadio1;
    private RadioButton lineSpacingRadio2;
    private RadioButton lineSpacingRadio3;
    private RadioButton lineSpacingRadio4;
    private RadioButton backgroundRadio1, backgroundRadio2, backgroundRadio3;

    private ImageView backgroundImage1, backgroundImage2, backgroundImage3;

    private SeekBar brightnessBar;

    private Button negativeButton, positiveButton;

    /**
     * Source of the font type, size and line spacing, and where they are written back on confirm.
     */
    private Book book;

    /**
     * Decides whether the layout_set_reflowable section is shown.
     */
    private boolean reflowable;

    /**
     * Brightness read at opening (150 when none is stored) and given back to the listener on
     * cancel; currentBrightness follows the bar.
     */
    private int savedBrightness;
    private int currentBrightness;

    /**
     * Working copies of the settings; the book and config keep their old values until the positive
     * button saves.
     */
    private int fontType;
    private float fontSize;
    private float lineSpacing;
    /**
     * Theme code; 0, 1 and 7 select the first, second and third background option.
     */
    private int backgroundColor;



    private SettingsListener settingsListener;



    public static ViewerSettingsDialog newInstance(ViewerSettings viewerSettings,
                                                   Book book, boolean reflowable) {
        ViewerSettingsDialog dialog = new ViewerSettingsDialog();
        dialog.createArguments(TAG);
        // Book and reflowable live only in fields, not in the arguments, and onCreate reads
        // book, so instances must come from this factory.
        dialog.book = book;
        dialog.reflowable = reflowable;
        return dialog;
    }


    /**
     * Checks the radio and shows the marker image that match backgroundColor; any code other than
     * 0, 1 or 7 leaves all six views as they were. With notify true the full current settings go
     * to the listener.
     */
    private void updateBackgroundColor(boolean notify) {
        switch (backgroundColor) {
            case 0:
                backgroundRadio1.setChecked(true);
                backgroundRadio2.setChecked(false);
                backgroundRadio3.setChecked(false);
                backgroundImage1.setVisibility(View.VISIBLE);
                backgroundImage2.setVisibility(View.INVISIBLE);
                backgroundImage3.setVisibility(View.INVISIBLE);
                break;
            case 1:
                backgroundRadio1.setChecked(false);
                backgroundRadio2.setChecked(true);
                backgroundRadio3.setChecked(false);
                backgroundImage1.setVisibility(View.INVISIBLE);
                backgroundImage2.setVisibility(View.VISIBLE);
                backgroundImage3.setVisibility(View.INVISIBLE);
                break;
            case 7:
                backgroundRadio1.setChecked(false);
                backgroundRadio2.setChecked(false);
                backgroundRadio3.setChecked(true);
                backgroundImage1.setVisibility(View.INVISIBLE);
                backgroundImage2.setVisibility(View.INVISIBLE);
                backgroundImage3.setVisibility(View.VISIBLE);
                break;
        }

        if (notify && settingsListener != null) {
            // This dialog passes null for customCss in every onSettingsChanged call.
            settingsListener.onSettingsChanged(fontType, null, fontSize, lineSpacing, backgroundColor);
        }
    }


    private void updateFontSize(boolean notify) {
        // Size runs from 0.5 to 2.0, and each button is disabled at its end; at 2.0 only minus
        // stays enabled.
        fontSizeMinusButton.setEnabled(fontSize > 0.5f);
        fontSizePlusButton.setEnabled(fontSize < 2.0f);

        if (notify && settingsListener != null) {
            settingsListener.onSettingsChanged(fontType, null, fontSize, lineSpacing, backgroundColor);
        }
    }


    private void updateLineSpacing(boolean notify) {
        // Stored spacing is bucketed, so values this dialog never sets still check a radio: 1.15
        // checks the second and 1.75 the fourth. The buckets meet without gaps, so exactly one
        // radio is checked.
        lineSpacingRadio1.setChecked(lineSpacing <= 1.0f);
        lineSpacingRadio2.setChecked(lineSpacing>1.0f && lineSpacing<=1.3f);
        lineSpacingRadio3.setChecked(lineSpacing>1.3f && lineSpacing<=1.6f);
        lineSpacingRadio4.setChecked(lineSpacing > 1.6f);

        if (notify && settingsListener != null) {
            settingsListener.onSettingsChanged(fontType, null, fontSize, lineSpacing, backgroundColor);
        }
    }


    /// 기본 구현

    @Override
    public int getLayoutId() {
        return R.layout.dialog_viewer_setting;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        FrameLayout layout = findView(R.id.layout_viewer_setting);

        // 리플로우 설정 레이아웃
        reflowableLayout = findView(R.id.layout_set_reflowable);
        reflowableLayout.setVisibility(reflowable?View.VISIBLE:View.GONE);

        // 폰트 종류 설정 버튼
        fontButton = findView(R.id.button_set_font);
        fontPopup = new FontSubmenuPopup(getActivity());
        fontPopup.setListener(new FontSubmenuPopup.FontSelectListener() {
            @Override
            public void onFontSelected(int selected) {
                // Reselecting the current font is ignored, so the listener hears only real
                // changes. selected is used as an index into font_type_labels and must lie within
                // it.
                if (fontType == selected) {
                    return;
                }
                fontType = selected;
                fontButton.setText(helper.getStringArray(R.array.font_type_labels)[fontType]);
                if (settingsListener != null) {
                    settingsListener.onSettingsChanged(fontType, null, fontSize, lineSpacing, backgroundColor);
                }
            }
        });
        fontButton.setOnClickListener(this);
        // fontType indexes font_type_labels here as well, so the stored font type must lie within
        // that array.
        fontButton.setText(helper.getStringArray(R.array.font_type_labels)[fontType]);

        // 글자 크기 설정 버튼 (-)
        fontSizeMinusButton = findView(R.id.button_set_font_size_minus);
        fontSizeMinusButton.setOnClickListener(this);

        // 글자 크기 설정 버튼 (+)
        fontSizePlusButton = findView(R.id.button_set_font_size_plus);
        fontSizePlusButton.setOnClickListener(this);

        // Passing notify false only syncs the controls to the loaded values and sends nothing to
        // the listener; the spacing and background setups below do the same.
        updateFontSize(false);

        // line spacing 설정 버튼
        lineSpacingRadio1 = findView(R.id.radio_set_line_spacing1);
        lineSpacingRadio1.setOnClickListener(this);
        lineSpacingRadio2 = findView(R.id.radio_set_line_spacing2);
        lineSpacingRadio2.setOnClickListener(this);
        lineSpacingRadio3 = findView(R.id.radio_set_line_spacing3);
        lineSpacingRadio3.setOnClickListener(this);
        lineSpacingRadio4 = findView(R.id.radio_set_line_spacing4);
        lineSpacingRadio4.setOnClickListener(this);

        updateLineSpacing(false);

        // 배경 색상 설정 버튼
        backgroundRadio1 = findView(R.id.radio_set_background_color1);
        backgroundRadio1.setOnClickListener(this);
        backgroundRadio2 = findView(R.id.radio_set_background_color2);
        backgroundRadio2.setOnClickListener(this);
        backgroundRadio3 = findView(R.id.radio_set_background_color3);
        backgroundRadio3.setOnClickListener(this);
        backgroundImage1 = findView(R.id.image_set_background_color1);
        backgroundImage2 = findView(R.id.image_set_background_color2);
        backgroundImage3 = findView(R.id.image_set_background_color3);

        updateBackgroundColor(false);

        // 밝기 설정 바
        brightnessBar = findView(R.id.seek_set_brightness);
        // Range 0 to 255; savedBrightness is shown first, and onResume later moves the bar to the
        // level stored in config.
        brightnessBar.setMax(255);
        brightnessBar.setProgress(savedBrightness);
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so progress set in code, as in onResume, is pushed to
                // the listener as well.
                currentBrightness = progress;
                if (settingsListener != null) {
                    settingsListener.onBrightnessChanged(currentBrightness);
                    // The level is stored in config at once, before any confirm, but only while a
                    // listener is set.
                    config.setSettingDisplayBright(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        positiveButton = findView(R.id.button_positive);
        positiveButton.setOnClickListener(this);

        negativeButton = findView(R.id.button_negative);
        negativeButton.setOnClickListener(this);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // When the activity implements SettingsListener it replaces any listener set earlier;
        // whichever assignment happens last is used.
        if (activity instanceof SettingsListener) {
            settingsListener = (SettingsListener) activity;
        }
    }



    /// DialogFragment 내장 함수 추가 구현

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses and outside taps do not close the dialog, so leaving goes through the
        // positive or negative button, which handle brightness and saving.
        setCancelable(false);

        // 환경 설정 메뉴 진입 시
        fontType = book.getFontType();
        fontSize = book.getFontSize();
        lineSpacing = book.getLineSpacing();
        // The background theme comes from config rather than from the book.
        backgroundColor = config.getEpubViewerTheme();
        final int brightness = config.getSettingDisplayBright();
        // 저장된 밝기가 없으면 기본값 사용
        if (brightness==-1) {
            savedBrightness = 150;
        } else {
            savedBrightness = brightness;
        }
        currentBrightness = savedBrightness;
    }


    public ViewerSettingsDialog setSettingsListener(SettingsListener listener) {
        this.settingsListener = listener;
        return this;
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_set_font:
                // The font button toggles the popup: a second tap closes it.
                if (fontPopup.isShowing()) {
                    fontPopup.dismiss();
                    return;
                }

                // The popup is given the button's on-screen width and placed at the button's
                // lower-left corner in screen coordinates; reflowableLayout only supplies the
                // window it attaches to.
                Rect anchorRect = new Rect();
                fontButton.getGlobalVisibleRect(anchorRect);
                fontPopup.setSelectedPosition(fontType);
                fontPopup.setWidth(anchorRect.width());
                fontPopup.showAtLocation(reflowableLayout, Gravity.NO_GRAVITY,
                        anchorRect.left, anchorRect.bottom);
                break;

            case R.id.button_set_font_size_minus:
                // Steps down by 0.25 and clamps at 0.5: 0.75 gives 0.5, 0.6 gives 0.35 and then
                // 0.5, and at 0.5 nothing changes, so it returns without notifying.
                float smallerFontSize = fontSize;
                if (smallerFontSize > 0.5f) {
                    smallerFontSize -= 0.25f;
                }
                if (smallerFontSize < 0.5f) {
                    smallerFontSize = 0.5f;
                }
                if (smallerFontSize == fontSize) {
                    return;
                }
                fontSize = smallerFontSize;
                updateFontSize(true);
                break;

            case R.id.button_set_font_size_plus:
                // Mirror of the minus case: 1.75 gives 2.0, 1.9 gives 2.15 clamped to 2.0, and at
                // 2.0 it returns early.
                float largerFontSize = fontSize;
                if (largerFontSize < 2.0f) {
                    largerFontSize += 0.25f;
                }
                if (largerFontSize > 2.0f) {
                    largerFontSize = 2.0f;
                }
                if (largerFontSize == fontSize) {
                    return;
                }
                fontSize = largerFontSize;
                updateFontSize(true);
                break;

            case R.id.radio_set_line_spacing1:
                // Each spacing radio sets a fixed value of 1.0, 1.3, 1.6 or 1.9, and the early
                // return skips a repeat notify only when the exact value is already set. A stored
                // 1.15 differs from 1.3, so tapping the second radio still sets and reports 1.3.
                if (lineSpacing == 1.0f) {
                    return;
                }
                lineSpacing = 1.0f;
                updateLineSpacing(true);
                break;

            case R.id.radio_set_line_spacing2:
                if (lineSpacing == 1.3f) {
                    return;
                }
                lineSpacing = 1.3f;
                updateLineSpacing(true);
                break;

            case R.id.radio_set_line_spacing3:
                if (lineSpacing == 1.6f) {
                    return;
                }
                lineSpacing = 1.6f;
                updateLineSpacing(true);
                break;

            case R.id.radio_set_line_spacing4:
                if (lineSpacing == 1.9f) {
                    return;
                }
                lineSpacing = 1.9f;
                updateLineSpacing(true);
                break;

            case R.id.radio_set_background_color1:
                // The background radios set codes 0, 1 and 7 the same way, returning early when
                // the code is unchanged.
                if (backgroundColor == 0) {
                    return;
                }
                backgroundColor = 0;
                updateBackgroundColor(true);
                break;

            case R.id.radio_set_background_color2:
                if (backgroundColor == 1) {
                    return;
                }
                backgroundColor = 1;
                updateBackgroundColor(true);
                break;

            case R.id.radio_set_background_color3:
                if (backgroundColor == 7) {
                    return;
                }
                backgroundColor = 7;
                updateBackgroundColor(true);
                break;

            case R.id.button_negative:
                // Cancel gives the opening brightness back to the listener; the font, size,
                // spacing and theme edits are dropped because the book and config were never
                // written. Without a listener nothing is reported, but the dialog still closes.
                if (settingsListener != null) {
                    settingsListener.onBrightnessChanged(savedBrightness);
                    settingsListener.onDismissRequested();
                }
                dismiss();
                break;

            case R.id.button_positive:
                // Compares against the book and config rather than the last preview, so changing a
                // value and then changing it back counts as no change and skips the database.
                if ((fontType != book.getFontType())
                        || (fontSize != book.getFontSize())
                        || (lineSpacing != book.getLineSpacing())
                        || (backgroundColor != config.getEpubViewerTheme())) {
                    book.setFontType(fontType);
                    book.setFontSize(fontSize);
                    book.setLineSpacing(lineSpacing);
                    // The database is opened just for this update and closed right after it.
                    database.open();
                    database.updateBook(book);
                    database.closeDatabase();
                    config.setEpubViewerTheme(backgroundColor);

                    if (settingsListener != null) {
                        settingsListener.onSettingsSaved();
                    }
                } else {
                    // An unchanged confirm is reported like a cancel, but brightness is left at
                    // its current level.
                    if (settingsListener != null) {
                        settingsListener.onDismissRequested();
                    }
                }
                dismiss();
                break;
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // OK 버튼을 선택하지 않고 dismiss를 하는 경우 값이 저장되지 않음
        super.onDismiss(dialog);
    }


    @Override
    public void onResume() {

        Activity activity = getActivity();
        Display display = ((WindowManager) activity.getSystemService(Service.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        WindowManager.LayoutParams params = requireDialog().getWindow().getAttributes();
        boolean isTabletMode = AndroidUtils.isTablet(getActivity());
        int rotation = display.getRotation();
        float widthPercentage = ((isTabletMode) && (rotation==Surface.ROTATION_90 || rotation==Surface.ROTATION_270))?0.6f:0.8f;
        // Only the width is set, 60% for a tablet turned 90 or 270 degrees and 80% otherwise, so a
        // 1920 px landscape tablet gets 1152 px; the window's height is left unchanged.
        params.width = (int) (width * widthPercentage);

        requireDialog().getWindow().setAttributes(params);

        // Brightness is reread from config every time (the opening value while none is saved), and moving the bar to it also fires
        // onProgressChanged. savedBrightness keeps the value read on opening, for cancel.
        final int brightness = config.getSettingDisplayBright();
        currentBrightness = brightness == -1 ? savedBrightness : brightness;
        brightnessBar.setProgress(currentBrightness);

        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * onBrightnessChanged is called on each bar move and on cancel, onSettingsChanged for live
     * previews, onSettingsSaved after a confirm that changed something, and onDismissRequested on
     * cancel or on an unchanged confirm.
     */
    public interface SettingsListener {
        void onBrightnessChanged(int level);
        void onSettingsChanged(int font, String customCss, float size, float lineSpacing, int background);
        void onSettingsSaved();
        void onDismissRequested();
    }
}
