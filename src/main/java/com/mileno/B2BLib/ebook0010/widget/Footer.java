/*
 * Inflates the footer layout into this frame and wires its two image buttons to
 * AppNavigator.openWebPage. The home button opens "main2" when BoolConstants.trueValue is true and
 * "main" otherwise, and the notice button opens "notice".
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.BoolConstants;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;

//フッターの独自クラス
public class Footer extends FrameLayout {
	private ImageView homeButton;
	private ImageView noticeButton;

	public Footer(Context context, AttributeSet attr) {
		super(context, attr);
		// initView runs from the constructor, so the buttons are wired as soon as the footer is
		// inflated from XML. The layout needs views with the ids home and notice, or findViewById
		// returns null and setOnClickListener throws.
		initView();
	}

	private void initView() {
		getContext().getResources();
		((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.widget_footer_new, this, true);

		//HOMEボタン
		homeButton = (ImageView) this.findViewById(R.id.home);
		this.homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				//フラグが立っている場合はmain2を、それ以外はmainを開く
				if (BoolConstants.trueValue) {
    				AppNavigator.openWebPage(Footer.this.getContext(), "main2", null);
    			}
    			else {
        			AppNavigator.openWebPage(Footer.this.getContext(), "main", null);
    			}
			}
		});

		//お知らせボタン
		noticeButton = (ImageView) this.findViewById(R.id.notice);
		this.noticeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
        		//noticeページを開く
    			AppNavigator.openWebPage(Footer.this.getContext(), "notice", null);
			}
		});

	}
}
