/*
 * Shows the image file whose path arrives in the IMAGE_PATH extra in a ZoomableImageView, and
 * releases that view when the activity is destroyed.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.widget.ZoomableImageView;

public class OriginalImageActivity extends BaseActivity {

	private ZoomableImageView imageView;
	private String imagePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_original_image);
		
		Intent intent = getIntent();
		
		imagePath = intent.getStringExtra("IMAGE_PATH");
		imageView = (ZoomableImageView) findViewById(R.id.imageView);

		// decodeFile returns null for a missing or unreadable path, and that null goes to
		// setBitmap unchanged.
		Bitmap bm = BitmapFactory.decodeFile(imagePath);
		imageView.setBitmap(bm);
		
	}
	
	@Override
	protected void onDestroy() {
		
		if (imageView != null) {
			imageView.release();
		}
		
		super.onDestroy();
	}
}
