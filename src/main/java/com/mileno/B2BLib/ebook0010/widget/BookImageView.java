/*
 * Draws a book cover with its type icon, new-book badge, blur overlay and a title caption.
 * bindWithOptions picks list or detail layout and badge art. It then takes the cover from a lock
 * image, a file under the files path (in service mode) or the book's local image path. After that
 * it sets the icon, badge, blur size and caption from the same Book. The preference store is read
 * on every bind, so a service-mode change applies to the next bind.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mileno.B2BLib.ebook0010.common.StringUtils;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.io.File;

public class BookImageView extends FrameLayout {
	private PreferenceStore preferenceStore;
	private FrameLayout defaultFrameLayout;
	private FrameLayout.LayoutParams defaultFrameParams;
	private FrameLayout.LayoutParams bookListFrameParams;
	private ScaledImageView bookImageView;
	private ImageView typeImageView;
	private FrameLayout.LayoutParams detailBadgeParams;
	private FrameLayout.LayoutParams listBadgeParams;
	private ImageView newBookBadge;
	private ImageView blurImageView;
	private TextView secretTitleTextView;

	public BookImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		Resources res = getContext().getResources();
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.book_imageview_new, this, true);
		// The preference store is built from the application context, so it doesn't hold the
		// hosting activity.
		preferenceStore = new PreferenceStore(getContext().getApplicationContext());

		defaultFrameLayout = (FrameLayout) findViewById(R.id.layout_frame);
		FrameLayout shadowLayout = (FrameLayout) findViewById(R.id.layout_shadow);
		bookImageView = (ScaledImageView) findViewById(R.id.imageview_book);
		secretTitleTextView = (TextView) findViewById(R.id.textview_secret_title);
		typeImageView = (ImageView) findViewById(R.id.imageview_type);
		blurImageView = (ImageView) findViewById(R.id.imageview_blur);
		newBookBadge = (ImageView) findViewById(R.id.imageview_new);

		// Both frame params fill the parent, so swapping them on bind changes which object is
		// attached but not the size.
		defaultFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		bookListFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		// Detail and list badge params are set up the same way: fill the parent and anchor
		// top-left.
		detailBadgeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		detailBadgeParams.gravity = Gravity.TOP | Gravity.LEFT;

		listBadgeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		listBadgeParams.gravity = Gravity.TOP | Gravity.LEFT;
	}

	/**
	 * Shorthand that always allows the new-book badge.
	 */
	public void bind(Book book, boolean isBookList, boolean isImageBind) {
		bindWithOptions(book, isBookList, isImageBind, true);
	}

	/**
	 * isBookList picks the list or detail frame and badge art. isImageBind is not read here.
	 * showNewBadge can hide the badge even when the book allows it.
	 */
	public void bindWithOptions(Book book, boolean isBookList, boolean isImageBind, boolean showNewBadge) {
		if (isBookList) {
			defaultFrameLayout.setLayoutParams(bookListFrameParams);
			if (book.equals(null)) {
				Log.i("SRman","Null");
				bookImageView.setImage(R.drawable.lockimage_list, isBookList);
			} else {
				// A locked book always shows the lock art, whatever the service mode.
				if (book.isLocked()) {
					bookImageView.setBackgroundResource(R.drawable.lockimage_detail);
				} else if (preferenceStore.isServiceMode()) {
					// In service mode the file name comes from B2bApiClient.md5Hex applied to the
					// image key.
					String imageName = B2bApiClient.md5Hex(book.getImageKey());
					if (StringUtils.isEmpty(imageName)) {
						bookImageView.setBackgroundResource(R.drawable.no_thumbnail_image);
						// This early return skips the type icon, badge, blur and caption updates
						// below. Those views keep what an earlier bind set.
						return;
					}
					// The extension is appended only if the name doesn't already end with it in
					// lower or upper case. For example, "ab12" with extension "jpg" becomes
					// "ab12.jpg".
					if (!imageName.endsWith(book.getExtension().toLowerCase()) && !imageName.endsWith(book.getExtension().toUpperCase()))
						imageName += "." + book.getExtension();

					// Covers are stored per book under the files path: <files
					// path><folderName>/<name>.<ext>, where the library saves them.
					String path = AppNavigator.getFilesPath(getContext())
							+ book.getFolderName() + File.separator;
					// The folder is created if absent before the cover is read from it.
					File dir = new File(path);
					if (!dir.exists())
						dir.mkdirs();
					String imagePath = path + imageName;
					// If the file can't be decoded, createFromPath gives null and the cover is
					// left without a background.
					Drawable drawable = Drawable.createFromPath(imagePath);
					bookImageView.setBackgroundDrawable(drawable);
				} else {
					Drawable drawable = Drawable.createFromPath(book.getLocalImagePath());
					bookImageView.setBackgroundDrawable(drawable);
				}
				// List mode uses the thumbnail badge art; detail mode, below, uses the larger one.
				newBookBadge.setImageResource(R.drawable.newbook_thumb);
				newBookBadge.setLayoutParams(listBadgeParams);
			}
		} else {
			// Same cover lookup as the list branch, with the detail frame and detail badge art.
			defaultFrameLayout.setLayoutParams(defaultFrameParams);
			if (book.isLocked()) {
				bookImageView.setBackgroundResource(R.drawable.lockimage_detail);
			} else if (preferenceStore.isServiceMode()) {
				String imageName = B2bApiClient.md5Hex(book.getImageKey());
				if (StringUtils.isEmpty(imageName)) {
					bookImageView.setBackgroundResource(R.drawable.no_thumbnail_image);
					return;
				}
				if (!imageName.endsWith(book.getExtension().toLowerCase()) && !imageName.endsWith(book.getExtension().toUpperCase()))
					imageName += "." + book.getExtension();

				String path = AppNavigator.getFilesPath(getContext())
						+ book.getFolderName() + File.separator;
				File dir = new File(path);
				if (!dir.exists())
					dir.mkdirs();
				String imagePath = path + imageName;
				Drawable drawable = Drawable.createFromPath(imagePath);
				bookImageView.setBackgroundDrawable(drawable);
			} else {
				Drawable drawable = Drawable.createFromPath(book.getLocalImagePath());
				bookImageView.setBackgroundDrawable(drawable);
			}
			newBookBadge.setImageResource(R.drawable.newbook_detail);
			newBookBadge.setLayoutParams(detailBadgeParams);
		}

		// update type icon
		typeImageView.setVisibility(View.VISIBLE);
		// Book type 2 shows the PDF icon and 3 the audio icon. Any other type hides the icon but
		// keeps its space.
		switch (book.getBookType()) {
		case 2:
			typeImageView.setImageResource(R.drawable.booktype_icon_pdf);
			break;
		case 3:
			typeImageView.setImageResource(R.drawable.booktype_icon_audio);
			break;
		default:
			typeImageView.setVisibility(View.INVISIBLE);
			break;
		}

		// update new icon
		if (showNewBadge && !book.isNewBadgeHidden()) {
			// The badge is visible only when the caller allows it and the book doesn't hide it.
			newBookBadge.setVisibility(View.VISIBLE);
		} else {
			newBookBadge.setVisibility(View.INVISIBLE);
		}

		// The blur overlay is reset to 80 by 100 pixels on every bind. The cast needs the
		// overlay's parent in the inflated layout to be a FrameLayout.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) blurImageView.getLayoutParams();
		params.width = 80;
		params.height = 100;
		blurImageView.setLayoutParams(params);

		// update secret title
		if (book.isLocked() && !isBookList) {
			// A locked book in detail mode shows its secret title over the cover, sized to the
			// scaled cover width.
			secretTitleTextView.setVisibility(View.VISIBLE);
			secretTitleTextView.setText(book.getSecretTitle());
			secretTitleTextView.setWidth(bookImageView.getScaledWidth());
		} else if (book.getImageKey().equals("")) {
			// With an empty image key, the caption shows the title at 7 sp. For a locked book in
			// list mode the caption is made visible, but its text is not changed.
			secretTitleTextView.setVisibility(View.VISIBLE);
			if (!book.isLocked())
				secretTitleTextView.setText(book.getTitle());
			secretTitleTextView.setTextSize(7);
			secretTitleTextView.setWidth(bookImageView.getScaledWidth());
		} else {
			// Books with a cover image get no caption.
			secretTitleTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Both size getters pass through to the inner scaled image view.
	 */
	public int getScaledHeight() {
		return bookImageView.getScaledHeight();
	}

	public int getScaledWidth() {
		return bookImageView.getScaledWidth();
	}

	/**
	 * INVISIBLE keeps the overlay's layout space when hidden.
	 */
	public void setBlurVisibility(boolean visible) {
		blurImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

}
