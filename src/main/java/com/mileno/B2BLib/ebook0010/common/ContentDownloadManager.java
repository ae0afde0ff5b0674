/*
 * Streams a book file over HTTP to a path derived from the book and reports progress and outcome
 * through DownloadCallback. A static volatile flag lets another thread stop a running transfer
 * between chunks. The same class also fetches plain files into the temp directory and deletes
 * folder trees depth first.
 */
package com.mileno.B2BLib.ebook0010.common;

import android.content.Context;
import android.util.Log;

import com.mileno.B2BLib.ebook0010.model.Book;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 도서 파일을 받아 서재(미리보기는 preview) 폴더에 저장한다.
 * startDownload runs on the caller's (background) thread and returns true once the whole file
 * is saved where the caller then looks for it. A server answer other than 200 goes to
 * onServerError with its code, a broken transfer to onFailure, a cancelled one to onCancel.
 */
public class ContentDownloadManager {

	/**
	 * Called on the downloading thread. onProgress gets bytes done over the expected total, so 0.5
	 * means half.
	 */
	public interface DownloadCallback {
		void onProgress(float rate);
		void onServerError(String responseCode);
		void onFailure();
		void onCancel();
	}

	/**
	 * Shared by every download. Nothing in this class sets it back to false, so a caller must
	 * clear it before the next download, or that download stops after its first read.
	 */
	private static volatile boolean downloadCancelled = false;

	public static void setDownloadCancelled(boolean cancelled) {
		downloadCancelled = cancelled;
	}

	public static boolean isDownloadCancelled() {
		return downloadCancelled;
	}

	/**
	 * Same path as the callers build: files/[preview/]folder/md5(url).ext; download state 9 is a preview.
	 */
	private static String getSavePath(Book book, Context context) {
		// The preview subfolder keeps a preview and the full book of the same folder name at
		// different paths.
		String folder = AppNavigator.getFilesPath(context)
				+ (book.getDownloadState() == 9 ? "preview" + File.separator : "")
				+ book.getFolderName() + File.separator;
		// The name is the hash of the download address, so the same address always maps to the
		// same file.
		String fileName = B2bApiClient.md5Hex(book.getDownloadUrl());
		String ext = book.getFileExtension();
		if (!(fileName.endsWith(ext.toLowerCase()) || fileName.endsWith(ext.toUpperCase()))) {
			fileName += "." + ext;
		}
		return folder + fileName;
	}

	public static boolean startDownload(Book book, DownloadCallback callback, Context context) {
		File file = new File(getSavePath(book, context));
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(book.getDownloadUrl()).openConnection();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				callback.onServerError(String.valueOf(code));
				return false;
			}
			// The server's length is used when known. If it is missing (-1), the book's recorded
			// size is used, and with neither no progress is reported.
			long total = conn.getContentLength() > 0 ? conn.getContentLength() : book.getFileSize();
			// Creates any missing folders; folders that already exist are left as they are.
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					// The flag is checked after each read, so a cancel takes effect within one 8
					// KB chunk. The partial file is deleted and false is returned.
					if (downloadCancelled) {
						out.close();
						file.delete();
						callback.onCancel();
						return false;
					}
					out.write(buffer, 0, read);
					done += read;
					if (total > 0) {
						// For example, 4,096,000 of 8,192,000 bytes reports 0.5.
						callback.onProgress((float) done / total);
					}
				}
			} finally {
				// Both streams are closed on success, on an exception and on the cancel return
				// alike.
				out.close();
				in.close();
			}
			return true;
		} catch (IOException e) {
			Log.e("ContentDownloadManager", "download failed: " + e);
			// Any partial file is removed on an I/O error. If the flag was set, a broken
			// connection is reported as a cancel rather than a failure.
			file.delete();
			if (downloadCancelled) {
				callback.onCancel();
			} else {
				callback.onFailure();
			}
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 앱 설치 파일 등을 임시 폴더에 받고 그 경로를 돌려준다 (실패하면 빈 문자열).
	 */
	public static String downloadFile(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The name is the text after the last slash. An address ending in a slash saves as
			// download.
			String name = url.substring(url.lastIndexOf('/') + 1);
			File file = new File(System.getProperty("java.io.tmpdir"), name.isEmpty() ? "download" : name);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e("ContentDownloadManager", "download failed: " + e);
			// Failure returns an empty string rather than null, so callers test isEmpty.
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 폴더와 그 안의 파일을 모두 지운다.
	 */
	public static void deleteDirectory(String path) {
		deleteFile(new File(path));
	}

	/**
	 * 로그아웃 시 받은 파일을 모두 지운다 (폴더 자체는 남긴다).
	 */
	public static void clearDownloads(String path) {
		// listFiles returns null for a missing path or a plain file, and then nothing is deleted.
		File[] children = new File(path).listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
	}

	private static void deleteFile(File file) {
		// Children are deleted first because File.delete removes only empty folders. A plain file
		// has no listing and is deleted directly.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}
