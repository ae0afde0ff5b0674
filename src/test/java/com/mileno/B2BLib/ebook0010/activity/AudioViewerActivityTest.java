/*
 * Drives the audio viewer activity on Robolectric through its own listeners and checks the player
 * state and the texts it shows. setUp writes a three-track book folder, with a track list and tiny
 * wav files whose durations are registered with the shadow MediaPlayer, and inserts the book row.
 * Each test opens the activity through open, which can swap in OpenSessions so every track gets a
 * session, then waits for the delayed load. The tests press buttons, tap list rows, drag seek bars
 * and send keys. The progress test also posts forms to a local library server and polls it.
 */
package com.mileno.B2BLib.ebook0010.activity;

import static com.mileno.B2BLib.ebook0010.common.DrmPathTest.packaged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.markany.drm.xsync.DRMServer;
import com.markany.drm.xsync.DRMSession;
import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.common.DRMUtil;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Playlist;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import libraryserver.LibraryServer;

/**
 * The audio viewer's jobs. The licence server always refuses, so a track's DRM session never opens:
 * the tests begin behind it, with sessions opened on plain track files (OpenSessions), whose durations
 * Robolectric's MediaPlayer is told about, and go on through the activity's own code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
public class AudioViewerActivityTest {

	/** The state once a track's session is open: a session on the plain file. */
	static class OpenSessions extends DRMUtil {
		@Override
		public DRMSession openSession(Book book, File file, String userId) {
			// The session comes from a DRMServer built with empty values and is opened on a file
			// URL of the track's own path, so loading goes past the licence step.
			return new DRMServer("", "").OpenSession("Default", "file:///" + file.getPath());
		}
	}

	/**
	 * Track lengths in ms (1:00, 2:00, 1:30); their total of 270000 is the base of the saved
	 * percentage.
	 */
	private static final int[] DURATIONS = {60000, 120000, 90000};

	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<AudioViewerActivity> controller;
	private AudioViewerActivity activity;

	@Before
	public void setUp() throws Exception {
		// The folder name equals the book code set below.
		File dir = new File(app.getFilesDir(), "E0003");
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, "LIST.txt"))) {
			// The list is written in MS949, one track name per line in play order.
			out.write("01_바람의 시작.wav\n02_바람의 끝.wav\n03_바람의 노래.wav\n".getBytes("MS949"));
		}
		for (int i = 0; i < DURATIONS.length; i++) {
			File track = new File(dir, "0" + (i + 1) + ".wav");
			try (OutputStream out = new FileOutputStream(track)) {
				// Each file holds only "RIFF"; its duration comes from the MediaInfo registered
				// for the same path, not from the bytes.
				out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
			}
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
		}
		Book book = new Book();
		// Index 3 is the BOOK_ID every test passes and the id findBookById looks up.
		book.setBookIdx(3);
		book.setBookCode("E0003");
		book.setComCode("Y2BK");
		book.setBookName("바람의 노래");
		book.setFormat("zip");
		book.setFilePath(new File(dir, "wind_song.zip").getPath());
		book.setIntroductionBook("바람을 따라 걷는 이야기");
		DbController db = new DbController(app);
		db.open();
		db.insertBook(book);
		db.closeDatabase();
	}

	private void open(boolean sessionsOpen) throws InterruptedException {
		controller = Robolectric.buildActivity(AudioViewerActivity.class,
				new Intent(app, AudioViewerActivity.class).putExtra("BOOK_ID", 3L)).create();
		activity = controller.get();
		if (sessionsOpen) {
			// The field is replaced after create but before start and resume, so the later
			// lifecycle steps use OpenSessions; renaming the field breaks this reflective set.
			ReflectionHelpers.setField(activity, "drmUtil", new OpenSessions());
		}
		controller.start().resume();
		// the load starts after cover_appear_duration, from a timer thread
		for (int i = 0; i < 200 && view(R.id.imageview_cover).getVisibility() != View.GONE && ShadowDialog.getLatestDialog() == null; i++) {
			// Real sleeps let the timer thread fire, and each idle then runs what it posted to the
			// main thread. The wait lasts up to about 4 s and ends quietly on time-out, leaving
			// later asserts to fail.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		// Idling runs the work the click posted, so the asserts see its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MediaPlayer player() {
		return ReflectionHelpers.getField(activity, "mediaPlayer");
	}

	private void play(long millis) {
		// idleFor advances the main looper's clock, which moves the shadow player's position with
		// no real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A user's drag on the time bar, from where the player is to the given position. */
	private void dragTimeBar(int to) {
		SeekBar bar = (SeekBar) view(R.id.seekbar_time);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// The listener is called in the order a touch gives: start tracking, one user progress
		// change, stop tracking. The history-back test relies on the position before this sequence
		// being kept.
		drag.onStartTrackingTouch(bar);
		drag.onProgressChanged(bar, to, true);
		drag.onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void trackListLoadsWithEachDuration() throws Exception {
		open(true);
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		assertEquals(3, playlist.size());
		for (int i = 0; i < DURATIONS.length; i++) {
			assertEquals(DURATIONS[i], playlist.getTracks().get(i).getDuration());
		}
		ListView list = (ListView) view(R.id.listview_playlist);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("바람의 노래", text(R.id.textview_title));
		assertEquals("1 / 3", text(R.id.textview_file_number));
		// The first track's 60000 ms is shown as 1:00.
		assertEquals("1:00", text(R.id.textview_total_time));
	}

	@Test
	public void playAndPause() throws Exception {
		open(true);
		click(R.id.button_play);
		assertTrue(player().isPlaying());
		play(5500);
		// 5500 ms shows as 0:05, so seconds are cut down rather than rounded.
		assertEquals("0:05", text(R.id.textview_current_time));
		click(R.id.button_play);
		assertFalse(player().isPlaying());
		play(5000);
		// While paused, 5 more seconds of clock leave the position at 5500.
		assertEquals(5500, player().getCurrentPosition());
	}

	@Test
	public void rewindGoesBackThirtySecondsAndKeepsPlaying() throws Exception {
		open(true);
		click(R.id.button_play);
		play(40000);
		click(R.id.button_rewind);
		// 40000 minus 30 s gives 10000. A second rewind would reach -20000 and stops at 0, while
		// play goes on.
		assertEquals(10000, player().getCurrentPosition());
		assertTrue(player().isPlaying());
		click(R.id.button_rewind);
		assertEquals(0, player().getCurrentPosition());
	}

	@Test
	public void previousAndNextFile() throws Exception {
		open(true);
		click(R.id.button_prev_file);
		// Previous on the first track stays at 1 / 3, and next on the last stays at 3 / 3; neither
		// wraps.
		assertEquals("1 / 3", text(R.id.textview_file_number));
		click(R.id.button_next_file);
		assertEquals("2 / 3", text(R.id.textview_file_number));
		assertEquals("2:00", text(R.id.textview_total_time));
		click(R.id.button_next_file);
		click(R.id.button_next_file);
		assertEquals("3 / 3", text(R.id.textview_file_number));
		click(R.id.button_prev_file);
		assertEquals("2 / 3", text(R.id.textview_file_number));
		assertEquals(120000, player().getDuration());
	}

	@Test
	public void tapOnPlaylistPlaysThatTrack() throws Exception {
		open(true);
		click(R.id.button_play);
		ListView list = (ListView) view(R.id.listview_playlist);
		// Row 2 is the third track. The player was playing, so the new track starts playing too.
		list.performItemClick(null, 2, 2);
		assertEquals("3 / 3", text(R.id.textview_file_number));
		assertEquals(90000, player().getDuration());
		assertTrue(player().isPlaying());
		// Fresh row views show that only the current track's row is activated.
		assertTrue(list.getAdapter().getView(2, null, list).isActivated());
		assertFalse(list.getAdapter().getView(0, null, list).isActivated());
	}

	@Test
	public void seekOnTheTimeBar() throws Exception {
		open(true);
		dragTimeBar(45000);
		// Seeking works without pressing play; the remainder is 60000 - 45000 = 15000, shown as
		// 0:15.
		assertEquals(45000, player().getCurrentPosition());
		assertEquals("0:45", text(R.id.textview_current_time));
		assertEquals("남은 시간 0:15", text(R.id.textview_time_remainder));
	}

	@Test
	public void historyBackJumpsToWhereTheSeekBeganAndBack() throws Exception {
		open(true);
		click(R.id.button_play);
		play(20000);
		dragTimeBar(50000);
		// The button offers the position where the drag began, and after jumping it offers the
		// position left (0:50), so it swaps back and forth.
		assertEquals("0:20(으)로 돌아가기", text(R.id.button_history_back));
		click(R.id.button_history_back);
		assertEquals(20000, player().getCurrentPosition());
		assertEquals("0:50(으)로 돌아가기", text(R.id.button_history_back));
		click(R.id.button_play); // paused, it stays paused after the jump back
		click(R.id.button_history_back);
		assertEquals(50000, player().getCurrentPosition());
		assertFalse(player().isPlaying());
	}

	@Test
	public void openedWithoutABookIdClosesAtOnce() {
		controller = Robolectric.buildActivity(AudioViewerActivity.class, new Intent(app, AudioViewerActivity.class)).create();
		// Without a BOOK_ID extra the activity finishes during create; destroy then ends the
		// controller.
		assertTrue(controller.get().isFinishing());
		controller.destroy();
	}

	@Test
	public void volumeBarButtonsAndKeys() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The volume is set before open, so the bar must start at 7. The steps that follow are
		// louder 8, quieter 7, key down 6, key up 7, then a user drag to 12.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		open(true);
		SeekBar volume = (SeekBar) view(R.id.seekbar_sound);
		assertEquals(7, volume.getProgress());
		click(R.id.button_louder);
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(8, volume.getProgress());
		click(R.id.button_quieter);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(6, volume.getProgress());
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 12, true);
		assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void tocAndInfoToggle() throws Exception {
		open(true);
		assertEquals(View.VISIBLE, view(R.id.listview_playlist).getVisibility());
		click(R.id.button_menu_toc);
		// The toc button swaps between the playlist and the book's introduction text, hiding with
		// INVISIBLE rather than GONE.
		assertEquals(View.VISIBLE, view(R.id.textview_info).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.listview_playlist).getVisibility());
		assertEquals("바람을 따라 걷는 이야기", text(R.id.textview_info));
		click(R.id.button_menu_toc);
		assertEquals(View.INVISIBLE, view(R.id.textview_info).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.listview_playlist).getVisibility());
	}

	@Test
	public void progressIsSavedOnPauseAndRestoredOnReopening() throws Exception {
		LibraryServer server = LibraryServer.start(LibraryServer.DATA_DIR);
		try {
			System.setProperty("ebook.server", server.baseUrl());
			// Registers a device through a form post and takes the auth key from the XML reply;
			// storing the key lets the activity report reading info.
			Matcher key = Pattern.compile("<auth_key>(.*?)</auth_key>").matcher(post(server.baseUrl() + "/apps/register_device2.html",
					"user_id=member01&user_pw=" + URLEncoder.encode("박회원", "UTF-8") + "&device_id=d1&client_code=lib01"));
			assertTrue(key.find());
			new PreferenceStore(app).setAuthKey(key.group(1));

			open(true);
			click(R.id.button_next_file);
			click(R.id.button_play);
			play(30000);
			// The test stops on track 2, 30 s in; pausing, stopping and destroying the activity is
			// what saves the progress.
			controller.pause().stop().destroy();

			DbController db = new DbController(app);
			db.open();
			// The whole first track (60000) plus 30000 into the second, over the 270000 total, is
			// about 0.333.
			assertEquals((60000 + 30000) / 270000f, db.findBookById(3).getSavedPercent(), 0.001f);
			db.closeDatabase();
			// service mode: the reading info goes to the server
			String reading = "";
			// Polls up to 100 times, 50 ms apart, until the list shows a last_reading_date value
			// beginning with 2, allowing for the report arriving after destroy.
			for (int i = 0; i < 100 && !reading.contains("<last_reading_date>2"); i++) {
				Thread.sleep(50);
				reading = post(server.baseUrl() + "/apps/get_reading_book_info_list.html", "auth_key=" + key.group(1));
			}
			assertTrue(reading, reading.contains("<last_reading_date>2"));

			open(true);
			// Reopening restores track 2 and puts the time bar at 30000.
			assertEquals("2 / 3", text(R.id.textview_file_number));
			assertEquals(30000, ((SeekBar) view(R.id.seekbar_time)).getProgress());
		} finally {
			server.stop();
		}
	}

	@Test
	public void bookOpensWithTheDrmServerOfItsKind() throws Exception {
		DbController db = new DbController(app);
		db.open();
		Book book = db.findBookById(3);
		// Only the company code changes, and the test then checks the domain of the server that
		// drmUtil chose. That server is read from a private field through the inherited DRMUtil
		// state.
		book.setComCode("Y2PK");
		db.updateBook(book);
		db.closeDatabase();
		open(true);
		DRMServer server = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "drmUtil"), "server");
		assertEquals("MILENO_OPLIB", server.GetDomain());
	}

	@Test
	public void bookWhosePackagedTracksAreRefusedShowsTheErrorAndCloses() throws Exception {
		for (int i = 1; i <= DURATIONS.length; i++) {
			// Each track file goes through packaged, and open(false) keeps the activity's own DRM
			// path. Opening then fails, the error dialog shows, and its positive button finishes
			// the activity.
			packaged(new File(app.getFilesDir(), "E0003/0" + i + ".wav"));
		}
		open(false);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.message_error_book_open_failed), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	private static String post(String url, String form) throws Exception {
		// Posts the form bytes as UTF-8 with no content type set and reads the whole reply as
		// UTF-8 text.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
