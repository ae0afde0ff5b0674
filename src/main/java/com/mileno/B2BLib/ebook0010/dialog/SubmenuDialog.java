/*
 * Shows a two-tab dialog over a single ListView, swapping its adapter between a table of contents
 * and a bookmark list. newInstance hands in the nav map, the bookmarks and the current chapter
 * title. initViews turns the "toc" entry into rows, or restores rows, tab and title from saved
 * state. Row taps go to the host activity's SubmenuListener and close the dialog. In check mode, a
 * bookmark tap toggles the row's checkbox instead. Delete all asks for confirmation in a
 * MessageDialog, then reports the bookmarks and empties the list. reloadToc refills the table of
 * contents in place while the dialog is open.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.annotation.SuppressLint;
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

import com.mitabex.epub.model.BookPart.NavMap;
import com.mitabex.epub.model.BookPart.NavMap.NavPoint;
import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.adapter.BookmarkAdapter;
import com.mileno.B2BLib.ebook0010.adapter.EpubTocAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.model.Highlight;
import com.mileno.B2BLib.ebook0010.model.TocItem;
import com.mileno.B2BLib.ebook0010.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SubmenuDialog extends BaseDialogFragment implements View.OnClickListener {
	public static final String TAG = SubmenuDialog.class.getSimpleName();
	
	/**
	 * Only the entry under the key "toc" is read. This map is not saved; initViews reads it only
	 * when there is no saved state.
	 */
	private Map<String, NavMap> tocMap;
	private ArrayList<Bookmark> bookmarkItems;
	private ArrayList<TocItem> tocItems;
	private EpubTocAdapter tocAdapter;
	private BookmarkAdapter bookmarkAdapter;
	private SubmenuListener listener;
	private LinearLayout listLayout;
	private RadioButton tocRadio, bookmarkRadio;
	private ListView listView;
	private TextView emptyText;
	
	/**
	 * Holds the id of the visible tab's radio button. The same id is the switch key in showTab, in
	 * row clicks and in onClick.
	 */
	private int currentTab = R.id.radio_submenu_toc;
	private Button deleteAllButton;
	/**
	 * The chapter title matched against each TocItem title to choose the selected row.
	 */
	private String currentToc = "";
	
	/**
	 * The data goes into fields rather than arguments, so after recreation it comes back only
	 * through onSaveInstanceState.
	 */
	public static SubmenuDialog newInstance(Map<String, NavMap> tocMap, ArrayList<Bookmark> bookmarkItems, String currentToc) {
		SubmenuDialog f = new SubmenuDialog();
		f.createArguments(TAG);
		
		f.tocMap = tocMap;
		f.currentToc = currentToc;
		f.bookmarkItems = bookmarkItems;
		
		return f;
	}
	
	/**
	 * Turns bookmark check mode off, records the tab and attaches that tab's adapter. An empty or
	 * null list hides the list layout and shows the empty text. The delete-all button appears only
	 * on a non-empty bookmark tab.
	 */
	private void showTab(int tab) {
		if (bookmarkAdapter != null) {
			bookmarkAdapter.setCheckable(false);
		}
		currentTab = tab;
		switch (tab) {
			case R.id.radio_submenu_toc:
			{
				tocRadio.setChecked(true);
				listView.setAdapter(tocAdapter);
				if (tocItems != null && tocItems.size() > 0) {
					listLayout.setVisibility(View.VISIBLE);
					deleteAllButton.setVisibility(View.GONE);
					emptyText.setVisibility(View.INVISIBLE);
					// A value of -1 means no row matched currentToc, so no scroll happens.
					// Otherwise the selected chapter is scrolled to the top.
					int selectedIndex = tocAdapter.getSelectedIndex();
					if (selectedIndex > -1) {
						listView.setSelectionFromTop(selectedIndex, 0);
					}
				} else {
					listLayout.setVisibility(View.INVISIBLE);
					emptyText.setVisibility(View.VISIBLE);
				}
			}
			break;
			case R.id.radio_submenu_bookmark:
			{
				bookmarkRadio.setChecked(true);
				listView.setAdapter(bookmarkAdapter);
				
				if (bookmarkItems != null && bookmarkItems.size() > 0) {
					listLayout.setVisibility(View.VISIBLE);
					deleteAllButton.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.INVISIBLE);
				} else {
					listLayout.setVisibility(View.INVISIBLE);
					emptyText.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
	}

	@Override
	public void initViews(Bundle savedInstanceState) {
		LinearLayout submenuLayout = (LinearLayout) findView(R.id.layout_epub_submenu);
		listLayout = (LinearLayout) findView(R.id.layout_list);
		emptyText = (TextView) findView(R.id.text_empty);
		
		deleteAllButton = (Button) findView(R.id.button_delete_all);
		deleteAllButton.setOnClickListener(this);
		
		tocRadio = (RadioButton) findView(R.id.radio_submenu_toc);
		tocRadio.setOnClickListener(this);
		bookmarkRadio = (RadioButton) findView(R.id.radio_submenu_bookmark);
		bookmarkRadio.setOnClickListener(this);
		
		listView = (ListView) findView(R.id.list_submenu);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Without a listener, taps do nothing and the dialog stays open. The position
				// indexes the list of the tab currently shown.
				if (listener != null) {
					switch (currentTab) {
						case R.id.radio_submenu_bookmark:
							if (bookmarkAdapter.isCheckable()) {
								bookmarkAdapter.updateCheckBox(position, view);
							} else {
								listener.onBookmarkSelected( bookmarkItems.get(position));
								dismiss();
							}
							break;
						case R.id.radio_submenu_toc:
							listener.onTocSelected( tocItems.get(position));
							dismiss();
							break;
					}
				}
			}
			
		});
		
		// On a fresh start there is one row per "toc" nav point. On recreation the two lists, the
		// tab and the title come from the keys written in onSaveInstanceState.
		if (savedInstanceState == null) {
			tocItems = new ArrayList<TocItem>();
			tocItems.clear();
			
			for (NavPoint menu : tocMap.get("toc").getNavPoints()) {
				tocItems.add(new TocItem(menu, false));
			}
		} else {
			tocItems = savedInstanceState.getParcelableArrayList("arg_toc_list");
			bookmarkItems = savedInstanceState.getParcelableArrayList("arg_bookmark_list");
			currentTab = savedInstanceState.getInt("current_tab_id");
			currentToc = savedInstanceState.getString("arg_current_toc");
		}
		
		tocAdapter = new EpubTocAdapter(getActivity(), tocItems);
		// If several entries share the title, the last match is the one selected.
		if (!TextUtils.isEmpty(currentToc)) {
			for (int m=0; m<tocItems.size(); m++) {
				if ( tocItems.get(m).getTitle().equals(currentToc) ) {
					tocAdapter.setSelectedIndex(m);
				}
			}
		}
		// The bookmark list is sorted in place by its natural order. On a fresh start this is the
		// same list object passed to newInstance, so the caller's list is reordered too. Row
		// positions refer to this sorted order.
		Collections.sort(bookmarkItems);
		bookmarkAdapter = new BookmarkAdapter(getActivity(), R.layout.adapter_viewer_bookmark, bookmarkItems, 0);
		
		listView.setAdapter(tocAdapter);
		if (tocItems != null) {
			bookmarkAdapter.setHighlights(new ArrayList<Highlight>());
		}
		// Reattaches the right adapter and sets visibility for the saved or default tab.
		showTab(currentTab);
	}
	
	/**
	 * Refills the same list the adapter holds, so notifyDataSetChanged picks up the new rows. It
	 * needs initViews to have run first. If the new title matches nothing, the previous selected
	 * index stays.
	 */
	@SuppressLint("NewApi")
	public void reloadToc(String href, Map<String, NavMap> tocMap) {
		this.tocMap = tocMap;
		currentToc = href;
		
		if (tocItems == null) {
			tocItems = new ArrayList<TocItem>();
		}
		// Clears and refills the existing list rather than assigning a new one, so the adapter
		// sees the new rows.
		tocItems.clear();
		
		for (NavPoint menu : this.tocMap.get("toc").getNavPoints()) {
			tocItems.add(new TocItem(menu, false));
		}
		
		if (!TextUtils.isEmpty(currentToc)) {
			for (int m=0; m<tocItems.size(); m++) {
				if ( tocItems.get(m).getTitle().equals(currentToc) ) {
					tocAdapter.setSelectedIndex(m);
				}
			} 
		}
		
		tocAdapter.notifyDataSetChanged();
		
		// Rechecks the empty state and, on the table-of-contents tab, scrolls to the newly
		// selected row.
		showTab(currentTab);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// If the activity does not implement SubmenuListener, listener stays null and every
		// callback is skipped.
		if (activity instanceof SubmenuListener) {
			listener = (SubmenuListener) activity;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_delete_all:
				// Checking for an existing dialog with this tag stops repeated taps from stacking
				// confirmations.
				if (findDialog("bookmark_delete_all") == null) {
					MessageDialog dialog = MessageDialog.newInstance("bookmark_delete_all");
					dialog.setTitle( helper.getStringResource(R.string.str_delete) )
							.setMessage( helper.getStringResource(R.string.message_confirm_delete_all_bookmark) )
							.setNegativeLabel( helper.getStringResource(R.string.str_cancel) ).setPositiveLabel( helper.getStringResource(R.string.str_delete) );
					dialog.setResultListener(new ResultListener() {
								@Override
								public void onResult(BaseDialogFragment dialog, String code) {
									if (listener != null) {
										// The listener gets the very list that is cleared next, so
										// any reference it keeps ends up empty. It must copy the
										// list to keep the items.
										listener.onBookmarksDeleted(bookmarkItems);
									}
									bookmarkItems.clear();
									
									// The adapter holds the same list, so this refresh shows no
									// rows. showTab then switches to the empty text and hides
									// delete-all.
									bookmarkAdapter.notifyDataSetChanged();
									showTab(currentTab);
								}
							});
					showDialog(dialog);
				}
			break;
			case R.id.radio_submenu_toc:
			case R.id.radio_submenu_bookmark:
				showTab( v.getId() );
			break;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener is told before the base class handles the dismissal.
		if (listener != null) {
			listener.onDismissed();
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onStart() {
		// The window size is set before super.onStart. The height is 80% of the display. For
		// example, a 2560x1600 tablet at rotation 90 gets 1536 x 1280 px.
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		// Narrower on tablets in landscape
		float widthRate = 0.8f;
		if (AndroidUtils.isTablet(getActivity())) {
			if (display.getRotation() == Surface.ROTATION_90 ||
					display.getRotation() == Surface.ROTATION_270) {
				widthRate = 0.6f;
			}
		}
		params.width = (int) (metrics.widthPixels * widthRate);
		params.height = (int) (metrics.heightPixels * 0.8);
		getDialog().getWindow().setAttributes(params);
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in initViews when savedInstanceState is not null.
		outState.putInt("current_tab_id", currentTab);
		outState.putParcelableArrayList("arg_bookmark_list", bookmarkItems);
		outState.putParcelableArrayList("arg_toc_list", tocItems);
		outState.putString("arg_current_toc", currentToc);
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.dialog_viewer_submenu;
	}

	/**
	 * Implemented by the host activity and picked up in onAttach.
	 */
	public interface SubmenuListener {
		public void onTocSelected(TocItem item);
		public void onDismissed();
		public void onBookmarkSelected(Bookmark bookmark);
		public void onBookmarksDeleted(List<Bookmark> deleted);
	}
}
