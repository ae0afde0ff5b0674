/*
 * Launches an external reader app for a book. openViewer gets an Activity from an Activity or
 * Fragment controller, then branches on the book's vendor code to build a deep link or intent URI
 * from the user name, auth key, book id or DRM info. If the launch fails, it opens that app's
 * store page, except in the first branch, which posts a download URL to the handler. encrypt and
 * toHex turn values into hex AES ciphertext for two of the links. openBookApp opens a library app
 * by code with the same store fallback.
 */
package com.mileno.B2BLib.ebook0010;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ViewerLauncher {
	
	/**
	 * Example: {0x0A, (byte)0xFF} gives "0aff". The & 0xff stops sign extension, so -1 yields "ff"
	 * rather than "ffffffff", and the leading "0" plus the last two characters pads single digits.
	 * Null or empty input returns null, not "".
	 */
	public static String toHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return null;
        // Sized for exactly two hex characters per byte.
        StringBuffer buf = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            String s = "0" + Integer.toHexString(bytes[i] & 0xff);
            buf.append(s.substring(s.length() - 2));
        }
        return buf.toString();
    }
	
	/**
	 * Encrypts the input's default-charset bytes with AES under a fixed key, using the provider's
	 * default mode and padding for the bare name, then hex-encodes the result. A null input throws
	 * inside the try and ends as "".
	 */
	public static String encrypt(String input) {
	       // The key bytes come from the literal via the default charset; if their length is not
	       // 16, 24 or 32, init throws and the method returns "".
	       SecretKeySpec skeySpec = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES");
	       Cipher cipher;
	       try {
	           cipher = Cipher.getInstance("AES");
	           cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	           return toHex(cipher.doFinal(input.getBytes()));
	       } catch (NoSuchAlgorithmException e) {
	           System.out.println("NoSuchAlgorithmException occured");
	       } catch (Throwable e) {
	           // 그 밖의 오류는 빈 문자열로 처리한다
	       }
	       // Reached after either catch, so callers get an empty string rather than an exception.
	       return "";
	 }

	/**
	 * controller must be an Activity or a Fragment; anything else fails the cast with
	 * ClassCastException. The handler is used only by the first vendor branch.
	 */
	public static void openViewer(Object controller, Handler handler, Book book, boolean isLogin){
		
		Activity activity = null;
		int sdkVersion = Build.VERSION.SDK_INT;
		if(controller instanceof Activity){
			activity = (Activity) controller;
		}else{
			Fragment fragment = (Fragment) controller;
			// Below this API level, activity stays null.
			if(sdkVersion >=Build.VERSION_CODES.HONEYCOMB)
				activity = fragment.getActivity();
		}
		
		// Created on each call to read the saved login name and auth key.
		PreferenceStore pStore = new PreferenceStore(activity);

		String deviceName = B2bApiClient.getModel();
		// Codes are compared ignoring case, and getVendorCode() must not return null. A code that
		// matches no branch launches nothing.
		if(book.getVendorCode().equalsIgnoreCase("YESB")){

			String drminfo = book.getDrmInfo();
			try{
				String deepLink;
				// 태블릿 기기는 패드용 앱으로 연결한다
				if(deviceName.equalsIgnoreCase("SHV-E140") || deviceName.equalsIgnoreCase("SHW-M380W")){
					// Only the two model names checked above get the pad scheme; every other
					// device gets the phone scheme.
					deepLink = "seoullibpad://viewer?userid=" + AppNavigator.encodeBase64(pStore.getLoginedUserName()) + "&drminfo=" + AppNavigator.encodeBase64(drminfo);
				}else{
					deepLink = "seoullibphone://viewer?userid=" + AppNavigator.encodeBase64(pStore.getLoginedUserName()) + "&drminfo=" + AppNavigator.encodeBase64(drminfo);
				}
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
				// When no installed app handles the scheme, startActivity throws
				// ActivityNotFoundException and control goes to the catch.
				activity.startActivity(intent);
			}catch(Exception e){
				// Posts what=600 with an APK download URL as obj, the pad URL for the two tablet
				// models and the phone URL otherwise; the handler's owner decides what to show.
				handler.sendMessage(Message.obtain(handler, 600, !deviceName.equalsIgnoreCase("SHV-E140") && !deviceName.equalsIgnoreCase("SHW-M380W") ? "https://elib.seoul.go.kr/download/seoullib_20121031.apk" : "https://elib.seoul.go.kr/download/seoullib_pad_20121031.apk"));
			}
			
		//교보 라이브러리 	
		}else if(book.getVendorCode().equalsIgnoreCase("KYOB")){
			try{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("kyobolibraryt3://")));
			}catch(Exception e){
				String PackageName = "com.kyobo.ebook.b2b.phone.type3";
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PackageName)));
			}
//		dsan book 	
		}else if(book.getVendorCode().equalsIgnoreCase("DSAN")){
			try{
			
				String splitnum = book.getDrmInfo();
				String calltime = "" + System.currentTimeMillis();
				// Book id and DRM info each pass through encrypt; if encryption fails, the link
				// still launches with empty values. calltime is the current time in milliseconds
				// as a decimal string.
				String deepLink = "bookcubeshelf://mylib?book_num=" + encrypt("" + book.getBookId()) + "&split_num=" + encrypt(splitnum) + "&library_id=krp00064&calltime=" +calltime;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
				activity.startActivity(intent);
			}catch(Exception e){
				
				//com.infraware.ePubviewer
					String PackageName = "com.infraware.ePubviewer";
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PackageName)));
			}
		
		}else if(book.getVendorCode().equalsIgnoreCase("WOOR")||book.getVendorCode().equalsIgnoreCase("BTP") || book.getVendorCode().equalsIgnoreCase("BARO")){
			try{
				
				String splitnum = book.getDrmInfo();
				String calltime = "" + System.currentTimeMillis();
				// Built the same way as the previous branch under a different scheme, and shared
				// by three vendor codes.
				String deepLink = "epyrusmylib://main?book_num=" + encrypt("" + book.getBookId()) + "&split_num=" + encrypt(splitnum) + "&library_id=krp00064&calltime=" +calltime;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
				activity.startActivity(intent);
			}catch(Exception e){
					String PackageName = "com.bms.xdfplus";
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PackageName)));
			}	
		
		}else if(book.getVendorCode().equalsIgnoreCase("KDMT")){
			try{
				
				// Auth key, book id and user name are concatenated without URL encoding.
				String ebookdata = "com.kdmt.dbook://download/?mode=read&auth_key="+pStore.getAuthKey()+"&book_id="+book.getBookId()+"&info_url=http://b2b.readingrak.com/apps/get_reading_book_info_list.html&save_url=http://b2b.readingrak.com/apps/set_reading_book_info.html&user_id="+pStore.getLoginedUserName()+"&online=Y";
						
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ebookdata + "&rturi=anyangebook://")));
				
			}catch(Exception e){
				String PackageName = "air.com.kdmt.dmookviewer7";
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PackageName)));
			}	
		}else if(book.getVendorCode().equalsIgnoreCase("SDGL")){
			
			try{
			String callPlayform = "https://app.soluwin.co.kr/playforwards/y2bmbookviewer?mode=read&auth_key="+pStore.getAuthKey()+"&book_id="+book.getBookId()+"&info_url=http://b2b.readingrak.com/apps/get_reading_book_info_list.html&save_url=http://b2b.readingrak.com/apps/set_reading_book_info.html&user_id="+pStore.getLoginedUserName()+"&rturi=anyangebook://";

			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(callPlayform)));
			}catch(Exception e){
				String url = "https://play.google.com/store/apps/details?id=kr.co.soluwin.y2bmbookviewer";
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			
		}else if(book.getVendorCode().equalsIgnoreCase("NURI")){
			try {
				Log.i("viewer", book.getDrmInfo());
				if(sdkVersion <= 4.2){
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(book.getDrmInfo())));
				}else{
					// The DRM info is parsed as an intent: URI. Clearing the component means the
					// parsed intent is resolved by its action, data and categories, not by an
					// exact target class.
					Intent intent = Intent.parseUri(book.getDrmInfo(), Intent.URI_INTENT_SCHEME);					
					intent.setComponent(null);
					// setSelector exists only from this API level.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						intent.setSelector(null);
					}
					activity.startActivity(intent);
				}	
			}catch (Exception e){
				String PackageName = "com.nurimedia.nuribookrail";
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PackageName)));
			}
			
		}else if(book.getVendorCode().equalsIgnoreCase("ALDI")){
			
			try{
				// URI_INTENT_SCHEME parsing turns the scheme, action, category and package inside
				// the fragment into fields of the Intent.
				String url = "intent://view?user_id="+pStore.getLoginedUserName()+"&user_pw="+pStore.getLoginedUserName()+
						"&goods_id="+book.getBookId()+"&site_code=anyangsi"+
						"#Intent;scheme=aladinelibrary;"+
						"action=android.intent.action.VIEW;"+
						"category=android.intent.category.BROWSABLE;"+
						"package=kr.co.aladin.elibrary;"+
						"end;";

				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);					
				activity.startActivity(intent);
			}
			catch (Exception e){
				String PackageName = "kr.co.aladin.elibrary";
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PackageName)));

			}
		}	
	}
	/**
	 * Same controller rules as openViewer, but getActivity is called at every API level. libraryId
	 * must not be null.
	 */
	public static void openBookApp(Object controller,String libraryId){
		Activity activity = null;
		if(controller instanceof Activity){
			activity = (Activity) controller;
		}else{
			Fragment fragment = (Fragment) controller;
			activity = fragment.getActivity();
		}
		if(libraryId.equalsIgnoreCase("KYOB")){
			try{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("kyobolibrary://")));
			}catch(Exception e){
				String PackageName = "com.kyobobook.b2b.phone.startup";
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PackageName)));
			}
		}else if(libraryId.equalsIgnoreCase("FXLI")){
			try{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("bookcubeshelf://")));
			}catch(Exception e){
				
					String PackageName = "com.bookcube.bookplayer";
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PackageName)));
			}
		
		}else if(libraryId.equalsIgnoreCase("OPMS")){
			try{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mekia://")));
			}catch(Exception e){
				String PackageName = "org.mekia.android.ui";
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PackageName)));
			}
		}else if(libraryId.equalsIgnoreCase("NURI")){
			try{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("nuriapp://nuri?service=bookrail")));
			}catch(Exception e){
				String PackageName = "com.nurimedia";
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PackageName)));
			}
		}else{
			try{
				// Any code not matched above falls through to this default app.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("epyrusmylib://main?")));
			}catch(Exception e){
				String PackageName = "com.bmsoft.xdfplus";
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PackageName)));
			}
		}

	}
}
