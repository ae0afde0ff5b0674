/*
 * Shows a web page in a popup window whose content is an inflated layout holding a WebView and a
 * close button. showUrl loads the URL straight into the WebView. When any page finishes loading,
 * the WebViewClient posts message 0 to a handler, which runs a script passing the bounding height
 * of the element with id pubtree_sekim to window.pubtree.setWindowHeight. On message 2 the handler
 * instead loads the html field against baseUrl. Tapping the close button dismisses the popup.
 */
package com.mileno.B2BLib.ebook0010.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.mileno.B2BLib.ebook0009.R;

import java.lang.ref.WeakReference;

/**
 * Popup that loads a URL into a WebView. It uses the same WebView settings and height reporting as
 * NoteRefPopup.
 */
public class WebPopup extends PopupWindow {
    private WebView webView;
    private ImageButton closeButton;
    /**
     * Read only by message 2, which loads html as the page, with relative links resolved against
     * baseUrl.
     */
    private String html;
    private String baseUrl;

    /**
     * Created in the constructor before the WebViewClient that posts to it, so its messages run on
     * the looper of the thread that built the popup.
     */
    private WebPopupHandler handler;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebPopup(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_viewer_popup, null);
        // With no background drawable, only the inflated layout is drawn.
        setBackgroundDrawable(null);

        // メッセージ処理用ハンドラ
        handler = new WebPopupHandler(this);

        // ウェブビュー設定
        webView = (WebView) view.findViewById(R.id.webview_noteref);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        // Pages are fetched without using cached copies.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every page load, including loads started through showUrl.
                handler.sendEmptyMessage(0);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        // 閉じるボタン
        closeButton = (ImageButton) view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(view);
        // Initial popup size in pixels.
        setWidth(600);
        setHeight(200);
        setFocusable(true);
        setOutsideTouchable(true);
        // When a soft keyboard opens, the window pans to keep the focused view visible instead of
        // resizing.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Null or empty URLs are ignored. The load runs directly, not through the handler.
     */
    public void showUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // When this load finishes it reaches onPageFinished, which queues the height script.
            webView.loadUrl(url);
        }
    }

    /**
     * The WeakReference keeps queued messages from holding the popup.
     */
    private static class WebPopupHandler extends Handler {
        private WeakReference<WebPopup> popupRef;

        WebPopupHandler(WebPopup popup) {
            popupRef = new WeakReference<>(popup);
        }

        @Override
        public void handleMessage(Message msg) {
            WebPopup popup = popupRef.get();
            switch (msg.what) {
                case 0:
                    // Reads the element with id pubtree_sekim in whatever page is loaded.
                    popup.webView.loadUrl("javascript:window.pubtree.setWindowHeight(document.getElementById('pubtree_sekim').getBoundingClientRect().height);");
                    break;
                case 2:
                    popup.webView.loadDataWithBaseURL(popup.baseUrl, popup.html, "text/html", "utf-8", null);
                    break;
                default:
                    break;
            }
        }
    }
}
