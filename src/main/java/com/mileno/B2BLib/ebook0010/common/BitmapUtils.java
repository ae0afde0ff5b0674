/*
 * Bitmap helpers shared by list and viewer screens. Resource images are decoded in two passes: one
 * reads only the size, and one decodes at a power-of-two reduction before an exact resize. Covers
 * are found by rebuilding the download file name from the book's image address. Views give up
 * their bitmap before it is freed.
 */
package com.mileno.B2BLib.ebook0010.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.mileno.B2BLib.ebook0010.model.Book;

import java.io.File;

/**
 * Bitmap helpers: scaled decoding, a book's cover, freeing a view's bitmap.
 */
public class BitmapUtils {

	/**
	 * Decodes the resource scaled to width x height, sampling down first so that a large image
	 * does not fill the memory. Null when the resource is no bitmap.
	 */
	public static Bitmap decodeScaledBitmap(Resources res, int resId, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass fills only outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = 1;
		// The sample size doubles while the next halving still leaves both sides at or above the
		// target. For 2000x1600 and a 400x300 target it stops at 4, decoding 500x400 before the
		// final resize.
		while (width > 0 && height > 0
				&& options.outWidth / (options.inSampleSize * 2) >= width
				&& options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
		// A zero or negative target skips resizing and returns the bitmap at its sampled size.
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * The book's cover where the library's download saves it, <files path><folder>/<md5Hex of the
	 * image URL>.<format>; null when it has none.
	 */
	public static Bitmap loadCover(Context context, Book book) {
		String name = B2bApiClient.md5Hex(book.getBookImage());
		// The extension is appended unless the hash already ends with it in lower or upper case,
		// the same rule getSavePath applies.
		if (!(name.endsWith(book.getFormat().toLowerCase()) || name.endsWith(book.getFormat().toUpperCase()))) {
			name += "." + book.getFormat();
		}
		File cover = new File(AppNavigator.getFilesPath(context) + book.getFolderName() + "/" + name);
		// A missing file gives null without trying to decode.
		return cover.isFile() ? BitmapFactory.decodeFile(cover.getAbsolutePath()) : null;
	}

	/** Frees the bitmap the view shows and clears the view. */
	public static void recycleBitmap(ImageView view) {
		if (view == null) {
			return;
		}
		Drawable drawable = view.getDrawable();
		// The drawable is detached first, so the view never draws a recycled bitmap.
		view.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			((BitmapDrawable) drawable).getBitmap().recycle();
		}
	}
}
