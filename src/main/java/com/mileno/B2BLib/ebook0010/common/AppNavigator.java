/*
 * Static helpers that move an Activity or Fragment caller to other screens, plus small formatting
 * and utility routines. Most navigation methods turn the Object controller into an Activity,
 * either directly or through a Fragment's getActivity. They then build an explicit Intent with
 * extras and start it from whichever object was passed, so a result goes back to that caller; four
 * of them also finish the host activity. Opening a book checks device mode and the due date, then
 * resets ViewerSession and picks either an in-app viewer or ViewerLauncher. logoutAndGoToLogin
 * wipes local data and then hands off to openLoginScreen.
 */
package com.mileno.B2BLib.ebook0010.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.ViewerLauncher;
import com.mileno.B2BLib.ebook0010.activity.AudioViewerActivity;
import com.mileno.B2BLib.ebook0010.activity.DiaryDetailInfoActivity;
import com.mileno.B2BLib.ebook0010.activity.DiaryWriteActivity;
import com.mileno.B2BLib.ebook0010.activity.EpubViewerActivity;
import com.mileno.B2BLib.ebook0010.activity.LoginActivity;
import com.mileno.B2BLib.ebook0010.activity.MainWebViewActivity;
import com.mileno.B2BLib.ebook0010.activity.MyLibraryActivity;
import com.mileno.B2BLib.ebook0010.activity.PdfViewerActivity;
import com.mileno.B2BLib.ebook0010.activity.SearchActivity;
import com.mileno.B2BLib.ebook0010.activity.TwitterCon;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.DiaryEntry;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;
import com.mileno.B2BLib.ebook0010.storage.DbController;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * 앱 전반에서 공통으로 사용하는 네비게이션 함수 모음.
 */
public class AppNavigator {

    /**
     * 공통인증과 대출기한이 지났는지 체크하여 각각의 Alert를 띄워주는 함수
     */
    public static void checkAuthAndDueAlert(Object controller, Book book, boolean isChecked) {
        // Only shows alerts and opens nothing. It returns after the device-mode alert, so both
        // alerts are never shown together.
        Activity activity;
        if (controller instanceof Activity) {
            activity = (Activity)controller;
        } else {
            // Any controller that is not an Activity is cast to Fragment, so other types throw
            // ClassCastException. A detached fragment yields a null activity here.
            activity = ((Fragment)controller).getActivity();
        }

        //공통인증 체크
        PreferenceStore appPref = new PreferenceStore(activity);
        // Device mode is checked before the due date, so when both fail the user only sees the
        // device-auth message.
        if (!appPref.isDeviceMode()) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.message_device_auth_fail)
                    .setPositiveButton(R.string.confirm, null)
                    .create().show();
            return;
        }

        //대출기한 체크
        if(!isChecked){
            if (book.isDueOver()) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.message_alert_due_over)
                        .setPositiveButton(R.string.confirm, null)
                        .create().show();
            }
        }
    }

    /**
     * 설정 값 저장
     */
    public static void saveSetting(Activity rootActivity, String key, String value) {
        // Uses the same private preferences file name as getSetting, so values written here can be
        // read back there under the same key.
        SharedPreferences pref = rootActivity.getSharedPreferences("TwitterCon", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        // commit writes to disk synchronously on the calling thread; its boolean result is
        // ignored.
        edit.commit();
    }

    /**
     * 도서 SNS로 공유
     */
    public static void shareBook(Object controller, String bookCode) {
        // The flag decides below whether the chooser is started from the activity or the fragment.
        boolean isActivity = (controller instanceof Activity);
        Activity activity = null;
        Fragment fragment = null;
        if (isActivity) {
            activity = (Activity) controller;
        } else {
            fragment = (Fragment) controller;
            activity = fragment.getActivity();
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The book code is appended to the query string as given, with no URL encoding.
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                "http://b2b.example/apps/books/book_info.php?bookcd=" + bookCode);
        if (isActivity) {
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share)));
        } else {
            // The chooser title still comes from the host activity's resources, so the fragment
            // must be attached.
            fragment.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share)));
        }
    }

    /**
     * 고정된 화면 방향을 해제한다.
     */
    public static void unlockOrientation(Activity activity) {
        // Reverses restoreOrientation by setting the request back to UNSPECIFIED. Any exception is
        // printed and then ignored.
        try {
            //API 26(Android O)에서는 방향을 설정하지 않음
            if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                //해당 앱의 방향고정 해제
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Pads to at least two characters for the time fields. For example 7 gives "07", 42 stays
     * "42", 123 stays "123", and any negative value gives "00".
     */
    private static String padTwoDigits(int value) {
        if (value < 0) return "00";
        if (("" + value).length() == 1) {
            return "0" + value;
        }
        return value + "";
    }

    /**
     * milliseconds 단위의 시간을 시분초 포맷으로 변환한다.
     */
    public static String formatTime(int timeMill) {
        // Zero or negative input yields "0:00" without doing any arithmetic.
        if (timeMill <= 0) return "0:00";
        // Rounds to the nearest whole second. For example 1499 ms becomes 1999/1000 = 1 s, and 500
        // ms becomes 1 s.
        timeMill = (timeMill + 500) / 1000;
        int hours = timeMill / (60 * 60);
        timeMill -= (hours * 60 * 60);
        int mins = timeMill / 60;
        timeMill -= (mins * 60);
        int secs = timeMill;
        // Hours appear only when nonzero, and minutes are padded only after an hour. For example
        // 3723456 ms gives 3723 s, then 1 h, 2 min and 3 s, so "1:02:03". 65000 ms gives 65 s, so
        // "1:05".
        return (hours == 0 ? "" : hours + ":") + (hours == 0 ? mins : padTwoDigits(mins)) + ":" + padTwoDigits(secs);
    }

    /**
     * Wipes local data first and then shows the login screen. The order matters because
     * openLoginScreen finishes this activity.
     */
    public static void logoutAndGoToLogin(Activity activity) {
        //1. 해당 기기에 로그인된 계정에 대한 다운로드데이터(책),서재 데이터 삭제
        DbController dbCon = new DbController(activity);
        PreferenceStore appPref = new PreferenceStore(activity);

        // The database is opened, all books are deleted and it is closed again, all in one step.
        dbCon.open(); dbCon.deleteAllBooks(); dbCon.closeDatabase();
        appPref.clear();
        // Deletes downloaded content under the app's private files directory, using the same path
        // getFilesPath gives other callers.
        ContentDownloadManager.clearDownloads(getFilesPath(activity));

        //2. 로그인 화면 호출
        AppNavigator.openLoginScreen(activity, 20);
    }

    public static String getSetting(Activity rootActivity, String key) {
        SharedPreferences pref = rootActivity.getSharedPreferences("TwitterCon", Activity.MODE_PRIVATE);
        // A key that was never saved returns an empty string, not null.
        return pref.getString(key, "");
    }

    public static String encodeBase64(String str) {
        // getBytes with no argument uses the platform default charset, so non-ASCII text is
        // encoded with that charset before Base64.
        byte[] encodeByte = str.getBytes();

        // NO_WRAP : no '\n' char
        return Base64.encodeToString(encodeByte, Base64.NO_WRAP);
    }

    public static String getFilesPath(Context context) {
        // Absolute path of the app-private internal files directory, which logout clears; callers append folder names.
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * Collects each text between begin and the following end. Example: "a[x]b[y]" with "[" and "]"
     * gives ["x", "y"]; a begin with no end after it ends the search. Returns null rather than an
     * empty vector when nothing is found, so callers must check for null.
     */
    public static Vector<String> extractBetweenAll(String org, String begin, String end) {
        // The search works on a shrinking copy of org. After each match, everything up to and
        // including that end marker is dropped, so the next indexOf finds the next begin.
        Vector<String> result = new Vector<>();
        while (org.indexOf(begin) != -1) {
            int from = org.indexOf(begin) + begin.length();
            // end is searched for only after the begin marker, so an end that appears earlier in
            // the text is skipped.
            int to = org.indexOf(end, from);
            if (to == -1) break;
            result.add(org.substring(from, to));
            org = org.substring(to + end.length(), org.length());
        }
        return result.size() == 0 ? null : result;
    }

    /**
     * Turns a compact 14-digit timestamp into a dashed form. Characters 0–3 become the year, 4–5
     * the month, 6–7 the day and 8–13 the hours, minutes and seconds, and ".000" milliseconds is
     * always appended.
     */
    public static String formatDateTime(String dateTime) {
        String str[] = new String[6];

        // Null or empty input returns an empty string. A non-empty string shorter than 14
        // characters makes substring throw StringIndexOutOfBoundsException.
        if (dateTime == null || dateTime.equals("")) {
            return "";
        } else {
            str[0] = dateTime.substring(0, 4);
            str[1] = dateTime.substring(4, 6);
            str[2] = dateTime.substring(6, 8);
            str[3] = dateTime.substring(8, 10);
            str[4] = dateTime.substring(10, 12);
            str[5] = dateTime.substring(12, 14);

            return str[0] + "-" + str[1] + "-" + str[2] + " " +
                    str[3] + ":" + str[4] + ":" + str[5] + ".000";
        }
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window that holds editText, so the view must be attached to a
        // window. Flag 0 requests no special hide mode.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * 개별 액티비티에서 방향 자동전환을 막기위한 트릭/액티비티의 현재 방향을 감지 후 그 방향으로 고정
     * 해제할 때에는 AppNavigator.unlockOrientation() 메소드 사용
     */
    public static void restoreOrientation(Activity activity) {
        try {
            //API 26(Android O)에서는 방향을 설정하지 않음
            if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                // Reads the orientation the activity is in right now and requests that same fixed
                // orientation, which blocks rotation until unlockOrientation is called.
                Configuration config = activity.getResources().getConfiguration();

                // 세로(portrait) 로 고정
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 가로(landscape) 로 고정
                    // Any other orientation value matches neither branch and leaves the current
                    // request unchanged.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }catch (Exception e){
            // A failure is printed and ignored, so callers carry on with the orientation unlocked.
            e.printStackTrace();
        }
    }

    //TODO 이 함수를 다 Request Code 사용하는 방식으로 수정
    /**
     * 주어진 URI에 대하여 처리가능한 Activity 하나를 불러내어 처리한다.
     */
    public static void openUri(Object controller, Uri uri) {
        boolean isActivity = (controller instanceof Activity);
        Activity activity = null;
        Fragment fragment = null;
        if (isActivity) {
            activity = (Activity) controller;
        } else {
            fragment = (Fragment) controller;
            activity = fragment.getActivity();
        }

        // ACTION_VIEW lets the system choose any app that handles the URI's scheme and type.
        // CLEAR_TOP removes activities above an existing instance of the target in the task.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // If no app can handle the URI, the ActivityNotFoundException is caught here and printed,
        // so the caller gets no error.
        try {
            if (controller instanceof Activity) {
                activity.startActivity(intent);
            } else {
                fragment.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 일기 상세보기 화면 열기
     */
    public static void openDiaryDetail(Object controller, DiaryEntry diary) {
        boolean isActivity = (controller instanceof Activity);
        Activity activity = null;
        Fragment fragment = null;
        if (isActivity) {
            activity = (Activity) controller;
        } else {
            fragment = (Fragment) controller;
            activity = fragment.getActivity();
        }

        // The result comes back under request code 91, to the fragment or activity that started
        // it.
        Intent intent = new Intent(activity, DiaryDetailInfoActivity.class);
        // DIARY_ID carries the diary's diary_id (a String), read with getStringExtra; -1 when there is
        // no diary, which getStringExtra reads as null.
        intent.putExtra(
                "DIARY_ID",
                diary == null ? (Serializable) Long.valueOf(-1L) : (Serializable) diary.getDiaryId());
        if (isActivity) {
            activity.startActivityForResult(
                    intent, 91);
        } else {
            fragment.startActivityForResult(intent, 91);
        }
    }

    /**
     * 일기 쓰기 화면을 열고 해당 일기와 책 정보를 전달
     */
    public static void openDiaryWriteForBookAndDiary(Object controller, Book book, DiaryEntry diary) {
        boolean isActivity = (controller instanceof Activity);
        Activity activity = null;
        Fragment fragment = null;
        if (isActivity) {
            activity = (Activity) controller;
        } else {
            fragment = (Fragment) controller;
            activity = fragment.getActivity();
        }

        // The write screen gets both the book id and the diary id and returns under request code
        // 90, the same code used by the other diary-write openers.
        Intent intent = new Intent(activity, DiaryWriteActivity.class);
        // A null book is sent as -1L, so the extra is always a long.
        intent.putExtra("BOOK_ID", book == null ? -1L : book.getId());
        intent.putExtra(
                "DIARY_ID",
                diary == null ? (Serializable) Long.valueOf(-1L) : (Serializable) diary.getDiaryId());
        if (isActivity) {
            activity.startActivityForResult(
                    intent, 90);
        } else {
            fragment.startActivityForResult(intent, 90);
        }
    }

    /**
     * 해당 책에 대한 일기 쓰기 화면 열기
     */
    public static void openDiaryWriteForBookId(Object controller, long bookId) {
        boolean isActivity = (controller instanceof Activity);
        Activity activity = null;
        Fragment fragment = null;
        if (isActivity) {
            activity = (Activity) controller;
        } else {
            fragment = (Fragment) controller;
            activity = fragment.getActivity();
        }

        Intent intent = new Intent(activity, DiaryWriteActivity.class);
        // A book id of 0 is mapped to -1L, so the write screen sees the same "no book" value as
        // openDiaryWriteForBook uses for a null book.
        intent.putExtra("BOOK_ID", bookId == 0 ? -1L : bookId);
        if (isActivity) {
            activity.startActivityForResult(
                    intent, 90);
        } else {
            fragment.startActivityForResult(intent, 90);
        }
    }

    /**
     * 해당 책에 대한 일기 쓰기 화면 열기
     */
    public static void openDiaryWriteForBook(Object controller, Book book) {
        boolean isActivity = (controller instanceof Activity);
        Activity activity = null;
        Fragment fragment = null;
        if (isActivity) {
            activity = (Activity) controller;
        } else {
            fragment = (Fragment) controller;
            activity = fragment.getActivity();
        }

        // Unlike openDiaryWriteForBookAndDiary, no DIARY_ID extra is added, so the write screen
        // receives only the book.
        Intent intent = new Intent(activity, DiaryWriteActivity.class);
        intent.putExtra("BOOK_ID", book == null ? -1L : book.getId());
        if (isActivity) {
            activity.startActivityForResult(
                    intent, 90);
        } else {
            fragment.startActivityForResult(intent, 90);
        }
    }

    /**
     * 로그인 화면을 연다.
     * 로그인 화면은 현재 Activity의 Task에서 불러낸다.
     */
    public static void openLoginScreen(Object controller, int viewCode) {
        boolean isActivity = (controller instanceof Activity);
        Activity activity = null;
        Fragment fragment = null;
        if (isActivity) {
            activity = (Activity) controller;
        } else {
            fragment = (Fragment) controller;
            activity = fragment.getActivity();
        }

        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TOP removes any activities above an existing LoginActivity in this task. VIEW_CODE
        // tells the login screen which caller opened it, for example 20 from logout.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("VIEW_CODE", viewCode);
        if (isActivity) {
            activity.startActivityForResult(intent, 130);
        } else {
            fragment.startActivityForResult(intent, 130);
        }

        // The host activity is finished right after login starts, even when a fragment started the
        // login, so the fragment's activity is also closed.
        activity.finish();
    }

    public static void openMainWebView(Object controller) {
        boolean isActivity = (controller instanceof Activity);
        Activity activity = null;
        Fragment fragment = null;
        if (isActivity) {
            activity = (Activity) controller;
        } else {
            fragment = (Fragment) controller;
            activity = fragment.getActivity();
        }
        Intent intentWebView = new Intent(activity, MainWebViewActivity.class);
        // Opens the main web view with no extras and finishes the caller, so back does not return
        // to this screen.
        intentWebView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (isActivity) {
            activity.startActivity(intentWebView);
        } else {
            fragment.startActivity(intentWebView);
        }
        activity.finish();
    }

    public static void openWebPage(Object controller, String webIndex, String webUrl) {
        boolean isActivity = (controller instanceof Activity);
        Activity activity = null;
        Fragment fragment = null;
        if (isActivity) {
            activity = (Activity) controller;
        } else {
            fragment = (Fragment) controller;
            activity = fragment.getActivity();
        }

        Intent intentWebView = new Intent(activity, MainWebViewActivity.class);
        intentWebView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // WEB_INDEX and WEB_URL are passed as strings exactly as given; null values are stored as
        // null extras.
        intentWebView.putExtra("WEB_INDEX", webIndex);
        intentWebView.putExtra("WEB_URL", webUrl);
        if (isActivity) {
            activity.startActivity(intentWebView);
        } else {
            fragment.startActivity(intentWebView);
        }
        activity.finish();
    }

    /**
     * 내 서재 화면을 연다.
     */
    public static void openMyLibrary(Object controller, int myLibIdx) {
        boolean isActivity = (controller instanceof Activity);
        Activity activity = null;
        Fragment fragment = null;
        if (isActivity) {
            activity = (Activity) controller;
        } else {
            fragment = (Fragment) controller;
            activity = fragment.getActivity();
        }

        Intent intentMyLibrary = new Intent(activity, MyLibraryActivity.class);
        intentMyLibrary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // MY_INDEX carries the index the library screen starts on. The caller is finished after
        // the start.
        intentMyLibrary.putExtra("MY_INDEX", myLibIdx);
        if (isActivity) {
            activity.startActivity(intentMyLibrary);
        } else {
            fragment.startActivity(intentMyLibrary);
        }
        activity.finish();
    }

    /**
     * 검색 화면을 연다.
     */
    public static void openSearch(Object controller, int viewCode) {
        // Same as openSearchWithBooks with no book list.
        openSearchWithBooks(controller, viewCode, null);
    }

    /**
     * 검색 화면을 연다.
     */
    public static void openSearchWithBooks(Object controller, int viewCode, ArrayList<Book> books) {
        boolean isActivity = (controller instanceof Activity);
        Activity activity = null;
        Fragment fragment = null;
        if (isActivity) {
            activity = (Activity) controller;
        } else {
            fragment = (Fragment) controller;
            activity = fragment.getActivity();
        }

        Intent intent = new Intent(activity, SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("VIEW_CODE", viewCode);
        // When books is null, BOOK_LIST is still put as a null extra. The search screen is started
        // for result 100 and the caller is not finished.
        intent.putParcelableArrayListExtra("BOOK_LIST", books);
        if (isActivity) {
            activity.startActivityForResult(intent, 100);
        } else {
            fragment.startActivityForResult(intent, 100);
        }
    }

    /**
     * 트위터 전송 화면을 연다.
     */
    public static void openTwitterScreen(Object controller, Book book) {
        boolean isActivity = (controller instanceof Activity);
        Activity activity = null;
        Fragment fragment = null;
        if (isActivity) {
            activity = (Activity) controller;
        } else {
            fragment = (Fragment) controller;
            activity = fragment.getActivity();
        }

        // A null book is sent as -1L. The Twitter screen is started without a request code, so no
        // result comes back.
        Intent intent = new Intent(activity, TwitterCon.class);

        intent.putExtra("BOOK_ID", book == null ? -1L : book.getId());
        if (isActivity) {
            activity.startActivity(intent);
        } else {
            fragment.startActivity(intent);
        }
    }

    /////////////////////////////////////////////////
    // *** 도서열기 *** //////////////////////////////
    /////////////////////////////////////////////////

    /**
     * 해당 책을 읽는다.
     */
    public static void openBook(Object controller, Handler handler, Book book) {
        // Uses the normal flow, in which the due date is checked.
        openBookWithFlag(controller, handler, book, false);
    }

    public static void openBookChecked(Object controller, Book book) {
        // Runs only the device-mode and due-date alerts with isChecked false; no viewer is
        // started.
        checkAuthAndDueAlert(controller, book, false);
    }

    /**
     * Opens a book in four steps: check device mode, check the due date unless isChecked, reset
     * the viewer session, and then start a viewer. The handler is used only on the ViewerLauncher
     * path.
     */
    public static void openBookWithFlag(Object controller, Handler handler, final Book book, boolean isChecked) {
        boolean isActivity = (controller instanceof Activity);
        Activity activity = null;
        Fragment fragment = null;
        if (isActivity) {
            activity = (Activity) controller;
        } else {
            fragment = (Fragment) controller;
            activity = fragment.getActivity();
        }

        //공통인증 체크
        PreferenceStore appPref = new PreferenceStore(activity);
        if (!appPref.isDeviceMode()) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.message_device_auth_fail)
                    .setPositiveButton(R.string.confirm, null)
                    .create().show();
            return;
        }

        //대출기한 체크
        if(isChecked == false){
            // Unlike checkAuthAndDueAlert, an overdue book stops the open here, so no viewer
            // starts.
            if (book.isDueOver()) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.message_alert_due_over)
                        .setPositiveButton(R.string.confirm, null)
                        .create().show();
                return;
            }
        }

        // Shared viewer state is cleared before either path starts a viewer, so the new viewer
        // does not inherit values from the previous book.
        ViewerSession.reset();
        //자체 콘텐츠는 앱 내 뷰어로, 그 외는 외부 뷰어 실행기로 연다
        if(book.getCpCode().equalsIgnoreCase("Y2BK") || book.getCpCode().equalsIgnoreCase("eKPC")
                || book.getCpCode().equalsIgnoreCase("KPC") || book.getCpCode().equalsIgnoreCase("Y2PK")){
            Intent intent = null;
            String fileExt = book.getFileExt();
            Log.i("devlog",fileExt);
            // The file extension is compared ignoring case. epub opens EpubViewerActivity, pdf
            // opens PdfViewerActivity and zip opens AudioViewerActivity, so "PDF" and "pdf" both
            // open the PDF viewer.
            if (fileExt.equalsIgnoreCase("epub")) {
                intent = new Intent(activity, EpubViewerActivity.class);
            } else if (fileExt.equalsIgnoreCase("pdf")) {
                intent = new Intent(activity, PdfViewerActivity.class);
            } else if (fileExt.equalsIgnoreCase("zip")) {
                intent = new Intent(activity, AudioViewerActivity.class);
            } else {
                //파일 유형을 알 수 없는 경우에는 디폴트는 EpubViewer
                intent = new Intent(activity, EpubViewerActivity.class);
            }
            // Only the book id is passed, so the viewer has to look up the rest of the book
            // itself. Request code 1 returns the result to whichever controller started it.
            intent.putExtra("BOOK_ID", book.getId());
            if (isActivity) {
                activity.startActivityForResult(intent, 1);
            } else {
                fragment.startActivityForResult(intent, 1);
            }
            // Called after the start so the viewer enters with the cover_appear animation and the
            // current screen has no exit animation.
            activity.overridePendingTransition(R.anim.cover_appear, 0);
        } else {
            // Books with any other content-provider code go to ViewerLauncher. It gets the
            // original controller and the same isChecked flag, so it can start from the fragment
            // when one was passed.
            ViewerLauncher.openViewer(controller, handler, book, isChecked);
        }
    }

    public static void doNothing(Object controller, int limitCount) {
    }

}
