/*
 * Hosts the library's web front end in a WebView and acts as the native side of its URL bridge.
 * onCreate reads a deep link to register the device or open a book detail page, then builds the
 * start URL from the stored auth key and client code. CustomWebViewClient turns command words
 * found in clicked URLs into native actions such as dialogs, sharing, opening the library or
 * starting a preview. A preview goes from shouldOverrideUrlLoading through openPreview to a
 * PreviewDownloadTask, which downloads the file, saves the book and opens it. Static flags and the
 * task map are shared by all of these paths, and resultHandler and loginHandler carry results back
 * as numeric dialog ids.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.BoolConstants;
import com.mileno.B2BLib.ebook0010.ViewerLauncher;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.ContentDownloadManager;
import com.mileno.B2BLib.ebook0010.common.StringUtils;
import com.mileno.B2BLib.ebook0010.adapter.BookListAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.popup.SettingPopup;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both Handlers are anonymous subclasses created on the main thread, and JavaScript must stay
 * enabled for the web pages, so the two matching lint checks are suppressed for the whole class.
 */
@SuppressLint({"HandlerLeak", "SetJavaScriptEnabled"})
public class MainWebViewActivity extends BaseActivity {

    // Becomes 1 in onCreate when the launching URI carries a bookdetailid. reloadPage then loads
    // the detail page once and resets this to 0, so later reloads go back to the start page. Being
    // static, it outlives a single instance.
    public static int bookDetailMode = 0;
    // The book code read from the deep link's bookdetailid parameter. It is only placed into the
    // detail page URL while bookDetailMode is 1.
    public static String bookDetailCode;

    // Starts as the intent's WEB_URL extra. reloadPage overwrites it unless startPage names a
    // search or detail page, in which case the intent URL is loaded unchanged.
    private String currentUrl;
    // The page name from the WEB_INDEX extra, or the default chosen in onCreate. reloadPage adds
    // ".html?" and the session parameters to it.
    private String startPage;
    public WebView webView;
    private LinearLayout rootLayout;

    private ImageView logoView;

    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView settingButton;

    private SettingPopup settingPopup;

    private ProgressBar progressBar;
    private PreferenceStore userSession;

    private DbController bookDatabase;

    // Copy of every book in the local database. openPreview checks it to see whether a preview
    // book is already stored, and resultHandler reloads it before showing most result dialogs.
    private ArrayList<Book> bookList;
    // Backs bookAdapter and holds only the book being previewed. PreviewDownloadTask finds its
    // book through this list, and the Cancel button reads its first item.
    private ArrayList<Book> recentBooks;

    //팝업
    ProgressDialog downloadDialog;
    ProgressDialog loadingDialog;
    BookListAdapter bookAdapter;

    // Running preview downloads keyed by book id. An entry is added just before execute and
    // removed on failure, cancel, server error or the dialog's Cancel button.
    private static HashMap<Long, PreviewDownloadTask> downloadTasks=new HashMap<Long, PreviewDownloadTask>();

    // Progress shown by the download dialog. onPreExecute resets it to 0 for each new task.
    int downloadProgress;

    // Ignored unless startPreviewDownload sees mobile data up without Wi-Fi; while false it stops
    // the download there and shows dialog 10011, whose Yes button sets it to true.
    private static boolean skipNetworkCheck=true;

    // Keeps a second preview from starting while one is in progress. It is set just before
    // openPreview runs, and every exit path (error, dialog cancel, library confirmation, download
    // callbacks, message 400) clears it.
    private static boolean previewBusy=false;
    // Set by Yes on the "already downloaded" dialog so that the rerun of openPreview reuses the
    // stored Book instead of asking again. Only the download dialog's Cancel button clears it.
    private static boolean reuseCachedBook=false;
    private Context context;

    // Receives results from B2bApiClient.registerDevice and revokeDevice. 100 and 701 reload the
    // page and 700 logs out. Any other value is treated as a dialog id, so server error codes fall
    // through to the messages in onCreateDialog's default branch.
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    reloadPage(true);
                    break;

                case 700:
                    AppNavigator.logoutAndGoToLogin(MainWebViewActivity.this);
                    break;
                case 701:
                    reloadPage(true);
                    break;

                default:
                    showDialog(msg.what);
                    break;
            }
        }
    };

    // Receives results from PreviewDownloadTask and from AppNavigator.openBook. 400 only releases
    // the preview guard, 700 and 701 act as in loginHandler, and every other code first refreshes
    // bookList and then shows that code as a dialog.
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 400:
                    previewBusy = false;
                    break;
                case 700:
                    AppNavigator.logoutAndGoToLogin(MainWebViewActivity.this);
                    break;
                case 701:
                    reloadPage(true);
                    break;

                default:
                    // The list is rebuilt from the database before the dialog appears, so a book
                    // that was just stored counts as already downloaded on the next openPreview.
                    bookList.clear();

                    bookDatabase.open();
                    bookList.addAll(bookDatabase.queryBooks(null,null,null,null,null,null));
                    bookDatabase.closeDatabase();
                    showDialog(msg.what);
                    break;
            }

            bookList.size();
        }


    };


    // Clears the WebView cache and loads either the one-time book detail page or the start page
    // with auth_key and client_code attached.
    private void reloadPage(boolean forceReload) {
        webView.clearCache(true);
        webView.destroyDrawingCache();
        // For example, a deep link with bookdetailid=B1 sets mode 1; the next call loads
        // bookdetailview.html with bookcode=B1 and switches back to the normal page.
        if(bookDetailMode==1){
            currentUrl = B2bApiClient.serverUrl("https://webapp.example/apps/bookdetailview.html?") + "auth_key=" + userSession.getAuthKey() + "&bookcode=" + bookDetailCode;
            Log.i("WebViewMain", "MainWebView[bookdetailview:"+bookDetailCode+"]");
            bookDetailMode=0;
        }
        else {
            String url = isLargeScreen() ? startPage : startPage;
            // Search and detail pages arrive as full URLs in WEB_URL, so only other page names are
            // rebuilt here; otherwise currentUrl keeps its earlier value.
            if (startPage.indexOf("search") == -1 && startPage.indexOf("bookdetailview") == -1) {
                currentUrl = B2bApiClient.serverUrl("https://webapp.example/apps/") + url
                        + ".html?"
                        + "auth_key=" + userSession.getAuthKey()
                        + "&client_code=" + userSession.getClientCode();
            }
            Log.i("WebViewMain", "MainWebView["+url+"]");
        }
            webView.loadUrl(currentUrl);
    }


    // Wires the logo, toolbar buttons and settings popup. It needs userSession, and the click
    // handlers need webView, so onCreate calls it after both are assigned.
    private void initViews() {
        logoView = findViewById(R.id.logo);
        if(BoolConstants.falseValue){
            String filesPath = AppNavigator.getFilesPath(this);
            final String logoPath = filesPath + "Logo" + File.separator;
            logoView.setImageDrawable(Drawable.createFromPath(logoPath + userSession.getUserLogoName()));
        }
        // The logo width is set to the densityDpi value in pixels, and the height comes from
        // screen-width bands. For example, a 1080-pixel-wide screen gets height 100, and 800
        // pixels wide gets 75.
        FrameLayout.LayoutParams logoParams= (FrameLayout.LayoutParams)logoView.getLayoutParams();
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int width = outMetrics.widthPixels ;

        int dpi = outMetrics.densityDpi;

        Log.d("WebViewMain", "Device DPI :" + dpi);

        logoParams.width=dpi;
        if(width>=1440) {
            logoParams.height = 150;
        }
        else if(width>=1080){
            logoParams.height = 100;
        }
        else if(width>=720){
            Log.i("LogoLayout", "2");
            logoParams.height = 75;
        }
        else {
            Log.i("LogoLayout", "3");
            logoParams.height=50;

        }
        logoView.setLayoutParams(logoParams);




        // Clears the cache and reopens the start page through AppNavigator. The constant flag
        // picks "main2", matching onCreate's default start page.
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.clearCache(true);
                webView.destroyDrawingCache();
                if(BoolConstants.trueValue)
                    AppNavigator.openWebPage(MainWebViewActivity.this, "main2",null);
                else {
                    AppNavigator.openWebPage(MainWebViewActivity.this, "main",null);
                }

            }
        });
        ImageButton myInfoButton = findViewById(R.id.button_myinfo);

        // The comparison result is discarded. The call only raises NullPointerException when no
        // client code is stored, and the catch block then logs the stack trace.
        try {
            userSession.getClientCode().equalsIgnoreCase("kacedu");
        }catch (NullPointerException e){
            if(BoolConstants.trueValue)
                ;
            else {
                userSession.setClientCode( "pantos");
            }
            e.printStackTrace();
        }
        findViewById(R.id.button_myinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.openMyLibrary(MainWebViewActivity.this, 0);
            }
        });

        findViewById(R.id.button_mylib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.openMyLibrary(MainWebViewActivity.this, 1);
            }
        });


        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        forwardButton = findViewById(R.id.forward);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        rootLayout = findViewById(R.id.linear);
        settingButton = findViewById(R.id.setting);
        // The first press outside device mode switches device mode on and logs out. Once in device
        // mode, presses show the logout confirmation dialog 10 instead.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!userSession.isDeviceMode()) {
                    userSession.setDeviceMode(true);
                    AppNavigator.logoutAndGoToLogin(MainWebViewActivity.this);
                }
                else
                    showDialog(10);

            }
        });
        // 설정 팝업

        settingPopup = new SettingPopup(this);

        if (settingPopup.isShowing()) {
            settingPopup.dismiss();
        }

        // The "logout" item follows the same rule as the settings button. Any other item is
        // treated as a page name and loaded with the same query parameters reloadPage uses. The
        // popup is closed afterwards in both cases.
        settingPopup.setListener(new SettingPopup.SettingListener() {

            @Override
            public void onItemSelected(String item) {
                String headUrl = null;
                if (item == "logout") {
                    if (!userSession.isDeviceMode())
                        AppNavigator.logoutAndGoToLogin(MainWebViewActivity.this);
                    else
                        MainWebViewActivity.this.showDialog(10);

                } else {
                    headUrl = B2bApiClient.serverUrl("https://webapp.example/apps/") + item + ".html?auth_key=" + userSession.getAuthKey() + "&client_code=" + userSession.getClientCode();
                    webView.loadUrl(headUrl);
                }
                if (MainWebViewActivity.this.settingPopup.isShowing()) {
                    settingPopup.dismiss();
                }

            }
        });
    }

    // Intercepts navigation and key events inside the WebView. This is where command words
    // embedded in page URLs are turned into native actions.
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("WebViewMain", "ERROR Code MainWebView["+errorCode+"]");

            // Connection, authentication and URL errors map to type 1, SSL and file errors to
            // types 2 and 3, and host lookup failures to type 3. Other error codes show nothing.
            switch (errorCode) {
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_AUTHENTICATION:
                case WebViewClient.ERROR_BAD_URL:
                    {
                        showErrorDialog(1);
                    }
                    break;

                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                case WebViewClient.ERROR_FILE:
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                    {
                        showErrorDialog(2);
                        showErrorDialog(3);
                    } break;

                case WebViewClient.ERROR_HOST_LOOKUP:
                    {
                        showErrorDialog(3);
                    } break;

            }
        }

        /**
         * Left and right on the D-pad act as history back and forward. It returns true only when a
         * move actually happened, so otherwise the WebView handles the key as usual.
         */
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }

            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (webView.canGoForward()) {
                    webView.goForward();
                    return true;
                }

            }

            return false;
        }

        /**
         * The commands are checked in order and the first match wins. The method always returns
         * true, so the WebView never follows a link by itself; ordinary links are loaded again
         * through loadUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String weburl) {
            String url = weburl;
            Bundle bundle = new Bundle();
            try {
                // Decoding makes the JSON in the URL readable. If decoding fails, the raw URL is
                // checked instead.
                url = URLDecoder.decode(weburl, "UTF-8");
                Log.e("Main", "URL : " + url);
            } catch (UnsupportedEncodingException e) {
                System.out.println("UnsupportedEncodingException occured");
            }

            // The first four checks use indexOf > 0, so a word at the very start of the URL does
            // not match them. The later checks use > -1 and do match at index 0.
            if (url.indexOf("login") > 0) {
                MainWebViewActivity.this.showDialog(10001);
            } else if (url.indexOf("gotoMylibrary") > 0) {

                AppNavigator.openMyLibrary(MainWebViewActivity.this, 0);
            } else if (url.indexOf("alertMessage") > 0) {
                JSONObject jsonObj;
                int startIndex;
                int endIndex;
                String data = null;

                try {
                    // The payload runs from the first "(" to the first ")". For example,
                    // alertMessage({"message":"Hi"}) yields {"message":"Hi"}, which is shown in
                    // dialog 5 through the bundle.
                    startIndex = url.indexOf("(");
                    endIndex = url.indexOf(")");
                    data = url.substring(startIndex + 1, endIndex);
                    jsonObj = new JSONObject(data);

                    bundle.putString("alert_message", jsonObj.getString("message"));
                    MainWebViewActivity.this.showDialog(5, bundle);
                } catch (JSONException e) {
                    System.out.println("JSONException occured");
                }

            } else if (url.indexOf("gotoSetting") > 0) {
                settingPopup.showAtLocation(rootLayout, Gravity.BOTTOM | Gravity.RIGHT, 10,
                        60);
            }
            else if(url.indexOf("shareBook")>-1){
                int startIndex;
                int endIndex;
                String data;
                try {
                    startIndex = url.indexOf("(");
                    endIndex = url.indexOf(")");
                    data = url.substring(startIndex + 1, endIndex);
                    JSONObject jsonObject = new JSONObject(data);
                    AppNavigator.shareBook(MainWebViewActivity.this, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(url.indexOf("goDiary")>-1) {
                AppNavigator.openMyLibrary(MainWebViewActivity.this,0);
            }

            else if(url.indexOf("openURL")>-1) {
                int startIndex;
                int endIndex;
                String data;

                startIndex = url.indexOf("(");
                endIndex = url.indexOf(")");
                data = url.substring(startIndex + 1, endIndex);
                ViewerLauncher.openBookApp(MainWebViewActivity.this, data);

            }
            else if(url.indexOf("iaudienb2b")>-1){
                ViewerLauncher.openBookApp(MainWebViewActivity.this, "audiobook");

            }
            else if(url.indexOf("goPreivew")>-1){
                // Keeps the JSON from the first "{" through the first "}" in previewJson, so
                // dialogs 2 and 10011 can rerun openPreview with it later. The page is reloaded,
                // and a preview starts only when none is already in progress.
                previewJson=url.substring(url.indexOf("{"),url.indexOf("}")+1);
                view.reload();
                if(!previewBusy) {
                    previewBusy = true;
                    openPreview(previewJson);
                }
            }
            else {
                view.loadUrl(weburl);
            }

            return true;
        }
    }

    // Runs only in service mode. When the user has not allowed mobile data, it may stop to ask
    // first. The task is put in downloadTasks before execute, so the Cancel button can find it.
    private void startPreviewDownload(long bookId){
        if (userSession.isServiceMode()) {
            if (!userSession.isUseDataNetwork()) {
                ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivity.getActiveNetworkInfo() != null) {
                    NetworkInfo nwInfoData = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo nwInfoWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Dialog 10011 is shown only when mobile data is connected, Wi-Fi is not, and
                    // skipNetworkCheck is false.
                    if (nwInfoData != null && nwInfoData.isConnected() && !nwInfoWifi.isConnected()&&!skipNetworkCheck) {
                        MainWebViewActivity.this.showDialog(10011);
                        return;
                    }
                }
            }

            PreviewDownloadTask task = new PreviewDownloadTask(bookAdapter);
            downloadTasks.put(bookId, task);
            task.execute(bookId);
        }

    }
    // Last preview JSON from the page, replayed by the Yes buttons of dialogs 2 and 10011.
    private String previewJson="";

    // Builds a Book from the page's preview JSON and either asks about an existing copy, downloads
    // the book, or stores it straight into the library. Any parse failure clears previewBusy so
    // the next preview can start.
    public void openPreview(final String json){
        JSONObject jsonObj;

        try {
            jsonObj=new JSONObject(json);
            long bookId = Long.parseLong(jsonObj.getString("bookidx"));
            Book book;
            book = new Book();
            book.setBookIdx(bookId);

            Bundle bundle = new Bundle();
            // bookList is searched with a Book that has only its index set, so the match depends
            // on how Book defines equality. A stored book without reuseCachedBook shows dialog 2
            // and stops here. That dialog reruns this method from previewJson rather than from the
            // bundle.
            if (bookList.contains(book) && !reuseCachedBook) {
                bundle.putString("bookData", json);
                MainWebViewActivity.this.showDialog(2, bundle);
                return;
            }
            else if (bookList.contains(book)&&reuseCachedBook){
                book=bookList.get(bookList.indexOf(book));
            }
            else {

                // A new book gets empty strings and zero values for everything the JSON does not
                // supply, so later code never finds these fields unset.
                book.setPage(0);
                book.setDownloadUrl("");
                book.setFileExtension("");
                book.setDownloadedBytes(0l);
                book.setState(9);

                book.setSubtitle("");
                book.setDescription("");
                book.setThumbnail("");
                book.setCategory("");
                book.setGenre("");
                book.setLanguage("");
                book.setSeries("");
            }
            book.setBookCode(jsonObj.getString("bookcode"));
            book.setImageName(jsonObj.getString("bookimage"));
            book.setImageExtension("jpg");
            book.setCompanyCode(jsonObj.getString("comcode"));
            book.setContentsPreview(jsonObj.getString("contents_pv"));
            book.setTitle(jsonObj.getString("bookname"));
            book.setAuthor(jsonObj.getString("bookauthor"));
            book.setDownloadUrl(jsonObj.getString("filename"));
            book.setFormat(jsonObj.getString("format"));
            // A non-numeric filesize or type throws NumberFormatException. The general catch below
            // logs it and clears previewBusy.
            book.setFileSize(Long.parseLong(jsonObj.getString("filesize")));
            book.setType(Integer.parseInt(jsonObj.getString("type")));
            book.setPublisher(jsonObj.getString("bookpubname"));
            book.setState(9);
            book.setLendDate(jsonObj.getString("lenddt"));
            book.setDownloadDate(DateUtil.now());
            book.setReturnDueDate(jsonObj.getString("returnduedt"));
            book.setSppId(jsonObj.getString("sppid"));
            // When a content URL exists, a file for it is cached under preview/<folder>, named by
            // the URL's MD5 hex. The format is added as an extension unless the name already ends
            // with it. For example, hash "9f3c" with format "pdf" becomes "9f3c.pdf".
            if(!StringUtils.isEmpty(book.getContentUrl())) {
                String hashName = B2bApiClient.md5Hex(book.getContentUrl());

                if(!hashName.endsWith(book.getFormat().toLowerCase())
                        && !hashName.endsWith(book.getFormat().toUpperCase())) {
                    hashName += "." + book.getFormat();
                }

                String filesPath = AppNavigator.getFilesPath(this);

                String bookFolderPath = filesPath + File.separator + "preview" + File.separator + book.getFolderName() + File.separator;

                File bookFolder = new File(bookFolderPath);
                if (!bookFolder.exists()) {
                    bookFolder.mkdirs();
                }

                final String localPath = bookFolderPath + hashName;

                File localFile = new File(localPath);

                // The fetch is asynchronous, so this method carries on without waiting for it. The
                // callback writes the bytes only for HTTP 200 with a non-empty body, and deletes a
                // partly written file on IOException.
                if(!localFile.exists()) {

                    AQuery loader = new AQuery(this);

                    loader.ajax(book.getContentUrl(), byte[].class, new AjaxCallback<byte[]>() {

                        @Override
                        public void callback(String url, byte[] data, AjaxStatus status) {
                            if(status.getCode() == 200 && data.length != 0) {
                                File file = new File(localPath);
                                BufferedOutputStream bos = null;
                                try {
                                    file.createNewFile();
                                    bos = new BufferedOutputStream(new FileOutputStream(
                                            file));
                                    bos.write(data);
                                } catch (IOException e) {
                                    System.out.println("IOException error");
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                } finally {
                                    if (bos != null) {
                                        try {
                                            bos.close();
                                        } catch (IOException e) {
                                            System.out.println("IOException error");
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                // 만들어둔 디렉토리에 .nomedia 파일을 생성한다.
                File nomediafile = new File(bookFolderPath + ".nomedia");
                // Android's media scanner skips folders that contain a .nomedia file, so preview
                // files stay out of gallery apps.
                if(!nomediafile.exists()) {
                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(nomediafile);
                        fileOutputStream.write("".getBytes());
                        fileOutputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            // The adapter now holds only this book, which PreviewDownloadTask and its Cancel
            // button rely on when they look it up.
            recentBooks.clear();
            recentBooks.add(book);
            bookAdapter.notifyDataSetChanged();


            // Books with either of these two product codes are downloaded and opened. All others
            // are saved to the database and confirmed with dialog 4, whose button opens the
            // library.
            if(book.getProductCode().equalsIgnoreCase("Y2PK")||book.getProductCode().equalsIgnoreCase("Y2BK")){
                startPreviewDownload(bookId);
            }
            else {
                bookDatabase.open();
                bookDatabase.insertBook(book);
                bookDatabase.closeDatabase();
                previewBusy = false;
                showDialog(4);
            }

        } catch (JSONException e) {
            Log.d("Preview","JSONException occured");
            previewBusy = false;
        }
        catch(Exception e){
            e.printStackTrace();
            Log.d("Preview", "error occured");
            previewBusy = false;
        }

    }





    // Division before the float conversion is on ints. For example, 1080x1920 at 420 dpi gives
    // 1080/420 = 2, and since 2.0 is not greater than 2.0 the result is false.
    public boolean isLargeScreen() {
        // 정수 나눗셈
        float minSize = Math.min(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels) / getResources().getDisplayMetrics().densityDpi;
        return minSize > 2.0f;
    }


    // Creates the session and database helpers, handles a deep link, sets up the WebView and
    // lists, then loads the first page if an auth key exists.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainwebview);

        userSession = new PreferenceStore(this);
        bookDatabase = new DbController(this);
        context = this;

        Intent receivedIntent = getIntent();
        Uri uri = receivedIntent.getData();
        // Without a login, a deep link with both id and name registers the device, and
        // loginHandler reloads the page on success. Without a usable link, the login screen is
        // opened.
        if(!userSession.isLoggedIn()){
            if(uri!=null){
                String userName;
                String userID;
                String client_code;
                try {
                    userID = uri.getQueryParameter("id");
                    userName = uri.getQueryParameter("name");
                    client_code=uri.getQueryParameter("client_code");
                    // For one specific client code, a 7-character id that starts with a digit gets
                    // a leading zero; for example, "1234567" becomes "01234567".
                    if("Y00001".equals(client_code))
                        if(userID!=null && userID.length()==7)
                            if (Pattern.matches("[0-9]",userID.substring(0,1)))
                                userID="0"+userID;
                    bookDetailCode=uri.getQueryParameter("bookdetailid");
                    Log.i("WebViewMain", "["+uri+"]UserID["+userID+"] UserName["+userName+"]Code["+bookDetailCode+"]");
                    // A fixed client code is stored here because the constant flag picks the else
                    // branch. The code from the link is still sent to registerDevice.
                    if (userID != null && userName != null) {
                        if(BoolConstants.falseValue)
                            userSession.setClientCode(client_code);
                        else {
                            userSession.setClientCode("pantos");
                        }
                        B2bApiClient client = new B2bApiClient(this);
                        client.registerDevice(loginHandler, userID, userName, client_code);
                    } else {
                        AppNavigator.openLoginScreen(this, 20);
                    }
                } catch (Exception e) {
                    Log.i("WebViewMain", "Error Not Vaild BookID["+uri+"]["+e+"]");
                }
            }
            else {

                AppNavigator.openLoginScreen(this, 20);
            }
        }
        // Runs whether or not the user is logged in, so any link carrying a bookdetailid switches
        // the first page load to that book's detail page.
        if(uri!=null){
            String userName;
            String userID;
            try {
                userID = uri.getQueryParameter("id");
                userName = uri.getQueryParameter("name");
                bookDetailCode=uri.getQueryParameter("bookdetailid");
                Log.i("WebViewMain", "UserID["+userID+"] UserName["+userName+"]Code["+bookDetailCode+"]");
                if (bookDetailCode!=null) {
                    bookDetailMode = 1;
                }
            } catch (Exception e) {
                Log.i("WebViewMain", "Error Not Vaild BookID["+uri+"]["+e+"]");
            }
        }
        bookList = new ArrayList<Book>();
        recentBooks = new ArrayList<Book>();
        bookAdapter = new BookListAdapter(this,recentBooks);



        // WEB_URL and WEB_INDEX decide what reloadPage loads. When no index is given, the default
        // start page is used.
        Intent intent = getIntent();
        currentUrl = intent.getStringExtra("WEB_URL");
        startPage = intent.getStringExtra("WEB_INDEX");

        if (startPage == null) {
            if(BoolConstants.trueValue)
                startPage = "main2";
            else
                startPage = "main";
        }

        webView = findViewById(R.id.webview);


        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Pages need JavaScript, but no file: URLs are allowed.
        settings.setAllowFileAccess(false);

        webView.clearCache(true);
        webView.destroyDrawingCache();

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new CustomWebViewClient());
        // JavaScript alert and confirm calls become native dialogs. Returning true tells the
        // WebView the call was handled, so the page waits until the dialog's buttons confirm or
        // cancel the JsResult.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final android.webkit.JsResult result) {
                if(!isFinishing()){
                    new AlertDialog.Builder(view.getContext())
                            .setTitle("알림")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create().show();
                }
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final android.webkit.JsResult result) {
                if(!isFinishing()){
                    new AlertDialog.Builder(view.getContext())
                            .setTitle("확인")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    }).create().show();
                }
                return true;
            }


            // Shows the bar while loading and hides it at 100.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(View.VISIBLE);
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                }
            }
        });


        // onProgressChanged uses this bar, so it must be assigned before reloadPage below starts
        // the first load.
        progressBar = findViewById(R.id.webprogressbar);

        initViews();

        // The page loads only when an auth key is stored. Otherwise the deep link or the login
        // screen set up earlier takes over.
        if (userSession.hasAuthKey()) {
            reloadPage(true);
        }
        else {
            B2bApiClient client = new B2bApiClient(this);
        }
        if (config.getLoginedUserName() != null) {
            crashlytics.setUserId(config.getLoginedUserName());
            crashlytics.setCustomKey("library", config.getClientCode());
        }
    }

    // Managed dialogs are built once per id and cached, so content that changes between showings
    // (id 5) is refreshed in onPrepareDialog.
    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        AlertDialog dialog;
        switch (id) {
            // 로그아웃하시겠어요?
            case 10:
                dialog = new AlertDialog.Builder(MainWebViewActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.message_logout)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (userSession.isServiceMode()) {
                                    B2bApiClient client = new B2bApiClient(MainWebViewActivity.this);
                                    client.revokeDevice(loginHandler);
                                } else {
                                    AppNavigator.logoutAndGoToLogin(MainWebViewActivity.this);
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                return (dialog);

            // 앱 종료 확인
            case 0:
                dialog = new AlertDialog.Builder(MainWebViewActivity.this)
                        .setMessage(R.string.message_confirm_finish)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                finish();
                            }
                        }).setNegativeButton(R.string.no, null)
                        .create();
                return (dialog);

            // 이미 받은 도서를 다시 받을지, 모바일 네트워크로 받을지 묻는다
            case 2:
            // Dialogs 2 and 10011 share one builder. Yes sets the matching flag and reruns
            // openPreview with the saved previewJson, while Cancel or Back releases the preview
            // guard without downloading.
            case 10011:
                return new AlertDialog.Builder(MainWebViewActivity.this)
                        .setMessage(id == 2 ? R.string.message_isdownloaded : R.string.message_use_mobile_network)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (id == 2) reuseCachedBook = true;
                                else skipNetworkCheck = true;
                                openPreview(previewJson);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                previewBusy = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                previewBusy = false;
                            }
                        }).create();

            // 서재에 담았다
            case 4:
                return new AlertDialog.Builder(MainWebViewActivity.this)
                        .setMessage(R.string.message_download_done)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                previewBusy = false;
                                AppNavigator.openMyLibrary(MainWebViewActivity.this, 1);
                            }
                        }).create();

            // This message comes from the first showing's bundle. Later showings get their text
            // from onPrepareDialog.
            case 5:
                dialog = new AlertDialog.Builder(MainWebViewActivity.this)
                        .setTitle(R.string.app_name)
                        .setPositiveButton(R.string.confirm, null)
                        .create();
                dialog.setMessage(args.getString("alert_message"));
                return (dialog);

            // Numeric result codes from the handlers become message dialogs. For example, 10007
            // from a failed download shows the download-failed text, and an unlisted id such as 3
            // shows the unknown-error text.
            default:
                dialog = new AlertDialog.Builder(MainWebViewActivity.this)
                        .setTitle(R.string.app_name)
                        .setPositiveButton(R.string.confirm, null)
                        .create();

                switch (id) {
                    case 10000:
                        dialog.setMessage(this.getText(R.string.message_communication_fail));
                        break;
                    case 10008:
                        dialog.setMessage(this.getText(R.string.message_response_fail));
                        break;
                    case 10001:
                        dialog.setMessage(this.getText(R.string.message_auth_fail));
                        break;
                    case 10400:
                        dialog.setMessage(this.getText(R.string.message_parameter_error));
                        break;
                    case 10401:
                        dialog.setMessage(this.getText(R.string.message_userinfo_error));
                        break;
                    case 10500:
                        dialog.setMessage(this.getText(R.string.message_internal_server_error));
                        break;
                    case 10404:
                        dialog.setMessage(this.getText(R.string.message_not_found_error));
                        break;

                    case 10002:
                        dialog.setMessage(this.getText(R.string.message_data_network_not_available));
                        break;

                    case 10007:
                        dialog.setMessage(this.getText(R.string.message_download_fail));
                        break;

                    case 10009:
                        dialog.setMessage(this.getText(R.string.message_drm_error_not_drm_file));
                        break;
                    case 10010:
                        dialog.setMessage(this.getText(R.string.message_drm_error_license_check_failed));
                        break;
                    default:
                        dialog.setMessage(this.getText(R.string.message_unknown_error));
                        break;
                }
                return (dialog);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // 알림 대화상자는 한 번만 만들어지므로, 보일 때마다 이번 문구를 넣는다
        if (id == 5) {
            ((AlertDialog) dialog).setMessage(args.getString("alert_message"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Back first closes the settings popup, then steps back in WebView history, and only with no
    // history left asks whether to quit (dialog 0). Returning true keeps the system from finishing
    // the activity itself.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (settingPopup.isShowing()) {
                    settingPopup.dismiss();
                } else {

                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        showDialog(0);
                    }
                }
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // The "preparing preview" dialog opened before AppNavigator.openBook is closed when the user
    // returns here.
    @Override
    public void onResume() {
        super.onResume();
        if(loadingDialog!=null)
            loadingDialog.dismiss();

    }

    private void showErrorDialog(int type){
    }
    // Downloads one preview book off the main thread. onPreExecute shows a progress dialog with a
    // Cancel button. doInBackground prepares the target file and runs ContentDownloadManager.
    // onPostExecute saves the book and opens it.
    private class PreviewDownloadTask extends AsyncTask<Long, Object, Book> {

        private BookListAdapter adapter;

        public PreviewDownloadTask(BookListAdapter adapter) {
            this.setBookAdapter(adapter);
        }

        /**
         * Looks the book up in the adapter and starts the download with callbacks that update
         * progress and report failure. It returns false if the book is missing or the download
         * manager reports failure.
         */
        private boolean downloadBook(final long bookId) {
            final Book book = adapter.findBookById(bookId);
            if (book == null) {
                return false;
            }
            if(!ContentDownloadManager.startDownload(book, new ContentDownloadManager.DownloadCallback() {
                private int lastPercent = 0;

                @Override
                public void onProgress(float rate) {
                    final Book book = adapter.findBookById(bookId);

                    if (book == null) {
                        return;
                    }

                    // Progress is passed on only every 5 percentage points. For example, with
                    // lastPercent 40, a rate of 0.437 gives 43 and is skipped, while 0.45 gives 45
                    // and is published.
                    int percent = (int) (rate * 100);

                    if(percent >= lastPercent + 5) {
                        book.setDownloadProgress(percent);
                        // Two arguments mean a progress update. The single-argument calls in the
                        // other callbacks only signal a state change, which onProgressUpdate
                        // ignores.
                        publishProgress(bookId, percent);

                        lastPercent = percent;
                    }
                }

                @Override
                public void onFailure() {
                    final Book book = adapter.findBookById(bookId);

                    if (book == null) {
                        return;
                    }

                    downloadTasks.remove(bookId);
                    book.setDownloadProgress(0);
                    book.setDownloadState(2);
                    publishProgress(bookId);
                    previewBusy=false;
                }

                @Override
                public void onCancel() {
                    downloadTasks.remove(bookId);
                    final Book book = adapter.findBookById(bookId);
                    book.setDownloadState(0);
                    book.setDownloadProgress(0);
                    publishProgress(bookId);
                    // Resets the shared cancel flag so the next download does not start out marked
                    // as cancelled.
                    ContentDownloadManager.setDownloadCancelled(false);
                    previewBusy = false;
                }

                @Override
                public void onServerError(String responseCode) {
                    downloadTasks.remove(bookId);
                    final Book book = adapter.findBookById(bookId);
                    book.setDownloadState(0);
                    book.setDownloadProgress(0);
                    publishProgress(bookId);

                    // Sends what 3 with the response code as the payload. resultHandler then
                    // refreshes bookList and shows dialog 3, which falls to the unknown-error
                    // message.
                    Message msg = Message.obtain(resultHandler, 3,
                            Integer.parseInt(responseCode));
                    resultHandler.sendMessage(msg);

                    previewBusy=false;
                }
            }, context)) {
                return false;
            }

            return true;
        }

        public void setBookAdapter(BookListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected Book doInBackground(Long... params) {
            long bookId = params[0];

            Book book;

            // Works on a clone so the path and date set below do not touch the adapter's instance,
            // which the callbacks update with progress.
            book = adapter.findBookById(bookId).clone();

            final String filesPath = AppNavigator.getFilesPath(MainWebViewActivity.this);

            // 해당 경로에 디렉토리 없으면 생성한다.
            final String bookFolderPath = filesPath +"preview"
                    + File.separator + book.getFolderName() + File.separator;
            File bookFolder = new File(bookFolderPath);
            if (!bookFolder.exists()) {
                bookFolder.mkdirs();
            }

            // An empty hash means there is no usable name for the file, so the download-failed
            // dialog 10007 is shown and the task returns null.
            String hashName = B2bApiClient.md5Hex(book.getDownloadUrl());

            if (hashName.equals("")) {
                Message msg = Message.obtain(resultHandler,
                        10007, book);
                resultHandler.sendMessage(msg);

                return null;
            }

            String extension = book.getFileExtension();

            // Same naming rule as openPreview. For example, hash "ab" with extension "epub"
            // becomes "ab.epub".
            if(!hashName.endsWith(extension.toLowerCase())
                    && !hashName.endsWith(extension.toUpperCase())) {
                hashName += "." + extension;
            }

            String filePath = bookFolderPath + hashName;

            // Any earlier file at this path is deleted first so a stale copy is never opened.
            File destFile = new File(filePath);
            if (destFile.exists()) {
                destFile.delete();
            }

            // On success, the clone records the target path and the current date and is handed to
            // onPostExecute.
            if (downloadBook(bookId)) {
                book.setFilePath(destFile.getAbsolutePath());
                book.setDownloadDate(DateUtil.now());

                return book;
            } else {
                // A user cancel sets ContentDownloadManager's cancelled flag or cancels the task,
                // so no failure dialog appears in that case.
                if (!isCancelled() && !ContentDownloadManager.isDownloadCancelled()) {
                    Message msg = Message.obtain(resultHandler,
                            10007, book);
                    resultHandler.sendMessage(msg);
                }
                return null;
            }
        }

        @Override
        protected void onCancelled() {

            // Runs instead of onPostExecute after cancel(true), so the progress dialog is closed
            // here as well.
            downloadDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Book result) {

            // A null result means failure; the failure message and the guard reset were already
            // handled elsewhere. Otherwise the book is saved and the loading dialog stays up until
            // onResume, while AppNavigator.openBook reports back through resultHandler.
            downloadDialog.dismiss();
            if (result == null) {
                return;
            }

            previewBusy=false;

            bookDatabase.open();
            bookDatabase.insertBook(result);
            bookDatabase.closeDatabase();
            loadingDialog = new ProgressDialog(MainWebViewActivity.this);
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(true);
            loadingDialog.setInverseBackgroundForced(false);
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.setTitle("미리보기 준비 중...");
            loadingDialog.show();
            AppNavigator.openBook(MainWebViewActivity.this, resultHandler, result);
        }

        @Override
        protected void onPreExecute() {
            // Each task creates its own dialog and stores it in the shared field, which
            // onCancelled and onPostExecute later dismiss.
            downloadProgress = 0;

            downloadDialog = new ProgressDialog(MainWebViewActivity.this);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setTitle("");
            downloadDialog.setMessage("다운로드 중입니다...");
            downloadDialog.setCancelable(false);
            downloadDialog.setProgress(downloadProgress);
            downloadDialog.setButton("Cancle", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    // The task is found through the id of the adapter's first item, which is the
                    // single book openPreview placed in recentBooks. If no task is stored under
                    // that id, nothing is cancelled.
                    final long bookId = adapter.getItem(0).getId();

                    if (!downloadTasks.containsKey(bookId)) {
                        return;
                    }


                    PreviewDownloadTask task = downloadTasks.get(bookId);
                    if (task != null) {
                        task.cancel(true);
                        downloadTasks.remove(bookId);
                        // Marks the shared download as cancelled so doInBackground skips the
                        // failure dialog. The onCancel callback resets the flag afterwards.
                        ContentDownloadManager.setDownloadCancelled(true);
                    }
                    previewBusy=false;
                    reuseCachedBook=false;
                    PreviewDownloadTask.this.cancel(true);

                }
            });

            downloadDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object... args) {

            // Only two-argument updates carry a percentage; single-argument state updates leave
            // the dialog unchanged.
            if(args.length==2){
                final int progress = Integer.parseInt(String.valueOf(args[1]));
                downloadDialog.setProgress(progress);
            }
        }



    }
}
