/*
 * Shows a search box and a result list for the e-book viewer, while the search itself runs
 * elsewhere. Pressing the keyboard search key trims the text and hands it to the SearchListener,
 * and the caller later pushes matches back through showResults, with showProgress updating the
 * status line in between. The listener comes from the host activity in onAttach or from
 * setSearchListener. initViews creates the results list and builds the views, and the adapter
 * shares that list, so showResults, showProgress and item clicks rely on initViews having run.
 * Choosing a row reports that SearchResult and closes the dialog.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.adapter.SearchResultAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.model.SearchResult;
import com.mileno.B2BLib.ebook0010.utils.AndroidUtils;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * 전자책 뷰어 검색 다이얼로그
 */
public class SearchDialog extends BaseDialogFragment {
    public static final String TAG = SearchDialog.class.getSimpleName();


    private TextView resultCountView;
    private EditText searchInput;
    private ImageButton clearButton;

    private ListView resultList;
    private SearchResultAdapter resultAdapter;


    /**
     * Backing list shared with resultAdapter; showResults refills it in place, so the adapter sees
     * the new rows after notifyDataSetChanged.
     */
    private ArrayList<SearchResult> results;
    private SearchListener searchListener;


    /**
     * Called from initViews once the layout is available; wires the input field, the clear button
     * and the result list.
     */
    private void setupViews() {
        // 검색 결과 개수 표시
        resultCountView = findView(R.id.text_search_result);

        // 검색어 편집
        searchInput = findView(R.id.edittext_keyword);
        // The watcher is added in a posted Runnable, which runs after setupViews returns, so by
        // then clearButton has been assigned and the setText("") below happens before the watcher
        // exists.
        searchInput.post(new Runnable() {
            public void run() {
                searchInput.addTextChangedListener(new TextWatcher() {
                    String last_term = searchInput.getText().toString();
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String input_term = s.toString();
                        // The clear button shows only while there is text; typing "a" shows it and
                        // deleting back to empty hides it.
                        clearButton.setVisibility( (TextUtils.isEmpty(input_term))?View.GONE:View.VISIBLE);
                    }
                });
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is handled; returning false for other actions lets
                // the editor apply its default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // performSearch returns false for blank input, leaving the action unconsumed.
                    return performSearch(v.getText().toString());
                }
                return false;
            }
        });
        searchInput.setText("");

        // 검색어 지우기
        clearButton = findView(R.id.button_search_close);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field makes the watcher hide this button again.
                searchInput.setText("");
            }
        });

        // 결과 리스트
        resultAdapter = new SearchResultAdapter(getActivity(), results);
        resultList = findView(R.id.listview_search);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                // The dialog is dismissed even when no listener is set, so a tap always closes it.
                if (searchListener != null) {
                    // No header views are added to the list, so position indexes results directly.
                    searchListener.onResultSelected(results.get(position));
                }
                dismiss();
            }
        });
        resultList.setAdapter(resultAdapter);
    }


    public static SearchDialog newInstance() {
        // 검색 결과는 나중에 showResults 로 넘겨줌
        SearchDialog dialog = new SearchDialog();
        dialog.createArguments(TAG);

        return dialog;
    }


    /**
     * Trims the input, so "  whale " becomes "whale"; blank or whitespace-only input returns false
     * without touching the field. Otherwise it hides the keyboard, writes the trimmed text back
     * into the field, asks the listener to search and returns true to consume the editor action.
     */
    private boolean performSearch(String input) {
        String searchKeyword = input.trim();
        if (TextUtils.isEmpty(searchKeyword)) {
            return false;
        }

        AndroidUtils.hideKeyboardFromView(searchInput);
        searchInput.setText(searchKeyword);

        if (searchListener != null) {
            searchListener.onSearchRequested(searchKeyword);
        }

        return true;
    }


    /// 기본 구현

    @Override
    public int getLayoutId() {
        return R.layout.dialog_viewer_search;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {

        // Created before setupViews because the adapter built there is bound to this list.
        results = new ArrayList<SearchResult>();

        setupViews();
    }

    /**
     * Replaces the visible rows with data and updates the status line. On success it formats
     * data.size() into the result-count string in the main text colour. Otherwise it shows the
     * over-limit message in red and opens a notice suggesting a new search. data must not be null.
     */
    public void showResults(ArrayList<SearchResult> data, boolean success) {
        results.clear();
        results.addAll(data);
        resultAdapter.notifyDataSetChanged();

        String message;
        int color;
        if (success) {
            message = MessageFormat.format(getActivity().getResources()
                    .getString(R.string.viewer_dialog_search_result_count), data.size());
            color = getResources().getColor(R.color.main_text_color);
        } else {
            message = helper.getStringResource(R.string.msg_search_over_search_limit);
            color = Color.RED; // 빨간색
            String tag = "over_search_limit";
            // The tag lookup keeps repeated failures from stacking several notice dialogs.
            if (findDialog(tag) == null) {
                MessageDialog fragment = MessageDialog.newInstance(tag);
                fragment.setTitle(helper.getStringResource(R.string.str_noti));
                fragment.setMessage(helper.getStringResource(R.string.msg_search_recomend_research));
                fragment.setPositiveLabel(helper.getStringResource(R.string.str_confirm));
                showDialog(fragment);
            }
        }
        resultCountView.setTextColor(color);

        resultCountView.setText(message);
        // showProgress changes only the text and colour of this line, not its visibility.
        resultCountView.setVisibility(View.VISIBLE);
    }

    /**
     * onSearchRequested receives the trimmed, non-empty keyword; onResultSelected receives the
     * tapped row just before the dialog closes.
     */
    public interface SearchListener {
        void onSearchRequested(String input);
        void onResultSelected(SearchResult selected);
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activity가 리스너를 구현하면
        // 자동으로 리스너 등록이 됨
        if (activity instanceof SearchListener) {
            // When the activity implements SearchListener it replaces any listener set earlier
            // with setSearchListener; whichever assignment happens last is used.
            searchListener = (SearchListener) activity;
        }
    }

    public SearchDialog setSearchListener(SearchListener listener) {
        this.searchListener = listener;

        return this;
    }

    /**
     * page is formatted into the progress string in the main text colour.
     */
    public void showProgress(int page) {
        resultCountView.setTextColor(getResources().getColor(R.color.main_text_color));
        String message = MessageFormat.format(helper.getStringResource(R.string.viewer_dialog_search_porgress), page);
        resultCountView.setText(message);
    }


    /// DialogFragment 내장 함수 추가 구현

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configureDialog(true, false);
    }

    @Override
    public void onResume() {
        Activity activity = getActivity();
        // Sizes the window from the default display: 80% of width and height, except that a tablet
        // rotated 90 or 270 degrees gets 60% width. A 1920x1200 landscape tablet gets 1152x960; a
        // 1080x1920 phone gets 864x1536.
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
        params.width = (int) (width * widthPercentage);
        params.height = (int) (height * 0.8);

        requireDialog().getWindow().setAttributes(params);

        searchInput.requestFocus();
        // The soft keyboard is requested 200 ms after focus, so the dialog window has had time to
        // appear and take focus.
        searchInput.postDelayed(new Runnable()
        {
            public void run()
            {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        searchInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(searchInput, 0);
            }
        }, 200);

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
