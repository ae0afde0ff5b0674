/*
 * Serves EPUB resources from a book archive that may be DRM-protected. The constructor configures
 * the shared DRM manager, starts its server according to the service code, and opens the file
 * either as a DRM archive or, when it is not protected, as a plain ZIP. open() then hands out
 * DrmEntryStream or ZipEntryStream objects for entry paths. prepareLicense installs the book's
 * license on a background task and reports to the ResultListener, and release() closes whichever
 * archive is held and frees the manager. At most one of drmZip and zipFile is set at a time.
 */
package com.mileno.B2BLib.ebook0010.utils;

import android.content.Context;
import android.util.Log;

import com.markany.drm.xsync.DRMZipFile;
import com.markany.drm.xsync.EntryHandle;
import com.mitabex.epub.EpubException;
import com.mitabex.epub.ConfigurableAsyncTask;
import com.mitabex.epub.ResourceProvider;
import com.mileno.B2BLib.ebook0010.activity.MyLibraryActivity;
import com.mileno.B2BLib.ebook0010.model.Book;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DrmEpubProvider extends ResourceProvider{
	private ZipFile zipFile;
	private DRMZipFile drmZip = null;
	private DRMManager drmManager;
	private ResultListener listener;
	/**
	 * Service codes Y2BK and Y2PK start the server in different modes, and any other code uses the
	 * default start. For Y2PK, the device key is replaced by an md5 of the user id plus a fixed
	 * suffix, unless deviceKey equals y2b_preview.
	 */
	public DrmEpubProvider(Context context, String deviceKey, String userId, String licenseString, String filePath, String serviceCode, ResultListener listener) {
		this.listener = listener;
		drmManager = DRMManager.getInstance(context);
		boolean serverStarted = false;
		try {
			drmManager.setDeviceKey(deviceKey);
			drmManager.setUserId(userId);
			if(serviceCode.equalsIgnoreCase("Y2BK")) {
				serverStarted = drmManager.startServerForReading();
			} else if(serviceCode.equalsIgnoreCase("Y2PK")) {
				if(!deviceKey.equalsIgnoreCase("y2b_preview")) {
					drmManager.setDeviceKey(MyLibraryActivity.md5(userId+"_knou"));
					drmManager.setUserId(userId);
				}
				serverStarted = drmManager.startServerForOplib();
			} else {
				serverStarted = drmManager.startServer();
			}
			if(serverStarted) {
				drmZip = drmManager.openZipFile(filePath);

				if(drmZip != null) {
					// An archive the DRM library reports as unprotected is reopened as a plain
					// ZipFile, and the DRM handle is then closed and nulled, so open() takes the
					// zip branch.
					if(!drmZip.IsDRMFile()) {
						try {
							zipFile = new ZipFile(filePath);
						} catch(Exception e) {
							e.printStackTrace();
						} finally {
							if(drmZip != null) {
								drmZip.Close();
								drmZip.delete();
								drmZip = null;
							}
						}
					}
				} else {
					drmManager.release();
					throw new EpubException.EpubProviderException("failed to open DRMZipFile");
				}
			} else {
				drmManager.release();
				throw new EpubException.EpubProviderException("failed to run DRMServer");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ResourceProvider.ResourceStream open(String resourcePath) {
		// Returns null while the inherited opened flag is set, when no archive is held, or when
		// the entry is missing or fails to open. openEntry signals success with 0.
		if (!opened) {
			if (drmZip != null) {
				EntryHandle handle = new EntryHandle();
				int results = this.drmZip.openEntry(handle, resourcePath);
				if (results == 0) {
					// Paths containing .mp are prepared for seeking before their stream is built.
					if(resourcePath.contains(".mp"))
						drmZip.prepareEntryToSeek(handle);
					try {
						return new DrmEntryStream(drmZip, resourcePath, handle);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (zipFile != null) {
				// Reached when drmZip is null and the plain zip was opened.
				ZipEntry entry = this.zipFile.getEntry(resourcePath);
				if (entry != null) {
					try {
						return new ZipEntryStream(entry, this.zipFile.getInputStream(entry));
					} catch (IOException ignored) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * Closes whichever archive is held and releases the manager. A second call hits the null
	 * manager inside the try and changes nothing.
	 */
	public void release() {
		if (this.zipFile != null) try { this.zipFile.close(); } catch (IOException ignored) { }
		this.zipFile = null;
		if (this.drmZip != null) {
			try {
				this.drmZip.Close();
				this.drmZip.delete();
				this.drmZip = null;
			} catch (Exception e) {
			}
		}
		try {
			drmManager.release();
			drmManager = null;
		} catch(Exception e) {
		}
	}

	/**
	 * Installs the book's license on a background task, with providers eKPC and KPC using the
	 * retrying install. doInBackground returns true on every path, so onResult receives true even
	 * after a failure has called onError(30) and closed the DRM archive.
	 */
	public void prepareLicense(final Book book) {
		new ConfigurableAsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if(drmZip != null) {
					try {
						Log.d("DrmEpub", book.getProviderCode());
						boolean isInstallZipLicense = false;
						if(book.getProviderCode().equalsIgnoreCase("eKPC") || book.getProviderCode().equalsIgnoreCase("KPC")) {
							isInstallZipLicense =  drmManager.installZipLicenseWithRetry(drmZip, book);
						} else {
							isInstallZipLicense =  drmManager.installZipLicense(drmZip, book);
						}

						if(isInstallZipLicense) {
							drmZip.getAllEntriesCounts();
						}
					} catch(Exception e) {
						if(listener != null)
							listener.onError(30);
						if (drmZip != null) {
							drmZip.Close();
							drmZip.delete();
							drmZip = null;
						}
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(listener != null) {
					listener.onResult(result);
				}
			}
		}.executeWith(true, new Void[0]);
	}

	public static class ZipEntryStream extends ResourceProvider.ResourceStream {
		private ZipEntry entry;
		private InputStream stream;

		public ZipEntryStream(ZipEntry entry, InputStream stream) {
			this.entry = entry;
			this.stream = stream;
		}
		@Override
		public long length() {
			// ZipEntry.getSize returns -1 when the size is unknown, and a null entry gives 0.
			return this.entry != null ? this.entry.getSize() : 0;
		}

		@Override
		public void close() {
			if (this.stream != null) try {
				this.stream.close();
			} catch (IOException e) {
			}
			this.stream = null;
		}

		@Override
		public int read() throws IOException {
			this.length();

			return this.stream.read();
		}

		@Override
		public long skip(long byteCount) throws IOException {
			return this.stream.skip(byteCount);
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			this.length();

			return this.stream.read(buffer);
		}

		@Override
		public int read(byte[] buffer, int offset, int count) throws IOException {
			this.length();

			return this.stream.read(buffer, offset, count);
		}
	}
	public static class DrmEntryStream extends ResourceProvider.ResourceStream {
		private EntryHandle handle;
		private DRMZipFile drmFile;
		private String path;
		public DrmEntryStream(DRMZipFile drmFile, String path, EntryHandle handle) {
			this.handle = handle;
			this.drmFile = drmFile;
			this.path = path;
		}
		@Override
		public long length() {
			return this.drmFile.getUncompSizeOfEntry(this.path);
		}

		@Override
		public void close() {
			this.drmFile.closeEntry(handle);
			this.handle.delete();
			handle = null;
		}

		/**
		 * Reads one byte through read(byte[]) and masks it, so a byte of 0xFF comes back as 255
		 * rather than as the end marker -1.
		 */
		@Override
		public int read() {
			byte[] buffer = new byte[1];
			if (this.read(buffer) < 0) return -1;

			return buffer[0] & 0xFF;
		}

		@Override
		public long skip(long byteCount) {
			return this.drmFile.seekEntry(this.handle, (int) byteCount, 1);
		}

		@Override
		public int read(byte[] buffer) {
			return this.read(buffer, 0, buffer.length);
		}

		/**
		 * len is the entry's full uncompressed size, not the bytes remaining. If count exceeds
		 * len, only len bytes are requested: for example, len 500 with count 1024 reads into a
		 * 500-byte array. A call that fills the whole buffer from offset 0 reads straight into it;
		 * otherwise a count-sized temporary array is filled and copied to offset. A result of 0 is
		 * reported as -1, the end of the stream.
		 */
		@Override
		public int read(byte[] buffer, int offset, int count) {
			long len = this.length();

			int result = -1;
			if (buffer.length < count) return -1;
			else if (len < count) {
				byte[] b = new byte[(int)len];
				result = this.drmFile.readEntry(this.handle, b);
				System.arraycopy(b, 0, buffer, offset, result);
			} else if (offset == 0 && buffer.length == count) result = this.drmFile.readEntry(this.handle, buffer);
			else {
				byte[] b = new byte[count];
				result = this.drmFile.readEntry(this.handle, b);
				System.arraycopy(b, 0, buffer, offset, result);
			}

			return result == 0 ? -1 : result;
		}
	}
	public interface ResultListener {
		void onResult(boolean isUseLicense);
		void onError(int code);
	}

}
