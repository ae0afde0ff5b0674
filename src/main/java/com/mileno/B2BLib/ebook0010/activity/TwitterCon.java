/*
 * Turns the shared title and info fields into a tweet-compose web address and hands it to whatever
 * app views such addresses. It then finishes at once, without ever showing a screen of its own.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mileno.B2BLib.ebook0010.common.DefaultValues;

/**
 * 트위터로 도서 공유: 호출한 화면이 DefaultValues 에 넣어 둔 제목(shareTitle)과 공유 정보(shareInfo)로
 * 트윗 작성 주소를 열고 닫는다.
 */
public class TwitterCon extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = DefaultValues.shareTitle + " " + DefaultValues.shareInfo;
		// Uri.encode escapes the joining space and any other special characters, so the text
		// arrives as one query value.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text)));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app can open the address, the error is only logged and the activity still
			// finishes.
			e.printStackTrace();
		}
		finish();
	}
}
