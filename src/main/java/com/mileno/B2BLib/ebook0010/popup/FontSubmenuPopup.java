/*
 * A dropdown popup that lists the labels from the font_type_labels string array, one row per label
 * in array order. Tapping a row passes its position to the registered FontSelectListener and
 * closes the popup. The caller builds the popup, sets a listener, can mark the current font
 * through setSelectedPosition, and then shows it.
 */
package com.mileno.B2BLib.ebook0010.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.adapter.FontListAdapter;

import java.util.ArrayList;

public class FontSubmenuPopup extends PopupWindow {
    public interface FontSelectListener {
        /**
         * fontIdx is the tapped row's position, which is also the label's index in
         * font_type_labels.
         */
        void onFontSelected(int fontIdx);
    }

    private ListView listView;
    private ArrayList<String> items;
    private FontListAdapter adapter;
    private FontSelectListener listener;

    public FontSubmenuPopup(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_viewer_font_submenu, null);
        setBackgroundDrawable(null);

        listView = (ListView) view.findViewById(R.id.listview_font_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != listener) {
                    listener.onFontSelected(position);
                }
                // The popup closes on every tap, whether or not a listener is set.
                dismiss();
            }
        });

        // フォント種別リストを準備
        items = new ArrayList<>();
        String[] fontLabels = context.getResources().getStringArray(R.array.font_type_labels);
        int len = fontLabels.length;
        for (int i = 0; i < len; i++) {
            items.add(fontLabels[i]);
        }
        adapter = new FontListAdapter(context, R.layout.adapter_viewer_font_list, items);
        listView.setAdapter(adapter);

        setContentView(view);
        setWidth(300);
        setHeight(400);
        setFocusable(true);
        // This replaces the null background set above; together with setOutsideTouchable, it lets
        // a touch outside the popup dismiss it.
        setBackgroundDrawable(new ColorDrawable());
        setOutsideTouchable(true);
    }

    public void setListener(FontSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Passes the index to the adapter only; the list is not scrolled and the listener is not
     * notified.
     */
    public void setSelectedPosition(int position) {
        adapter.setSelectedIndex(position);
    }
}
