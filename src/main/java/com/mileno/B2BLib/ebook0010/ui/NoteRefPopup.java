/*
 * Shows a note's HTML fragment in a 600-pixel-wide popup and then resizes the popup to fit the
 * rendered note. The process runs in three messages. First, showNote wraps the fragment in a
 * styled page and queues message 2, which loads the page. Next, onPageFinished queues message 0,
 * which runs the measuring script. Finally, the JavaScript bridge answers with message 1, which
 * sets the popup height. Every step goes through NoteRefHandler, so the WebView and the window are
 * changed on the handler's thread.
 */
package com.mileno.B2BLib.ebook0010.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.mileno.B2BLib.ebook0009.R;

import java.lang.ref.WeakReference;

/**
 * Popup that shows a note's HTML in a WebView. Once the page finishes loading, it passes the
 * height of the note's wrapper div to window.pubtree.setWindowHeight, which fits the popup to it.
 */
public class NoteRefPopup extends PopupWindow {
    private WebView webView;
    private ImageButton closeButton;
    private String html;
    private String baseUrl;

    /**
     * Created before the WebView callbacks that post to it are installed.
     */
    private NoteRefHandler handler;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public NoteRefPopup(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_viewer_noteref_popup, null);
        setBackgroundDrawable(null);

        // メッセージ処理用ハンドラ
        handler = new NoteRefHandler(this);

        // ウェブビュー設定
        webView = (WebView) view.findViewById(R.id.webview_noteref);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        // Resources resolved against the base URL are fetched without using the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Fires after each finished load, including the one started by message 2, so every
                // newly shown note is measured again.
                handler.sendEmptyMessage(0);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        // The height script's bridge: the note's height in CSS pixels comes back as message 1.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void setWindowHeight(float height) {
                // The value is multiplied by the display density to give device pixels for the
                // window; for example, 120 at density 2.0 becomes arg1 240. Bridge methods run off
                // the main thread, so the value is posted to the handler instead of being applied
                // here.
                handler.obtainMessage(1, Math.round(height * webView.getResources().getDisplayMetrics().density), 0).sendToTarget();
            }
        }, "pubtree");

        // 閉じるボタン
        closeButton = (ImageButton) view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(view);
        // Starting size in pixels. The width stays at 600, and the height is replaced once the
        // note is measured.
        setWidth(600);
        setHeight(200);
        setFocusable(true);
        setOutsideTouchable(true);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * html is inserted unescaped into the wrapper div, and rect is not used. The div's id is the
     * element that message 0's script measures, and its 20px padding counts toward the measured
     * height.
     */
    public void showNote(String html, String url, Rect rect) {
        this.html = "<!doctype html>"
                + "<html style=\"margin:0px;padding:0px;\">"
                + "<head>"
                + "<style type=\"text/css\">\n"
                + "/*<![CDATA[*/\n"
                + "body, div, p, span, h1, h2, h3 {\n"
                + "font-family: \"sans-serif\";\n"
                + "font-size: 14px;\n"
                + "line-height: 1.6;\n"
                + "word-break: break-word;\n"
                + "}\n"
                + "/*]]>*/\n"
                + "</style>\n"
                + "<meta charset=\"utf-8\">" + "<title>noteref</title>"
                + "</head>"
                + "<body style=\"margin:0px;padding:0px;\">"
                + "<div id=\"pubtree_sekim\" style=\"width:auto;position:absolute;left:0;top:0;padding:20px\">"
                + html
                + "</div>"
                + "</body>"
                + "</html>";

        // URLからフラグメント部分を除いてベースURLとする
        int hashIndex = TextUtils.isEmpty(url) ? -1 : url.indexOf("#");
        // The fragment is dropped from the URL; for example, "a/ch1.xhtml#n3" gives "a/ch1.xhtml".
        // A null or empty url gives an empty base.
        this.baseUrl = TextUtils.isEmpty(url) ? "" : (hashIndex < 0 ? url : url.substring(0, hashIndex));

        // Loading is queued rather than started here, so it runs on the handler's thread with the
        // html and baseUrl stored just above.
        handler.sendEmptyMessage(2);
    }

    /**
     * Holds the popup through a WeakReference so that queued messages do not keep it reachable.
     * The message codes are 0 to measure, 1 to resize and 2 to load.
     */
    private static class NoteRefHandler extends Handler {
        private WeakReference<NoteRefPopup> popupRef;

        NoteRefHandler(NoteRefPopup popup) {
            popupRef = new WeakReference<>(popup);
        }

        @Override
        public void handleMessage(Message msg) {
            NoteRefPopup popup = popupRef.get();
            switch (msg.what) {
                case 0:
                    // The result returns through the object registered as pubtree, which turns it
                    // into message 1.
                    popup.webView.loadUrl("javascript:window.pubtree.setWindowHeight(document.getElementById('pubtree_sekim').getBoundingClientRect().height);");
                    break;
                case 1:
                    // The popup takes the note's height below the close button.
                    popup.update(popup.getWidth(), popup.closeButton.getHeight() + msg.arg1);
                    break;
                case 2:
                    // Loads whatever html and baseUrl the latest showNote call stored at the time
                    // this message is handled.
                    popup.webView.loadDataWithBaseURL(popup.baseUrl, popup.html, "text/html", "utf-8", null);
                    break;
                default:
                    break;
            }
        }
    }
}
