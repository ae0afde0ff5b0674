/*
 * Full-screen dialog fragment that takes one search word and loads it into three reference web
 * views at once. It also shows the text-search hits the host computes. The host is an attached
 * activity implementing SearchListener or one given to setListener. It learns of a new word
 * through onQueryChanged and later calls showResults, and tapping a hit returns it through
 * onResultSelected and closes the dialog. initViews creates the result list before setupViews
 * wires the views. query and lastQuery carry state between searches, and one progress bar serves
 * both the host search and the page loads.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.adapter.PdfSearchResultAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.utils.AndroidUtils;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Full-screen search dialog: one query is loaded into three dictionary web views, and text-search
 * results supplied through showResults can be picked from a list.
 */
public class PdfSearchDialog extends BaseDialogFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Reset to the search title string each time a radio button becomes checked.
     */
    private TextView titleView;

    private TextView resultCountView; // 결과 갯수 표시

    private ImageButton exitButton;

    /**
     * Shown when a new word goes to the host or a page starts loading. Hidden when a page finishes
     * or showResults arrives.
     */
    private ProgressBar progressBar;

    private EditText searchEdit;
    private ImageButton clearButton;

    /**
     * The only mode radio bound here. Its checked state decides whether the result list shows.
     */
    private RadioButton textSearchRadio;
    /**
     * Each of the three views loads the same encoded word into a different lookup page in search.
     */
    private WebView krWebView;
    private WebView endicWebView;
    private WebView wikiWebView;

    private LinearLayout resultLayout;
    private ListView resultList;
    /**
     * Wraps results, the same list object the click handler indexes.
     */
    private PdfSearchResultAdapter resultAdapter;

    /**
     * May stay null. Searches then still load the web views, but no word change or selection is
     * reported.
     */
    private SearchListener listener;

    // result
    private ArrayList<PdfSearchResultAdapter.PdfSearchResult> results;

    // request
    private String query;

    /**
     * The last word sent to onQueryChanged. It starts empty, so the first non-blank search with a
     * listener always notifies.
     */
    private String lastQuery = "";

    public static final String TAG = PdfSearchDialog.class.getSimpleName();

    /**
     * Views must be bound in this order: the clear button and radio are assigned before the
     * deferred text watcher or the checked listener can reach them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupViews() {
        // 닫기버튼
        exitButton = (ImageButton)this.findView(R.id.button_exit);
        // Closing goes through dismiss, so no selection is reported.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // views
        this.titleView = (TextView)this.findView(R.id.text_search_title);

        this.resultCountView = (TextView)this.findView(R.id.text_search_result);

        // 검색어 글자수 변화 감지
        this.searchEdit = (EditText)this.findView(R.id.edittext_keyword);
        // The watcher is attached only after this runnable runs. The setText calls below run
        // synchronously first, so they never toggle clearButton, which is still unassigned at this
        // point.
        this.searchEdit.post(new Runnable() {
            @Override
            public void run() {
                searchEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String word = editable.toString();
                        // The clear button shows only while there is text to clear.
                        clearButton.setVisibility(TextUtils.isEmpty(word) ? View.GONE : View.VISIBLE);
                    }
                });
            }
        });

        // 검색창 입력이벤트(search)
        this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Takes the raw text; search trims it itself.
                    query = v.getText().toString();
                    // The return value tells the IME whether the action was consumed. An empty
                    // query returns false and re-shows the keyboard.
                    return search();
                }
                // Other editor actions are left to the default handling.
                return false;
            }
        });
        // Starts the box empty before the query is written below.
        this.searchEdit.setText("");

        // 글자 클리어 버튼
        this.clearButton = (ImageButton)this.findView(R.id.button_search_close);
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing changes the text, so once the watcher is attached it hides this button
                // again.
                searchEdit.setText("");
            }
        });      

        // 텍스트 검색 라디오 버튼
        this.textSearchRadio = (RadioButton)this.findView(R.id.radio_search_text);
        // Registered before setChecked(true) below, so that call can trigger onCheckedChanged and
        // a search.
        textSearchRadio.setOnCheckedChangeListener(this);

        // 결과 리스트
        this.resultLayout = (LinearLayout)this.findView(R.id.layout_search_result);


        // init
        this.resultAdapter = new PdfSearchResultAdapter(this.getActivity(), this.results);
        // The adapter above wraps results, created in initViews just before this method, so list
        // rows and the click handler share one non-null list.
        this.resultList = (ListView)this.findView(R.id.listview_search);
        this.resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (listener != null) {
                    // The position indexes results directly, so results must stay in the same
                    // order as the adapter rows.
                    listener.onResultSelected(results.get(position));
                }
                // Dismisses even without a listener, so a tap always closes the dialog.
                dismiss();
            }
        });
        this.resultList.setAdapter(this.resultAdapter);

        this.krWebView = (WebView)this.findView(R.id.webview_search_kr);
        // Each view gets its own client, but every client drives the one shared progress bar.
        this.krWebView.setWebViewClient(new SearchWebClient());
        this.krWebView.getSettings().setJavaScriptEnabled(true);

        this.endicWebView = (WebView)this.findView(R.id.webview_search_en);
        this.endicWebView.setWebViewClient(new SearchWebClient());
        this.endicWebView.getSettings().setJavaScriptEnabled(true);

        this.wikiWebView = (WebView)this.findView(R.id.webview_search_terms);
        this.wikiWebView.setWebViewClient(new SearchWebClient());
        this.wikiWebView.getSettings().setJavaScriptEnabled(true);

        this.progressBar = (ProgressBar)this.findView(R.id.progress_loading);
        // Hidden at first. A search of a new word below shows it again.
        this.progressBar.setVisibility(View.GONE);

        // Nothing shown assigns query before this point on a new dialog, so it is null here and
        // the box stays empty.
        this.searchEdit.setText(query);
        // If the radio was not already checked, this fires onCheckedChanged. That reloads query
        // from the edit box and runs search().
        this.textSearchRadio.setChecked(true);
        
        // Shows the result list for text mode even when setChecked changed nothing and no search
        // ran.
        this.setSearchMode(R.id.radio_search_text);
        
        
        // When the guard passes, this can be a second search() right after the one triggered by
        // setChecked.
        if (!TextUtils.isEmpty(query)) {
            // TextUtils.isEmpty also treats null as empty, so a new dialog with no word skips this
            // call.
            this.search();
        }
    }

    public static PdfSearchDialog newInstance() {
        PdfSearchDialog dialog = new PdfSearchDialog();
        // No listener is set here. Use setListener, or attach to an activity implementing
        // SearchListener.
        dialog.createArguments(TAG);
        return dialog;
    }


    /**
     * Returns false only for a blank query. Leading and trailing spaces are trimmed before the
     * blank check.
     */
    private boolean search() {
        // query must be non-null here. Every caller either assigns it from the edit box or checks
        // it first.
        String word = this.query.trim();
        if (TextUtils.isEmpty(word)) {
            // Brings the keyboard up so a word can be typed, and leaves the web views and the host
            // untouched.
            AndroidUtils.showKeyboard(this.searchEdit);
            return false;
        }

        AndroidUtils.hideKeyboardFromView(this.searchEdit);

        // Writes the trimmed text back, so "  word " is shown as "word".
        this.searchEdit.setText(word);

        if (this.listener != null) {
            // Case-insensitive and untrimmed, so "Apple" after "apple" does not call
            // onQueryChanged again. The progress bar is shown only when the query changed and a
            // listener is set.
            if (!this.lastQuery.equalsIgnoreCase(this.query)) {
                this.listener.onQueryChanged(this.query);
                this.lastQuery = this.query;
                this.progressBar.setVisibility(View.VISIBLE);
            }
        }

        // 검색어를 URL에 넣기 전에 인코딩
        String encodedQuery = Uri.encode(query);
        // All three views reload on every call, even when the query is unchanged.
        this.krWebView.loadUrl("http://m.krdic.naver.com/search.nhn?dic_where=krdic&query=" + encodedQuery);
        this.endicWebView.loadUrl("http://m.endic.naver.com/search.nhn?searchOption-all&query=" + encodedQuery);
        this.wikiWebView.loadUrl("https://ko.m.wikipedia.org/wiki/" + encodedQuery);

        return  true;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // A new empty list on every view creation. It must exist before setupViews builds the
        // adapter over it.
        this.results = new ArrayList<PdfSearchResultAdapter.PdfSearchResult>();
        this.setupViews();
    }

    /**
     * Results are filled in place rather than replaced, because the click handler reads the same
     * list by position.
     */
    public void showResults(ArrayList<PdfSearchResultAdapter.PdfSearchResult> items, boolean success) {
        // Must run after initViews, which creates both results and the adapter.
        this.results.clear();
        this.results.addAll(items);
        this.resultAdapter.notifyDataSetChanged();

        String result;
        int color;

        // With success false, the count line reads ERROR in red, and any items passed in are still
        // listed.
        if (success) {
            // The count fills the resource's format pattern. For example, 12 items substitute 12
            // for a {0} placeholder.
            result = MessageFormat.format(
                    this.getActivity().getResources().getString(R.string.viewer_dialog_search_result_count), items.size());
            color = getResources().getColor(R.color.main_text_color);
        } else {
            result = "ERROR";
            color = Color.RED;
        }

        this.resultCountView.setTextColor(color);
        this.resultCountView.setText(result);
        this.resultCountView.setVisibility(View.VISIBLE);
        // Ends the progress shown when a new word was sent to the host.
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs when the dialog attaches, which is after a setListener call made before showing. An
        // activity implementing SearchListener therefore replaces that listener.
        if (activity instanceof SearchListener) {
            this.listener = (SearchListener) activity;
        }
    }

    public PdfSearchDialog setListener(SearchListener listener) {
        // Returns this so the call can be chained after newInstance.
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.configureDialog(true, false);
    }

    public void setResultText(String resultText) {
        // Overwrites the count text directly. The views must already be built.
        this.resultCountView.setText(resultText);
    }

    public void setSearchMode(int checkId) {
        // Only the text-search radio id shows the result list. Any other id hides it and unchecks
        // the radio.
        boolean isText = (checkId == R.id.radio_search_text);
        this.resultLayout.setVisibility(isText ? View.VISIBLE : View.GONE);
        // setChecked with the current state fires no listener, so calling this from
        // onCheckedChanged does not search again.
        this.textSearchRadio.setChecked(isText);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Unchecking is ignored, so only a newly checked button triggers a search.
        if (isChecked) {
            // The title is reset each time text mode is chosen.
            String title = this.getString(R.string.viewer_dialog_search_title);
            titleView.setText(title);

            this.setSearchMode(compoundButton.getId());
            // Reads the box as it is now, so a word typed but not yet submitted is the one
            // searched.
            this.query = this.searchEdit.getText().toString();
            this.search();
        }
    }

    @Override
    public void onStart() {
        DisplayMetrics displayMetrics;
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        // Sized to the whole default display. This is set before super.onStart so it applies when
        // the window is shown.
        params.width =  displayMetrics.widthPixels;
        params.height =  displayMetrics.heightPixels ;

        // Writing the params back is what resizes the window.
        getDialog().getWindow().setAttributes(params);
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // None of this dialog's own fields is written, so query, lastQuery and results start over
        // after recreation.
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getLayoutId() {
        // This layout must contain every id looked up in setupViews.
        return R.layout.dialog_viewer_search;
    }

    /**
     * All three web views share one progress bar. It shows whichever page event arrived last, so
     * the first page to finish hides it while the others may still be loading.
     */
    private class SearchWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both methods are called on the UI thread: onQueryChanged from search, and onResultSelected
     * from a list tap just before the dialog closes.
     */
    public interface SearchListener {
        void onResultSelected(PdfSearchResultAdapter.PdfSearchResult searchResult);
        void onQueryChanged(String query);
    }
}
