/*
 * Runs an EPUB reading screen. It loads the book record and its bookmarks from the local database,
 * asks a DRM provider to prepare the license, and builds a provider and reader through EpubFactory
 * when the license result arrives. It then attaches the reader to the viewer layouts. The reader
 * drives the screen through listener callbacks, which update the page slider, chapter label,
 * bookmark icon and progress bar, while the activity sends page jumps, searches, style changes and
 * text-to-speech commands back to it. Speech runs as a loop: the reader hands text to onTtsText,
 * the engine speaks it, and each finished utterance asks for the next chunk. Menu auto-hide and
 * the loading indicator both post counter values to handlers, so a delayed message that has gone
 * stale does nothing.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubFactory;
import com.mitabex.epub.EpubLoader;
import com.mitabex.epub.EpubOptions;
import com.mitabex.epub.EpubProvider;
import com.mitabex.epub.EpubReader;
import com.mitabex.epub.TaskListener;
import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.base.BaseFragment;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mileno.B2BLib.ebook0010.common.BitmapUtils;
import com.mileno.B2BLib.ebook0010.common.ContentDownloadManager;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.dialog.MessageDialog;
import com.mileno.B2BLib.ebook0010.dialog.SearchDialog;
import com.mileno.B2BLib.ebook0010.dialog.SubmenuDialog;
import com.mileno.B2BLib.ebook0010.dialog.TtsTimerDialog;
import com.mileno.B2BLib.ebook0010.dialog.ViewerSettingsDialog;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.model.SearchResult;
import com.mileno.B2BLib.ebook0010.model.TocItem;
import com.mileno.B2BLib.ebook0010.ui.NoteRefPopup;
import com.mileno.B2BLib.ebook0010.ui.PageSliderFragment;
import com.mileno.B2BLib.ebook0010.ui.WebPopup;
import com.mileno.B2BLib.ebook0010.utils.AndroidUtils;
import com.mileno.B2BLib.ebook0010.utils.DateTimeFormats;
import com.mileno.B2BLib.ebook0010.utils.DrmEpubProvider;
import com.mileno.B2BLib.ebook0010.utils.EpubDocument;
import com.mileno.B2BLib.ebook0010.utils.ViewerSettings;
import com.mileno.B2BLib.ebook0010.viewer.ExpandLayout;

import org.simpleframework.http.Status;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Callbacks share state through fields. reader, epubBook and chapterTitles stay null until
 * openBook and onBookReady have run, so any callback that uses them depends on the book having
 * opened.
 */
@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled", "ClickableViewAccessibility" })
public class EpubViewerActivity extends BaseActivity implements EpubReader.ReaderListener, TaskListener.Callback, EpubProvider.ContentWriter,
		SubmenuDialog.SubmenuListener, ViewerSettingsDialog.SettingsListener, SearchDialog.SearchListener,
		PageSliderFragment.PageSliderListener, TtsTimerDialog.TimerListener, TextToSpeech.OnInitListener {

	// Library instance from EpubFactory.getInstance, passed to createProvider in openBook.
	private TaskListener epubLibrary;
	private Book book;
	// Created in openBook only for local books, either right after the provider runs or in the
	// parse-failure load listener; onDestroy recycles it and sets it back to null.
	private EpubReader reader;
	private com.mitabex.epub.model.EpubBook epubBook;
	private EpubProvider epubProvider;
	// Source for the provider when the book is local. onCreate builds it, and its license result
	// callback is what calls openBook.
	private DrmEpubProvider bookLoader;

	private FrameLayout viewerLayout, videoLayout, helpLayout, coverLayout;
	private LinearLayout ttsMenuLayout, pageSliderLayout, guideLayout, pageLayout;
	private ExpandLayout topMenu, bottomMenu;
	private TextView titleView, guideText, ttsTimerView, chapterTitleView;

	private ProgressBar progressBar;
	private ToggleButton contentsToggle, bookmarkToggle, playPauseToggle, styleToggle, lockScreenToggle;
	private ImageButton backButton, ttsButton, clockButton, searchButton, slowButton, fastButton, guideCloseButton;
	private Button helpCloseButton, ttsMenuButton;
	private FrameLayout ttsLayout;
	private ImageView coverImage, bookmarkIcon;

	private PageSliderFragment pageSlider;
	public EpubOptions.FontSettings fontSettings = null;

	private TextToSpeech tts;
	private ArrayList<Bookmark> bookmarks;
	// Navigation maps of the book; they are handed to the submenu dialog and to its reloadToc.
	private Map<String, com.mitabex.epub.model.BookPart.NavMap> chapterTitleMap;
	private List<com.mitabex.epub.model.Book.EpubSection.EpubPage> spineItems;
	// Chapter titles indexed by spine position, filled in onBookReady and read by both search
	// callbacks to label each match.
	private String chapterTitles[];
	// Matches gathered across onSearchProgress and onResultsFound; onSearchStarted clears the list
	// before a new search.
	private ArrayList<SearchResult> searchResults;
	private DbController libraryDb;
	// Provider source used by openBook when isLocalBook is false.
	private EpubDocument fileSource;
	private ViewerSettings viewerSettings;

	private Handler loadingHandler;
	private TextView speedView;

	// Set by onStartTimer and cleared by onResetTimer. Together with ttsTimerActive it decides
	// whether resuming playback posts a new timer tick.
	private boolean ttsRunning = false;

	// True while a countdown is running; it is cleared when the countdown runs out or is reset.
	private boolean ttsTimerActive = false;

	// Gate for the speech loop: startTtsReading, onTtsText and the timer tick all stop their work
	// while this is false.
	private boolean ttsPlaying = false;

	// Selects the TTS or the reading layout of the menus; applyMenuMode applies it.
	private boolean isTtsMode = false;

	// Set in onBookReady from the linear spine items. It is passed negated to the settings dialog,
	// it makes new bookmarks store a chapter percent of -1, and it decides whether the guide stays
	// shown.
	private boolean isFixedLayout;

	private long ttsRemainingSeconds = 0L;

	// Kept between 0.6 and 3.6 by applyMenuMode; the speed buttons move it by 0.2 per press.
	private float speechRate = 1.0f;

	// Last chunk received by onTtsText. If it contains "_STOP_", startTtsReading asks the reader
	// for the next text instead of starting a new read.
	private String lastSpeechText = "";

	// When this is non-empty, startTtsReading turns the page; onAnnotationChanged empties it once
	// the next page has loaded.
	private String pendingSpeechText = "";

	// Either "left" or "right", passed to reader.startTts; "right" reads the second page of a
	// spread after a "_THE_END_" chunk.
	private String ttsDirection = "left";

	private Handler menuHideHandler;
	// Set only after attachViews succeeds; onPause and onBackPressed skip their reader calls until
	// then.
	private boolean readerReady = false;
	// The menu-hide handler acts only while this is true, so clearing it cancels any hide that is
	// already queued.
	private boolean menuHidePending = false;
	// Each scheduled hide sends the value after an increment as msg.what. The handler acts only
	// when the message matches the current value, so only the most recent hide can fire.
	private int menuHideToken = 0;
	private NoteRefPopup notePopup;
	// Last positive page seen by onBeforeShow, used by undo; -1 means no page has been recorded
	// yet.
	private int lastPage = -1;
	private WebPopup linkPopup;
	private boolean isLocalBook = true;

	// Incremented after each finished page load; loadingHandler compares its messages against this
	// value.
	private int loadCounter = 0;

	// Each delivered tick takes one second off before any check, so a tick that lands while not
	// playing still costs a second and then stops rescheduling; pausing drops the pending tick and
	// resuming posts a new one. Example: 3725
	// seconds left shows "01:02:05".
	private Handler ttsTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ttsRemainingSeconds--;
			if (!ttsTimerActive || !ttsPlaying) {
				return;
			} else if (ttsRemainingSeconds < 0) {
				ttsTimerActive = false;
				ttsTimerView.setVisibility(View.GONE);
				stopTts();
				return;
			}
			String str = String.format("%02d:%02d:%02d", new Object[] { Long.valueOf(ttsRemainingSeconds / 60L / 60L), Long.valueOf(ttsRemainingSeconds / 60L % 60L), Long.valueOf(ttsRemainingSeconds % 60L) });
			ttsTimerView.setText(str);
			ttsTimerHandler.sendEmptyMessageDelayed(0, 1000L);
		}
	};

	// Applies isTtsMode to the menus and clamps the saved speech rate. Entering TTS mode locks
	// orientation, restarts reading from the current page and cancels the pending auto-hide.
	// Leaving it stops speech in both the engine and the reader, unlocks orientation on tablets
	// unless the lock setting is on, and schedules the menus to hide.
	private void applyMenuMode() {
		int ttsMenuVisibility;
		int pageVisibility;
		if (isTtsMode) {
			ttsLayout.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.VISIBLE);
			ttsButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			bookmarkToggle.setVisibility(View.GONE);
			clockButton.setVisibility(View.VISIBLE);
		} else {
			ttsLayout.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
			ttsButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			bookmarkToggle.setVisibility(View.VISIBLE);
			clockButton.setVisibility(View.GONE);
		}
		// Clamp example: a saved rate of 0.4 becomes 0.6 and hides the slow button; 3.8 becomes
		// 3.6 and hides the fast button. The clamped value is written back to config and to the
		// engine.
		speechRate = config.getViewerTtsSetSpeed();
		if (speechRate <= 0.6f) {
			speechRate = 0.6f;
			slowButton.setVisibility(View.INVISIBLE);
		} else {
			slowButton.setVisibility(View.VISIBLE);
		}

		if (speechRate >= 3.6f) {
			speechRate = 3.6f;
			fastButton.setVisibility(View.INVISIBLE);
		} else {
			fastButton.setVisibility(View.VISIBLE);
		}

		config.setViewerTtsSetSpeed(speechRate);
		tts.setSpeechRate(speechRate);
		speedView.setText(String.format("%.1f", speechRate));
		if (isTtsMode) {
			pageVisibility = View.GONE;
		} else {
			pageVisibility = View.VISIBLE;
		}
		pageLayout.setVisibility(pageVisibility);
		if (isTtsMode) {
			ttsMenuVisibility = View.VISIBLE;
		} else {
			ttsMenuVisibility = View.GONE;
		}
		ttsMenuLayout.setVisibility(ttsMenuVisibility);
		if (isTtsMode) {
			AndroidUtils.lockToCurrentOrientation(this);
			playPauseToggle.setChecked(true);
			// Ends any speech still in progress before startTtsReading asks the reader for fresh
			// text.
			if (tts.isSpeaking()) {
				tts.stop();
			}
			ttsPlaying = true;
			startTtsReading();
			topMenu.expand(false);
			bottomMenu.expand(false);
			// Removes only the message that carries the current token. Older tokens may still be
			// queued, but the handler ignores them because they no longer match.
			menuHideHandler.removeMessages(menuHideToken);
			return;
		}
		if (AndroidUtils.isTablet(this) && !config.isSettingUseLockViewer()) {
			AndroidUtils.unlockOrientation(this);
		}
		if (tts.isSpeaking()) {
			tts.stop();
		}
		reader.stopTts();
		ttsPlaying = false;
		playPauseToggle.setChecked(false);
		ttsTimerView.setVisibility(View.GONE);
		scheduleMenuHide();
	}

	// Shows both menus and posts a hide 3 seconds later under a fresh token. Example: with
	// menuHideToken at 4, this posts message 5; a later call posts 6, so when 5 arrives it no
	// longer matches and does nothing.
	private void scheduleMenuHide() {
		topMenu.expand(false);
		bottomMenu.expand(false);
		menuHidePending = true;
		menuHideToken = menuHideToken + 1;
		menuHideHandler.sendEmptyMessageDelayed(menuHideToken, 3000L);
	}

	// Ends speech through reader.stopTts, unlike pauseTts, and leaves the timer messages queued.
	// The next timer tick then sees ttsPlaying false and does not reschedule.
	private void stopTts() {
		ttsPlaying = false;
		if (tts.isSpeaking()) {
			tts.stop();
		}
		reader.stopTts();
		playPauseToggle.setChecked(false);
	}

	// Uses the API 21 form of speak with this activity's hash code as the utterance id; the
	// progress listener does not look at the id.
	@SuppressLint({ "NewApi" })
	private void speakUtterance(String text) {
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, hashCode() + "");
	}

	// Older form of speak that passes the utterance id in the params map.
	@SuppressWarnings("deprecation")
	private void speakLegacy(String text) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("utteranceId", "MessageId");
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
	}

	// Recomputes each bookmark's page, chapter title and percent from its spine position, since
	// pages change with layout. Example: page 25 with reader.getPageCount() at 200 gives 12.5. A change of
	// 0.005 or less keeps the stored percent.
	private void refreshBookmarks() {
		if (!isLocalBook) {
			return;
		}
		Iterator<Bookmark> it = bookmarks.iterator();
		while (it.hasNext()) {
			Bookmark bm = it.next();
			// Spine percent is stored as 0–100 and passed as a 0–1 fraction; for example, 40
			// becomes 0.4.
			int page = convertPercentToPage(bm.getSpineIndex(), bm.getSpinePercent() / 100.0f);
			bm.setPage(page);
			com.mitabex.epub.model.BookPart.NavMap.NavPoint navPoint = reader.getTocItemAt(bm.getPage());
			if (navPoint != null) {
				bm.setChapterTitle(navPoint.getTitle());
			} else {
				bm.setChapterTitle("");
			}
			float percent = ((float) bm.getPage() / reader.getPageCount()) * 100.0f;
			if (Math.abs(percent - bm.getTotalPercentage()) > 0.005d) {
				bm.setBookPercent(percent);
			}
		}
	}

	// Matches the toggle's selected state and the corner icon to whether any bookmark lies on the
	// shown page or spread.
	private void updateBookmarkIcon() {
		if (!isLocalBook) {
			return;
		}
		int visibility = View.VISIBLE;
		boolean hasBookmark = false;
		if (getBookmarksOnPage().size() > 0) {
			hasBookmark = true;
		}
		bookmarkToggle.setSelected(hasBookmark);
		if (!hasBookmark) {
			visibility = View.GONE;
		}
		bookmarkIcon.setVisibility(visibility);
	}

	// A negative fraction is raised to 0 before the reader maps the spine index and fraction to a
	// page.
	private int convertPercentToPage(int spineIndex, float percent) {
		if (percent < 0.0f) {
			percent = 0.0f;
		}
		return reader.pageForPosition(spineIndex, percent);
	}

	// A bookmark counts as on the page when its page equals reader.getPage() or reader.getRightPage(). While
	// reader.getPageCount() is not positive, the result is always empty.
	private List<Bookmark> getBookmarksOnPage() {
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		if (reader.getPageCount() > 0) {
			for (Bookmark b : this.bookmarks) {
				if (b.getPage() == reader.getPage() || b.getPage() == reader.getRightPage()) {
					bookmarks.add(b);
				}
			}
		}
		return bookmarks;
	}

	// Collapses both menus and clears menuHidePending, so any hide message still queued finds
	// nothing to do.
	private void hideMenus() {
		topMenu.collapse(false);
		bottomMenu.collapse(false);
		menuHidePending = false;
	}

	// Binds the views and wires their listeners. It also reads the book record for the intent's
	// BOOK_ID through its own DbController and assigns it to book. The views set here are used by
	// onBookReady, the TTS methods and every reader callback, so this runs first.
	private void initViews(Bundle savedInstanceState) {
		viewerLayout = (FrameLayout) findView(R.id.v_layout_viewer);
		videoLayout = (FrameLayout) findView(R.id.v_layout_video);
		long bookId = getIntent().getLongExtra("BOOK_ID", -1);
		libraryDb = new DbController(this);
		libraryDb.open();
		book = libraryDb.findBookById(bookId);
		libraryDb.closeDatabase();
		coverLayout = (FrameLayout) findView(R.id.layout_cover);
		coverImage = (ImageView) findView(R.id.imageview_cover);
		book.getCoverFile().getAbsolutePath();
		coverImage.setImageBitmap(BitmapUtils.loadCover(this, book));
		coverImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cover_appear));
		progressBar = (ProgressBar) findView(R.id.v_progress);
		progressBar.setVisibility(View.GONE);
		helpLayout = (FrameLayout) findView(R.id.layout_help);
		helpLayout.setVisibility(View.GONE);
		helpCloseButton = (Button) findView(R.id.button_help_close);
		helpCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpLayout.setVisibility(View.GONE);
				config.setEpubViewerHelpShowing(false);
			}
		});
		topMenu = (ExpandLayout) findView(R.id.expand_topmenu);
		bottomMenu = (ExpandLayout) findView(R.id.expand_bottommenu);
		backButton = (ImageButton) findView(R.id.button_topmenu_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In TTS mode the back button only leaves TTS mode; otherwise it closes the
				// activity.
				if (isTtsMode) {
					isTtsMode = false;
					applyMenuMode();
					return;
				}
				finish();
			}
		});
		pageSliderLayout = (LinearLayout) findView(R.id.layout_bottombar_pageSlider);
		pageLayout = (LinearLayout) findView(R.id.layout_page);
		chapterTitleView = (TextView) findView(R.id.text_page_chaper);
		chapterTitleView.setText("");
		chapterTitleView.setVisibility(View.GONE);
		guideText = (TextView) findView(R.id.text_guide);
		guideLayout = (LinearLayout) findView(R.id.layout_guide);
		guideLayout.setVisibility(View.GONE);
		guideCloseButton = (ImageButton) findView(R.id.button_guide_close);
		guideCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guideLayout.setVisibility(View.GONE);
			}
		});
		contentsToggle = (ToggleButton) findView(R.id.toggle_topmenu_sub);
		contentsToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the pending flag keeps the menus open while the submenu is shown;
				// onDismissed arms a new hide afterwards.
				menuHidePending = false;
				if (getSupportFragmentManager().findFragmentByTag(SubmenuDialog.TAG) == null) {
					SubmenuDialog dlg = SubmenuDialog.newInstance(chapterTitleMap, bookmarks, chapterTitleView.getText().toString());
					showDialog(dlg);
				}
			}
		});
		lockScreenToggle = (ToggleButton) findView(R.id.toggle_lock_screen);
		lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					AndroidUtils.lockToCurrentOrientation(EpubViewerActivity.this);
				} else {
					AndroidUtils.unlockOrientation(EpubViewerActivity.this);
				}
				config.setSettingUseLockViewer(isChecked);
			}
		});
		// This runs after the listener is attached. A saved value of true changes the state and
		// fires the listener, which locks orientation; a saved false changes nothing and fires no
		// callback.
		lockScreenToggle.setChecked(config.isSettingUseLockViewer());
		// Only tablets can change the lock setting.
		lockScreenToggle.setEnabled(AndroidUtils.isTablet(this));
		styleToggle = (ToggleButton) findView(R.id.toggle_topmenu_style);
		styleToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (findDialog(ViewerSettingsDialog.TAG) == null) {
						ViewerSettingsDialog settingsDialog = ViewerSettingsDialog.newInstance(viewerSettings, book, !isFixedLayout);
						settingsDialog.setSettingsListener(EpubViewerActivity.this);
						showDialog(settingsDialog);
					}
				} else if (findDialog(ViewerSettingsDialog.TAG) == null) {
					ViewerSettingsDialog settingsDialog = ViewerSettingsDialog.newInstance(viewerSettings, book, !isFixedLayout);
					settingsDialog.setSettingsListener(EpubViewerActivity.this);
					showDialog(settingsDialog);
				}
			}
		});
		bookmarkIcon = (ImageView) findView(R.id.image_bookmark);
		bookmarkIcon.setVisibility(View.GONE);
		bookmarkToggle = (ToggleButton) findView(R.id.toggle_topmenu_bookmark);
		bookmarkToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle's selected state, not its checked state, picks the action. When
				// unselected it adds a bookmark for the current page if none is there; when
				// selected it deletes every bookmark on the shown page or spread.
				List<Bookmark> bookmarks = getBookmarksOnPage();
				if (!v.isSelected()) {
					if (bookmarks.size() == 0) {
						com.mitabex.epub.model.BookPart.NavMap.NavPoint bNavPoint = reader.getTocItemAt(reader.getPage());
						Bookmark b = new Bookmark();
						b.setId(UUID.randomUUID().toString());
						b.setBookId(book.getId());
						b.setBookDir(book.getDirName());
						if (bNavPoint != null) {
							b.setChapterTitle(bNavPoint.getTitle());
						} else {
							b.setChapterTitle("");
						}
						b.setCreatedTime(DateTimeFormats.currentTimestamp());
						b.setCurrentItemRef(reader.getCurrentChapter());
						// -1 marks an unknown book percent when reader.getPageCount() is 0, which avoids
						// dividing by zero.
						b.setBookPercent(reader.getPageCount() == 0 ? -1.0f : ((float) reader.getPage() / reader.getPageCount()) * 100.0f);
						// Chapter progress is stored as 0–100 for reflowable books and as -1 for
						// fixed layout.
						b.setPercent(!isFixedLayout ? reader.getProgress() * 100.0f : -1.0f);
						b.setPage(reader.getPage());
						// The bookmark is saved locally first and sent to the server only when a
						// network connection exists.
						database.open();
						database.insertBookmark(b);
						database.closeDatabase();
						EpubViewerActivity.this.bookmarks.add(b);
						bookmarkToggle.setSelected(true);
						bookmarkIcon.setVisibility(View.VISIBLE);
						if (AndroidUtils.isNetworkConnected(EpubViewerActivity.this)) {
							new B2bApiClient(EpubViewerActivity.this).setBookmark(b);
						}
					}
				} else {
					// The loop runs over the page-filtered copy, so removing entries from the
					// field list inside the loop does not disturb this iterator.
					Iterator<Bookmark> it = bookmarks.iterator();
					while (it.hasNext()) {
						Bookmark b = it.next();
						database.open();
						database.deleteBookmark(b.getId());
						database.closeDatabase();
						EpubViewerActivity.this.bookmarks.remove(b);
					}
					bookmarkToggle.setSelected(false);
					bookmarkIcon.setVisibility(View.GONE);
				}
			}
		});
		ttsButton = (ImageButton) findView(R.id.button_topmenu_tts);
		ttsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isTtsMode = true;
				applyMenuMode();
			}
		});
		ttsLayout = (FrameLayout) findView(R.id.layout_tts);
		ttsLayout.setVisibility(View.GONE);
		ttsMenuButton = (Button) findView(R.id.button_tts_menu);
		ttsMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles both menus at once without arming the auto-hide.
				if (topMenu.isExpanded()) {
					topMenu.collapse(false);
					bottomMenu.collapse(false);
					return;
				}
				topMenu.expand(false);
				bottomMenu.expand(false);
			}
		});
		ttsTimerView = (TextView) findView(R.id.text_topmenu_tts);
		clockButton = (ImageButton) findView(R.id.button_topmenu_clock);
		clockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Speech is paused before the timer dialog opens; onStartTimer or onCloseTimer
				// resume it.
				EpubViewerActivity.this.pauseTts();
				if (findDialog(TtsTimerDialog.TAG) == null) {
					showDialog(TtsTimerDialog.newInstance());
				}
			}
		});
		searchButton = (ImageButton) findView(R.id.button_topmenu_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (findDialog(SearchDialog.TAG) == null) {
					SearchDialog search = SearchDialog.newInstance();
					search.setSearchListener(EpubViewerActivity.this);
					showDialog(search);
				}
			}
		});
		titleView = (TextView) findView(R.id.text_topmenu_title);
		titleView.setText(book.getTitle());
		ttsMenuLayout = (LinearLayout) findView(R.id.layout_tts_menu);
		playPauseToggle = (ToggleButton) findView(R.id.toggle_tts_play_pause);
		playPauseToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ttsPlaying) {
					pauseTts();
					return;
				}
				// Resuming while a timer runs restarts the one-second tick chain that pauseTts
				// dropped.
				if (ttsRunning && ttsTimerActive) {
					ttsTimerHandler.sendEmptyMessageDelayed(0, 1000L);
				}
				ttsPlaying = true;
				startTtsReading();
			}
		});
		speedView = (TextView) findView(R.id.text_tts_speed);
		slowButton = (ImageButton) findView(R.id.button_tts_speed_slow);
		slowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press lowers the rate by 0.2. At 0.6 or below the slow button hides, and
				// the fast button is shown again after any press.
				speechRate -= 0.2f;
				if (speechRate <= 0.6f) {
					slowButton.setVisibility(View.INVISIBLE);
				}
				fastButton.setVisibility(View.VISIBLE);
				tts.setSpeechRate(speechRate);
				speedView.setText(String.format("%.1f", speechRate));
				config.setViewerTtsSetSpeed(speechRate);
			}
		});
		fastButton = (ImageButton) findView(R.id.button_tts_speed_fast);
		fastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press raises the rate by 0.2. At 3.6 or above the fast button hides, and
				// the slow button is shown again after any press.
				speechRate += 0.2f;
				if (speechRate >= 3.6f) {
					fastButton.setVisibility(View.INVISIBLE);
				}
				slowButton.setVisibility(View.VISIBLE);
				tts.setSpeechRate(speechRate);
				speedView.setText(String.format("%.1f", speechRate));
				config.setViewerTtsSetSpeed(speechRate);
			}
		});
		searchResults = new ArrayList<SearchResult>();
	}

	// Needs epubBook set. It rejects books that mix reflowable and fixed spine items, builds the
	// chapter title tables, attaches the reader to the layouts, then opens at the saved position,
	// at the start, or through reader.restoreState().
	private void onBookReady() {
		if (epubBook == null) {
			return;
		}
		com.mitabex.epub.model.Book first = epubBook.getBook();
		if (first != null) {
			boolean firstIsFixed = true;
			boolean isFirstItem = true;
			spineItems = first.getSpine().getPages();
			// Items for which isLinear() is false are skipped and take no part in the check; if none
			// count, isFixedLayout keeps its previous value.
			for (com.mitabex.epub.model.Book.EpubSection.EpubPage page : spineItems) {
				if (!page.isLinear()) {
					continue;
				} else if (page.getLayout() == com.mitabex.epub.model.property.Layout.REFLOWABLE) {
					isFixedLayout = false;
				} else {
					isFixedLayout = true;
				}
				// every linear spine item must share the layout of the first one
				if (isFirstItem) {
					firstIsFixed = isFixedLayout;
					isFirstItem = false;
				} else if (firstIsFixed != isFixedLayout) {
					Toast.makeText(this, "지원하지 않는 책입니다.", Toast.LENGTH_SHORT).show();
					onBackPressed();
					return;
				}
			}
		}
		// The theme comes from the theme id saved in config.
		reader.setDecorations(viewerSettings.getTheme(config.getEpubViewerTheme()));
		chapterTitleMap = first.getNavigationDocument().getNavMaps();
		// chapterTitles is indexed by spine position. A nav point's title is stored only when its
		// getPageOrder() is higher than the previous point's, so the first title wins for repeated
		// indices and backward steps are dropped. Spine items without an entry stay null.
		chapterTitles = new String[epubBook.getBooks().get(0).getSpine().getPages().size()];
		com.mitabex.epub.model.BookPart.NavMap navMap = epubBook.getBooks().get(0).getNavigationDocument().getToc();
		if (navMap != null) {
			int currentIndex = -1;
			List<com.mitabex.epub.model.BookPart.NavMap.NavPoint> points = navMap.getNavPoints();
			int min = chapterTitles.length;
			for (com.mitabex.epub.model.BookPart.NavMap.NavPoint point : points) {
				if (min > point.getPageOrder()) {
					min = point.getPageOrder();
				}
				// Example: page orders 0, 2, 2, 1, 5 store titles at 0, 2 and 5. The second 2 and
				// the 1 are skipped because neither is above the previous order.
				if (point.getPageOrder() > currentIndex) {
					chapterTitles[point.getPageOrder()] = point.getTitle();
				}
				currentIndex = point.getPageOrder();
			}
		}
		pageSliderLayout.setVisibility(View.VISIBLE);
		// Reuses a slider fragment found by its tag, as after recreation, or creates one in the
		// bottom bar.
		pageSlider = findFragment(PageSliderFragment.TAG, new BaseFragment.FragmentProvider<PageSliderFragment>() {
			@Override
			public PageSliderFragment create() {
				return PageSliderFragment.newInstance();
			}

			@Override
			public int getContainerId() {
				return R.id.layout_bottombar_pageSlider;
			}

		});
		try {
			Display display = getWindowManager().getDefaultDisplay();
			reader.attachViews(viewerLayout, videoLayout, this, book.getDirName(), display, config.getStoragePath());
			readerReady = true;
			// Type 9 books always open at the start. Their saved position is checked only to see
			// whether it parses as a number.
			if (book.getBookType() == 9) {
				if (isLocalBook && !TextUtils.isEmpty(book.getLastPosition()) && book.getLastProgress() > 0f) {
					try {
						// This only validates: a position that is not a number is replaced with
						// "-1" before it is parsed again.
						Integer.parseInt(book.getLastPosition());
					} catch (Exception ex) {
						book.setLastPosition("-1");
					}
					reader.scrollTo(0, 0f);
				} else {
					reader.scrollTo(0, 0f);
				}
			} else if (isLocalBook && !TextUtils.isEmpty(book.getLastPosition()) && book.getLastProgress() > 0f) {
				try {
					Integer.parseInt(book.getLastPosition());
				} catch (Exception ex) {
					book.setLastPosition("-1");
				}
				// Saved progress is 0–100 and scrollTo takes a fraction, so 35 becomes 0.35 within
				// the saved spine index.
				reader.scrollTo(Integer.parseInt(book.getLastPosition()), book.getLastProgress() / 100);
			} else {
				// With no usable saved position, the reader restores its own state.
				reader.restoreState();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	// Unlike stopTts, this calls reader.pauseTts() rather than reader.stopTts(); play resumes from here through
	// startTtsReading. The pending timer tick is dropped, so resuming starts a single tick chain.
	private void pauseTts() {
		ttsPlaying = false;
		ttsTimerHandler.removeMessages(0);
		if (tts.isSpeaking()) {
			tts.stop();
		}
		reader.pauseTts();
		playPauseToggle.setChecked(false);
	}

	// Picks the next step of the speech loop on the UI thread, since engine progress callbacks may
	// arrive on another thread. Pending text is checked first: once a "_STOP_" chunk has been
	// stored as pending, the next call turns the page and resets the direction to left. Otherwise
	// a "_STOP_" chunk asks for the next text, and anything else starts reading from ttsDirection.
	// Nothing happens once ttsPlaying is false.
	private void startTtsReading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!ttsPlaying) {
					return;
				}
				if (!TextUtils.isEmpty(pendingSpeechText)) {
					reader.nextPage();
					ttsDirection = "left";
				} else if (lastSpeechText.contains("_STOP_")) {
					pendingSpeechText = lastSpeechText;
					reader.nextTts();
				} else {
					reader.startTts(ttsDirection);
				}
			}
		});
	}

	// Writes the record through database.updateBookProgress. A database error is printed and
	// otherwise ignored, so pausing still completes.
	private void saveReadingState() {
		// The dirty flag and read time are always updated. Progress, position, page count and read
		// percent are written only when both reader.getPageCount() and the page are positive. Example: page
		// 50 of 400 gives 12.5.
		if (reader.getPageCount() <= 0 || reader.getPage() <= 0) {
			book.setDirty(true);
			book.setLastReadAt(DateTimeFormats.currentTimestamp());
		} else {
			book.setDirty(true);
			book.setLastReadAt(DateTimeFormats.currentTimestamp());
			book.setProgress(reader.getProgress() * 100);
			// The position is the current spine index as text, which onBookReady and
			// onLoadFinished parse back.
			book.setLastPosition(String.valueOf(reader.getCurrentChapter()));
			if (reader.getPageCount() > 0 && reader.getPage() > 0) {
				book.setPageCount(reader.getPageCount());
				book.setReadPercent(((float) reader.getPage() / reader.getPageCount()) * 100);
			}
		}
		try {
			database.open();
			database.updateBookProgress(book);
			database.closeDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	// Builds the provider from the DRM loader for local books, or from fileSource otherwise, runs
	// it, creates the reader for local books and continues to onBookReady. A parse failure instead
	// starts an asynchronous loader whose success callback creates the reader and calls
	// onBookReady. A permission failure shows a toast and closes the activity.
	private void openBook() {
		viewerSettings = new ViewerSettings(app, book);
		// Deferred with post, so the cover frame's visible rectangle is read after layout and
		// stored as the thumbnail size.
		coverLayout.post(new Runnable() {
			@Override
			public void run() {
				Rect r = new Rect();
				coverLayout.getGlobalVisibleRect(r);
				viewerSettings.thumbnailWidth = r.width();
				viewerSettings.thumbnailHeight = r.height();
			}
		});
		try {
			epubLibrary = EpubFactory.getInstance(EpubViewerActivity.this, null);
			if (isLocalBook) {
				epubProvider = EpubFactory.createProvider(EpubViewerActivity.this, bookLoader, epubLibrary, viewerSettings);
			} else {
				epubProvider = EpubFactory.createProvider(EpubViewerActivity.this, fileSource, epubLibrary, viewerSettings);
			}
			// Registers this activity as the content writer, which routes the provider's file
			// requests to write().
			epubProvider.setContentWriter(this);
			epubProvider.run();
			if (isLocalBook) {
				reader = EpubFactory.createReader(EpubViewerActivity.this, String.valueOf(book.getId()), epubProvider, viewerSettings);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On a parse failure, loading is retried through a listener and the book opens
			// asynchronously in its onLoadSuccess callback. Only local books take this path.
			if (e instanceof EpubException.EpubParseException) {
				try {
					EpubLoader.LoaderListener loadListener = new EpubLoader.LoaderListener() {

						@Override
						public void onLoadStarted(EpubLoader loader) {
						}

						@Override
						public void onLoadSuccess(EpubLoader loader, com.mitabex.epub.model.EpubBook document) {
							try {
								if (isLocalBook) {
									reader = EpubFactory.createReader(EpubViewerActivity.this, String.valueOf(book.getId()), epubProvider, viewerSettings);
								}
								epubBook = reader.getDocument();
								EpubViewerActivity.this.onBookReady();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						@Override
						public void onLoadFailed(EpubLoader loader, EpubException exception) {
							exception.getMessage();
							exception.printStackTrace();
							Toast.makeText(EpubViewerActivity.this, "EpubParse Error.", Toast.LENGTH_SHORT).show();
							finish();
						}

						@Override
						public void onDocumentReady(EpubLoader loader, com.mitabex.epub.model.EpubBook document) {

						}

					};
					if (isLocalBook) {
						EpubFactory.createLoader(EpubViewerActivity.this, String.valueOf(book.getId()), book.getFilePath(), epubProvider, EpubLoader.ParseMode.NORMAL).setLoadListener(loadListener);
					}
				} catch (EpubException productException) {
					Toast.makeText(EpubViewerActivity.this, "책을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
					logBookInfo(book);
					crashlytics.recordException(productException);
					finish();
				}
			} else if (e instanceof EpubException.EpubNoPermissionException) {
				Log.d("Epub", "Epub Permission Error");
				Toast.makeText(EpubViewerActivity.this, "책을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
				finish();
			}
			// Every exception returns here without reaching onBookReady; exception types other
			// than the two handled only print a stack trace.
			return;
		}
		// A null reader means no reader was created for a book that is not local; orientation is
		// then freed on tablets unless the lock setting is on.
		if (reader == null) {
			if (AndroidUtils.isTablet(EpubViewerActivity.this) && !config.isSettingUseLockViewer()) {
				AndroidUtils.unlockOrientation(EpubViewerActivity.this);
			}
		} else {
			epubBook = reader.getDocument();
			try {
				onBookReady();
			} catch (IllegalStateException e2) {
				e2.printStackTrace();
			}
		}
	}

	// Adds the title and times as custom keys on the crash reporter before an exception is
	// recorded; a null book adds nothing.
	private void logBookInfo(Book book) {
		if (book != null) {
			crashlytics.setCustomKey("title", book.getTitle());
			crashlytics.setCustomKey("createdTime", book.getCreatedTime());
			crashlytics.setCustomKey("dueTime", book.getDueTime());
		}
	}

	// Works only once the slider exists. It shows the title of the TOC entry that covers the page,
	// or hides the label, then passes the same title to an open submenu through reloadToc.
	private void updatePageTitle(int page) {
		if (pageSlider != null) {
			com.mitabex.epub.model.BookPart.NavMap.NavPoint navPoint = reader.getTocItemAt(page);
			if (navPoint != null) {
				chapterTitleView.setText(navPoint.getTitle());
				chapterTitleView.setVisibility(View.VISIBLE);
			} else {
				chapterTitleView.setText("");
				chapterTitleView.setVisibility(View.GONE);
			}
			SubmenuDialog dialog = findDialog(SubmenuDialog.TAG);
			if (dialog != null) {
				dialog.reloadToc(chapterTitleView.getText().toString(), chapterTitleMap);
			}
		}
	}

	// Taps in the outer quarters return false and are left to the reader, while center taps toggle
	// the menus. Example: a width of 1080 gives edges of 270, so x from 270 to 810 counts as the
	// center.
	@Override
	public boolean onTap(EpubReader viewer, int x, int y, int width, int height) {
		int edgeWidth = width / 4;
		if (x < edgeWidth || x > width - edgeWidth) {
			return false;
		}
		if (topMenu.isExpanded()) {
			hideMenus();
		} else {
			scheduleMenuHide();
		}
		return true;
	}

	@Override
	public boolean onLinkClicked(EpubReader viewer, String href) {
		// Returning false leaves link handling to the reader.
		return false;
	}

	// Speech text arrives here chunk by chunk. It is spoken only in TTS mode while playing and
	// while no timer has run out. Empty or "_STOP_" chunks ask for more text, and a "_THE_END_"
	// chunk switches direction or moves on through reader.nextPage().
	@Override
	public void onTtsText(EpubReader viewer, String text) {
		if (isTtsMode && ttsPlaying) {
			// Once a running timer reaches 0, further chunks are dropped even before the tick
			// handler stops speech.
			if (!ttsTimerActive || ttsRemainingSeconds > 0) {
				lastSpeechText = text;
				if (TextUtils.isEmpty(text) || text.indexOf("_STOP_") >= 0) {
					startTtsReading();
				} else if (text.indexOf("_THE_END_") >= 0) {
					// With no right page, or after the right page has been read, the reader turns
					// the page; otherwise reading continues with the right page of the spread.
					if (viewer.getRightPage() <= 0 || !ttsDirection.equals("left")) {
						ttsDirection = "left";
						reader.nextPage();
					} else {
						ttsDirection = "right";
						startTtsReading();
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					speakUtterance(text);
				} else {
					speakLegacy(text);
				}
			}
		}
	}

	// Adds the final batch of matches, each labelled with its chapter title, then shows the whole
	// list with false as the second argument; onSearchFinished passes true.
	@Override
	public void onResultsFound(EpubReader viewer, int from, int total, List<com.mitabex.epub.model.PageRef> results) {
		Iterator<com.mitabex.epub.model.PageRef> it = results.iterator();
		while (it.hasNext()) {
			com.mitabex.epub.model.PageRef ref = it.next();
			// chapterTitles must cover every getChapterIndex() returned by the search, or this throws
			// ArrayIndexOutOfBoundsException.
			searchResults.add(new SearchResult(ref, chapterTitles[ref.getChapterIndex()]));
		}
		SearchDialog dialog = findDialog(SearchDialog.TAG);
		if (dialog != null) {
			dialog.showResults(searchResults, false);
		}
	}

	@Override
	public void onTocSelected(TocItem toc) {
		reader.jumpToAnchor(toc.getHref());
		hideMenus();
	}

	// URLs that contain a {file} placeholder, plain or percent-encoded, are ignored. External
	// links go through AppNavigator, and internal ones open in a popup at 90% of the screen; for
	// example, 1080 x 1920 gives 972 x 1728.
	@Override
	public void onOpenUrl(EpubReader viewer, String url, boolean isExternal) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (!url.contains("{file}") && !url.contains("%7Bfile%7D")) {
			if (isExternal) {
				AppNavigator.openUri(this, Uri.parse(url));
				return;
			}
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			int width = (int) (((double) metrics.widthPixels) * 0.9d);
			int height = (int) (((double) metrics.heightPixels) * 0.9d);
			if (linkPopup == null) {
				linkPopup = new WebPopup(this);
			}
			linkPopup.setWidth(width);
			linkPopup.setHeight(height);
			linkPopup.showAtLocation(viewerLayout, Gravity.CENTER, 0, 0);
			linkPopup.showUrl(url);
		}
	}

	// Rounds to the nearest percent: 37 of 120 gives 30.83 + 0.5, which truncates to 31.
	@Override
	public void onPaginationProgress(EpubReader viewer, int current, int total) {
		int percent = (int) (((100.0f * ((float) current)) / ((float) total)) + 0.5f);
		if (pageSlider != null) {
			pageSlider.showCalculating(percent);
		}
	}

	// The length comes from the saved hour and minute; for example, 1 h 30 min gives 5400 seconds.
	// The first tick is sent at once and takes a second off, so the label set here is replaced
	// right away by 01:29:59. Playback starts if it was paused.
	@Override
	public void onStartTimer() {
		ttsRemainingSeconds = (long) ((config.getViewerTtsTimerHour() * 60 * 60) + (config.getViewerTtsTimerMinute() * 60));
		ttsTimerActive = true;
		ttsRunning = true;
		ttsTimerHandler.sendEmptyMessage(0);
		String str = String.format("%02d:%02d:00", new Object[] { Integer.valueOf(config.getViewerTtsTimerHour()), Integer.valueOf(config.getViewerTtsTimerMinute()) });
		ttsTimerView.setText(str);
		ttsTimerView.setVisibility(View.VISIBLE);
		if (!ttsPlaying) {
			ttsPlaying = true;
			playPauseToggle.setChecked(true);
			startTtsReading();
		}
	}

	// Stops only the countdown. Speech goes on, and the next queued tick finds ttsTimerActive
	// false and ends the chain.
	@Override
	public void onResetTimer() {
		ttsTimerActive = false;
		ttsRunning = false;
		ttsTimerView.setVisibility(View.GONE);
	}

	@Override
	public void onSearchRequested(String query) {
		reader.search(query);
	}

	// Called when the submenu closes; it arms the 3-second hide again only if the menus are still
	// open.
	@Override
	public void onDismissed() {
		contentsToggle.setChecked(false);
		if (topMenu.isExpanded()) {
			menuHidePending = true;
			menuHideToken = menuHideToken + 1;
			menuHideHandler.sendEmptyMessageDelayed(menuHideToken, 3000L);
		}
	}

	// Maps 0–255 to window brightness with a floor of 0.1. For example, 128 gives about 0.50, and
	// 10 gives 0.1 instead of 0.04.
	@Override
	public void onBrightnessChanged(int value) {
		config.setSettingDisplayBright(value);
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.screenBrightness = Math.max(((float) value) / 255.0f, 0.1f);
		getWindow().setAttributes(layout);
	}

	@Override
	public void onPageSelected(float page) {
		// Positions below 1, and positions already equal to reader.getPage() or reader.getRightPage(), trigger no
		// jump.
		if (!(page < 1) && reader.getPage() != page && reader.getRightPage() != page) {
			reader.goToPage((int) page);
			// Posts a hide under a new token without setting menuHidePending, so the menus hide
			// only if a hide was already pending.
			menuHideToken = menuHideToken + 1;
			menuHideHandler.sendEmptyMessageDelayed(menuHideToken, 3000);
		}
	}

	// A bookmark with spine index -1 opens by page number; others open by spine index, with their
	// 0–100 spine percent passed as a fraction.
	@Override
	public void onBookmarkSelected(Bookmark bookmark) {
		int spineIndex = -1;
		try {
			spineIndex = bookmark.getSpineIndex();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (spineIndex == -1) {
			reader.goToPage(bookmark.getPage());
		} else {
			reader.scrollTo(spineIndex, bookmark.getSpinePercent() / 100.0f);
		}
		hideMenus();
	}

	// Closing the timer dialog resumes speech only while a timer runs; otherwise playback stays
	// paused from the clock button.
	@Override
	public void onCloseTimer() {
		if (ttsRunning && ttsTimerActive) {
			ttsTimerHandler.sendEmptyMessageDelayed(0, 1000L);
			ttsPlaying = true;
			playPauseToggle.setChecked(true);
			startTtsReading();
		}
	}

	@Override
	public void onSearchStarted(EpubReader viewer) {
		searchResults.clear();
	}

	@Override
	public void onResultSelected(SearchResult result) {
		// Jumps to the match by its CFI location.
		reader.navigateTo(result.getPageRef().getCfi(), true);
	}

	// Returns to the last page recorded by onBeforeShow, and posts a hide that acts only if one is
	// already pending.
	@Override
	public void onUndoClicked() {
		if (lastPage > -1) {
			reader.goToPage(lastPage);
		}
		menuHideToken = menuHideToken + 1;
		menuHideHandler.sendEmptyMessageDelayed(menuHideToken, 3000);
	}

	// Runs after each page load. It fades out the cover the first time, hides the progress bar,
	// syncs the slider, chapter label and bookmark icon, applies the type 9 page limit and
	// continues the speech loop.
	@Override
	@SuppressLint({ "HandlerLeak" })
	public void onAnnotationChanged(EpubReader viewer, int page, int leftPage, int rightPage, com.mitabex.epub.model.property.Layout layout) {
		if (coverLayout.getVisibility() == View.VISIBLE) {
			coverLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cover_disappear));
			// A one-off handler hides the cover one second after its fade starts and then shows
			// the help layer if its setting is on.
			new Handler() {
				@Override
				@SuppressLint({ "HandlerLeak" })
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == 0) {
						coverLayout.setVisibility(View.GONE);
						if (config.isEpubViewerHelpShowing()) {
							helpLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}
		// Bumping loadCounter makes the delayed loadingHandler message posted by onBeforeShow
		// stale, so the progress bar appears only for loads longer than 1 second.
		loadCounter++;
		progressBar.setVisibility(View.GONE);
		reader.update();
		if (pageSlider != null) {
			pageSlider.setUndoVisible(lastPage > 0);
			updatePageTitle(page);
			int sliderPage = pageSlider.getPage();
			// The slider moves to the loaded index only when it has no target (0) or its target
			// matches neither leftPage nor rightPage.
			if (sliderPage == 0 || leftPage != sliderPage && rightPage != sliderPage) {
				pageSlider.setPage(page);
			}
		}

		// preview books end after 10% of the pages
		if (book.getBookType() == 9) {
			// Example: page 21 of 200 gives 10.5, which shows dialog 0; both its confirm and its
			// cancel close the activity.
			float pageRatio = ((float) reader.getPage() / reader.getPageCount()) * 100;
			if (pageRatio >= 10.0) {
				Bundle args = new Bundle();
				args.putString("error_message", "미리보기가 끝났습니다.\n대출 후 전체 보기가 가능합니다.");
				showDialog(0, args);
			}
		}
		updateBookmarkIcon();
		// In TTS mode a new page clears the pending text and starts reading, which carries the
		// speech loop across pages.
		if (isTtsMode) {
			if (!TextUtils.isEmpty(pendingSpeechText)) {
				pendingSpeechText = "";
			}
			startTtsReading();
		}
	}

	// Serves a file from the app's files directory to the reader's HTTP server. It copies the file
	// in 4096-byte chunks and sets the content length from the bytes written. A path that does not
	// exist, or whose canonical form lies outside that directory, gets a not-found status with an
	// empty body. I/O errors are rethrown unchecked through sneakyThrow.
	@Override
	public void write(org.simpleframework.http.Request request, org.simpleframework.http.Response response, OutputStream os, String path) {
		try {
			response.setContentType("application/vnd.ms-opentype");
			String filesPath = AppNavigator.getFilesPath(this);
			String fullPath = filesPath + path;
			File file = new File(fullPath);
			if (!file.exists() || !isInsideFolder(new File(filesPath), file)) {
				Status status = Status.NOT_FOUND;
				response.setCode(status.code);
				response.setDescription(status.description);
				try {
					os.write("\r\n\r\n".getBytes());
				} catch (Exception e3) {
				}
				return;
			}
			InputStream bis = null;
			try {
				long length = 0;
				byte[] buffer = new byte[4096];
				bis = new BufferedInputStream(new FileInputStream(file));
				while (true) {
					int readlen = bis.read(buffer, 0, 4096);
					if (readlen == -1) {
						break;
					}
					length += readlen;
					os.write(buffer, 0, readlen);
				}
				response.setContentLength(length);
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception th) {
			throw EpubViewerActivity.<RuntimeException>sneakyThrow(th);
		}
	}

	// Builds font settings from the dialog and reinitializes the reader. An id of 0 or less
	// selects "none"; any other id selects the label at that index of the font array. Custom CSS
	// is applied only when it is not null.
	@Override
	public void onSettingsChanged(int fontNameId, String customCss, float fontSize, float lineHeight, int styleId) {
		this.fontSettings = new EpubOptions.FontSettings();
		if (fontNameId <= 0) {
			this.fontSettings.fontFamily = "none";
		} else {
			this.fontSettings.fontFamily = helper.getStringArray(R.array.font_type_labels)[fontNameId];
		}
		this.fontSettings.fontSize = fontSize;
		this.fontSettings.lineHeight = lineHeight;
		Display display = getWindowManager().getDefaultDisplay();
		reader.initialize(this.fontSettings, viewerSettings.getTheme(styleId), this.book.getDirName(), display, config.getStoragePath());
		if (customCss != null) {
			reader.applyCss(customCss);
		}
	}

	// Before a page shows, it pauses media when the spine item changes, records the current page
	// for undo, and posts a progress-bar check keyed by loadCounter for one second later. It
	// returns false.
	@Override
	public boolean onBeforeShow(EpubReader viewer, com.mitabex.epub.model.Book.EpubSection.EpubPage spineItem, com.mitabex.epub.model.PageSpan pageHolder) {
		if (viewer.getCurrentChapter() != spineItem.getIndex()) {
			viewer.pauseMedia();
		}
		if (viewer.getPage() > 0) {
			lastPage = viewer.getPage();
		}
		loadingHandler.sendEmptyMessageDelayed(loadCounter, 1000);
		// Turns the drawing cache on only long enough to build it from the current layout.
		viewerLayout.setDrawingCacheEnabled(true);
		viewerLayout.getDrawingCache();
		viewerLayout.setDrawingCacheEnabled(false);
		return false;
	}

	// Shows an "applying" message with a progress bar, ends the style change with true, and
	// dismisses the message 7 seconds later in every case.
	@Override
	@SuppressLint({ "HandlerLeak" })
	public void onSettingsSaved() {
		MessageDialog applyingDialog = MessageDialog.newInstance("setting_change");
		applyingDialog.setMessage("변경된 설정을 적용중입니다. ");
		applyingDialog.setShowProgress(true);
		showDialog(applyingDialog);
		styleToggle.setChecked(false);
		reader.endStyleChange(true);
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == -100) {
					BaseDialogFragment dialog = (MessageDialog) findDialog("setting_change");
					if (dialog != null) {
						dialog.dismiss();
					}
				}
				super.handleMessage(msg);
			}
		}.sendEmptyMessageDelayed(-100, 7000);
		if (topMenu.isExpanded()) {
			menuHidePending = true;
			menuHideToken = menuHideToken + 1;
			menuHideHandler.sendEmptyMessageDelayed(menuHideToken, 3000);
		}
	}

	@Override
	public void onSearchProgress(EpubReader viewer, int fraction, int total, List<com.mitabex.epub.model.PageRef> indices) {
		// Rounded to the nearest percent, like onPaginationProgress. Partial results build up in
		// searchResults until onSearchStarted clears them.
		int percent = (int) (((100.0f * ((float) fraction)) / ((float) total)) + 0.5f);
		SearchDialog search = findDialog(SearchDialog.TAG);
		if (search != null) {
			search.showProgress(percent);
		}
		Iterator<com.mitabex.epub.model.PageRef> it = indices.iterator();
		while (it.hasNext()) {
			com.mitabex.epub.model.PageRef ref = it.next();
			searchResults.add(new SearchResult(ref, chapterTitles[ref.getChapterIndex()]));
		}
	}

	// Ends the style change with false, unlike onSettingsSaved, then arms the auto-hide again if
	// the menus are open.
	@Override
	public void onDismissRequested() {
		styleToggle.setChecked(false);
		reader.endStyleChange(false);
		if (topMenu.isExpanded()) {
			menuHidePending = true;
			menuHideToken = menuHideToken + 1;
			menuHideHandler.sendEmptyMessageDelayed(menuHideToken, 3000);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first goes to reader.goBack() when reader.canGoBack() holds, then leaves TTS mode, and only then
		// closes the viewer.
		if (reader != null && readerReady && reader.canGoBack()) {
			reader.goBack();
		} else if (isTtsMode) {
			isTtsMode = false;
			applyMenuMode();
		} else {
			super.onBackPressed();
		}
	}

	// The order is: database lookup of the book and bookmarks, view binding, handlers, the TTS
	// engine, then the license request whose result callback opens the book. Orientation is locked
	// at once; openBook or onLoadFinished frees it later on tablets. The window stays awake and is
	// marked secure, which blocks screenshots.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtils.lockToCurrentOrientation(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_viewer);
		// secure
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		if (isLocalBook) {
			database.open();
			if (savedInstanceState == null) {
				// A recreated activity uses the id saved in onSaveInstanceState instead of the
				// intent's.
				book = database.findBookById(getIntent().getLongExtra("BOOK_ID", -1));
			} else {
				book = database.findBookById(savedInstanceState.getLong("BOOK_ID"));
			}
			// Type 9 books start with no saved position, anchor or progress.
			if (this.book.getBookType() == 9) {
				book.setLastPosition("");
				book.setLastAnchor("");
				book.setProgress(0.0f);
			}
			bookmarks = database.getBookmarksByBook(book.getId());
			database.closeDatabase();
			initViews(savedInstanceState);
		}
		menuHideHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == menuHideToken && menuHidePending) {
					hideMenus();
				}
			}
		};
		loadingHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Shows the bar only if no page load has finished since onBeforeShow posted this
				// counter.
				if (msg.what == loadCounter) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		};
		tts = new TextToSpeech(this, this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
				}

				@Override
				public void onError(String utteranceId) {
				}

				@Override
				public void onDone(String utteranceId) {
					startTtsReading();
				}
			});
		}
		if (isLocalBook) {
			if (book.getBookType() == 9) {
				// Type 9 books use fixed "y2b_preview" values, and they open even when the
				// license result is false.
				bookLoader = new DrmEpubProvider(this, "y2b_preview", "y2b_preview", String.valueOf(book.getId()), book.getFilePath(), book.getDrmKey(), new DrmEpubProvider.ResultListener() {
					@Override
					public void onResult(boolean isSuccess) {
						if (isSuccess) {
							Log.d("viewer", book.getFilePath());
						}
						openBook();
					}

					@Override
					public void onError(int status) {
						finish();
					}
				});
				bookLoader.prepareLicense(book);
			} else {
				// Other books pass a hashed device id derived from the user name, plus the user
				// name itself, as DRM inputs. Only a true result opens the book, and a false
				// result does nothing further here.
				bookLoader = new DrmEpubProvider(this, new B2bApiClient(this).hashDeviceId(config.getLoginedUserName()), config.getLoginedUserName(), String.valueOf(book.getId()), book.getFilePath(), book.getDrmKey(), new DrmEpubProvider.ResultListener() {
					@Override
					public void onResult(boolean isSuccess) {
						if (isSuccess) {
							try {
								Log.d("viewer", "getFilePath : " + book.getFilePath());
								Log.d("viewer", "getDrmResultMessage : " + config.getDrmResultMessage());
								// A stored DRM result message, if there is one, is shown before
								// the book opens.
								if (config.getDrmResultMessage() != null) Toast.makeText(EpubViewerActivity.this, config.getDrmResultMessage(), Toast.LENGTH_SHORT).show();
								openBook();
							} catch (Exception ex) {
								ex.printStackTrace();
								Toast.makeText(EpubViewerActivity.this, "라이센스 정보가 손상되었습니다. 다운로드를 다시 진행해주세요.", Toast.LENGTH_LONG).show();
								finish();
							}
						}
					}

					@Override
					public void onError(int status) {
						Log.d("viewer", String.valueOf(config.getDrmResultMessage()));
						Toast.makeText(EpubViewerActivity.this, config.getDrmResultMessage(), Toast.LENGTH_SHORT).show();
						finish();
					}
				});
				bookLoader.prepareLicense(book);
			}
		}
	}

	@Override
	public void onHighlightTouched(EpubReader viewer, com.mitabex.epub.model.Annotation annotation, Rect boundaries, EpubOptions.TextDirection dir) {
	}

	@Override
	public void onBookmarkAdded(EpubReader viewer, String path) {
	}

	@Override
	public void onShowMenu(EpubReader viewer) {
	}

	@Override
	public void onError(EpubReader viewer, EpubException e) {
	}

	// Popup width is 80% of the screen width in portrait and 50% in landscape, and height is 70%
	// of the width. Example: 1080 x 1920 gives 864 x 604; 1920 x 1080 gives 960 x 672.
	@Override
	public void onNoteRefTapped(EpubReader viewer, String note, String pageUrl, Rect bounds) {
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int width = (int) (((double) dm.widthPixels) * 0.8d);
		if (dm.widthPixels > dm.heightPixels) {
			width = (int) (((double) dm.widthPixels) * 0.5d);
		}
		int height = (int) (((double) width) * 0.7d);
		if (notePopup == null) {
			notePopup = new NoteRefPopup(this);
		}
		notePopup.setWidth(width);
		notePopup.setHeight(height);
		notePopup.showAtLocation(viewerLayout, Gravity.CENTER, 0, 0);
		notePopup.showNote(note, pageUrl, bounds);
	}

	@Override
	public void onHighlightCreated(EpubReader viewer, com.mitabex.epub.model.Annotation annotation, Rect boundaries, EpubOptions.TextDirection dir) {
	}

	@Override
	public void onClose(EpubReader viewer) {
	}

	// Dialog 0 is the end message from onAnnotationChanged. Its text is filled in onPrepareDialog,
	// and both confirm and cancel finish the activity.
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
			case 0:
				return new AlertDialog.Builder(this).setMessage("").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).create();
			default:
				return null;
		}
	}

	// Releases the TTS engine, the reader's web views, the provider and the DRM loader in that
	// order, each guarded by a null check where one is present, then the shared factory when the
	// activity is finishing.
	@Override
	protected void onDestroy() {
		AndroidUtils.lockToCurrentOrientation(this);
		tts.shutdown();
		Log.e("onDestory", "1");
		if (reader != null) {
			reader.pauseWebViews();
			reader.recycle();
			reader = null;
		}
		Log.e("onDestory", "2");
		if (epubProvider != null) {
			epubProvider.clear();
			epubProvider = null;
		}
		Log.e("onDestory", "2.5");
		if (bookLoader != null) {
			bookLoader.release();
			bookLoader = null;
		}
		if (isFinishing()) {
			EpubFactory.release();
		}
		Log.e("onDestory", "3");
		// Type 9 data is temporary: its record, paging info, bookmarks and files are removed when
		// the viewer finishes, not when it is recreated (as on rotation).
		if (isFinishing() && this.book.getBookType() == 9) {
			EpubFactory.release();
			database.open();
			database.deleteBook(book.getId());
			database.deletePagingInfo(book.getId());
			database.deleteBookmarksByBook(book.getId());
			database.closeDatabase();
			//책 데이터 삭제
			ContentDownloadManager.deleteDirectory(AppNavigator.getFilesPath(this) + "preview" + File.separator + book.getDirName());
			ContentDownloadManager.deleteDirectory(AppNavigator.getFilesPath(this) + book.getDirName());
		}
		Log.e("onDestory", "4");
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		// On failure the engine keeps its default language.
		if (status != TextToSpeech.ERROR) {
			tts.setLanguage(Locale.KOREAN);
		}
	}

	// Works only once the reader is attached. When finishing it pauses the web views; otherwise it
	// pauses media and clears any selection. It then saves reading state, pauses TTS and, in
	// service mode, sends the book's reading info to the server.
	@Override
	protected void onPause() {
		if (reader != null && readerReady) {
			if (isFinishing()) {
				reader.pauseWebViews();
			} else {
				reader.pauseMedia();
				if (reader.isLoaded()) {
					reader.clearSelection();
				}
			}
			saveReadingState();
			if (isTtsMode && ttsPlaying) {
				pauseTts();
			}
			if (book != null && config.isServiceMode()) {
				new B2bApiClient(this).setReadingBookInfo(book);
			}
		}
		super.onPause();
	}

	// Fills dialog 0 with the "error_message" text from its arguments.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
			case 0:
				((AlertDialog) dialog).setMessage(args.getString("error_message"));
				return;
			default:
				return;
		}
	}

	// Continues the speech loop when TTS mode is still marked as playing.
	@Override
	protected void onResume() {
		if (isTtsMode && ttsPlaying) {
			startTtsReading();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the book id that onCreate reads back on recreation.
		outState.putLong("BOOK_ID", book.getId());
	}

	@Override
	public void onTaskStarted(TaskListener task) {
	}

	@Override
	public void onTaskUpdated(TaskListener task, Object... args) {
	}

	@Override
	public void onTaskFinished(TaskListener task) {
	}

	@Override
	public void onMessage(Message msg) {
		// This message reloads the bookmark list from the database; every message then goes on to
		// the base class.
		if (msg.what == 1008) {
			bookmarks.clear();
			database.open();
			bookmarks = database.getBookmarksByBook(book.getId());
			database.closeDatabase();
		}
		super.onMessage(msg);
	}

	// Updates the chapter label while the slider moves and posts a hide that acts only if one is
	// already pending.
	@Override
	public void onPageScrolled(float page) {
		if (pageSlider != null) {
			updatePageTitle((int) page);
		}
		menuHideToken = menuHideToken + 1;
		menuHideHandler.sendEmptyMessageDelayed(menuHideToken, 3000);
	}

	@Override
	public void onProgressChanged(EpubReader viewer, int progress) {
		if (isFixedLayout) {
			guideLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBookmarksDeleted(List<Bookmark> bookmarks) {
		Iterator<Bookmark> it = this.bookmarks.iterator();
		while (it.hasNext()) {
			Bookmark bm = it.next();
			database.open();
			database.deleteBookmark(String.valueOf(bm.getId()));
			database.closeDatabase();
		}
		this.bookmarks.clear();
		bookmarkIcon.setVisibility(View.GONE);
		bookmarkToggle.setSelected(false);
	}

	@Override
	public void onSearchFinished(EpubReader viewer) {
		// Shows the full list gathered so far, marked as finished with true.
		SearchDialog search = findDialog(SearchDialog.TAG);
		if (search != null) {
			search.showResults(searchResults, true);
		}
	}

	// Moves to the saved spine position when one exists, then frees orientation one second later
	// on tablets unless the lock setting is on.
	@Override
	public void onLoadFinished(EpubReader viewer) {
		if (isLocalBook) {
			if (!TextUtils.isEmpty(book.getLastPosition()) && book.getLastProgress() > 0f) {
				try {
					Integer.parseInt(book.getLastPosition());
				} catch (Exception ex) {
					book.setLastPosition("-1");
				}
				reader.scrollTo(Integer.parseInt(book.getLastPosition()), book.getLastProgress() / 100);
			}
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (AndroidUtils.isTablet(EpubViewerActivity.this) && !config.isSettingUseLockViewer()) {
					AndroidUtils.unlockOrientation(EpubViewerActivity.this);
				}
			}
		}, 1000);
	}

	// Enables the slider in reading direction, sets the total and places it by the saved percent
	// when that is non-zero; for example, 300 pages at 42.5 gives page 127. Otherwise it uses the
	// reader's page. It then shows TTS for reflowable books and recomputes bookmark pages for the
	// new pagination.
	@Override
	public void onPaginationFinished(EpubReader viewer, int pageCount, boolean ltr) {
		if (pageSlider != null) {
			pageSlider.setSliderEnabled(true);
			pageSlider.setReversed(viewer.getPageDirection() == com.mitabex.epub.model.property.PageDirection.RTL);
			float count = pageCount;
			pageSlider.setTotalPages(Math.round(count));
			if (book.getSavedPercent() != 0.0f) {
				pageSlider.setPage(Math.round((int) (count * book.getSavedPercent() / 100f)));
			} else {
				pageSlider.setPage(Math.round(viewer.getPage()));
			}
		}
		if (!isFixedLayout) {
			guideLayout.setVisibility(View.GONE);
		}
		styleToggle.setEnabled(true);
		if (viewer.getLayout() == com.mitabex.epub.model.property.Layout.REFLOWABLE) {
			ttsButton.setVisibility(View.VISIBLE);
		}
		refreshBookmarks();
	}

	@Override
	public void onPaginationStarted(EpubReader viewer) {
		if (pageSlider != null) {
			pageSlider.setSliderEnabled(false);
		}
		if (!isFixedLayout) {
			guideText.setText(helper.getStringResource(R.string.guide_page_calculating));
			guideLayout.setVisibility(View.VISIBLE);
		}
		chapterTitleView.setVisibility(View.GONE);
		styleToggle.setEnabled(false);
	}

	@Override
	public void onPageBegin(EpubReader viewer) {

	}

	@Override
	public void onPageChanged(EpubReader viewer, int spineIndex) {

	}

	@Override
	public void onPageEnd(EpubReader viewer) {

	}

	@Override
	public void onSpineChanged(EpubReader viewer, int spineIndex) {

	}

	@Override
	public void onZoom(EpubReader viewer, float scale, float radius) {

	}

	@Override
	public void onTouchUp(EpubReader viewer) {}

	@Override
	public void onSelectionCleared(EpubReader viewer) {}

	@Override
	public boolean onFling(EpubReader viewer, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onPause(EpubReader viewer) {

	}

	// ReaderListener.onStart and Activity.onStart are one method: made public here, it keeps the
	// activity's own start.
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume(EpubReader viewer) {

	}

	@Override
	public void onPageLoaded(EpubReader viewer) {

	}

	@Override
	public void onLayoutChanged(EpubReader viewer) {

	}

	@Override
	public void onChapterChanged(EpubReader viewer, int pageIndex) {

	}

	@Override
	public void onReflowFinished(EpubReader viewer) {

	}

	// Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	// trailing separator stops a sibling such as "files2" from matching "files".
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	// Throws any Throwable without a throws clause: the cast to T is erased, so a checked
	// exception passes as unchecked at the call site. It never returns; the return type only lets
	// callers write throw.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
