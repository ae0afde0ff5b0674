/*
 * Draws one bitmap at its own pixel size and resizes its layout params to match. setImage frees
 * the previous bitmap, decodes a resource through BitmapUtils bounded by the thumbnail or detail
 * maximum read from dimen resources, then setScaledImageLayoutParams sizes the view. If decoding
 * gave nothing, a placeholder drawable at 90% of the maximum is used instead. onDraw paints the
 * bitmap at the origin, and the bitmap is recycled on detach.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.common.BitmapUtils;

/**
 * サムネイル・詳細画像の最大サイズに合わせてスケールした画像を表示するView
 */
public class ScaledImageView extends View {

	private int detailWidth;
	private int detailHeight;
	private int thumbnailWidth;
	private int thumbnailHeight;
	/**
	 * Size applied to the layout params by the last setImage call; it stays 0 until then.
	 */
	private int scaledWidth;
	private int scaledHeight;
	private Bitmap bitmap;

	public ScaledImageView(Context context, AttributeSet attr) {
		super(context, attr);
		initDimens();
	}

	private int pickHeight(boolean thumbnail) {
		//最大高さをサムネ、詳細の画像の高さによって最適化
		return (thumbnail ? thumbnailHeight : detailHeight);
	}

	private int pickWidth(boolean thumbnail) {
		//最大幅をサムネ、詳細の画像の幅によって最適化
		return (thumbnail ? thumbnailWidth : detailWidth);
	}

	private void initDimens() {
		Resources res = getResources();

		bitmap = null;
		//dimenリソースを参照して最大値を設定
		this.detailWidth = res.getDimensionPixelSize(R.dimen.detail_image_width);
		this.detailHeight = res.getDimensionPixelSize(R.dimen.detail_image_height);
		this.thumbnailWidth = res.getDimensionPixelSize(R.dimen.thumbnail_width);
		this.thumbnailHeight = res.getDimensionPixelSize(R.dimen.thumbnail_height);
	}

	/**
	 * Viewに読み込ませる画像を最適サイズに調整
	 * @param thumbnail
	 */
	private void setScaledImageLayoutParams(boolean thumbnail) {

		//サムネイルレイアウト・詳細画像レイアウトの設定
		if (bitmap != null && bitmap.getWidth() > 0) {
			// A decoded bitmap sets the view size directly, so the view matches whatever size
			// BitmapUtils produced.
			scaledWidth = bitmap.getWidth();
			scaledHeight = bitmap.getHeight();
		} else {
			//画像が読み込めなかった場合は代替画像を表示
			scaledWidth = (int) (pickWidth(thumbnail) * 0.9);
			scaledHeight = (int) (pickHeight(thumbnail) * 0.9);

			// The fallback size is 90% of the maximum; a 200x300 px thumbnail maximum gives
			// 180x270, and the placeholder is requested at that size.
			bitmap = BitmapUtils.decodeScaledBitmap(getResources(),
					R.drawable.no_thumbnail_image, scaledWidth, scaledHeight);
		}

		// Dereferences the layout params, so setImage needs the view to already have them, as it
		// does when inflated inside a parent layout.
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = scaledWidth;
		params.height = scaledHeight;
		setLayoutParams(params);
	}

	/**
	 * 画像の配置リソース開放
	 */
	public void recycleBitmap() {
		if (bitmap != null) {
			// The bitmap is nulled after recycle, so onDraw and any repeat call skip it.
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * スケール後の高さを取得
	 * @return
	 */
	public int getScaledHeight() {
		return scaledHeight;
	}

	/**
	 * スケール後の幅を取得
	 * @return
	 */
	public int getScaledWidth() {
		return scaledWidth;
	}

	@Override
	protected void onDetachedFromWindow() {
		recycleBitmap();

		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		//その画像を描写
		canvas.drawBitmap(bitmap, 0, 0, null);
	}

	/**
	 * 画像を読み込み最大サイズに調整
	 * @param resid
	 * @param thumbnail
	 */
	public void setImage(final int resid, boolean thumbnail) {
		// The old bitmap is recycled first so that its memory is freed before the new decode.
		recycleBitmap();

		bitmap = BitmapUtils.decodeScaledBitmap(getResources(), resid,
				pickWidth(thumbnail), pickHeight(thumbnail));
		setScaledImageLayoutParams(thumbnail);
	}
}
