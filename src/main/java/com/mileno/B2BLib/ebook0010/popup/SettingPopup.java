/*
 * Builds the settings popup from the activity_setting layout at a fixed size taken from dimension
 * resources, and turns clicks on its three buttons into string keys passed to a single
 * SettingListener. The listener can be attached after construction with setListener; until then
 * clicks are dropped.
 */
package com.mileno.B2BLib.ebook0010.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;

public class SettingPopup extends BasePopup {

    private TextView infoButton;
    private TextView deviceTypeButton;
    private Button logoutButton;

    private SettingListener listener;
    
    public SettingPopup(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent drops the root's layout parameters, which is why width and
        // height are set explicitly from dimens below.
        View contentView = inflater.inflate(R.layout.activity_setting, null);
        setContentView(contentView);

        // getDimensionPixelSize converts the dimension to whole pixels for the current screen
        // density.
        int width = context.getResources().getDimensionPixelSize(R.dimen.popup_setting_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.popup_setting_height);
        setWidth(width);
        setHeight(height);

        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setOutsideTouchable(true);

        infoButton = contentView.findViewById(R.id.button_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check lets a click arrive before setListener without failing; such a
                // click has no effect.
                if (listener != null) {
                    listener.onItemSelected("setting_infor");
                }
            }
        });

        deviceTypeButton = contentView.findViewById(R.id.button_devicetype);
        deviceTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemSelected("setting_devicetype");
                }
            }
        });

        logoutButton = contentView.findViewById(R.id.button_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemSelected("logout");
                }
            }
        });
    }
    
    // 이벤트 처리
    public interface SettingListener {
        /**
         * The item is "setting_infor", "setting_devicetype" or "logout".
         */
        void onItemSelected(String item);
    }

    /**
     * Replaces any previous listener, so only the last one set receives items; passing null
     * silences all three buttons.
     */
    public void setListener(SettingListener listener) {
        this.listener = listener;
    }
}
