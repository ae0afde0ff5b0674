/*
 * Dialog with two tabs over one list view, a table of contents and a bookmark list. Both lists
 * come from newInstance or from saved state. selectTab swaps the adapter, shows either the list or
 * an empty message, and records the tab so taps and saved state know which list a position refers
 * to. Taps report the chosen entry or bookmark to the SubmenuListener host and close the dialog. A
 * delete-all button asks for confirmation in a separate message dialog, then tells the host and
 * clears the bookmark list.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.adapter.BookmarkAdapter;
import com.mileno.B2BLib.ebook0010.adapter.TocAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.utils.AndroidUtils;

import java.util.ArrayList;

/**
 * Two-tab list dialog for table of contents and bookmarks. The lists are passed in fields, and
 * onSaveInstanceState keeps them across recreation.
 */
public class PdfSubmenuDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Opens the delete-all confirmation in onClick.
     */
    private Button deleteAllButton;
    /**
     * The radios use click listeners, not checked-change listeners, so the setChecked calls in
     * selectTab never re-enter it.
     */
    private RadioButton tocRadio;
    private RadioButton bookmarkRadio;
    private LinearLayout listLayout; // tab content
    private TextView emptyView; // 목록이 없을 때 표시
    private ListView submenuList;

    // 목록
    private TocAdapter tocAdapter;
    private BookmarkAdapter bookmarkAdapter;
    /**
     * Until any recreation these are the caller's own list objects, so clearing bookmarkItems also
     * empties the caller's list.
     */
    private ArrayList<TocAdapter.TocItem> tocItems;
    private ArrayList<Bookmark> bookmarkItems;

    /**
     * Set only in onAttach, from an activity implementing SubmenuListener.
     */
    private SubmenuListener listener;

    /**
     * Title of the entry being read. It is compared with exact equals against entry titles to
     * preselect a row.
     */
    private String currentToc = "";

    /**
     * The tab on show. The tap handler uses it to decide which list a position indexes, and it is
     * saved across recreation.
     */
    private int currentTabId = R.id.radio_submenu_toc;

    public static final String TAG = PdfSubmenuDialog.class.getSimpleName();

    /**
     * The lists are stored in fields, not in the arguments bundle. They survive recreation only
     * through the keys written in onSaveInstanceState.
     */
    public static PdfSubmenuDialog newInstance(ArrayList<TocAdapter.TocItem> tocItems,
                                             ArrayList<Bookmark> bookmarkItems,
                                             String currentToc) {
        PdfSubmenuDialog dialog = new PdfSubmenuDialog();
        dialog.createArguments(TAG);
        dialog.tocItems = tocItems;
        dialog.bookmarkItems = bookmarkItems;
        // A null currentToc skips preselection, since TextUtils.isEmpty treats null as empty.
        dialog.currentToc = currentToc;

        return dialog;
    }

    private void selectTab(int checkId) {

        // Any tab switch leaves bookmark check mode.
        if (this.bookmarkAdapter != null) {
            this.bookmarkAdapter.setCheckable(false);
        }

        this.currentTabId = checkId;
        // An id other than the two tabs is only recorded and changes nothing shown.
        switch (checkId) {
            case R.id.radio_submenu_toc:
                // 목차 선택
                this.tocRadio.setChecked(true);
                // Both tabs share submenuList, so swapping the adapter replaces every row.
                this.submenuList.setAdapter(this.tocAdapter);

                // INVISIBLE keeps the list's layout space while the empty message is shown.
                if (this.tocItems == null || this.tocItems.size() <= 0) {
                    this.listLayout.setVisibility(View.INVISIBLE);
                    this.emptyView.setVisibility(View.VISIBLE);
                } else {
                    this.listLayout.setVisibility(View.VISIBLE);
                    // Delete-all is hidden whenever the contents tab has entries.
                    this.deleteAllButton.setVisibility(View.GONE);
                    this.emptyView.setVisibility(View.INVISIBLE);

                    int selectedIndex = this.tocAdapter.getSelectedIndex();
                    // -1 means no current entry was matched. Otherwise the list scrolls so that
                    // entry sits at the top.
                    if (selectedIndex > -1) {
                        this.submenuList.setSelectionFromTop(selectedIndex, 0);
                    }
                }
                break;

            case R.id.radio_submenu_bookmark:
                // 책갈피 선택
                this.bookmarkRadio.setChecked(true);
                this.submenuList.setAdapter(this.bookmarkAdapter);

                // The delete-all button is shown only on a non-empty bookmark tab.
                if (this.bookmarkItems == null || this.bookmarkItems.size() <= 0) {
                    this.listLayout.setVisibility(View.INVISIBLE);
                    this.emptyView.setVisibility(View.VISIBLE);
                } else {
                    this.listLayout.setVisibility(View.VISIBLE);
                    this.deleteAllButton.setVisibility(View.VISIBLE);
                    this.emptyView.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        this.listLayout = (LinearLayout)this.findView(R.id.layout_list);
        this.emptyView = (TextView)this.findView(R.id.text_empty);

        this.deleteAllButton = (Button)this.findView(R.id.button_delete_all);
        this.deleteAllButton.setOnClickListener(this);

        // tab 버튼들
        this.tocRadio = (RadioButton)this.findView(R.id.radio_submenu_toc);
        this.tocRadio.setOnClickListener(this);

        this.bookmarkRadio = (RadioButton)this.findView(R.id.radio_submenu_bookmark);
        this.bookmarkRadio.setOnClickListener(this);

        // 목록
        this.submenuList = (ListView)this.findView(R.id.list_submenu);
        // position indexes tocItems or bookmarkItems directly, so each list must stay in its
        // adapter's row order.
        this.submenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // With no listener, taps do nothing at all, including in bookmark check mode.
                if (listener != null) {
                    switch (currentTabId) {
                        case R.id.radio_submenu_toc: // 목차를 선택한경우
                            listener.onTocSelected(tocItems.get(position));
                            // dismiss leads to onDismiss, which also calls onClosed after this
                            // selection.
                            dismiss();
                            break;

                        case R.id.radio_submenu_bookmark: // 책갈피를 선택한 경우
                            // In check mode a tap toggles the row's checkbox and keeps the dialog
                            // open.
                            if (bookmarkAdapter.isCheckable()) {
                                // 체크 mode인 경우
                                bookmarkAdapter.updateCheckBox(position, view);
                            } else {
                                if (listener != null) {
                                    listener.onBookmarkSelected(bookmarkItems.get(position));
                                }
                                dismiss();
                            }
                            break;
                    }
                }
            }
        });

        // These keys must match those written in onSaveInstanceState. TocItem and Bookmark must be
        // Parcelable for this to work.
        if (savedInstanceState != null) {
            // 저장된 상태 복원
            this.tocItems = savedInstanceState.getParcelableArrayList("arg_toc_list");
            this.bookmarkItems = savedInstanceState.getParcelableArrayList("arg_bookmark_list");
            this.currentTabId = savedInstanceState.getInt("current_tab_id");
            this.currentToc = savedInstanceState.getString("arg_current_toc");
        }

        // The adapters are built after restoring, so they wrap the restored lists.
        this.tocAdapter = new TocAdapter(this.getActivity(),  this.tocItems);
        // 해당 목차로 아이템 기본 선택 설정
        if (!TextUtils.isEmpty(this.currentToc)) {
            // tocItems must be non-null when currentToc is set. The first title equal to
            // currentToc wins, and with no match the adapter's index is left as it was.
            for (int i = 0; i < this.tocItems.size(); i++) {
                if (this.tocItems.get(i).getTitle().equals(this.currentToc)) {
                    this.tocAdapter.setSelectedIndex(i);
                    break;
                }
            }
        }

        this.bookmarkAdapter = new BookmarkAdapter(this.getActivity(),
                R.layout.adapter_viewer_bookmark, this.bookmarkItems, 2);
        // selectTab below sets the adapter again for the saved tab.
        this.submenuList.setAdapter(this.tocAdapter);

        // Restores the saved tab, which defaults to the table of contents.
        this.selectTab(this.currentTabId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other activity leaves listener null, and list taps and delete-all then report
        // nothing.
        if (activity instanceof SubmenuListener) {
            this.listener = (SubmenuListener) activity;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.radio_submenu_toc: // 목차
            case R.id.radio_submenu_bookmark: // 책갈피
                this.selectTab(view.getId());
                break;

            case R.id.button_delete_all: // 책갈피 모두 삭제하기
                // The tag lookup prevents stacking a second confirmation dialog on repeated taps.
                if(this.findDialog("bookmark_delete_all") == null) {
                    // The tag given here is the same string findDialog looks up above.
                    MessageDialog messageDialog = MessageDialog.newInstance("bookmark_delete_all");
                    messageDialog.setTitle(helper.getStringResource(R.string.str_delete));
                    messageDialog.setMessage(helper.getStringResource(R.string.message_confirm_delete_all_bookmark));
                    messageDialog.setNegativeLabel(helper.getStringResource(R.string.str_cancel));
                    messageDialog.setPositiveLabel(helper.getStringResource(R.string.str_delete));
                    messageDialog.setResultListener(new BaseDialogFragment.ResultListener() {
                        @Override
                        public void onResult(BaseDialogFragment dialog, String action) {
                            if(listener != null) {
                                // The listener is told first, then the shared list is cleared so
                                // the bookmark list refreshes.
                                listener.onDeleteAll();
                            }
                            // Clears the list the bookmark adapter wraps, then notifies it so the
                            // rows disappear.
                            bookmarkItems.clear();
                            bookmarkAdapter.notifyDataSetChanged();
                        }
                    });

                    this.showDialog(messageDialog);
                }
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // onClosed runs before the base dismiss handling, unlike PdfSettingDialog, which notifies
        // after.
        if (this.listener != null) {
            this.listener.onClosed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        DisplayMetrics displayMetrics;
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // 화면 비율에 맞게 폭 조정(태블릿 가로 모드의 경우 0.6)
        float fRatio = 0.8F;
        // Rotation 90 or 270 counts as landscape. Non-tablets keep 0.8 in every rotation.
        if ( AndroidUtils.isTablet( getActivity() ) ) {
            if ( (display.getRotation() == Surface.ROTATION_90) || (display.getRotation() == Surface.ROTATION_270) ) {  // 가로 모드
                fRatio = 0.6F;
            }
        }
        // The width is 80% of the screen, or 60% on a landscape tablet. The height is always 80%:
        // for example, 1920 px gives 1536 px.
        params.width =  (int) (displayMetrics.widthPixels * fRatio);
        params.height = (int) (displayMetrics.heightPixels * 0.8);

        // Applied before super.onStart, so the window shows at this size.
        getDialog().getWindow().setAttributes(params);

        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in initViews.
        outState.putInt("current_tab_id", this.currentTabId);
        outState.putParcelableArrayList("arg_bookmark_list", this.bookmarkItems);
        outState.putParcelableArrayList("arg_toc_list", this.tocItems);
        outState.putString("arg_current_toc", this.currentToc);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_viewer_submenu;
    }

    /**
     * Implemented by the host activity. onClosed follows every dismissal, including the one after
     * a selection.
     */
    public interface SubmenuListener {
        public void onTocSelected(TocAdapter.TocItem item);
        public void onBookmarkSelected(Bookmark bookmark);
        public void onDeleteAll();
        public void onClosed();
    }
}
