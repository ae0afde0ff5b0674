/*
 * Checks that OriginalImageActivity shows the image whose file path arrives in the IMAGE_PATH
 * extra, and that a ReScaledImageView built with an android:src attribute can be measured.
 */
package com.mileno.B2BLib.ebook0010.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.viewer.ReScaledImageView;

import java.io.File;

import libraryserver.LibraryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OriginalImageActivityTest {

	@Test
	public void showsTheImageGivenAsImagePath() {
		String path = new File(LibraryServer.DATA_DIR, "uploadFiles/covers/garden.png").getAbsolutePath();
		OriginalImageActivity activity = Robolectric.buildActivity(OriginalImageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OriginalImageActivity.class).putExtra("IMAGE_PATH", path)).setup().get();
		BitmapDrawable shown = (BitmapDrawable) ((android.widget.ImageView) activity.findViewById(R.id.imageView)).getDrawable();
		// The shown bitmap has the width of the same file decoded directly, so the activity shows
		// that file at its own size.
		assertEquals(BitmapFactory.decodeFile(path).getWidth(), shown.getBitmap().getWidth());
	}

	@Test
	public void reScaledImageViewInflatedWithASourceDrawableMeasures() {
		// The attributes a layout's <ReScaledImageView android:src="..."/> hands to the view's constructor.
		ReScaledImageView view = new ReScaledImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/lockimage_detail").build());
		// Measured at exactly 200 by 300, the view must take the given width of 200; this also
		// shows that measuring with a drawable set from the attribute completes.
		view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		assertEquals(200, view.getMeasuredWidth());
	}
}
