/*
 * Wraps the app's default SharedPreferences, keeping one key per setting and exposing typed
 * getters that return a fixed default when the key is absent. Writes go either through the
 * protected put helpers or through an inline Editor, and every path ends in commit, a synchronous
 * write. Login state is derived from logined_user_id, where -1 means no user. hasAuthKey treats a
 * null or empty stored key as missing.
 */
package com.mileno.B2BLib.ebook0010.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

public class PreferenceStore {

	/**
	 * Assigned once in the constructor, and every getter and setter reads and writes this same
	 * instance.
	 */
	private SharedPreferences prefs;
 
	/**
	 * Each helper opens a fresh Editor, writes one key and commits it, blocking until the value is
	 * stored.
	 */
	protected void putString(String key, String value) {
		this.prefs.edit().putString(key, value).commit();
	}
	protected void putInt(String key, int value) {
		this.prefs.edit().putInt(key, value).commit();
	}
	protected void putFloat(String key, float value) {
		this.prefs.edit().putFloat(key, value).commit();
	}
	protected void putBoolean(String key, boolean value) {
		this.prefs.edit().putBoolean(key, value).commit();
	}

	public PreferenceStore(Context context) {
		// The default preferences file is per application, so any other code using
		// PreferenceManager's default file sees and changes these same keys.
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Removes every key in the default file, not only those named here. Afterwards getters fall
	 * back to their defaults, for example getLoginedUserId returns -1 and isLoggedIn returns
	 * false.
	 */
	public void clear() {
		Editor editor = this.prefs.edit();
		editor.clear();
		editor.commit();
	}

	public boolean isUseDataNetwork() {
		return this.prefs.getBoolean("use_data_network", false);
	}

	public void setDeviceMode(boolean value) {
		Editor editor = this.prefs.edit();
		editor.putBoolean("device_mode", value);
		editor.commit();
	}

	public void setDiaryCalendarShow(boolean value) {
		Editor editor = this.prefs.edit();
		editor.putBoolean("diary_calendar_show", value);
		editor.commit();
	}

	public void setEpubViewerHelpShowing(boolean value) {
		putBoolean("epub_viewer_help_showing", value);
	}

	public void setPdfViewerHelpShowing(boolean value) {
		putBoolean("pdf_viewer_help_showing", value);
	}

	public void setServiceMode(boolean value) {
		Editor editor = this.prefs.edit();
		editor.putBoolean("service_mode", value);
		editor.commit();
	}

	public void setSettingDisplayBright(int value) {
		putInt("setting_display_bright", value);
	}

	public void setSettingStorage(String value) {
		putString("setting_storage", value);
	}
	public void setSettingUseLockViewer(boolean value) {
		putBoolean("setting_use_lock_viewer", value);
	}
	public void setViewerTtsSetSpeed(float value) {
		putFloat("viewer_tts_set_speed", value);
	}
	public void setViewerTtsTimerHour(int value) {
		putInt("viewer_tts_timer_hour", value);
	}
	public void setViewerTtsTimerMinute(int value) {
		putInt("viewer_tts_timer_minute", value);
	}
	public void setAuthKey(String value) {
		Editor editor = this.prefs.edit();
		editor.putString("auth_key", value);
		editor.commit();
	}
	public void setClientCode(String value) {
		Editor editor = this.prefs.edit();
		editor.putString("client_code", value);
		editor.commit();
	}

	public void setEpubViewerTheme(int value) {
		putInt("epub_viewer_theme", value);
	}

	public boolean isDeviceMode() {
		// Several boolean flags, including this one, default to true, so a fresh or cleared store
		// reports them as enabled.
		return this.prefs.getBoolean("device_mode", true);
	}

	public boolean isDiaryCalendarShow() {
		return this.prefs.getBoolean("diary_calendar_show", true);
	}

	public void setLoginedUserId(long value) {
		Editor editor = this.prefs.edit();
		editor.putLong("logined_user_id", value);
		editor.commit();
	}

	public boolean isEpubViewerHelpShowing() {
		return this.prefs.getBoolean("epub_viewer_help_showing", true);
	}

	public boolean isLoggedIn() {
		// Example: with no stored user the default -1 makes this false, and after
		// setLoginedUserId(42) it returns true.
		return (getLoginedUserId() != -1);
	}

	public boolean isPdfViewerHelpShowing() {
		return this.prefs.getBoolean("pdf_viewer_help_showing", true);
	}

	public boolean isServiceMode() {
		return this.prefs.getBoolean("service_mode", true);
	}

	public boolean isSettingUseLockViewer() {
		return this.prefs.getBoolean("setting_use_lock_viewer", true);
	}
	
	public boolean hasAuthKey() {
		String authKey = getAuthKey();
		// getAuthKey returns null when no key is stored, so both a missing key and a stored ""
		// give false.
		return (authKey != null && !authKey.equals(""));
	}

	public int getSettingDisplayBright() {
		// -1 is returned when no brightness was ever saved, which lets callers tell "unset" apart
		// from a real level.
		return this.prefs.getInt("setting_display_bright", -1);
	}

	public float getViewerTtsSetSpeed() {
		return this.prefs.getFloat("viewer_tts_set_speed", 1.6f);
	}

	public int getViewerTtsTimerHour() {
		return this.prefs.getInt("viewer_tts_timer_hour", 0);
	}
	public int getViewerTtsTimerMinute() {
		return this.prefs.getInt("viewer_tts_timer_minute", 0);
	}
	public String getAuthKey() {
		// defaultAuthKey is null, so callers receive null rather than an empty string when nothing
		// is stored.
		return this.prefs.getString("auth_key", defaultAuthKey);
	}
	public String getClientCode() {
		// Unlike the auth key, the client code falls back to "" instead of null.
		return this.prefs.getString("client_code", "");
	}

	public String getDrmResultMessage() {
		return this.prefs.getString("drm_result_message", defaultDrmResultMessage);
	}

	public int getEpubViewerTheme() {
		return this.prefs.getInt("epub_viewer_theme", 0);
	}

	public long getLoginedUserId() {
		return this.prefs.getLong("logined_user_id", -1L);
	}
	public String getLoginedUserName() {
		return this.prefs.getString("logined_user_name", defaultLoginedUserName);
	}
	public String getUserLogoName() {
		return this.prefs.getString("user_logo_name", defaultUserLogoName);
	}
	public void setLoginedUserName(String value) {
		Editor editor = this.prefs.edit();
		editor.putString("logined_user_name", value);
		editor.commit();
	}
	public void setUserLogoName(String value) {
		Editor editor = this.prefs.edit();
		editor.putString("user_logo_name", value);
		editor.commit();
	}
	public String getPassword() {
		// Returns "0000" when the password key is absent.
		return this.prefs.getString("password", "0000");	
	}

	public String getSettingStorage() {
		// Falls back to "storage_inner" until setSettingStorage stores another value.
		return this.prefs.getString("setting_storage", "storage_inner");
	}
	public void setContentDownloadDirectory(String value) {
		putString("content_download_directory", value);
	}
	/** The folder that books are downloaded into; "" until BaseApplication sets it. */
	public String getStoragePath() {
		return this.prefs.getString("content_download_directory", "");
	}
	public boolean isSettingUsePdfFit() {
		return this.prefs.getBoolean("setting_use_pdf_fit", false);
	}

	public boolean isSettingUsePdfRtl() {
		return this.prefs.getBoolean("setting_use_pdf_rtl", false);
	}

	public void setDrmResultMessage(String value) {
		Editor editor = this.prefs.edit();
		editor.putString("drm_result_message", value);
		editor.commit();
	}

	/**
	 * Passing these null defaults to getString makes the matching getters return null when their
	 * key is absent.
	 */
	public static final String defaultAuthKey = null;
	public static final String defaultDrmResultMessage = null;
	public static final String defaultLoginedUserName = null;
	public static final String defaultUserLogoName = null;
}
