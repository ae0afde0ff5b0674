/*
 * Runs the user's e-book library screen. A WebView shows the server's library page, and
 * shouldOverrideUrlLoading turns page navigations whose URLs contain command words into native
 * actions such as downloading, deleting, sharing or alerts. A download request carries JSON in the
 * URL and becomes a Book. For DRM com codes, a BookDownloadTask fetches the file, starts a DRM
 * server, unpacks the zip entries into the book's folder and stores the book in the local
 * database. Server replies and task results come back as Message codes on messageHandler, and on
 * libraryHandler for the login flow. Static flags and the static runningTasks map outlive one
 * instance and decide whether a new download may start.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.markany.drm.xsync.DRMZipFile;
import com.markany.drm.xsync.EntryHandle;
import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.common.DRMUtil;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.ContentDownloadManager;
import com.mileno.B2BLib.ebook0010.common.StringUtils;
import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.BoolConstants;
import com.mileno.B2BLib.ebook0010.ViewerLauncher;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.adapter.BookListAdapter;
import com.mileno.B2BLib.ebook0010.popup.SettingPopup;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;
import com.mileno.B2BLib.ebook0010.utils.AndroidUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handlers are anonymous inner subclasses of Handler, and the WebView runs JavaScript, so the
 * lint warnings for both are suppressed for the whole class.
 */
@SuppressLint({"HandlerLeak", "SetJavaScriptEnabled"})
public class MyLibraryActivity extends BaseActivity  {

    // Static and shared by every instance; onCreate sets it from the launch URI's book_code query
    // parameter during URI login and passes it to analytics as a user property.
    public static String bookCode;
    // Reset to 0 in BookDownloadTask.onPreExecute each time a download task starts.
    int downloadProgress;

    // Mirrors the rows in the local book database and is reloaded from bookDb in full on every
    // sync. updateTabLayout copies it into visibleBooks and uses it to decide whether the
    // empty-status text shows.
    private ArrayList<Book> bookList;
    // The list the adapter is bound to. updateTabLayout refills it from bookList, but downloadBook
    // replaces it with just the book being downloaded, so the adapter's first item is that book.
    private ArrayList<Book> visibleBooks;
    BookListAdapter bookAdapter;
    private PreferenceStore userSettings;
    // Maps a book id to the task downloading it. It is static so a task outlives activity
    // recreation, and onCreate rebinds every entry to the new adapter. Entries are removed on
    // server error, cancel, failure and by the dialog's Cancel button.
    private static HashMap<Long, BookDownloadTask> runningTasks = new HashMap<Long, BookDownloadTask>();
    // Static lock that allows one download at a time. A downloadEBook URL that arrives while it is
    // true is dropped, not queued. Message 400, dialog 10007, the cancel paths, parse errors and
    // onCreate clear it.
    private static boolean downloadInProgress = false;
    // When true, downloadBook reuses the Book already in bookList instead of asking with dialog 2.
    // The Yes button of dialog 2 sets it; the Cancel button, dialog 10007 and the done dialog's
    // confirm clear it.
    private static boolean forceRedownload = false;
    // When true, startBookTask no longer stops on a mobile-only connection. Only the Yes button of
    // dialog 10011 sets it, and the done dialog's confirm clears it.
    private static boolean mobileNetworkAllowed = false;

    // Every use in this class brackets its queries with open() and closeDatabase(), so the
    // connection is held only for one batch.
    private DbController bookDb;
    // onKeyDown checks it first, so Back closes the popup before it moves through web history.
    private SettingPopup sideMenu;
    // A horizontal progress dialog that is rebuilt in each BookDownloadTask.onPreExecute;
    // onDestroy dismisses whichever one is current so it does not outlive the window.
    ProgressDialog downloadDialog;

    private ImageView backButton, forwardButton, settingView, logoView;
    private ListView listView;
    private WebView webView;

    private LinearLayout infoLayout, libraryLayout, diaryLayout;
    private TextView statusText;
    private ProgressBar webProgressBar;
    // One field reused for several spinners: initial loading, opening a book and APK download.
    // Only the most recent one can be dismissed, by onPageFinished, onResume, onActivityResult or
    // ApkInstallTask.onPostExecute.
    ProgressDialog progressDialog;

    private Context context;
    private com.google.firebase.analytics.FirebaseAnalytics analytics;
    // The selected top tab. 0 shows the info layout, 1 shows the library list, and any other value
    // hides all three layouts. It starts from the MY_INDEX intent extra, and URI login forces it
    // to 0.
    private int myIndex;
    // Receives the reply to the registerDevice call made by onCreate's URI login. Code 100 ends
    // the pending login (loginState back to 1) and reloads the library page so the new auth key is
    // used.
    private Handler libraryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("LibraryLog", "myLibraryHandler2[" + msg.what + "]");
            switch (msg.what) {
                case 100:
                    loginState = 1;
                    Log.i("LibraryLog", "PROCESS_AFTER_LOGIN start");
                    loadLibraryUrl(true);
                    break;

                case 700:
                    AppNavigator.logoutAndGoToLogin(MyLibraryActivity.this);
                    break;
                case 701:
                    loadLibraryUrl(true);
                    break;
                default:
                    // Any other code is used directly as a dialog id, so each must match a case in
                    // onCreateDialog or it gets the generic unknown-error message.
                    showDialog(msg.what);
                    break;
            }
        }
    };
    // Main UI-thread sink for B2bApiClient replies, BookDownloadTask results and book-open
    // results. Whichever case runs, a non-empty bookList then triggers updateTabLayout so the list
    // and tabs show the new data.
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ArrayList<Book> books;

            switch (msg.what) {
                case 100 :
                    // For 100, msg.obj is the server's book list. Each local book is looked up in
                    // it with indexOf, so Book.equals decides what counts as the same book.
                    books = (ArrayList<Book>) msg.obj;

                    Log.i("LibraryLog", "MyLibraryAct[309] msg["+msg.toString()+"]");
                    if (books != null && books.size() > 0) {

                        try {
                            bookDb.open();

                            bookList.clear();
                            // Local rows are the base: a local book missing from the server list
                            // is deleted from the database, and a matched one takes the server's
                            // lending fields and is marked synced. Example: local {A, B}, server
                            // {B, C}: A is deleted, B is updated, and C is not inserted here.
                            bookList.addAll(bookDb.queryBooks(null, null, null, null, null, null));

                            for (Book book : bookList) {
                                int index = books.indexOf(book);

                                if (index == -1) {
                                    bookDb.deleteBook(book.getId());
                                } else {
                                    Book serverBook = books.get(index);
                                    book.setLendState(serverBook.getLendState());
                                    book.setRemainDays(serverBook.getRemainDays());
                                    book.setLendCount(serverBook.getLendCount());
                                    book.setUseLimit(serverBook.getUseLimit());
                                    book.setRenewCount(serverBook.getRenewCount());
                                    book.setSynced(true);
                                    bookDb.updateBookProgress(book);
                                }
                            }

                        } finally {
                            // In finally so the database is closed even when a query or update
                            // throws partway through the loop.
                            bookDb.closeDatabase();
                        }
                    }
                    break;
                // The server reports no books, so every local row is removed and the status text
                // says there is nothing being read. Book folders on disk are not touched in this
                // case.
                case 200:
                    bookDb.open();
                    bookDb.deleteAllBooks();
                    bookDb.closeDatabase();

                    statusText.setText("읽고있는 도서가 없습니다.");
                    break;
                case 400:
                    // BookDownloadTask sends 400 from its finally block, so it arrives after every
                    // DRM attempt, successful or not. It unlocks new downloads and redraws the
                    // rows so the final status and progress show.
                    downloadInProgress = false;
                    bookAdapter.notifyDataSetChanged();
                    break;
                case 500:
                    // Same reconciliation as 100, with two differences: a local book missing from
                    // the server also loses its folder on disk, and a matched book gets only its
                    // return due date before its DRM license is deleted.
                    books = (ArrayList<Book>) msg.obj;

                    if (books != null && books.size() > 0) {
                        try {
                            bookDb.open();

                            bookList.clear();
                            bookList.addAll(bookDb.queryBooks(null, null, null, null, null, null));

                            for (Book book : bookList) {
                                int index = books.indexOf(book);

                                if (index == -1) {
                                    bookDb.deleteBook(book.getId());
                                    ContentDownloadManager.deleteDirectory(AppNavigator.getFilesPath(MyLibraryActivity.this) + book.getFolderName() + "/");
                                } else {
                                    book.setReturnDueDate(books.get(index).getReturnDueDate());
                                    bookDb.updateBookProgress(book);
                                    DRMUtil drmUtil = new DRMUtil();
                                    try {
                                        // The com code picks how the DRM server starts: Y2PK
                                        // hashes the user name plus "_knou" and starts the Oplib
                                        // server, eKPC and KPC start the auth server, and every
                                        // other code starts the reading server. Here the server
                                        // runs only so deleteLicense can remove the book's
                                        // license.
                                        if (book.getComCode().equalsIgnoreCase("Y2PK")) {
                                            drmUtil.startOplibServer(new B2bApiClient(MyLibraryActivity.this).hashDeviceId(userSettings.getLoginedUserName() + "_knou"), userSettings.getLoginedUserName(), context);
                                        } else if (book.getComCode().equalsIgnoreCase("eKPC") || book.getComCode().equalsIgnoreCase("KPC")) {
                                            drmUtil.startAuthServer(new B2bApiClient(MyLibraryActivity.this).hashDeviceId(userSettings.getLoginedUserName()), userSettings.getLoginedUserName(), context);
                                        } else {
                                            drmUtil.startReadingServer(new B2bApiClient(MyLibraryActivity.this).hashDeviceId(userSettings.getLoginedUserName()), userSettings.getLoginedUserName(), context);
                                        }
                                        drmUtil.deleteLicense(book);
                                    } catch (DRMUtil.DRMException e) {
                                        ContentDownloadManager.deleteDirectory(AppNavigator.getFilesPath(MyLibraryActivity.this) + book.getFolderName() + "/");
                                        switch (e.getErrorCode()) {
                                        case 1:
                                            messageHandler.sendMessage(Message.obtain(messageHandler, 10010, null));
                                            break;
                                        case 2:
                                            messageHandler.sendMessage(Message.obtain(messageHandler, 10009, null));
                                            break;
                                        }
                                    } catch (Exception e) {
                                    } finally {
                                        drmUtil.stopServer();
                                    }
                                }
                            }
                            // Drops from the in-memory list any book the server did not return,
                            // matching the rows deleted above, so bookList and the database agree
                            // afterwards.
                            bookList.retainAll(books);
                        } finally {
                            bookDb.closeDatabase();
                        }
                    }
                    break;
                case 600:
                    // msg.obj's string is the download address for an APK. A spinner that cannot
                    // be cancelled stays up until ApkInstallTask.onPostExecute dismisses it and
                    // launches the installer.
                    progressDialog = new ProgressDialog(MyLibraryActivity.this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setInverseBackgroundForced(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setTitle("앱 다운로드 중...");
                    progressDialog.show();
                    new ApkInstallTask().execute(msg.obj.toString());
                    break;
                case 700:
                    AppNavigator.logoutAndGoToLogin(MyLibraryActivity.this);
                    break;
                case 701:
                    loadLibraryUrl(true);
                    break;
                default:
                    // Unknown codes are treated as error dialogs. The list is reloaded from the
                    // database, and removeDialog runs before showDialog because managed dialogs
                    // are cached by id, so without it an earlier dialog with old args would be
                    // shown again.
                    bookList.clear();

                    bookDb.open();
                    bookList.addAll(bookDb.queryBooks(null, null, null, null, null, null));
                    bookDb.closeDatabase();

                    removeDialog(msg.what);
                    showDialog(msg.what, msg.getData());
                    break;
            }

            if (bookList.size() > 0) {
                updateTabLayout(true);
            }
        }

    };

    public MyLibraryActivity() {
        // Receiver for DownloadManager completion; it is never registered.
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Acts only on the download whose id matches downloadId. When it completes, the
                // local file URI is read from DownloadManager, the adapter's book is marked status
                // 2 with that path, saved to the database, and then a DRM server is started for
                // its com code.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0);

                if (downloadId != id) { return; }

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(id);

                    Cursor c = manager.query(q);

                    String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    Book book = bookAdapter.findBookById(downloadBookId);
                    book.setStatus(2);
                    book.setFilePath(Uri.parse(filePath).getPath());
                    book.setLastUpdate(DateUtil.now());
                    bookDb.open();
                    bookDb.insertBook(book);
                    bookDb.closeDatabase();
                    DRMUtil drmUtil = new DRMUtil();
                    try {
                        if (book.getComCode().equalsIgnoreCase("Y2PK")) {
                            drmUtil.startOplibServer(new B2bApiClient(MyLibraryActivity.this).hashDeviceId(userSettings.getLoginedUserName() + ")knou"), userSettings.getLoginedUserName(), MyLibraryActivity.this.context);
                        } else if (book.getComCode().equalsIgnoreCase("eKPC") || book.getComCode().equalsIgnoreCase("KPC")) {
                            drmUtil.startAuthServer(new B2bApiClient(MyLibraryActivity.this).hashDeviceId(userSettings.getLoginedUserName()), userSettings.getLoginedUserName(), MyLibraryActivity.this.context);
                        } else {
                            drmUtil.startReadingServer(new B2bApiClient(MyLibraryActivity.this).hashDeviceId(userSettings.getLoginedUserName()), userSettings.getLoginedUserName(), MyLibraryActivity.this.context);
                        }
                        Log.e("Mylibrary_Dev", "runon server~");
                        book.getStatus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }
    // onKeyDown reads it to choose where Back goes once web history is exhausted.
    private int bookCount = 0;
    // downloadId and downloadBookId are what the completion receiver compares against and looks
    // up; both start at 0.
    long downloadId = 0L;
    long downloadBookId = 0L;

    // Copies bookList into visibleBooks and, when refresh is true, tells the adapter to redraw. An
    // empty list hides the list view and shows the status text; a non-empty list hides the text,
    // but the list view is made visible only on tab 1.
    private void updateTabLayout(boolean refresh) {
        visibleBooks.clear();

        for(Book book : bookList){
            visibleBooks.add(book);
        }

        if (refresh == true) {
            bookAdapter.notifyDataSetChanged();
        }

        if (bookList.isEmpty()) {
            listView.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.INVISIBLE);
        }

        // Each branch sets both tab button images and shows at most one of the three layouts, so
        // the buttons always match the layout that is visible.
        if (myIndex == 0) {
            ImageButton infoButton = (ImageButton) findViewById(R.id.button_myinfo);
            infoButton.setImageResource(R.drawable.icon_top01_on);

            ImageButton libButton = (ImageButton) findViewById(R.id.button_mylib);
            libButton.setImageResource(R.drawable.select_top02_btn);

            libraryLayout.setVisibility(View.INVISIBLE);
            diaryLayout.setVisibility(View.INVISIBLE);
            infoLayout.setVisibility(View.VISIBLE);

        } else if (myIndex == 1) {

            ImageButton libButton = (ImageButton) findViewById(R.id.button_mylib);
            libButton.setImageResource(R.drawable.icon_top02_on);

            ImageButton infoButton = (ImageButton) findViewById(R.id.button_myinfo);
            infoButton.setImageResource(R.drawable.select_top01_btn);

            diaryLayout.setVisibility(View.INVISIBLE);
            libraryLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.INVISIBLE);

            if (!bookList.isEmpty()) {
                listView.setVisibility(View.VISIBLE);
            }
        } else {
            ImageButton libButton = (ImageButton) findViewById(R.id.button_mylib);
            libButton.setImageResource(R.drawable.select_top02_btn);

            ImageButton infoButton = (ImageButton) findViewById(R.id.button_myinfo);
            infoButton.setImageResource(R.drawable.select_top01_btn);

            diaryLayout.setVisibility(View.INVISIBLE);
            libraryLayout.setVisibility(View.INVISIBLE);
            infoLayout.setVisibility(View.INVISIBLE);
        }
    }

    // 0 while a URI login is waiting for its registerDevice reply, 1 otherwise. refreshLibrary
    // asks for the reading list only when it is 1, and libraryHandler's 100 case sets it back to
    // 1.
    private int loginState = 1;
    // JSON text taken from the last downloadEBook URL. Dialogs 2 and 10011 call downloadBook again
    // with it after the user answers Yes.
    private String pendingBookData = "";

    // Builds the library page address from the stored auth key and client code. IS_MULTI_CLIENT
    // switches to the test page, and B2bApiClient.serverUrl maps the base address before the query
    // is added.
    private void loadLibraryUrl(boolean useCache) {

        String url;
        if (BoolConstants.IS_MULTI_CLIENT) url = B2bApiClient.serverUrl("https://b2b.library.example/apps/mylibrary_test.html?auth_key=") + userSettings.getAuthKey() + "&client_code="+ userSettings.getClientCode();
        else url = B2bApiClient.serverUrl("https://b2b.library.example/apps/mylibrary.html?auth_key=") + userSettings.getAuthKey()+ "&client_code="+ userSettings.getClientCode();

        // the query carries the auth key, so only the page address is logged
        Log.d("Trace", url.substring(0, url.indexOf('?')));
        webView.loadUrl(url);
    }

    // Maps D-pad left and right to web history back and forward. These keys are consumed only when
    // the history allows the move; otherwise the WebView handles them as usual.
    private class LibraryWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideKeyEvent(android.webkit.WebView view, android.view.KeyEvent event) {
            int keyCode = event.getKeyCode();
            if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT
                    && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT
                    && webView.canGoForward()) {
                webView.goForward();
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("LibraryLog", "ERROR Code ["+errorCode+"]");
            // Groups WebView error codes into page codes 1 to 4 for showErrorPage; error codes not
            // listed here call nothing.
            switch (errorCode) {
                case ERROR_TOO_MANY_REQUESTS:
                case ERROR_UNSUPPORTED_SCHEME:
                case ERROR_REDIRECT_LOOP:
                case ERROR_TIMEOUT:
                case ERROR_IO:
                case ERROR_PROXY_AUTHENTICATION:
                case ERROR_UNSUPPORTED_AUTH_SCHEME:
                case ERROR_UNKNOWN:
                    showErrorPage(4);
                    break;
                case ERROR_FILE_NOT_FOUND:
                case ERROR_FILE:
                case ERROR_FAILED_SSL_HANDSHAKE:
                    showErrorPage(2);
                case ERROR_HOST_LOOKUP:
                    showErrorPage(3);
                    break;
                case ERROR_BAD_URL:
                case ERROR_CONNECT:
                case ERROR_AUTHENTICATION:
                    showErrorPage(1);
                    break;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
			
            Log.i("MyLibrary", "LadingFinished URL : " + url);
            
            // Dismisses whatever spinner is current once any page finishes loading, for example
            // the initial loading spinner that setupListView shows.
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.i("MyLibrary", "LadingStart URL : " + url);
        }

        /**
         * Returns true on every path that completes, so the WebView never follows a link by
         * itself; addresses with no command word are reloaded through view.loadUrl. The URL is
         * percent-decoded first so the braces and parentheses of the commands can be found. The
         * tests are plain substring checks and the first match wins, so any URL containing "login"
         * goes to dialog 10001 before the later words are checked.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any intercepted navigation enables the back and forward buttons; their click
            // handlers still check canGoBack and canGoForward.
            backButton.setEnabled(true);
            forwardButton.setEnabled(true);

            try {
                url = URLDecoder.decode(url, "UTF-8");
                Log.e("MyLibrary", "URL : " + url);
            } catch (UnsupportedEncodingException e) {
                System.out.println("UnsupportedEncodingException occured");
            }

            if (url.indexOf("downloadEBook") > -1) {
                // Takes the text from the first "{" to the first "}" inclusive. For example,
                // downloadEBook({"bookidx":"12"}) yields {"bookidx":"12"}. Because it stops at the
                // first closing brace, the payload must be a flat JSON object.
                pendingBookData = url.substring(url.indexOf("{"), url.indexOf("}") + 1);
                Log.d("Trace", pendingBookData);
                // Only the first request starts a download; any that arrive while one is running
                // are dropped until downloadInProgress is cleared.
                if (downloadInProgress == false) {
                    downloadInProgress = true;
                    downloadBook(pendingBookData);
                }
            } else if (url.indexOf("login") > -1) {
                showDialog(10001);
            } else if(url.indexOf("updateLibrary") > -1 ){
                refreshLibrary("update");
            } else if (url.indexOf("updateMyLibrary") > -1) {
                // The id is the text between the first "(" and the first ")", for example
                // updateMyLibrary(42) gives "42". With an id, the matching row and its folder are
                // deleted and the list is reloaded; with an empty id, only the reload happens.
                // Both paths then reopen the library on tab 0.
                String id = url.substring(url.indexOf("(") + 1, url.indexOf(")"));
                if (!TextUtils.isEmpty(id)) {
                    for(Book book : bookList) {
                        if(book.getId() == Long.parseLong(id)) {
                            bookDb.open();
                            bookDb.deleteBook(Long.parseLong(id));
                            ContentDownloadManager.deleteDirectory(AppNavigator.getFilesPath(MyLibraryActivity.this.context) + book.getFolderName() + "/");

                            bookList.clear();
                            bookList.addAll(bookDb.queryBooks(null, null, null, null, null, null));
                            bookAdapter.notifyDataSetChanged();
                            bookDb.closeDatabase();
                            break;
                        }
                    }
                } else {
                    bookDb.open();

                    bookList.clear();
                    bookList.addAll(bookDb.queryBooks(null, null, null, null, null, null));
                    bookAdapter.notifyDataSetChanged();

                    bookDb.closeDatabase();
                }
                updateTabLayout(true);
                AppNavigator.openMyLibrary(MyLibraryActivity.this, 0);
            } else if (url.indexOf("gotoMylibrary") > 0) {
                AppNavigator.openMyLibrary(MyLibraryActivity.this, 0);
            } else if (url.indexOf("alertMessage") > -1) {
                try {
                	// The argument in parentheses must be JSON with a "message" field. That text
                	// goes to dialog 5 through its args bundle, and removeDialog forces the dialog
                	// to be rebuilt with the new message.
                	url = url.substring(url.indexOf("(") + 1, url.indexOf(")"));
        			JSONObject data = new JSONObject(url);
        			String message = data.getString("message");
                    Bundle args = new Bundle();
                    args.putString("alert_message", message);
                    removeDialog(5);
        			showDialog(5, args);
        			
        		} catch (JSONException e) {
        			System.out.println("JSONException occured");
        		}                
            } else if (url.indexOf("search") > -1) {
                AppNavigator.openWebPage(MyLibraryActivity.this,"search", url);
            } else if (url.indexOf("shareBook") > -1) {
                try {
                    // The argument is parsed only as a check; the raw string, not the parsed
                    // object, is passed to shareBook.
                    String book_info = url.substring(url.indexOf("(") + 1, url.indexOf(")"));
                    // only shared when it parses as JSON
                    new JSONObject(book_info);
                    AppNavigator.shareBook(MyLibraryActivity.this, book_info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (url.indexOf("goDiary") > -1) {
                // The id in parentheses must be a decimal long, for example goDiary(7) opens the
                // diary writer for book 7.
                String id = url.substring(url.indexOf("(") + 1, url.indexOf(")"));
                long bookid = Long.parseLong(id);
                AppNavigator.openDiaryWriteForBookId(MyLibraryActivity.this, bookid);
            } else if (url.indexOf("openURL") > -1) {
                String libraryId = url.substring(url.indexOf("(") + 1, url.indexOf(")"));
                ViewerLauncher.openBookApp(MyLibraryActivity.this, libraryId);
            } else if (url.indexOf("intent://") > -1) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    MyLibraryActivity.this.startActivity(intent);
                } catch (Exception e) {
                    String[] strAry = url.split(";");
                    String applicationPackage = null;

                    for (int i = 0; i < strAry.length; i++) {
                        if (strAry[i].indexOf("package") > -1) {
                            applicationPackage = strAry[i].substring(strAry[i].lastIndexOf("=") + 1);
                        }
                    }

                    String marketUrl = "market://details?id=" + applicationPackage;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                    MyLibraryActivity.this.startActivity(intent);
                    e.printStackTrace();
                }
            } else {
                view.loadUrl(url);
            }

            return true;
        }
    }

    // Downloads a file in the background and then hands it to the system package installer through
    // a VIEW intent with the APK MIME type. apkPath is written in doInBackground and read in
    // onPostExecute, which AsyncTask runs in that order.
    private class ApkInstallTask extends AsyncTask<String, Integer, Long> {

        String apkPath = "";

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            progressDialog.dismiss();
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
            startActivity(install);
        }

        @Override
        protected Long doInBackground(String... params) {
            String downURL = params[0];
            apkPath = ContentDownloadManager.downloadFile(downURL);
            return 0L;
        }

    }

    // Downloads one book and, for status-1 books, unpacks its DRM zip into the book folder.
    // Progress and the Cancel button use downloadDialog, results reach the activity through
    // messageHandler, and a successful result is inserted into the database in onPostExecute.
    private class BookDownloadTask extends AsyncTask<Long, Object, Book> {

        /**
         * Swapped by setAdapter when the activity is recreated, so callbacks always look books up
         * in the current adapter.
         */
        private BookListAdapter bookAdapter;


        public BookDownloadTask(BookListAdapter adapter) {
            setAdapter(adapter);
        }

        public void setAdapter(BookListAdapter adapter) {
            bookAdapter = adapter;
        }



        /**
         * Looks the book up in the adapter and starts the transfer, returning startDownload's
         * result, or false if the book is no longer listed. The callbacks change the adapter's
         * Book object, not the clone used in doInBackground, so the row on screen reflects
         * progress.
         */
        private boolean downloadBook(final long bookId) {

            Book book = bookAdapter.findBookById(bookId);

            if (book == null) {
                return false;
            }

            return ContentDownloadManager.startDownload(book, new ContentDownloadManager.DownloadCallback() {

                // Last percent published; used to throttle updates to steps of at least 5.
                int lastPercent = 0;

                @Override
                public void onServerError(String responseCode) {
                    runningTasks.remove(bookId);

                    Book originBook = bookAdapter.findBookById(bookId);

                    originBook.setStatus(0);
                    originBook.setProgress(0);
                    publishProgress(new Object[] {bookId});

                    // The response code must be numeric. It is sent both as msg.obj and in the
                    // data bundle together with the contents code, and messageHandler's default
                    // case shows it as dialog 3.
                    Message msg = Message.obtain(messageHandler, 3, Integer.parseInt(responseCode));
                    msg.getData().putInt("errorcode", Integer.parseInt(responseCode));
                    msg.getData().putString("contentCode", originBook.getContentsPv());
                    messageHandler.sendMessage(msg);
                }

                @Override
                public void onCancel() {
                    runningTasks.remove(bookId);

                    Book originBook = bookAdapter.findBookById(bookId);

                    originBook.setStatus(0);
                    originBook.setProgress(0);
                    publishProgress(new Object[] {bookId});

                    // Clears the global cancel flag once the cancellation has been handled, so the
                    // next download does not start out looking cancelled.
                    ContentDownloadManager.setDownloadCancelled(false);
                }

                @Override
                public void onProgress(float progress) {

                    Book originBook = bookAdapter.findBookById(bookId);

                    if (originBook == null) {
                        return;
                    }

                    // progress is a fraction scaled to percent, and only a rise of 5 points or
                    // more is published. Example: 0.07 gives 7, which is published and stored as
                    // lastPercent; 0.11 gives 11, which is below 12 and skipped; 0.12 is
                    // published.
                    int percent = (int) (progress * 100);

                    if (percent >= lastPercent + 5) {
                        originBook.setProgress(percent);
                        publishProgress(new Object[] {bookId, percent});
                        lastPercent = percent;
                    }
                }

                @Override
                public void onFailure() {
                    Book originBook = bookAdapter.findBookById(bookId);

                    if (originBook == null) {
                        return;
                    }

                    // A failure resets progress but sets status 2, unlike the server-error and
                    // cancel paths, which set status 0.
                    runningTasks.remove(bookId);
                    originBook.setProgress(0);
                    originBook.setStatus(2);

                    publishProgress(new Object[] {bookId});
                }

            }, MyLibraryActivity.this.context);

        }

        @Override
        protected Book doInBackground(Long... params) {
            Message msg;
            long bookId = params[0];

            // Works on a clone, so setting the file path and update time here does not change the
            // adapter's object before the download succeeds.
            Book book = bookAdapter.findBookById(bookId).clone();
            String saveFolderPath = AppNavigator.getFilesPath(context)
                    + book.getFolderName() + File.separator;
            File file = new File(saveFolderPath);
            if (false == file.exists()) {
                file.mkdirs();
            }

            String downloadUrl = book.getDownloadUrl();
            // The local file name is the MD5 hex of the download URL plus the book's extension,
            // unless the name already ends with it in all-lower or all-upper case. Example:
            // extension "epub" gives <hash>.epub. An empty hash aborts the task with message
            // 10007.
            String fileName = B2bApiClient.md5Hex(downloadUrl);
            if(fileName.equals("")) {
                msg = Message.obtain(messageHandler, 10007, book);
                messageHandler.sendMessage(msg);
                return null;
            }

            String fileExt = book.getFileExtension();
            if (!(fileName.endsWith(fileExt.toLowerCase()) || fileName.endsWith(fileExt.toUpperCase()))) {

                fileName += ("." + fileExt);

            }
            String fileSavePath = saveFolderPath + fileName;

            File destinationFile = new File(fileSavePath);

            // Any earlier file at the same path is deleted, so the new download does not mix with
            // stale data.
            if (destinationFile.exists()) {
                destinationFile.delete();
            }

            // Only a true result goes on to the DRM step; a false result falls to the else branch
            // below.
            boolean result = downloadBook(bookId);

            if (result) {

                book.setFilePath(destinationFile.getAbsolutePath());
                book.setLastUpdate(DateUtil.now());

                DRMUtil drmUtil = new DRMUtil();
                DRMZipFile drmZipFile = null;
                try {
                    if (book.getComCode().equalsIgnoreCase("Y2PK")) {
                        drmUtil.startOplibServer(new B2bApiClient(MyLibraryActivity.this).hashDeviceId(userSettings.getLoginedUserName() + "_knou"), userSettings.getLoginedUserName(), context);
                    } else if (book.getComCode().equalsIgnoreCase("eKPC") || book.getComCode().equalsIgnoreCase("KPC")) {
                        drmUtil.startAuthServer(new B2bApiClient(MyLibraryActivity.this).hashDeviceId(userSettings.getLoginedUserName()), userSettings.getLoginedUserName(), context);
                    } else {
                        drmUtil.startReadingServer(new B2bApiClient(MyLibraryActivity.this).hashDeviceId(userSettings.getLoginedUserName()), userSettings.getLoginedUserName(), context);
                    }

                    Log.d("LibraryLog", "TYPE ["+book.getFolderName()+"]");
                    // Only status-1 books are unpacked. Each zip entry is written to the book
                    // folder under its entry name, so entry names decide the layout of the folder.
                    if (book.getStatus() == 1) {
                        Log.d("LibraryLog", "DRMZipFile openning~~");
                        drmZipFile = drmUtil.openZipFile(book, userSettings.getClientCode());

                        int entryListcount = drmZipFile.getAllEntriesCounts();
                        String[] entryList = new String[entryListcount];

                        Log.d("LibraryLog", "drm entryNames ["+entryList+"]["+drmZipFile+"]["+entryListcount+"]");

                        drmZipFile.getEntryNameList(entryList);

                        for (int index = 0; index < entryListcount; index++) {
                            String entryName = entryList[index];
                            final EntryHandle zipEntry = new EntryHandle();

                            FileOutputStream fostr = new FileOutputStream(saveFolderPath + entryName);

                            // The buffer is sized to the whole uncompressed entry. readEntry is
                            // called from the current position, and the number of bytes it reports
                            // is written and added to position until the entry is complete.
                            int entrySize = drmZipFile.getUncompSizeOfEntry(entryName);
                            byte[] contentBuf = new byte[entrySize];

                            int position = 0;
                            int readed;

                            drmZipFile.openEntry(zipEntry, entryName);
                            drmZipFile.prepareEntryToSeek(zipEntry);

                            while (position < entrySize) {
                                readed = drmZipFile.readEntry(zipEntry, position, contentBuf);

                                try {
                                    fostr.write(contentBuf, 0, readed);

                                } catch (IOException e) {
                                    Log.d("LibraryLog", "IOException Error :" + e.toString() + "]");
                                    throw e;
                                }
                                position += readed;
                            }
                            fostr.close();
                            drmZipFile.closeEntry(zipEntry);
                        }
                        // Only logs each unpacked path and its extension, which is taken from the
                        // last "." in the entry name.
                        for(int index=0; index < entryListcount; index++){
                            String entryName = entryList[index];

                            String filePath = saveFolderPath + entryName;
                            String fileExtName = entryName.substring(entryName.lastIndexOf("."));
                            Log.d("LibraryLog", "file Info ["+filePath+"]["+fileExtName+"]");
                        }
                    }

                } catch (DRMUtil.DRMException e) {
                    // A DRM error removes the partly written folder. Error codes 1 and 2 become
                    // dialogs 10010 and 10009 and any other code becomes 10007. Every path returns
                    // null, so onPostExecute does nothing beyond closing the dialog.
                    ContentDownloadManager.deleteDirectory(AppNavigator.getFilesPath(MyLibraryActivity.this.context) + book.getFolderName() + File.separator);
                    switch (e.getErrorCode()) {
                    case 1:
                        messageHandler.sendMessage(Message.obtain(messageHandler, 10010, null));
                        return null;
                    case 2:
                        messageHandler.sendMessage(Message.obtain(messageHandler, 10009, null));
                        return null;
                    }
                    messageHandler.sendMessage(Message.obtain(messageHandler, 10007, book));
                    return null;
                } catch (Exception e) {
                    messageHandler.sendMessage(Message.obtain(messageHandler, 10007, book));
                    return null;
                } finally {
                    // The finally block runs on the returns above as well, so the zip is closed,
                    // message 400 is sent and the server is stopped after every DRM attempt.
                    if(drmZipFile != null){
                        drmUtil.closeZipFile(drmZipFile);
                    }
                    messageHandler.sendMessage(Message.obtain(messageHandler, 400, null));
                    drmUtil.stopServer();

                }

            } else {
                // A failed download is reported as 10007 only when neither this task nor the
                // global flag was cancelled, so a user cancel stays silent.
                if (!isCancelled() && !ContentDownloadManager.isDownloadCancelled()) {
                    msg = Message.obtain(messageHandler, 10007, book);
                    messageHandler.sendMessage(msg);
                }
                return null;
            }

            return book;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Only onProgress publishes two values (id and percent); one-value updates from the
            // other callbacks leave the bar unchanged.
            if (values.length == 2) {
                int progress = (Integer) values[1];

                downloadDialog.setProgress(progress);
            }
        }

        @Override
        protected void onCancelled() {
            downloadDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            downloadProgress = 0;
            downloadDialog = new ProgressDialog(MyLibraryActivity.this);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setTitle("");
            downloadDialog.setMessage("다운로드 중입니다...");
            downloadDialog.setCancelable(false);
            downloadDialog.setProgress(0);
            downloadDialog.setButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The running task is found through the adapter's first item. This works
                    // because downloadBook narrows visibleBooks to the book being downloaded.
                    if (bookAdapter.getCount() == 0) {
                        return;
                    }

                    long bookId = bookAdapter.getItem(0).getId();

                    if (!runningTasks.containsKey(bookId)) {
                        return;
                    }

                    BookDownloadTask task = runningTasks.get(bookId);

                    if (task != null) {
                        task.cancel(true);
                        runningTasks.remove(bookId);
                        // Setting the global cancel flag stops the failure branch in
                        // doInBackground from reporting 10007 for the cancelled download.
                        ContentDownloadManager.setDownloadCancelled(true);
                    }

                    // Clears both flags and cancels this task as well, so the lock is released
                    // even when no matching entry was found in runningTasks.
                    downloadInProgress = false;
                    forceRedownload = false;
                    BookDownloadTask.this.cancel(true);
                }
            });
            downloadDialog.show();
        }

        @Override
        protected void onPostExecute(Book result) {

            // The dialog is closed on every outcome; only a non-null Book, which the success path
            // returns, is inserted and followed by the done dialog 4.
            downloadDialog.dismiss();
            if (result == null) {
                return;
            }

            Log.i("LibraryLog", "BOOKINFO BOOK_DETAIL_ID["+result.getFolderName()+"]BOOK_PRODUCT["+result.getProduct()+"]BOOK_TYPE["+result.getStatus()+"]BOOK_COMCODE["+result.getComCode()+"]BOOK_CONTENTS_PV["+result.getReturnDueDate()+"]BOOK_FILE_PATH["+result.getDownloadUrl());

            Log.i("LibraryLog", "MyLibraryAct[1021] insertBook Processing~~["+result+"]");
            bookDb.open();
            bookDb.insertBook(result);
            bookDb.closeDatabase();

            showDialog(4);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1 dismisses the current spinner.
        if (resultCode == RESULT_OK && requestCode == 1) {
            if(progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    // Settings, the database and the login state are prepared first, then the views and the
    // adapter, then running tasks are rebound, and the WebView loads the page last because
    // loadLibraryUrl needs both the WebView and the auth key.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mylibrary);

        if (!AndroidUtils.isTablet(this)) {
            AndroidUtils.lockToCurrentOrientation(this);
        }
        context = this;

        analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
        if(config.getLoginedUserName() != null){
           analytics.setUserId(config.getLoginedUserName());
           analytics.setUserProperty("library", config.getClientCode());
        }

        myIndex = getIntent().getIntExtra("MY_INDEX", 0);
        bookDb = new DbController(this);
        userSettings = new PreferenceStore(this);

        Uri data = getIntent().getData();
        // When not logged in, the launch URI's id, name and client_code parameters start a device
        // registration whose reply goes to libraryHandler. In multi-client mode the auth key is
        // hashDeviceId of uid + "_" + clientCode, for example "u1_c9"; otherwise it is
        // hashDeviceId of uid with a fixed client code. Missing parameters open the login screen
        // with request code 20.
        if(userSettings.isLoggedIn()) {
        }else{
            if(data != null) {
                try {
                    String uid = data.getQueryParameter("id");
                    String name = data.getQueryParameter("name");
                    String clientCode = data.getQueryParameter("client_code");
                    bookCode = data.getQueryParameter("book_code");
                    if(BoolConstants.IS_MULTI_CLIENT) {
                        if (uid != null && name != null && clientCode != null) {
                            // loginState stays 0 until libraryHandler gets code 100, so
                            // refreshLibrary in onResume does not request the reading list before
                            // registration finishes.
                            loginState = 0;
                            userSettings.setClientCode(clientCode);
                            String key = uid + "_" + clientCode;
                            userSettings.setAuthKey(new B2bApiClient(this).hashDeviceId(key));
                            new B2bApiClient(this).registerDevice(libraryHandler, uid, name, clientCode);
                            myIndex = 0;
                            analytics.setUserProperty("book_code",bookCode);
                            analytics.setUserProperty("clinetcode",clientCode);
                            analytics.setUserProperty("dirID",uid);
                        }else{
                            AppNavigator.openLoginScreen(this, 20);
                        }
                    }else {
                        if (uid != null && name != null) {
                            loginState = 0;
                            userSettings.setClientCode("pantos");
                            userSettings.setAuthKey(new B2bApiClient(this).hashDeviceId(uid));
                            new B2bApiClient(this).registerDevice(libraryHandler, uid, name, "pantos");
                            myIndex = 0;
                        }else{
                            AppNavigator.openLoginScreen(this, 20);
                        }
                    }
                } catch (Exception e) {
                    Log.i("LibraryLog", "Error Not Vaild BookID["+data+"]["+e+"]");
                }
            }else{
                AppNavigator.openLoginScreen(this, 20);
            }
        }



        bookList = new ArrayList<Book>();

        visibleBooks = new ArrayList<Book>();
        bookAdapter = new BookListAdapter(this, visibleBooks);

        diaryLayout = (LinearLayout) findViewById(R.id.mydiary);
        infoLayout = (LinearLayout) findViewById(R.id.myinfo);
        libraryLayout = (LinearLayout) findViewById(R.id.mylib);

        listView = (ListView) findViewById(R.id.mylib_listview);
        webProgressBar = (ProgressBar) findViewById(R.id.webprogressbar);

        // The flag is static, so it is reset here to keep a value left by a destroyed instance
        // from blocking downloads on this one.
        downloadInProgress = false;

        initViews();

        setupListView();

        // Tasks started by an earlier instance keep running; pointing them at the new adapter lets
        // their callbacks find books in the list on screen now.
        for(BookDownloadTask task : runningTasks.values()) {
            task.setAdapter(bookAdapter);
        }

        webView = (WebView) findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // JavaScript is on because the page drives the app through navigations and alert and
        // confirm dialogs; local file access is off.
        webSettings.setAllowFileAccess(false);
        webSettings.setSupportZoom(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new LibraryWebViewClient());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Shows page alerts as native dialogs that cannot be cancelled, so the page's script
            // waits until OK confirms the result.
            if (MyLibraryActivity.this.isFinishing() == false) {
            new AlertDialog.Builder(view.getContext()).setTitle("알림").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setCancelable(false).create().show();
        }
            return true;
        }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // OK confirms the result and Cancel cancels it; the script receives whichever button
            // the user pressed.
            if (MyLibraryActivity.this.isFinishing() == false) {
                new AlertDialog.Builder(view.getContext()).setTitle("확인").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).create().show();
            }
            return true;
            }
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar is shown on every progress step and hidden once progress reaches 100.
                webProgressBar.setVisibility(View.VISIBLE);
                if (progress >= 100) {
                    webProgressBar.setVisibility(View.GONE);
                } else {
                    webProgressBar.setProgress(progress);
                }
            }
        });

        loadLibraryUrl(true);
    }

    private void initViews() {
        statusText = (TextView) findViewById(R.id.showstatus);
        statusText.setVisibility(View.INVISIBLE);

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        forwardButton = (ImageView) findViewById(R.id.forward);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        // Both buttons start disabled; the first intercepted navigation enables them.
        backButton.setEnabled(false);
        forwardButton.setEnabled(false);

        logoView = (ImageView) findViewById(R.id.logo);
        if(BoolConstants.USE_CUSTOM_LOGO) {
            String logo_dir = AppNavigator.getFilesPath(context) + "Logo/";
            // With a custom logo, the image is loaded from the Logo folder under the app files
            // path, using the file name stored in settings.
            logoView.setImageDrawable(Drawable.createFromPath(logo_dir + userSettings.getUserLogoName()));
        }

        FrameLayout.LayoutParams logoParams = (FrameLayout.LayoutParams) logoView.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int widthPixels = metrics.widthPixels;

        int density = metrics.densityDpi;
        Log.d("LibraryLog","Device DPI :"+density);

        // The width in pixels is set to the screen's density in dpi, which is about one inch. The
        // height steps with screen width: 1440 or more gives 150, 1080 gives 100, 800 gives 75,
        // and 480 gives 50.
        logoParams.width = density;

        if (widthPixels >= 1440) {
            logoParams.height = 150;
        } else if (widthPixels >= 1080) {
            logoParams.height = 100;
        } else if (widthPixels >= 720) {
            Log.i("Trace","2");
            logoParams.height = 75;
        } else {
            Log.i("Trace","3");
            logoParams.height = 50;
        }
        logoView.setLayoutParams(logoParams);

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageButton infoButton = (ImageButton) findViewById(R.id.button_myinfo);
                infoButton.setImageResource(R.drawable.select_top01_btn);
                ImageButton libButton = (ImageButton) findViewById(R.id.button_mylib);
                libButton.setImageResource(R.drawable.select_top02_btn);
                if(BoolConstants.IS_MULTI_CLIENT) AppNavigator.openWebPage(MyLibraryActivity.this, "main2", null);
                else AppNavigator.openWebPage(MyLibraryActivity.this, "main", null);
            }
        });

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linear);

        settingView = (ImageView) findViewById(R.id.setting);
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside device mode, the first tap switches device mode on and logs out at once.
                // In device mode, logout goes through the confirmation dialog 10.
                if (!userSettings.isDeviceMode()) {
                    userSettings.setDeviceMode(true);
                    AppNavigator.logoutAndGoToLogin(MyLibraryActivity.this);
                } else {
                    showDialog(10);
                }
            }
        });
        sideMenu = new SettingPopup(this);
        if (sideMenu.isShowing()) {
            sideMenu.dismiss();
        }
        sideMenu.setListener(new SettingPopup.SettingListener() {
            @Override
            public void onItemSelected(String item) {
                // "logout" follows the same rule as the settings button; any other item is passed
                // to openWebPage as a page name. The popup is closed after either action.
                if(item == "logout"){
                    if (!userSettings.isDeviceMode()) {
                        userSettings.setDeviceMode(true);
                        AppNavigator.logoutAndGoToLogin(MyLibraryActivity.this);
                    } else {
                        showDialog(10);
                    }
                }else{
                    AppNavigator.openWebPage(MyLibraryActivity.this,item, null);
                }
                if (sideMenu.isShowing()) {
                    sideMenu.dismiss();
                }
            }
        });
        ImageButton myInfoButton = (ImageButton) findViewById(R.id.button_myinfo);
        myInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageButton infoButton = (ImageButton) findViewById(R.id.button_myinfo);
                infoButton.setImageResource(R.drawable.icon_top01_on);
                ImageButton libButton = (ImageButton) findViewById(R.id.button_mylib);
                libButton.setImageResource(R.drawable.select_top02_btn);
                // Each tab button sets myIndex and calls updateTabLayout, which sets the images
                // and layout visibility for the chosen tab.
                myIndex = 0;
                updateTabLayout(true);
            }
        });
        ImageButton myLibButton = (ImageButton) findViewById(R.id.button_mylib);
        myLibButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton libButton = (ImageButton) findViewById(R.id.button_mylib);
                libButton.setImageResource(R.drawable.icon_top02_on);
                ImageButton infoButton = (ImageButton) findViewById(R.id.button_myinfo);
                infoButton.setImageResource(R.drawable.select_top01_btn);
                myIndex = 1;
                updateTabLayout(true);
            }
        });
    }

    // Parses the JSON payload into a Book and either starts a DRM download task or, for other com
    // codes, stores the book at once. Every failure while parsing is caught here and releases
    // downloadInProgress so the next request can start.
    private void downloadBook(String bookData) {

        try {
            Log.d("Trace", "downloadstart");
            JSONObject bookInfo = new JSONObject(bookData);
            long bookIdx = Long.parseLong(bookInfo.getString("bookidx"));
            Book book = new Book();

            // The probe Book carries only bookidx, so whether a book counts as already in the
            // library depends on Book equality against bookList.
            book.setBookIdx(bookIdx);

            Bundle args = new Bundle();

            // A book already in the library asks first through dialog 2. After Yes,
            // forceRedownload makes the second call reuse the stored Book, keeping its extra
            // fields. A new book gets blank extra fields and zero read progress.
            if (bookList.contains(book) && forceRedownload == false) {
                args.putString("bookData", bookData);
                showDialog(2, args);
                return;
            } else if (bookList.contains(book) && forceRedownload == true) {
                book = bookList.get(bookList.indexOf(book));

            } else {
                book.setExtra0("");
                book.setExtra1("");
                book.setExtra2(0);

                book.setReadProgress(0);

                book.setExtra3("");
                book.setExtra4("");
                book.setExtra5("");
                book.setExtra6("");
                book.setExtra7("");
                book.setExtra8("");
                book.setExtra9("");
            }
            book.setBookCode(bookInfo.getString("bookcode"));
            book.setBookImage(bookInfo.getString("bookimage"));
            book.setImageExtension("jpg");

            book.setComCode(bookInfo.getString("comcode"));
            book.setContentsPv(bookInfo.getString("contents_pv"));
            book.setBookName(bookInfo.getString("bookname"));
            book.setAuthor(bookInfo.getString("bookauthor"));
            book.setDownloadUrl(bookInfo.getString("filename"));
            book.setFormat(bookInfo.getString("format"));
            // filesize, type and bookidx come as strings and are parsed. A value that is not a
            // number throws and lands in the generic catch, which clears downloadInProgress.
            book.setFileSize(Long.parseLong(bookInfo.getString("filesize")));
            book.setType(Integer.parseInt(bookInfo.getString("type")));
            book.setPublisher(bookInfo.getString("bookpubname"));
            book.setReadProgress(0);
            book.setLendDate(bookInfo.getString("lenddt"));
            book.setLastUpdate(DateUtil.now());
            book.setReturnDueDate(bookInfo.getString("returnduedt"));
            book.setSppId(bookInfo.getString("sppid"));

            Log.i("LibraryLog", "MyLibraryAct[782] File Downloading-book info insert end");



            // The cover is saved in the book folder as the MD5 hex of the image URL plus the
            // book's format, for example <hash>.epub. It is fetched only when that file does not
            // exist yet, so a re-download keeps an existing cover.
            if (StringUtils.isEmpty(book.getBookImage()) == false) {
                String fileName = B2bApiClient.md5Hex(book.getBookImage());
                String fileExt = book.getFormat();

                if (!(fileName.endsWith(fileExt.toLowerCase()) || fileName.endsWith(fileExt.toUpperCase()))) {
                    fileName += ("." + fileExt);
                }
                final String saveFolderPath = AppNavigator.getFilesPath(MyLibraryActivity.this.context) + book.getFolderName() + "/";
                File file = new File(saveFolderPath);
                if (false == file.exists()) {
                    file.mkdirs();
                }
                final String filePath = saveFolderPath + fileName;

                if (false == new File(filePath).exists()) {

                    new com.androidquery.AQuery(this).ajax(book.getBookImage(), byte[].class, new com.androidquery.callback.AjaxCallback<byte[]>() {
                        @Override
                        public void callback(final String imageUrl, byte[] loadedImage, com.androidquery.callback.AjaxStatus status) {
                            // Only a 200 reply with a non-empty body is written. On an IOException
                            // the partly written file is deleted, so the exists check will fetch
                            // it again next time.
                            if (status.getCode() == 200 && loadedImage.length != 0) {
                                final File imageFile = new File(filePath);
                                BufferedOutputStream bos = null;
                                try {
                                    imageFile.createNewFile();
                                    bos = new BufferedOutputStream(new FileOutputStream(imageFile));
                                    bos.write(loadedImage);
                                } catch (IOException e) {
                                    System.out.println("IOException error");
                                    if (imageFile.exists()) {
                                        imageFile.delete();
                                    }
                                } finally {
                                    try {
                                        if (bos != null) bos.close();
                                    } catch (IOException e) {
                                        System.out.println("IOException error");
                                    }
                                }
                            }

                        }
                    });
                }

                // An empty .nomedia file marks the folder so Android's media scanner skips the
                // covers and content inside it.
                File nomedia = new File(saveFolderPath + ".nomedia");
                if (!nomedia.exists()) {
                    try {
                        FileOutputStream fos = new FileOutputStream(nomedia);
                        fos.write("".getBytes());
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Narrows the adapter to just this book, which BookDownloadTask's Cancel button
            // depends on to find the running task.
            visibleBooks.clear();
            visibleBooks.add(book);
            bookAdapter.notifyDataSetChanged();

            // The four listed com codes need a file download through startBookTask. Any other code
            // is only recorded in the database and immediately gets the done dialog 4.
            if ((book.getComCode().equalsIgnoreCase("Y2BK"))
                    || (book.getComCode().equalsIgnoreCase("eKPC"))
                    || (book.getComCode().equalsIgnoreCase("KPC"))
                    || (book.getComCode().equalsIgnoreCase("Y2PK"))
                    ) {
                startBookTask(bookIdx);

            } else {
                bookDb.open();
                bookDb.insertBook(book);
                bookDb.closeDatabase();
                showDialog(4);
            }
        } catch (JSONException e) {
            Log.d("BookParse", "JSONException occured");
            downloadInProgress = false;

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BookParse", "Trace error occured");
            downloadInProgress = false;

        }
    }

    private void setupListView() {

        // Shows the loading spinner while the library page loads; onPageFinished or onResume
        // dismisses it.
        progressDialog = new ProgressDialog(MyLibraryActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setInverseBackgroundForced(false);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setTitle("로딩중");
        progressDialog.show();

        registerForContextMenu(listView);

        bookAdapter.setListener(new BookListAdapter.OnBookClickListener() {
            @Override
            public void onBookSelected(Book book) {

                Log.i("LibraryLog", "ComCode [" + book.getComCode() + "]");
                // Only the listed com codes show an opening spinner. openBook is given
                // messageHandler, so its results come back as messages, and onActivityResult
                // dismisses the spinner for request code 1.
                if ((book.getComCode().equalsIgnoreCase("Y2BK")) || (book.getComCode().equalsIgnoreCase("eKPC"))
                        || (book.getComCode().equalsIgnoreCase("Y2PK")) || (book.getComCode().equalsIgnoreCase("KPC"))) {
                    Log.i("LibraryLog", "MyLibraryAct[538] book[" + book + "]");

                    progressDialog = new ProgressDialog(MyLibraryActivity.this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                    progressDialog.setInverseBackgroundForced(false);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.setTitle("책 여는 중...");
                    progressDialog.show();
                }
                AppNavigator.openBook(MyLibraryActivity.this, messageHandler, book);
            }
        });

        bookAdapter.registerCallback(new BookListAdapter.BookAdapterCallback() {});

        // Rows cannot take focus, so taps reach the adapter's own click handling.
        listView.setAdapter(bookAdapter);
        listView.setItemsCanFocus(false);
    }

    private void startBookTask(long bookId) {
        // Downloads start only in service mode. Outside it this method returns without starting a
        // task.
        if (userSettings.isServiceMode()) {

            if (userSettings.isUseDataNetwork() == false) {
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager.getActiveNetworkInfo() != null) {
                    NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    // When the data network is not enabled in settings, a mobile connection
                    // without Wi-Fi asks through dialog 10011 first; Yes sets mobileNetworkAllowed
                    // and runs downloadBook again from pendingBookData.
                    if (mobile != null && mobile.isConnected() && wifi.isConnected() == false
                            && mobileNetworkAllowed == false) {
                        showDialog(10011);
                        return;
                    }
                }
            }

            BookDownloadTask task = new BookDownloadTask(bookAdapter);
            // The task is registered before execute, so the Cancel button created in onPreExecute
            // can already find it.
            runningTasks.put(bookId, task);

            task.execute(bookId);
        }
    }

    // In service mode, a point containing "update" requests the book info list, and otherwise the
    // reading list is requested once loginState is 1. Replies reach messageHandler later, so the
    // updateTabLayout call here shows the list as it is now. Outside service mode the list is
    // reloaded locally, and the order clause's limit 1 keeps at most one row.
    private void refreshLibrary(String point) {
        B2bApiClient api = new B2bApiClient(this);

        if (userSettings.isServiceMode() && point.indexOf("update") > -1) {
           api.requestBookInfoList(messageHandler, 1, 1000);
        } else {
            if (userSettings.isServiceMode()) {
                if (loginState == 1) {
                    api.requestReadingBookList(messageHandler, 1, 1000);
                }
            } else {
                bookList.clear();

                bookDb.open();
                bookList.addAll(bookDb.queryBooks(null, null, null, null, null, "title asc limit 1"));
                bookDb.closeDatabase();
            }
        }
        updateTabLayout(true);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        // Returns no dialog once the activity is finishing, so nothing is attached to a closing
        // window.
        if (isFinishing()) {
            return null;
        }

        AlertDialog alert = null;

        // Shared base for the plain message dialogs: app name as title and a confirm button with
        // no action. Cases that need their own buttons return a separate builder instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setPositiveButton(R.string.confirm, null);

        switch (id) {
        case 5	:
        	alert = builder.setMessage(args.getString("alert_message")).create();
            break;
            case 3:
                int errorCode = args.getInt("errorcode");
                String contentCode = args.getString("contentCode");
                String errorMessage = "[code = " + errorCode + "] [contentsPv = " + contentCode + "] "
                        + this.getText(R.string.message_pakage_error);

                alert = builder.setMessage(errorMessage).create();
                break;
            case 10000:
                alert = builder.setMessage(this.getText(R.string.message_communication_fail)).create();
                break;
            case 10001:
                alert = builder.setMessage(this.getText(R.string.message_auth_fail)).create();
                break;
            case 10401:
                alert = builder.setMessage(this.getText(R.string.message_userinfo_error)).create();
                break;
            case 10400:
                alert = builder.setMessage(this.getText(R.string.message_parameter_error)).create();
                break;
            case 10404:
                alert = builder.setMessage(this.getText(R.string.message_not_found_error)).create();
                break;
            case 10500:
                alert = builder.setMessage(this.getText(R.string.message_internal_server_error)).create();
                break;
            case 10002:
                alert = builder.setMessage(this.getText(R.string.message_data_network_not_available)).create();
                break;
            case 10011:
                return new AlertDialog.Builder(this)
                        .setMessage(R.string.message_use_mobile_network)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mobileNetworkAllowed = true;
                                downloadBook(pendingBookData);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadInProgress = false;
                            }
                        }).create();
            case 10007:
                // Building this dialog resets the download flags. Because messageHandler's default
                // case calls removeDialog first, the dialog is rebuilt and the reset runs each
                // time a failure is reported.
                downloadInProgress = false;
                forceRedownload = false;
                alert = builder.setMessage(this.getText(R.string.message_download_fail)).create();

                break;
            case 2:
                // Keeps the payload so the Yes button can call downloadBook again with
                // forceRedownload set.
                pendingBookData = args.getString("bookData");
                if (isFinishing() == false) {
                    return new AlertDialog.Builder(this)
                            .setMessage(R.string.message_isdownloaded)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    forceRedownload = true;
                                    downloadBook(pendingBookData);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadInProgress = false;
                                }
                            }).create();
                }
                // falls through
            case 4:

                if (isFinishing() == false) {
                    return new AlertDialog.Builder(this)
                            .setMessage(R.string.message_download_done)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming the done dialog clears both permission
                                            // flags, so the next download asks again, and reopens
                                            // the library on tab 1.
                                            forceRedownload = false;
                                            mobileNetworkAllowed = false;
                                            AppNavigator.openMyLibrary(MyLibraryActivity.this, 1);
                                        }
                                    }
                            ).create();
                }

                alert = builder.setMessage(args.getString("alert_message")).create();
                break;
            case 1:

                alert = builder.setMessage(this.getText(R.string.message_isdownloading)).create();

                break;
            case 10008:
                alert = builder.setMessage(this.getText(R.string.message_response_fail)).create();
                break;
            case 10010:
                alert = builder.setMessage(this.getText(R.string.message_drm_error_license_check_failed)).create();
                break;
            case 10009:
                alert = builder.setMessage(this.getText(R.string.message_drm_error_not_drm_file)).create();
                break;
            case 10:
                if (isFinishing() == false) {
                    return new AlertDialog.Builder(MyLibraryActivity.this)
                        .setTitle(R.string.app_name)
                            .setMessage(R.string.message_logout)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // In service mode the device is revoked on the server and the
                                    // reply goes to messageHandler; otherwise logout happens
                                    // locally at once.
                                    if (userSettings.isServiceMode()) {
                                        new B2bApiClient(MyLibraryActivity.this).revokeDevice(messageHandler);
                                    } else {
                                        AppNavigator.logoutAndGoToLogin(MyLibraryActivity.this);
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, null).create();
                }
                // falls through
            case 0:
                // Asks before closing the activity; No just closes the dialog.
                return new AlertDialog.Builder(this)
                    .setMessage(R.string.message_confirm_finish)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyLibraryActivity.this.finish();
                        }
                    }).setNegativeButton(R.string.no, null).create();
            default:
                // Every id with no case, including codes passed in from the handlers, gets the
                // generic unknown-error message.
                alert = builder.setMessage(this.getText(R.string.message_unknown_error)).create();
                break;
        }

        return alert;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. Other keys return false, so their default handling still runs.
        boolean result = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the side menu first, then moves back through web history, and only
                // then leaves the page. bookCount and myIndex pick the target: the main web page
                // when the count is 0, tab 1 when books exist and tab 1 is selected, otherwise tab
                // 0.
                if (sideMenu.isShowing() != false) {
                    sideMenu.dismiss();

                    result = true;
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    Log.d("LibraryLog","SRCNT :"+bookCount+" MYINDEX : "+myIndex);
                    if(bookCount == 0) {
                        if(BoolConstants.IS_MULTI_CLIENT) AppNavigator.openWebPage(MyLibraryActivity.this, "main2", null);
                        else AppNavigator.openWebPage(MyLibraryActivity.this, "main", null);
                    } else if(bookCount > 0 && myIndex == 1) {
                        AppNavigator.openMyLibrary(MyLibraryActivity.this,1);
                    } else {
                        AppNavigator.openMyLibrary(MyLibraryActivity.this, 0);
                    }
                }

                result = true;
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs on every resume, including the first one after onCreate, and then dismisses any
        // spinner that is still showing.
        refreshLibrary("");
        if(progressDialog != null) progressDialog.dismiss();
    }

    // Returns the MD5 digest as a positive BigInteger written in base 16, or null when the
    // platform lacks MD5. The string is encoded with the platform's default charset.
    public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(), 0, s.length());
            String hash = new BigInteger(1, digest.digest()).toString(16);
            return hash;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    // onReceivedError passes the error group code 1 to 4 here.
    private void showErrorPage(int i) {

    }
}
