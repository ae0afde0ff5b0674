/*
 * Plays a DRM-protected audiobook whose tracks are listed in a text file next to the book file.
 * After the cover animation delay, a timer posts a load message. The handler builds the playlist,
 * opens a DRM session for each track to measure its duration, restores the saved track and
 * position, and then wires up the controls. One MediaPlayer and the current DRM session are shared
 * by the playback controls, and a track change resets the player and replaces the session. A
 * handler message that reposts itself each second keeps the time bar in step, and onPause writes
 * the overall, track and jump-back progress to the database.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.markany.drm.xsync.DRMSession;
import com.markany.drm.xsync.DRMZipFile;
import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.adapter.PlaylistAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mileno.B2BLib.ebook0010.common.BitmapUtils;
import com.mileno.B2BLib.ebook0010.common.DRMUtil;
import com.mileno.B2BLib.ebook0010.common.DRMUtil.DRMException;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.model.AudioTrack;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Playlist;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class AudioViewerActivity extends BaseActivity {
	
	/**
	 * Id passed to showDialog; onCreateDialog builds the dialog once and onPrepareDialog fills in
	 * its message from the "error_message" argument.
	 */
	private static final int DIALOG_ERROR = 0;

	/**
	 * Handler message codes: MESSAGE_LOAD runs loadBook and the setup methods once, and
	 * MESSAGE_UPDATE_PROGRESS drives the repeating time-bar refresh.
	 */
	private static final int MESSAGE_LOAD = 0;
	private static final int MESSAGE_UPDATE_PROGRESS = 2;

	/**
	 * Milliseconds between time-bar refreshes.
	 */
	private static final int SYNC_INTERVAL = 1000;

	/**
	 * Rewind step in milliseconds, so one press goes back 30 seconds.
	 */
	private static final int SEEK_INTERVAL = 30000;
	
	
	private ImageView coverImage;
	private Button backButton;
	private Button tocButton;
	private TextView titleView;
	private TextView authorView;
	
	private TextView infoView;
	private ListView playlistView;

	private SeekBar volumeBar;
	private Button quieterButton;
	private Button louderButton;
	
	private Button rewindButton;
	private Button prevFileButton;
	private ToggleButton playButton;
	private Button nextFileButton;
	private Button tempoButton;

	private SeekBar timeBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private Button historyBackButton;
	private TextView fileNumberView;
	private TextView remainderView;
	
	private String fileNumberFormat;
	private String remainderFormat;
	private String historyBackFormat;

	/**
	 * Position in milliseconds within the current track that the history-back button jumps to; a
	 * track change resets it to 0, and onPause saves it as a fraction of the track's duration.
	 */
	private int historyBackPosition;
	
	
	private Book book;
	private Playlist playlist;
	private PlaylistAdapter playlistAdapter;
	
	
	private MediaPlayer mediaPlayer;

	private AudioManager audioManager;

	/**
	 * Amount added or removed per volume press, equal to the stream maximum divided by 15 in
	 * integer division; a maximum of 15 gives 1, and a maximum below 15 gives 0.
	 */
	private int volumeStep;

	private DRMUtil drmUtil;
	private DRMZipFile drmZipFile;
	/**
	 * Session whose URL feeds the track currently loaded in mediaPlayer; playTrack closes and
	 * replaces it.
	 */
	private DRMSession drmSession;
	
	private PreferenceStore userAccount;
	private DbController bookDatabase;
	
	private ProgressDialog progressDialog;

	/**
	 * Playing state captured before a seek or track switch, so the seek-complete listener or
	 * playTrack can resume playback afterwards.
	 */
	private boolean wasPlaying = false;
	
	private Handler handler;
	
	
	private int getVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_viewer);

		// 1. 전역변수 초기화
		userAccount = new PreferenceStore(this);
		bookDatabase = new DbController(this);
		
		Intent intent = getIntent();
		// A missing extra yields -1, which ends the activity before any player or DRM object is
		// created.
		long bookId = intent.getLongExtra("BOOK_ID", -1);
		
		if (bookId < 0) {
			finish();

			return;
		}
				
		// The database is opened only around the single lookup.
		bookDatabase.open();
		book = bookDatabase.findBookById(bookId);
		bookDatabase.closeDatabase();
		
		drmUtil = new DRMUtil();

		coverImage = (ImageView) findViewById(R.id.imageview_cover);
		coverImage.setImageBitmap(BitmapUtils.loadCover(this, book));

		mediaPlayer = new MediaPlayer();
		playlist = new Playlist();

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		// The adapter is built here but is attached to the list view only in setupPlaylist.
		playlistAdapter = new PlaylistAdapter(this,  R.layout.list_item_audio_playlist, playlist.getTracks());
		
		// 2. 화면 컨트롤 초기화
		// 2-1. 메뉴바
		backButton = (Button) findViewById(R.id.button_menu_back);
		tocButton = (ToggleButton) findViewById(R.id.button_menu_toc);
		titleView = (TextView) findViewById(R.id.textview_title);
		authorView = (TextView) findViewById(R.id.textview_author);
		
		// 2-2. 목차/책정보 영역
		infoView = (TextView) findViewById(R.id.textview_info);
		playlistView = (ListView) findViewById(R.id.listview_playlist);
		
		// 2-3 플레이어 제어
		// 2-3-1 볼륨 조절
		volumeBar = (SeekBar) findViewById(R.id.seekbar_sound);
		quieterButton = (Button) findViewById(R.id.button_quieter);
		louderButton = (Button) findViewById(R.id.button_louder);
		
		// 2-3-2 재생
		rewindButton = (Button) findViewById(R.id.button_rewind);
		prevFileButton = (Button) findViewById(R.id.button_prev_file);
		playButton = (ToggleButton) findViewById(R.id.button_play);
		nextFileButton = (Button) findViewById(R.id.button_next_file);
		tempoButton = (Button) findViewById(R.id.button_tempo);

		// 2-4. 타임바 영역
		timeBar = (SeekBar) findViewById(R.id.seekbar_time);
		currentTimeView = (TextView) findViewById(R.id.textview_current_time);
		totalTimeView = (TextView) findViewById(R.id.textview_total_time);

		historyBackButton = (Button) findViewById(R.id.button_history_back);
		fileNumberView = (TextView) findViewById(R.id.textview_file_number);
		remainderView = (TextView) findViewById(R.id.textview_time_remainder);
		
		fileNumberFormat = getString(R.string.file_number);
		remainderFormat = getString(R.string.time_remainder);
		historyBackFormat = getString(R.string.history_back_audio);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.message_loading));
		
		// The handler is created on the main thread, so the timer's background thread posts to it
		// rather than touching views directly.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case MESSAGE_LOAD:
					try {
						// loadBook has already shown the error dialog when it returns false, so
						// the controls are left without listeners.
						if (loadBook()) {
							setupHeader();
							setupPlaylist();
							setupPlayerControls();
							setupTimeBar();
							
							coverImage.setVisibility(View.GONE);
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									coverImage.startAnimation(AnimationUtils.loadAnimation(AudioViewerActivity.this, R.anim.cover_disappear));
								}
							});
						}
						
					} catch (Exception e) {
						// Any exception thrown by the setup steps closes the viewer.
						finish();
						
					} finally {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}

					break;

				case MESSAGE_UPDATE_PROGRESS:

					// Once onDestroy has nulled the player, the refresh loop stops because it is
					// not reposted.
					if (mediaPlayer == null) {
						break;
					}

					// The bar moves only while playing, so a paused player keeps the position the
					// user dragged to.
					if (mediaPlayer.isPlaying()) {
						timeBar.setProgress(mediaPlayer.getCurrentPosition());
						updateTimeDisplay(mediaPlayer.getCurrentPosition());
					}
					
					// The message reposts itself, so the single send at the end of loadBook keeps
					// the refresh running for the activity's lifetime.
					handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, SYNC_INTERVAL);
					break;
				}
			}
		};
		
		// Loading waits for the cover-appear duration so the cover animation finishes before the
		// work starts.
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				handler.sendEmptyMessage(MESSAGE_LOAD);
			}
		}, getResources().getInteger(R.integer.cover_appear_duration));
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ERROR:
			// Both the confirm button and cancelling the dialog close the viewer.
			dialog = (new AlertDialog.Builder(this))
			.setMessage("")
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.create();

			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Every showDialog call in this activity supplies "error_message" in its arguments.
		switch (id) {
		case DIALOG_ERROR:
			((AlertDialog) dialog).setMessage(args.getString("error_message"));
			break;
		}
	}

	@Override
	protected void onDestroy() {
		BitmapUtils.recycleBitmap(coverImage);
		
		// The player is released while the DRM session whose URL it reads is still open. Null then
		// marks it destroyed for the progress loop. A viewer closed for a missing book id has none.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if (drmZipFile != null) {
			drmUtil.closeZipFile(drmZipFile);
			drmZipFile = null;
		}
		
		if (drmSession != null) {
			drmUtil.closeSession(drmSession);
		}

		// The server is stopped only after the player, zip file and session have been closed.
		if (drmUtil != null) {
			drmUtil.stopServer();
			drmUtil = null;
		}

		super.onDestroy();

		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The volume keys use this activity's own step size and back closes the viewer. Every key
		// returns true, so none reaches the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			volumeUp();

			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			volumeDown();

			return true;

		case KeyEvent.KEYCODE_BACK:
			finish();

			return true;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Nothing is saved while the playlist is empty, for example before the delayed load has
		// run.
		if (playlist.size() <= 0) {
			return;
		}
		
		book.setReading(true);
		book.setLastOpenedTime(DateUtil.now());
		
		int totalCurrentPosition = 0;
		int totalAudioDuration = 0;
		
		// Sums all track durations and those before the current one. With tracks of 60000, 90000
		// and 30000 ms, index 1 and a position of 15000, the result is 75000 / 180000, about
		// 0.417.
		for (int i = 0; i < playlist.size(); i++) {
			AudioTrack track = playlist.getTracks().get(i);
			
			totalAudioDuration += track.getDuration(); 
			
			if (i < playlist.getCurrentIndex()) {
				totalCurrentPosition += track.getDuration();
			}
		}
		
		totalCurrentPosition += mediaPlayer.getCurrentPosition();
		
		book.setTotalProgress((float) totalCurrentPosition / totalAudioDuration);
		
		book.setLastFileName(playlist.getCurrentTrack().getFile().getName());
		// Track and history progress are fractions of the current track's duration, so 45000 ms in
		// a 90000 ms track is stored as 0.5.
		book.setTrackProgress((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration());
		book.setHistoryProgress((float) historyBackPosition / mediaPlayer.getDuration());
		
		bookDatabase.open();
		bookDatabase.updateBookProgress(book);
		bookDatabase.closeDatabase();
		
		// In service mode, the updated book is also handed to the API client.
		if (book != null && userAccount.isServiceMode()) {
			B2bApiClient apiClient = new B2bApiClient(this);
			apiClient.setReadingBookInfo(book);
		}
	}

	/**
	 * Builds the playlist and measures each track's duration, then restores the saved track and
	 * position. Returns true on success; on any failure it shows DIALOG_ERROR with a DRM-specific
	 * or generic message and returns false.
	 */
	private boolean loadBook() {

		try {
			// The book's DRM server must run before any DRM session is opened below.
			if (book.getComCode().equalsIgnoreCase("Y2PK")) {
				drmUtil.startOplibServer(new B2bApiClient(this).hashDeviceId(userAccount.getLoginedUserName() + "_knou"), userAccount.getLoginedUserName(), this);
			} else if (book.getComCode().equalsIgnoreCase("eKPC") || book.getComCode().equalsIgnoreCase("KPC")) {
				drmUtil.startAuthServer(new B2bApiClient(this).hashDeviceId(userAccount.getLoginedUserName()), userAccount.getLoginedUserName(), this);
			} else {
				drmUtil.startReadingServer(new B2bApiClient(this).hashDeviceId(userAccount.getLoginedUserName()), userAccount.getLoginedUserName(), this);
			}
			
			// The track list is read from the book file's own directory and decoded with the MS949
			// charset.
			File cacheDir = new File(book.getFilePath()).getParentFile();
			File listFile = new File(cacheDir, "LIST.txt");
			
			FileInputStream listFileInputStream = new FileInputStream(listFile);
			InputStreamReader listFileReader = new InputStreamReader(listFileInputStream, "MS949");
			
			// LIST.txt의 각 줄로 재생 목록 구성
			BufferedReader listReader = new BufferedReader(listFileReader);
			String line;
			while ((line = listReader.readLine()) != null) {
				AudioTrack track = new AudioTrack();

				// The file name is the text before the first underscore plus the text from the
				// last dot, so "01_Intro.mp3" becomes "01.mp3". A line with no underscore throws
				// here and falls to the generic open-failed dialog.
				String fileNamePrefix = line.substring(0, line.indexOf("_"));
				String fileNameSuffix = ".mp3";
				
				try {
					// For "01_Intro", lastIndexOf returns -1 and substring(-1) throws, which keeps
					// the default suffix and gives "01.mp3".
					fileNameSuffix = line.substring(line.lastIndexOf("."));
					
				} catch (StringIndexOutOfBoundsException e) {
					// 확장자가 없으면 .mp3 사용
				}
					
				track.setFile(new File(cacheDir, fileNamePrefix + fileNameSuffix));

				// The whole line, not the file name, is what the playlist shows.
				track.setName(line);
				
				playlist.add(track);
			}
			
			listReader.close();
			listFileReader.close();
			listFileInputStream.close();
			
			// An empty list file is treated as a failed open.
			if (playlist.size() == 0) {
				throw new Exception();
			}
			
			// 각 트랙의 재생 시간 측정
			for (AudioTrack track : playlist.getTracks()) {
				
				// Each track gets its own session and is prepared only to read its duration. The
				// player is then reset so it can accept the next data source, and the session is
				// closed. A DRMException on one track skips that track's duration instead of
				// aborting the load.
				try {
					drmSession = drmUtil.openSession(book, track.getFile(), userAccount.getClientCode());
					
					mediaPlayer.setDataSource(drmSession.GetUrl());
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.prepare();
					
					track.setDuration(mediaPlayer.getDuration());
					
					mediaPlayer.reset();
					drmUtil.closeSession(drmSession);
					
				} catch (DRMException e) {
					drmUtil.closeSession(drmSession);
				}
			}
			
		} catch (DRMException e) {
			Bundle args = new Bundle();
			args.putString("error_message", DRMException.getErrorMessage(this, e.getErrorCode()));
			
			showDialog(DIALOG_ERROR, args);
			
			return false;
			
		} catch (Exception e) {
			Bundle args = new Bundle();
			args.putString("error_message", getString(R.string.message_error_book_open_failed));
			
			showDialog(DIALOG_ERROR, args);
			
			return false;
		}
		
		// Track 0 is selected first; restoreTrackIndex below then moves to the saved file.
		playlist.selectTrack(0);
		playlist.setLoaded(true);
		
		handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, SYNC_INTERVAL);
		
		// Rewind, time-bar drags and history-back record wasPlaying before seeking, and this
		// listener restarts playback once the seek lands.
		mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
			
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				if (wasPlaying) {
					mediaPlayer.start();
				} 
			}

		});
		
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// At the end of a track playback moves on to the next one; playTrack ignores a
				// null track.
				playTrack(playlist.getNextTrack());
				mediaPlayer.start();
			}
		});

		mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				
			}
		});

		try {
			playlist.restoreTrackIndex(book.getFilename());
			
			drmSession = drmUtil.openSession(book, playlist.getCurrentTrack().getFile(), userAccount.getClientCode());
			
			mediaPlayer.setDataSource(drmSession.GetUrl());
			mediaPlayer.prepare();

			// The saved fraction is scaled by the duration, so 0.5 of a 90000 ms track seeks to
			// 45000.
			int currentPosition = 
					(int) (book.getSavedTrackProgress() * 
					mediaPlayer.getDuration());
			mediaPlayer.seekTo(currentPosition);
			
			playlistAdapter.setSelection(playlist.getCurrentIndex());
			playlistAdapter.notifyDataSetChanged();
			
			timeBar.setMax(mediaPlayer.getDuration());
			timeBar.setProgress(currentPosition);

			updateTimeDisplay(currentPosition);

			totalTimeView.setText(AppNavigator.formatTime(mediaPlayer.getDuration()));
			// The format receives the track count as its first argument and the one-based index as
			// its second, so the third of ten tracks passes 10 and 3.
			fileNumberView.setText(MessageFormat.format(fileNumberFormat, playlist.size(), playlist.getCurrentIndex() + 1));
			
		} catch (Exception e) {
			// A failure while restoring the saved track shows the open-failed dialog, which closes the viewer.
			Bundle args = new Bundle();
			args.putString("error_message", getString(R.string.message_error_book_open_failed));
			showDialog(DIALOG_ERROR, args);
			return false;
		}

		return true;
	}
	
	private void setupHeader() {
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tocButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleTocView();
			}
		});

		titleView.setText(book.getTitle());
		authorView.setText(book.getAuthor());
	}

	private void setupPlaylist() {
		infoView.setMovementMethod(new ScrollingMovementMethod());
		infoView.setText(book.getIntroductionBook());

		playlistView.setAdapter(playlistAdapter);
		playlistView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		playlistView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The playlist index is updated first because playTrack loads the playlist's
				// current track, not its argument.
				playlist.selectTrack(position);

				playTrack(playlist.getCurrentTrack());
			}
		});
	}

	private void setupPlayerControls() {

		// 1. 볼륨 조절
		volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		// The step is computed from the bar maximum, which has just been set to the stream
		// maximum.
		volumeStep = volumeBar.getMax() / 15;
		volumeBar.setProgress(getVolume());

		volumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Only user drags write the volume, so setProgress calls from volumeUp and
				// volumeDown do not feed back into the stream.
				if (fromUser) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			}
		});

		quieterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				volumeDown();
			}
		});

		louderButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				volumeUp();
			}
		});

		// 2. 재생
		rewindButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position is clamped at zero, so rewinding from 12000 ms seeks to 0.
				int currentPosition = mediaPlayer.getCurrentPosition() - SEEK_INTERVAL;

				if (currentPosition < 0) {
					currentPosition = 0;
				}
				
				// Playback pauses before the seek and the seek-complete listener resumes it.
				wasPlaying = mediaPlayer.isPlaying();
				if (wasPlaying) {
					mediaPlayer.pause();
				}
				
				mediaPlayer.seekTo(currentPosition);

				updateTimeDisplay(currentPosition);
			}
		});

		prevFileButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				playTrack(playlist.getPreviousTrack());
			}
		});

		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button follows the player's actual state rather than the toggle's checked
				// state.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				} else {
					mediaPlayer.start();
				}
			}
		});

		nextFileButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				playTrack(playlist.getNextTrack());
			}
		});

		tempoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// TODO 재생 속도 조절
			}
		});
	}

	private void setupTimeBar() {
		historyBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Swaps the current position with the history position so that a second press
				// returns; at 120000 with history 30000, it seeks to 30000 and history becomes
				// 120000.
				int currentPosition = mediaPlayer.getCurrentPosition();
				
				wasPlaying = mediaPlayer.isPlaying();
				mediaPlayer.seekTo(historyBackPosition);

				setHistoryBackPosition(currentPosition);
			}
		});
		// The initial jump-back target comes from the saved history fraction scaled by the
		// restored track's duration.
		setHistoryBackPosition((int) (book.getSavedTimeProgress() * mediaPlayer.getDuration()));

		timeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			// Position when the drag began; on release it becomes the history-back target, so the
			// user can return to where they were.
			int seekPosition;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setHistoryBackPosition(seekPosition);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				wasPlaying = mediaPlayer.isPlaying();
				
				seekPosition = mediaPlayer.getCurrentPosition();
				
				if (wasPlaying) {
					mediaPlayer.pause();
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Each user-driven change seeks immediately, while the timed refresh calls
					// setProgress without seeking.
					mediaPlayer.seekTo(progress);
				}
				
				updateTimeDisplay(progress);
			}
		});
	}

	/**
	 * Loads whatever track the playlist currently points at; the argument is checked only for
	 * null, so callers must move the index first. Any exception is ignored and the method simply
	 * ends.
	 */
	private void playTrack(AudioTrack track) {
		if (track == null) {
			return;
		}

		try {
			wasPlaying = mediaPlayer.isPlaying();
			
			// The player is reset before the old session closes and the new URL is set.
			mediaPlayer.reset();
			
			if (drmSession != null) {
				drmUtil.closeSession(drmSession);
			}

			drmSession = drmUtil.openSession(book, playlist.getCurrentTrack().getFile(), userAccount.getClientCode());
			
			mediaPlayer.setDataSource(drmSession.GetUrl());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepare();

			playlistAdapter.setSelection(playlist.getCurrentIndex());
			playlistAdapter.notifyDataSetChanged();

			timeBar.setMax(mediaPlayer.getDuration());
			timeBar.setProgress(0);

			updateTimeDisplay(0);
			setHistoryBackPosition(0);

			totalTimeView.setText(AppNavigator.formatTime(mediaPlayer.getDuration()));
			fileNumberView.setText(MessageFormat.format(fileNumberFormat, playlist.size(), playlist.getCurrentIndex() + 1));
			
			// Playback continues on the new track only if the previous one was playing.
			if (wasPlaying) {
				mediaPlayer.start();
			}
			
		} catch (Exception e) {

		}
	}

	/**
	 * Stores the target and shows it on the button as formatted time.
	 */
	private void setHistoryBackPosition(int position) {
		historyBackPosition = position;

		historyBackButton.setText(MessageFormat.format(historyBackFormat, AppNavigator.formatTime(historyBackPosition)));
	}

	/**
	 * Switches between the book introduction and the playlist, keeping exactly one of them
	 * visible.
	 */
	private void toggleTocView() {

		if (infoView.getVisibility() == View.VISIBLE) {
			infoView.setVisibility(View.INVISIBLE);
			playlistView.setVisibility(View.VISIBLE);
		} else {
			infoView.setVisibility(View.VISIBLE);
			playlistView.setVisibility(View.INVISIBLE);
		}
	}

	private void updateTimeDisplay(int currentPosition) {
		currentTimeView.setText(AppNavigator.formatTime(currentPosition));
		// The remaining time is the duration minus the position, so 45000 in a 90000 ms track
		// shows 45000 remaining.
		remainderView.setText(MessageFormat.format(remainderFormat, AppNavigator.formatTime(mediaPlayer.getDuration() - currentPosition)));
	}
	
	private void volumeDown() {
		// The bar is set from the volume read back afterwards, so it shows the level the system
		// actually applied.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getVolume() - volumeStep, 0);

		volumeBar.setProgress(getVolume());
	}
	
	private void volumeUp() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getVolume() + volumeStep, 0);

		volumeBar.setProgress(getVolume());
	}

}
