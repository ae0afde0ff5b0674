/*
 * Application subclass that builds the shared preference store, database controller and resource
 * helper when the process starts, and exposes them through getters. It makes itself the message
 * listener of a new HTTP handler and constructs the cache and state holders. It then records the
 * app's files path in the static storagePath and as the download directory, and forces any
 * external-storage setting back to internal storage. The getters return null until onCreate has
 * run.
 */
package com.mileno.B2BLib.ebook0010;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Message;

import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.common.VolleyHandler;
import com.mileno.B2BLib.ebook0010.manager.AppCacheHolder;
import com.mileno.B2BLib.ebook0010.manager.AppStateHolder;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import core.app.CoreApplication;

/**
 * {@link Application} : 전체 life-cycle 중, singleton 형태로 가장 먼저 생성되는 class
 * 
 * 특히 {@link Application#onCreate()}을 먼저 실행하므로 Library나 cache를 초기화하는데 유용하다.
 */
@SuppressLint("DefaultLocale")
public class BaseApplication extends CoreApplication implements VolleyHandler.MessageListener {

	/** 내부 저장공간 경로 */
	public static String storagePath;
	private PreferenceStore settings;
	private DbController database;
	/** 리소스를 쉽게 다루기 위해 사용하는 도우미 */
	private ResourceHelper resourceHelper;

	public DbController getDatabase() {
		return database;
	}

	public ResourceHelper getResourceHelper() {
		return resourceHelper;
	}

	public PreferenceStore getSettings() {
		return settings;
	}

	@Override
	public void onCreate() {
		// Parent initialisation runs before any of this class's objects are built.
		super.onCreate();

		// Created first because the directory and storage checks at the end of this method read
		// and write it.
		settings = new PreferenceStore(getApplicationContext());
		database = new DbController(getApplicationContext());
		resourceHelper = new ResourceHelper(getResources());
		
		// HTTP 통신 담당
		new VolleyHandler(this, this);

		// Manager 객체 설정
		new AppCacheHolder(this);
		// Neither holder is kept in a field; each constructor only receives this application.
		new AppStateHolder(this);

		String path =  AppNavigator.getFilesPath(this);
		// Static so code without the application reference can read it; it stays null until this
		// assignment runs.
		storagePath=path;
		
		// Runs on every start, so a previously saved download directory is always replaced by the
		// internal files path.
		settings.setContentDownloadDirectory(path);

		// 외부 저장공간 설정은 내부 저장공간으로 되돌린다
		if(settings.getSettingStorage().equals("storage_external")){
			// Example: a saved "storage_external" becomes "storage_inner" and the directory is
			// rewritten to storagePath, while any other value is left as is. getSettingStorage()
			// must not return null, because equals is called on its result.
			settings.setSettingStorage("storage_inner");
			settings.setContentDownloadDirectory(storagePath);

		}
	}

	/**
	 * Messages delivered to this listener are ignored.
	 */
	@Override
	public void onMessage(Message msg) {
	}
	
	/**
	 * Resource를 쉽게 다루기 위해 사용되는 도우미 객체
	 */
	public static class ResourceHelper {
		
		/**
		 * Set once from the application's resources in onCreate.
		 */
		private Resources resources;

		public ResourceHelper(Resources resources) {
			this.resources = resources;
		}

		/**
		 * Looks the colour up through the caller's context rather than the stored resources field.
		 */
		public int getColor(Context context, int colorId) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				return context.getResources().getColor(colorId);
			}
			else{
				return  context.getResources().getColor(colorId);
			}
		}

		public int getDimensionSize(int id) {
			// Converts the dimension to whole pixels for the current display.
			return resources.getDimensionPixelSize(id);
		}

		public String getStringResource(int id) {
			return resources.getString(id);
		}
		
		public String[] getStringArray(int id) {
			return resources.getStringArray(id);
		}
		
	}
	
}
