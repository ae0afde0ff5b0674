/*
 * Sends form-encoded requests through an AQuery instance to the e-book server's XML endpoints and
 * reports every outcome to the caller only as a message code on the Handler it passes in. Each
 * request method builds a parameter map, most of them starting with the auth key kept in
 * PreferenceStore, attaches the same header block, routes the URL through serverUrl and queues the
 * call. The callback then checks the HTTP status, parses result_code, and either maps errors
 * through sendErrorMessage or merges the payload with rows read from DbController. Device
 * registration is what saves the auth key, so the authenticated calls only report 10001 until it
 * has succeeded. The database is opened just before each batch of reads or writes and closed right
 * after, never held open between calls.
 */
package com.mileno.B2BLib.ebook0010.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import com.mileno.B2BLib.ebook0010.BoolConstants;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.model.CompanyInfo;
import com.mileno.B2BLib.ebook0010.model.DiaryEntry;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class B2bApiClient {
	private Activity activity = null;
	private com.androidquery.AQuery requestQueue = null;
	/**
	 * Holds the auth key, client code, device mode and logged-in user. The registration callbacks
	 * write these values, and every authenticated request reads the key before it builds its
	 * parameters.
	 */
	private PreferenceStore settings;
	/**
	 * Opened and closed around each short block of work inside the callbacks, so the same
	 * DbController is shared by requests whose replies may arrive in any order.
	 */
	private DbController database;
	
	public B2bApiClient(Activity activity){
		this.activity = activity;
		this.requestQueue = new com.androidquery.AQuery (activity);
		database = new DbController(activity);
		settings = new PreferenceStore(activity);
		// Timeout and agent are static AQuery settings, so they apply to every AQuery request in
		// the process, not only to this client's. The agent string reads the package version
		// through activity, which is why it is built after the field is assigned.
		com.androidquery.callback.AbstractAjaxCallback.setTimeout(15000);
		com.androidquery.callback.AbstractAjaxCallback.setAgent(this.getUserAgent());
	}
	
	public void doNothing(Handler handler, long user_id, String user_name, boolean sympathize, String comment){
	}

	/**
	 * The server setting: the system property ebook.server (e.g. http://127.0.0.1:8123), when set,
	 * replaces the scheme and host of url; else url is returned as it is.
	 */
	public static String serverUrl(String url) {
		// An unset or empty property leaves every endpoint URL unchanged.
		String server = System.getProperty("ebook.server");
		if (server == null || server.isEmpty()) {
			return url;
		}
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		return server.replaceAll("/+$", "") + (pathStart < 0 ? "" : url.substring(pathStart));
	}
	/* CP코드율 S*/
	public void requestCompanyInfo(final Handler handler) {
		// No parameters and no auth-key check, so the company list can be fetched before any
		// device is registered.
		Map<String, String> params = new HashMap<String, String>();
		AjaxCallback<XmlDom> request = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom response, AjaxStatus status) {
				Log.d("devtag", "getCompanyInfo[" + status.getCode() + "]"+ status.getMessage() + "]");
				
				// Any HTTP status other than 200 ends with message 10000, and the body is not
				// read.
				if(status.getCode() != 200){
					handler.sendEmptyMessage(10000); return;
				}
				
				try{
					
					// If the status is 200 but the reply did not parse into an XmlDom, this first
					// use throws and the outer catch reports 10008.
					Log.d("get_company_info.html", response.toString(4));
					
					//Service level error
					String sResultCode = response.text("result_code");
					String sResultMessage = response.tag("result_message").text();
		
					// convert to int the result code
					int nResultCode= 0;
					
					try{
						nResultCode = Integer.parseInt(sResultCode);
					}catch(NumberFormatException e){
						// Server's problem
						handler.sendEmptyMessage(10008);
						return;
					}
					
					if(nResultCode != 200) {
						// Result codes 400 and 404 are treated as an empty result and reported as
						// a plain 200, bypassing the error mapping. Every other non-200 code goes
						// through sendErrorMessage with the server's message.
						if(nResultCode == 400 || nResultCode == 404) { handler.sendEmptyMessage(200); return; }
						sendErrorMessage(handler, nResultCode, sResultMessage);
						return;
					}

					List<XmlDom> companies = response.tags("company_list");
					int i=0;
					ArrayList<CompanyInfo> cp_list = new ArrayList<CompanyInfo>();
					
					// Entries are handled in document order, and i counts only the companies that
					// are kept, so the stored table is cleared before the first kept entry.
					// Example: the entries [excluded, A, B] clear the table while processing the
					// excluded entry and again at A, then insert A and B. A reply with no
					// company_list elements leaves the table as it was.
					for(XmlDom entry:companies){
											
						database.open();
						
						CompanyInfo company = new CompanyInfo();
						
						String cp_code = entry.text("cp_code");
						String cp_name = entry.text("cp_name");
						String cp_logo = entry.text("cp_logo");
						String cp_loption = entry.text("cp_loption");
						
						// A missing cp_logo falls back to default.png. The other fields are stored
						// exactly as text() returned them.
						if(cp_logo == null) cp_logo = "default.png";
						
						company.setCode(cp_code);
						company.setName(cp_name);
						company.setLogo(cp_logo);
						company.setLoption(cp_loption);
		
						if(i==0){
							database.deleteCompanyInfo();
						}
						
						// The company whose name equals the literal on this line is never stored.
						// The check at the continue below also keeps it out of cp_list and out of
						// the per-company messages.
						if(!"예시상사".equals(company.getName())){
							database.insertCompany(company);
						}
						Log.d("devtag", "["+i+"]["+cp_code+"][" + cp_name + "][" + cp_logo + "][" +  cp_loption + "]");
					
						// A second CompanyInfo with the same values is what goes into cp_list and
						// the messages, so the handler never receives the object that was passed
						// to insertCompany.
						CompanyInfo company_data = new CompanyInfo();
		
						company_data.setCode(cp_code);
						company_data.setName(cp_name);
						company_data.setLogo(cp_logo);
						company_data.setLoption(cp_loption);
						
						if("예시상사".equals(company_data.getName())){
							// excluded company: no message is sent
							database.closeDatabase();
							continue;
						}
						else{
							cp_list.add(company_data);
							i++;
						}
						
						database.closeDatabase();
						
						// A 3389 message carrying that company is sent after each kept entry, so
						// the handler receives one per kept company before the closing 3388.
						if (cp_list.size() > 0) {
							Message m = Message.obtain(handler,
									3389, company_data);
							handler.sendMessage(m);
						} else {
							handler.sendEmptyMessage(3340);
						}
					}
					Log.d("devtag", "Send message[3388]");

					// Carries the whole kept list. It is empty when every entry was excluded or
					// the reply had none.
					handler.sendMessage(Message.obtain(handler, 3388, cp_list));
				}
				catch(Exception e){
					// Closes the database here too, because the failure may have been thrown while
					// it was open inside the loop.
					database.closeDatabase();
					handler.sendEmptyMessage(10008);
					return;
				}
			}
		};
		
		// Every request in this class uses the same 5000 ms expire value and the same header
		// block.
		request.expire(5000L);

		// HTTP Headers
		request.header("Accept", "text/html, application/xhtml+xml, */*");
		request.header("Accept-Language", "ko-KR");
		request.header("Content-Type", "application/x-www-form-urlencoded");
		request.header("Accept-Encoding", "gzip, deflate");
		request.header("Cache-Control", "no-cache");
	
		// Passing through serverUrl lets the ebook.server property redirect this endpoint.
		request.url(serverUrl("https://b2b.ebookservice.example/apps/get_company_info.html"));
		request.params(params);
		request.type(XmlDom.class);	
		
		requestQueue.ajax(request);
	}
	/* CP코드율 E*/
	
	/* 유효 서재율 S*/
	public void requestBookInfoList(final Handler handler, int page_number, int page_amount) {
		// Without a stored auth key nothing is queued, and the handler gets 10001 straight away.
		if(settings.hasAuthKey() == false) {
			handler.sendEmptyMessage(10001);
			return;
		}
		
		String sAuthKey = settings.getAuthKey();		
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("auth_key", sAuthKey);
		params.put("page_number", Integer.toString(page_number));
		// A page_amount of 0 asks for 1000 entries per page. Any other value, including a negative
		// one, is sent as given.
		if(page_amount == 0) { 
			params.put("page_amount", "1000");
		}
		else {
			params.put("page_amount", Integer.toString(page_amount));
		}
		
		AjaxCallback<XmlDom> request = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom response, AjaxStatus status) {
				
				Log.d("devtag", "getBookInfoAllList[" + status.getCode() + "]"+ status.getMessage() + "]");
				if(status.getCode() != 200){
					handler.sendEmptyMessage(10000); return;
				}
			
				try{
					Log.d("get_book_info_all_list.html", response.toString(4));
					
					//Service level error
					String sResultCode = response.text("result_code");
					String sResultMessage = response.tag("result_message").text();
		
					// convert to int the result code
					int nResultCode = 0;
					
					try{
						nResultCode = Integer.parseInt(sResultCode);
					}catch(NumberFormatException e){
						// Server's problem
						handler.sendEmptyMessage(10008);
						return;
					}
					
					if(nResultCode != 200) {
						// As in the company call, 400 and 404 become an empty 200 result. Here the
						// branch falls through to the end of the try instead of returning.
						if (nResultCode == 400 || nResultCode == 404) { handler.sendEmptyMessage(200); }
						else { sendErrorMessage(handler, nResultCode, sResultMessage); }
					}
					else{
						List<XmlDom> array_book_info = response.tags("book_info_all");					
						database.open();						
						// All locally stored books are loaded once, and the database is closed
						// before the loop, so server entries are matched in memory rather than
						// with one query each.
						ArrayList<Book> stored_books = database.getAllBooks();
						database.closeDatabase();
						ArrayList<Book> books = new ArrayList<Book>();
						for(XmlDom entry : array_book_info) {
								
							String bookIdStr = entry.text("book_id");
							// If the expire_date element is missing, child() yields nothing to
							// call text() on, and the outer catch reports 10008 for the whole
							// reply.
							String bookExpireDateStr = entry.child("expire_date").text(); 
							// An absent or empty expire date is replaced by the fixed 9999-12-31
							// string, so every returned book carries a date string.
							if(bookExpireDateStr == null || bookExpireDateStr.equals("")) bookExpireDateStr = "9999-12-31 23:59:59.0";					
							Log.d("devtag", "expire_date : " + bookExpireDateStr);
							
							// 우선 메모리데이터에서 일치하는거를 찾는다.
							Book bookToFind = new Book();
							try{
								// A non-numeric book_id aborts the whole reply with 10008, not
								// just this entry. The probe Book has only its id set, so indexOf
								// finds a stored book only when Book.equals matches it on that id.
								bookToFind.setId(Long.parseLong(bookIdStr));
							}catch(NumberFormatException e){
								handler.sendEmptyMessage(10008);
								return;
							}
			
							int index_in_stored_books = stored_books.indexOf(bookToFind);
						
							
							// Books the server lists but the device does not store are skipped.
							// The list sent with 500 holds the stored Book objects themselves,
							// each updated in place with its expire date.
							if (index_in_stored_books == -1) {
								continue;
							}
							
							Book bookInfo  = stored_books.get(index_in_stored_books);
							
							// 추가 정보 세팅
							bookInfo.setExpireDate(bookExpireDateStr);
							books.add(bookInfo);
						}
						if (books.size() > 0) {
							Message m = Message.obtain(handler,
									500, books);
							handler.sendMessage(m);
						} else {
							// When no entry matched, 200 is sent with no payload.
							handler.sendEmptyMessage(200);
						}
					}
				}
				
				catch(Exception e){
					handler.sendEmptyMessage(10008);
					return;
				}
			}
		};
		
		request.expire(5000L);
		// HTTP Headers
		request.header("Accept", "text/html, application/xhtml+xml, */*");
		request.header("Accept-Language", "ko-KR");
		request.header("Content-Type", "application/x-www-form-urlencoded");
		request.header("Accept-Encoding", "gzip, deflate");
		request.header("Cache-Control", "no-cache");
		
		
		request.url(serverUrl("https://b2b.ebookservice.example/apps/get_book_info_all_list.html"));
		request.params(params);
		request.type(XmlDom.class);	
		
		requestQueue.ajax(request);
		
	}

	/* 유효 서재율 E*/
	
	
	
	
	/* 하단 공용 부분 S*/

	/*
	 MD5암호화 하는 과정에서 사용되는 함수인데, 보이는 그대로임
	 */
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	/*
	 USERAGENT 긁어올때 도우미해주는 친구, 안드로이드 대표 이름만 긁어옴
	 */
	public String getOsName(){
		return "Andorid";
	}
	
	/*
	 USERAGENT 긁어올때 도우미해주는 친구, 뷰어 대표 이름만 긁어옴
	 */
	public String getAppName(){
		return "SampleBooks E-Book viewer for Android";
	}
	
	/**
	 * Maps a server result code to a handler code. 400, 401, 402, 403, 404, 500 and 999 each gain
	 * 10000 (401 becomes 10401), 9011 to 9014 pass through unchanged, and anything else becomes
	 * 11000. The server's result_message travels as msg.obj. A 401 also switches device mode off
	 * in settings before the message goes out.
	 */
	private void sendErrorMessage(Handler handler, int nResultCode, String sResultMessage) {
		int nErrorCode =  11000;
		
		switch(nResultCode) {
		case 400 :
			nErrorCode = 10400;
			break;
		case 401:
			nErrorCode = 10401;
			settings.setDeviceMode(false);
			break;
		case 402:
			nErrorCode = 10402;
			break;
		case 403:
			nErrorCode = 10403;
			break;
		case 404:
			nErrorCode = 10404;
			break;
		case 500:
			nErrorCode = 10500;
			break;
		case 999:
			nErrorCode = 10999;
			break;
		case 9011:
			nErrorCode = 9011;
			break;
		case 9012:
			nErrorCode = 9012;
			break;
		case 9013:
			nErrorCode = 9013;
			break;
		case 9014:
			nErrorCode = 9014;
			break;
		default:
			nErrorCode = 11000;
			break;
		}
		
		Message m = Message.obtain(handler, nErrorCode, sResultMessage);
		handler.sendMessage(m);
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 uppercase hex
	 * digits. If MD5 is unavailable, it returns an empty string.
	 */
	public static String md5Hex(String text) {
		byte[] defaultBytes = text.getBytes();
		String hexDigest = "";

		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(defaultBytes);
			hexDigest = toHex(algorithm.digest());
		} catch (NoSuchAlgorithmException nsae) {
		}
		return hexDigest;
	}
	
	/**
	 * Masking before the shift matters because b widens to a signed int. For byte -89 (0xA7), b &
	 * 0xf0 is 0xA0, which shifts to 10 ('A') rather than a negative index, and b & 0x0f is 7, so
	 * the pair written is "A7". The output is always twice the input length.
	 */
	public static String toHex(byte[] buf) {
		StringBuilder sb = new StringBuilder(buf.length * 2);

		for (byte b : buf) {
			sb.append(HEX_DIGITS[(b & 0xf0) >> 4]);
			sb.append(HEX_DIGITS[(b & 0x0f)]);
		}
		return sb.toString();
	}
	
	/**
	 * Joins the OS name, app name and package versionName with commas and no spaces. For example,
	 * version 1.2.0 puts 1.2.0 after the second comma. The constructor installs this string as the
	 * agent for all requests.
	 */
	public String getUserAgent(){
		String osName = getOsName();
		String viewerName = getAppName();
		
		return osName +","+viewerName+","+getAppVersion();
	}
	
	
	/**
	 * Falls back to 0.0.0 when the package manager cannot find this app's own package.
	 */
	public String getAppVersion() {
		try {
			return this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0 ).versionName;
		}
		catch(PackageManager.NameNotFoundException e){
			return "0.0.0";
		}	
	}
	

	/**
	 * Uses the same MD5 hex as md5Hex, but lowercased. A null input or a missing algorithm gives
	 * an empty string.
	 */
	public String hashDeviceId(String deviceId) {
		if(deviceId != null) {

			byte[] defaultBytes = deviceId.getBytes();
			
			try{
				MessageDigest algorithm = MessageDigest.getInstance("MD5");
				algorithm.reset();
				algorithm.update(defaultBytes);
				byte[] messageDigest = algorithm.digest();
				
				return toHex(messageDigest).toLowerCase();
			}
			catch(NoSuchAlgorithmException e) {}
		}
		
		return "";
	}
	
	public static String getModel()
	{
		return Build.MODEL;
	}
	
	
	public String getOsVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	
	
	/**
	 * Sends the auth key together with viewer version, OS name and version, and model. A 200
	 * result delivers 700 with the server message as obj, and other codes go through
	 * sendErrorMessage. On success the stored auth key is left as it was.
	 */
	public void revokeDevice(final Handler handler) {
		if(settings.hasAuthKey() == false) {
			handler.sendEmptyMessage(10001); 
			return;
		}
		
		String sAuthKey = settings.getAuthKey();
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("auth_key", sAuthKey);
		params.put("viewer_version", getAppVersion());
		params.put("os_name", getOsName());
		params.put("os_version", getOsVersion());
		params.put("model_name", getModel());
		
		AjaxCallback<XmlDom> request = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom response, AjaxStatus status) 
			{
				if(status.getCode() != 200) { 
					handler.sendEmptyMessage(10000);
					return; 
				}

				String sResultCode = response.text("result_code");
				String sResultMessage = response.tag("result_message").text();
	
				// convert to int the result code
				int nResultCode = 0;
				
				try
				{
					nResultCode = Integer.parseInt(sResultCode);
				}
				catch(NumberFormatException e)
				{
					// Server's problem
					handler.sendEmptyMessage(10008);
					return;
				}
				
				// HTTP failure gives 10000 and an unreadable result_code gives 10008, as in the
				// other calls. This callback has no 400/404 special case, so those codes reach
				// sendErrorMessage.
				if(nResultCode == 200) 
				{
					Message m = Message.obtain(handler, 700, sResultMessage);
					handler.sendMessage(m);
				}
				else 
				{
					sendErrorMessage(handler, nResultCode, sResultMessage);
				}
			}
		};
	
		request.expire(5000L);
		
		// HTTP Headers
		request.header("Accept", "text/html, application/xhtml+xml, */*");
		request.header("Accept-Language", "ko-KR");
		request.header("Content-Type", "application/x-www-form-urlencoded");
		request.header("Accept-Encoding", "gzip, deflate");
		request.header("Cache-Control", "no-cache");
		
		// Request
		request.url(serverUrl("https://b2b.ebookservice.example/apps/revoke_device.html"));
		request.params(params);
		request.type(XmlDom.class);
			

		// The dialog is handed to requestQueue.progress before ajax, so AQuery attaches it to this
		// request and shows it while it runs. The user can cancel it with a touch outside or the
		// back key.
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setInverseBackgroundForced(false);
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setTitle("기기해지...");

		requestQueue.progress(progressDialog);
		requestQueue.ajax(request);
		
		
	}
	
	
	/* 가장 먼저 기기등록부터. */
	public void registerDevice(final Handler handler, String user_id, String password, String ClientCode) {
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("user_id", user_id);
		params.put("user_pw", password);
		// device_id is the lowercase MD5 hex of the user_id argument.
		params.put("device_id", this.hashDeviceId(user_id));
		params.put("client_code", ClientCode);
		
		AjaxCallback<XmlDom> request = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom response, AjaxStatus status) {
				                
				if(status.getCode() != 200){
					handler.sendEmptyMessage(10000); return;
				}
				
					//Service level error
					String sResultCode = response.text("result_code");
					String sResultMessage = response.tag("result_message").text();
		
					// convert to int the result code
					int nResultCode = 0;
					
					try{
						nResultCode = Integer.parseInt(sResultCode);
					}catch(NumberFormatException e){
						// Server's problem
						handler.sendEmptyMessage(10008);
						return;
					}
					
					if(nResultCode == 200){
					
						// obtain auth key
						String sAuthKey = response.tag("auth_key").text();
						
						// A 200 result without a non-empty auth_key is reported as 10003, and
						// nothing is saved.
						if(sAuthKey == null || sAuthKey.equals("")) {
							handler.sendEmptyMessage(10003);
							return;
						}
						else {
							String sClientCode = null;
							// With BoolConstants.trueValue set, the client code returned by the
							// server overwrites the stored one, and the register_device2 endpoint
							// is chosen below.
							if(BoolConstants.trueValue){
								sClientCode = response.tag("client_code").text();
								settings.setClientCode(sClientCode);
							}
	
							// Auth key, device mode on, user id 1 and the given user_id as user
							// name are all written before message 100 is sent. The handler
							// therefore sees the saved values when it handles 100.
							settings.setAuthKey(sAuthKey);
							settings.setDeviceMode(true);
							settings.setLoginedUserId(1L);
							settings.setLoginedUserName(user_id);
							
							handler.sendEmptyMessage(100);
						}
					}
					else{
						sendErrorMessage(handler, nResultCode, sResultMessage);
					}
			}
		};
		
		request.expire(5000L);

		// HTTP Headers
		request.header("Accept", "text/html, application/xhtml+xml, */*");
		request.header("Accept-Language", "ko-KR");
		request.header("Content-Type", "application/x-www-form-urlencoded");
		request.header("Accept-Encoding", "gzip, deflate");
		request.header("Cache-Control", "no-cache");
		
		// This branch must stay in step with the one at 580: register_device2 is the endpoint
		// whose reply is read for client_code.
		if(BoolConstants.trueValue){
			request.url(serverUrl("https://b2b.ebookservice.example/apps/register_device2.html"));
			request.params(params);
			request.type(XmlDom.class);	
		}
		else{
			request.url(serverUrl("https://b2b.ebookservice.example/apps/register_device.html"));
			request.params(params);
			request.type(XmlDom.class);	
		}

		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setInverseBackgroundForced(false);
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setTitle("기기등록...");

		requestQueue.progress(progressDialog);
		requestQueue.ajax(request);
	
	}
	
	/* 핸드폰인증 기기등록 */
	public void registerDeviceWithMobile(final Handler handler, String user_id, String password, String ClientCode, String cellphone){
		// Registers like registerDevice but adds the mobile field and always uses
		// register_device.html. On success it saves the client code, auth key and user, but,
		// unlike registerDevice, leaves device mode unchanged.
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("user_id", user_id);
		params.put("user_pw", password);
		params.put("device_id", this.hashDeviceId(user_id));
		params.put("client_code", ClientCode);
		params.put("mobile", cellphone);
		
		AjaxCallback<XmlDom> request = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom response, AjaxStatus status) {
				                
				if(status.getCode() != 200){
					handler.sendEmptyMessage(10000); return;
				}
				
					//Service level error
					String sResultCode = response.text("result_code");
					String sResultMessage = response.tag("result_message").text();
		
					// convert to int the result code
					int nResultCode = 0;
					
					try{
						nResultCode = Integer.parseInt(sResultCode);
					}catch(NumberFormatException e){
						// Server's problem
						handler.sendEmptyMessage(10008);
						return;
					}
					
					if(nResultCode == 200){
					
						// obtain auth key
						String sAuthKey = response.tag("auth_key").text();
						
						if(sAuthKey == null || sAuthKey.equals("")) {
							handler.sendEmptyMessage(10003);
							return;
						}
						else {
							String sClientCode = null;
							sClientCode = response.tag("client_code").text(); 

							settings.setClientCode(sClientCode);	
							settings.setAuthKey(sAuthKey);
							settings.setLoginedUserId(1L);
							settings.setLoginedUserName(user_id);
							
							// 100 is sent only after every setting above has been written; a 200
							// result without an auth key gives 10003 instead.
							handler.sendEmptyMessage(100);
						}
					}
					else{
						sendErrorMessage(handler, nResultCode, sResultMessage);
					}
										
			}
		};
		
		request.expire(5000L);

		// HTTP Headers
		request.header("Accept", "text/html, application/xhtml+xml, */*");
		request.header("Accept-Language", "ko-KR");
		request.header("Content-Type", "application/x-www-form-urlencoded");
		request.header("Accept-Encoding", "gzip, deflate");
		request.header("Cache-Control", "no-cache");
		
		
			request.url(serverUrl("https://b2b.ebookservice.example/apps/register_device.html"));
			request.params(params);
			request.type(XmlDom.class);	

		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setInverseBackgroundForced(false);
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setTitle("기기등록...");

		requestQueue.progress(progressDialog);
		requestQueue.ajax(request);
		
	}
	
	public void removeBookDiary(Handler handler, DiaryEntry diaryEntry, Book book, boolean sync){
		// sync인 경우 결과를 handler로 보내지 않고, 성공 시 로컬 다이어리를 삭제한다.
		if(settings.hasAuthKey() == false){
			handler.sendEmptyMessage(10001); return;
		}
		
		// The handler, sync flag and entry are copied into finals so the anonymous callback can
		// capture them.
		final Handler latest_handler = handler;
		String sAuthKey = settings.getAuthKey();
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("auth_key", sAuthKey);
		params.put("book_id", Long.toString(book.getId()));
		params.put("book_detail_id", book.getDetailId());
		params.put("diary_id", diaryEntry.getDiaryKey());
		// diary_type is sent here as the raw integer, whereas setBookDiary sends its name.
		params.put("diary_type", Integer.toString(diaryEntry.getDiaryType()));		
		final boolean local_sync_from_back_server = sync;
		final DiaryEntry selected_entry = diaryEntry;
		AjaxCallback<XmlDom> request = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom response, AjaxStatus status) {
				Message m;
				if(status.getCode() != 200){
					// In sync mode failures are silent. Otherwise 1 means failure and 0 means
					// success, and neither carries a payload.
					if(local_sync_from_back_server){ return; }
					m = Message.obtain(latest_handler, 1);
					latest_handler.sendMessage(m);
					return;
				}
				
				Log.d("remove_book_diary", response.toString(4));
				
				//Service level error
				String sResultCode = response.text("result_code");
				String sResultMessage = response.tag("result_message").text();
				int nResultCode = 0;
				
				// An unreadable result_code only prints a stack trace, so even in non-sync mode
				// the handler receives no message for this request.
				try{
					nResultCode = Integer.parseInt(sResultCode);
				}catch(NumberFormatException e){
					// Server's problem

					e.printStackTrace();
					return;
				}
				// Only a confirmed 200 deletes the local diary row. A row whose remote delete
				// failed stays in the database.
				if(local_sync_from_back_server){
					if(nResultCode == 200) {
						database.open();
						database.deleteDiary(selected_entry.getDiaryKey());
						database.closeDatabase();
					}
					return;
				}
				
				if(nResultCode == 200){
					m = Message.obtain(latest_handler, 0);
				}
				else{
					m = Message.obtain(latest_handler, 1);
					
				}
				latest_handler.sendMessage(m);				
			}
		};
		
		request.expire(5000L);

		// HTTP Headers
		request.header("Accept", "text/html, application/xhtml+xml, */*");
		request.header("Accept-Language", "ko-KR");
		request.header("Content-Type", "application/x-www-form-urlencoded");
		request.header("Accept-Encoding", "gzip, deflate");
		request.header("Cache-Control", "no-cache");
	
		request.url(serverUrl("https://b2b.ebookservice.example/apps/remove_book_diary"));
		request.params(params);
		request.type(XmlDom.class);	
		
		requestQueue.ajax(request);
		
	}
	
	public void setBookDiary(Handler handler, DiaryEntry diaryEntry, Book book, boolean update, boolean sync){
		// 생성과 수정은 같은 api를 사용한다.
		if(settings.hasAuthKey() == false){			
			handler.sendEmptyMessage(10001); 
			return;
		}
		
		final Handler latest_handler = handler;
		String sAuthKey = settings.getAuthKey();
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("auth_key", sAuthKey);
		params.put("book_id", Long.toString(book.getId()));
		params.put("book_detail_id", book.getDetailId());
		params.put("diary_id", diaryEntry.getDiaryKey());
		
		// Types 0 to 3 are sent as note, sympathy, memo and highlight. Any other value is sent as
		// all.
		switch(diaryEntry.getDiaryType()) { 
		case 0 : params.put("diary_type", "note"); break;
		case 1 : params.put("diary_type", "sympathy"); break;
		case 2 : params.put("diary_type", "memo"); break;
		case 3 : params.put("diary_type", "highlight"); break;
		default : params.put("diary_type", "all"); break;
		}		
		params.put("quotation", diaryEntry.getText());				// 메인데이터
		params.put("draft", diaryEntry.getText());
		params.put("create_date", diaryEntry.getCreateDate());		// 신규저장시 일시
		// Adding update_date only when update is true is the only difference between creating and
		// editing a diary in the request.
		if (update)
			params.put("update_date", diaryEntry.getUpdateDate());	// 수정시 일시
	
		// sync인 경우 결과를 handler로 보내지 않는다.
		final boolean local_sync_from_back_server = sync;
		final DiaryEntry selected_entry = diaryEntry;
		AjaxCallback<XmlDom> request = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom response, AjaxStatus status) {
				Message m;
				if(status.getCode() != 200){
					if(local_sync_from_back_server){ return; }
					m = Message.obtain(latest_handler, 1);
					latest_handler.sendMessage(m);
					return;
				}
				
				Log.d("set_book_diary", response.toString(4));
				//Service level error
				String sResultCode = response.text("result_code");
				String sResultMessage = response.tag("result_message").text();
				int nResultCode = 0;
				// As in removeBookDiary, an unreadable result_code sends nothing, even when the
				// caller is waiting on the handler.
				try{
					nResultCode = Integer.parseInt(sResultCode);
				}catch(NumberFormatException e){
					// Server's problem
					e.printStackTrace();
					return;
				}
				
				if(local_sync_from_back_server){
					if(nResultCode == 200){
						// On a confirmed sync the entry's sync state is set to 0 and its row is
						// rewritten. Any other result leaves the stored row unchanged.
						selected_entry.setSyncState(0);
						database.open();
						database.updateDiary(selected_entry);
						database.closeDatabase();					
					}
					return;
				}
				
				if(nResultCode == 200){
					m = Message.obtain(latest_handler, 0);
				}
				else{
					m = Message.obtain(latest_handler, 1);
				}
				latest_handler.sendMessage(m);
			}
		};

		request.expire(5000L);
		
		// HTTP Headers
		request.header("Accept", "text/html, application/xhtml+xml, */*");
		request.header("Accept-Language", "ko-KR");
		request.header("Content-Type", "application/x-www-form-urlencoded");
		request.header("Accept-Encoding", "gzip, deflate");
		request.header("Cache-Control", "no-cache");
	
		request.url(serverUrl("https://b2b.ebookservice.example/apps/set_book_diary"));
		request.params(params);
		request.type(XmlDom.class);	
		
		requestQueue.ajax(request);
	}
	
	/**
	 * Sent without a handler and without an auth-key check. The callback parses result_code but
	 * does not act on it, so the caller never learns the outcome.
	 */
	public void setBookmark(Bookmark bookmark){
		String sAuthKey = settings.getAuthKey();
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("auth_key", 			sAuthKey);
		params.put("book_id",			String.valueOf(bookmark.getBookId()));
		params.put("book_detail_id",	String.valueOf(bookmark.getBookDetailId()));
		params.put("bookmark_id",		bookmark.getBookmarkId());
		params.put("filename",			bookmark.getFilename());
		params.put("bookmark_date",		bookmark.getBookmarkDate());
		params.put("local_position",	String.valueOf(bookmark.getLocalPosition()));
		params.put("global_position",	String.valueOf(bookmark.getGlobalPosition()));
		// auth_key는 로그에 남기지 않는다.
		Map<String, String> loggedParams = new HashMap<String, String>(params);
		loggedParams.remove("auth_key");
		Log.d("tester", loggedParams.toString());
		AjaxCallback<XmlDom> request = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom response, AjaxStatus status) {
				
				if(status.getCode() != 200) {
					Log.d("set_bookmark.html", "Communication Fail.");
					return;
				}
				
				String sResultCode = response.text("result_code");
				String sResultMessage = response.tag("result_message").text();
				int nResultCode = 0; 
				
				try { 
					nResultCode = Integer.parseInt(sResultCode); 
				}
				catch(NumberFormatException e){
					return;
				}
			}
		};		

		request.expire(5000L);
		
		// HTTP Header
		request.header("Accept", "text/html, application/xhtml+xml, */*");
		request.header("Accept-Language", "ko-KR");
		request.header("Content-Type", "application/x-www-form-urlencoded");
		request.header("Accept-Encoding", "gzip, deflate");
		request.header("Cache-Control", "no-cache");
		
		request.url(serverUrl("https://b2b.ebookservice.example/apps/set_bookmark.html"));
		request.params(params);
		request.type(XmlDom.class);
		
		requestQueue.ajax(request);
	}
	
	
	/**
	 * Each entry becomes its own request. Sync type 1 removes the server copy, and any other type
	 * creates or updates it. Both run in sync mode, so their results only touch the local
	 * database. The book is loaded for each entry to supply its id and detail id.
	 */
	public void syncBookDiaries(Handler handler, ArrayList<DiaryEntry> diary_data) {

		for (DiaryEntry entry : diary_data) {
			if(entry.getSyncType() == 1){	// SYNCTYPE = DELETE일경우
				database.open();
				Book book = database.findBookById(entry.getBookId());
				database.closeDatabase();
				removeBookDiary(handler, entry, book, true);
			}
			else{
				database.open();				
				Book book = database.findBookById(entry.getBookId());
				database.closeDatabase();				
				setBookDiary(handler, entry, book, true, true);
			}
		}		
		// Sent as soon as all the requests are queued, before any reply arrives, so it says
		// nothing about how they ended.
		Message m = Message.obtain(handler, 100);		// 몇개의 DIARY에 대해서 성공한 것은 미구현.
    	handler.sendMessage(m);
	}

	
	public void setReadingBookInfo(Book selected){

		// Without an auth key this returns quietly; there is no handler to notify.
		if(settings.hasAuthKey() == false) {
			return;
		}	
		
		String sAuthKey = settings.getAuthKey();
		
		Map<String, String> params = new HashMap<String, String>();
		float global_pos=0;
		params.put("auth_key", sAuthKey);
		params.put("book_id", Long.toString(selected.getId()));
		params.put("filename", selected.getFilename());
		params.put("last_reading_date", selected.getLastReadingDate());
		// Positions are kept locally as fractions and sent as percents: a local position of 0.425
		// goes out as 42.5. requestReadingBookList divides by 100 on the way back.
		params.put("local_position", Float.toString(selected.getLocalPosition()* 100.0f));
		
		global_pos = selected.getGlobalPosition();
		
		params.put("global_position", Float.toString(global_pos * (100.0f)));
		params.put("reading_time", Long.toString(selected.getReadingTime()));
		params.put("model_name", getModel());
		
		AjaxCallback<XmlDom> request = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom response, AjaxStatus status) {		// 아무것도 안한다. 무음동작이다.
				if(status.getCode() != 200) {
					Log.d("set_reading_book_info.html", "Communication Fail.");
					return;
				}
				
				String sResultCode = response.text("result_code");
				String sResultMessage = response.tag("result_message").text();

				int nResultCode = 0;
				try {
					nResultCode = Integer.parseInt(sResultCode);
				}
				catch(NumberFormatException e) {
					return;
				}
			}
		};
		
		request.expire(5000L);
		
		// HTTP Headers
		request.header("Accept", "text/html, application/xhtml+xml, */*");
		request.header("Accept-Language", "ko-KR");
		request.header("Content-Type", "application/x-www-form-urlencoded");
		request.header("Accept-Encoding", "gzip, deflate");
		request.header("Cache-Control", "no-cache");
		
		request.url(serverUrl("https://b2b.ebookservice.example/apps/set_reading_book_info.html"));
		request.params(params);
		request.type(XmlDom.class);	

		requestQueue.ajax(request);
	}
	
	public void requestBookDiaries(final Handler handler, ArrayList<Book> books) {
		if(settings.hasAuthKey() == false) {
			handler.sendEmptyMessage(10001);
			return;
		}

		// One request per book, each asking only for notes. Every reply whose result_code parses,
		// and every HTTP failure, sends its own 200 message, so the handler can receive one 200
		// per book.
		for (Book book : books) {			
			String sAuthKey = settings.getAuthKey();
			Map<String, String> params = new HashMap<String, String>();
			params.put("auth_key", sAuthKey);
			params.put("book_id", Long.toString(book.getId()));
			params.put("book_detail_id", book.getDetailId());
			params.put("diary_type","note");
			
			AjaxCallback<XmlDom> request = new AjaxCallback<XmlDom>() {
				@Override
				public void callback(String url, XmlDom entries, AjaxStatus status){
					
					if(status.getCode() == 200){
						Log.d("get_book_diary", entries.toString(4));
						//1. result_code 추출
						String sResultCode = entries.text("result_code");
						String sResultMessage = entries.tag("result_message").text();
						
						// convert to int the result code
						int nResultCode = 0;
						
						try{
							nResultCode = Integer.parseInt(sResultCode);
						}catch(NumberFormatException e){
							e.printStackTrace();
							return;
						}
						
						// 2. note 추출
						List<XmlDom> subEntries = entries.tags("note");
						// Notes are stored only when result_code is 200. Otherwise the reply is
						// ignored, apart from the 200 message.
						if(nResultCode== 200){
							for(XmlDom noteEntry : subEntries){
								// 이 기기에 없는 노트는 로컬 일기로 저장한다.
								database.open();
								// A note already present locally under the same diary_id is left
								// untouched, so server-side changes to existing notes are not
								// copied in.
								if(database.findDiaryById(noteEntry.text("diary_id")) == null){
									DiaryEntry diary = new DiaryEntry();
									diary.setDiaryId(noteEntry.text("diary_id"));
									diary.setBookId(book.getId());
									diary.setBookTitle(book.getTitle());
									diary.setContents(noteEntry.text("draft"));
									diary.setCreatedTime(noteEntry.text("create_date"));
									// A missing or empty update_date falls back to the creation
									// time. The group key is derived from the creation time with
									// DiaryEntry.GROUP_FORMAT, so notes created at the same time
									// group together.
									diary.setUpdatedTime(StringUtils.isEmpty(noteEntry.text("update_date")) ? diary.getCreatedTime() : noteEntry.text("update_date"));
									diary.setGroupKey(DateUtil.formatWith(DiaryEntry.GROUP_FORMAT, diary.getCreatedTime()));
									database.insertDiary(diary);
								}
								database.closeDatabase();
							}
						}
						Message m = Message.obtain(handler, 200);
						handler.sendMessage(m);
					}
					else{
						Message m = Message.obtain(handler, 200);
						handler.sendMessage(m);
					}
				}
			};
	
			request.expire(5000L);
	
			// HTTP Headers
			request.header("Accept", "text/html, application/xhtml+xml, */*");
			request.header("Accept-Language", "ko-KR");
			request.header("Content-Type", "application/x-www-form-urlencoded");
			request.header("Accept-Encoding", "gzip, deflate");
			request.header("Cache-Control", "no-cache");
		
			// AQuery streams an XML reply into a temp file named after the URL: one URL per book keeps the replies apart.
			request.url(serverUrl("https://b2b.ebookservice.example/apps/get_book_diary?book_id=" + book.getId()));
			request.params(params);
			request.type(XmlDom.class);	
			
	
			requestQueue.ajax(request);
		}
	}
	
	/**
	 * Pages the server's reading progress and copies it into the matching locally stored books.
	 * Matched books are sent with 100; an empty match, or a 400 or 404 result, is sent as 200.
	 */
	public void requestReadingBookList(final Handler handler, int page_number, int page_amount) {
	
		if(settings.hasAuthKey() == false) {
			handler.sendEmptyMessage(10001);
			return;
		}
		
		String sAuthKey = settings.getAuthKey();		
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("auth_key", sAuthKey);
		params.put("page_number", Integer.toString(page_number));
		if(page_amount == 0) 
			params.put("page_amount", "1000");
		else {
			params.put("page_amount", Integer.toString(page_amount));
		}
		
		AjaxCallback<XmlDom> request = new AjaxCallback<XmlDom>() {
			@Override
			public void callback(String url, XmlDom response, AjaxStatus status) {
				
				if(status.getCode() != 200){
					handler.sendEmptyMessage(10000); return;
				}
				
				try{
					Log.d("get_reading_book_info_list.html", response.toString(4));
					
					//Service level error
					String sResultCode = response.text("result_code");
					String sResultMessage = response.tag("result_message").text();
		
					// convert to int the result code
					int nResultCode = 0;
					
					try{
						nResultCode = Integer.parseInt(sResultCode);
					}catch(NumberFormatException e){
						// Server's problem
						handler.sendEmptyMessage(10008);
						return;
					}
					
					if(nResultCode != 200) 
					{
						// 400 and 404 count as an empty result and are sent as 200; other non-200
						// codes are mapped by sendErrorMessage.
						if(nResultCode == 400 || nResultCode == 404) handler.sendEmptyMessage(200);
						else sendErrorMessage(handler, nResultCode, sResultMessage);
						return;
					}
							
					List<XmlDom> readingInfos = response.tags("reading_book_info");
					
					// obtain memory-data
					
					database.open();
					
					// Stored books are loaded once so each server entry is matched in memory.
					ArrayList<Book> stored_books = database.getAllBooks();
					
					database.closeDatabase();
					
					ArrayList<Book> books = new ArrayList<Book>();
					
					for(XmlDom entry : readingInfos) {
						
						String b_pId = entry.text("book_id");//디테일아이디아닌 아이디로 일단 갖고옴.
						String b_dId = entry.text("book_detail_id");
						String bookTypeStr = entry.text("book_type");
						
						if(bookTypeStr.equalsIgnoreCase("all") ||
						   bookTypeStr.equalsIgnoreCase("epub") ||
				   		   bookTypeStr.equalsIgnoreCase("epub2") ||
				   		   bookTypeStr.equalsIgnoreCase("epub3") ||
				   		   bookTypeStr.equalsIgnoreCase("comic") ||
				   		   bookTypeStr.equalsIgnoreCase("pdf") ||
				   		   bookTypeStr.equalsIgnoreCase("audio")) 
				   		{					
						}
						else if(bookTypeStr.equalsIgnoreCase("apps")) {
						}
						
						String filename = entry.child("filename").text();
						String sReadingTime = entry.child("reading_time").text();
						
						// Empty reading_time and position strings default to "0". A missing child
						// element throws instead, and the outer catch ends the whole reply with
						// 10008.
						if(sReadingTime.length() == 0) sReadingTime = "0";
						
						String lastReadingDate = entry.child("last_reading_date").text();
						String sLocalPosition = entry.child("local_position").text();
						
						if(sLocalPosition.length() == 0) sLocalPosition = "0";
						
						float fLocalPosition = 0;
						
						try {
							fLocalPosition = Float.parseFloat(sLocalPosition);
						} 
						catch(NumberFormatException e)
						{
							System.out.println("예외 발생");
							// An unparsable position or book_id skips only this entry; the rest of
							// the reply is still processed.
							continue;
						}
						
						// The server sends positions as percents. A local_position of 42.5 becomes
						// 0.425, the reverse of what setReadingBookInfo sends.
						fLocalPosition = fLocalPosition / 100f;
						
						String sGlobalPosition = entry.child("global_position").text();		// 단위는 %임.
						
						if(sGlobalPosition.length() == 0) sGlobalPosition = "0";
						
						float fGlobalPosition = 0;
						
						try {
							fGlobalPosition = Float.parseFloat(sGlobalPosition);
						} 
						catch(NumberFormatException e)
						{
							System.out.println("예외 발생");
							continue;
						}
						
						fGlobalPosition = fGlobalPosition / 100f;
						
						Book book = new Book();
						
						try
						{	
							book.setId(Long.parseLong(b_pId));
						}
						catch(NumberFormatException e)
						{
							System.out.println("예외 발생");
							continue;	
						}
						
						// stored_book에서 select함.
						
						int index_in_stored_books = stored_books.indexOf(book);
						
						if (index_in_stored_books == -1)	// NOT_FOUND
						{ 
							continue;							
						}
						
						// The stored Book is modified in place with the server's detail id, file
						// name, positions, last reading date and reading time. A non-numeric
						// reading_time is not caught here and ends the reply with 10008 through
						// the outer catch.
						Book storedBook  = stored_books.get(index_in_stored_books);
						
						storedBook.setDetailId(b_dId);
						storedBook.setFilename(filename);
						storedBook.setLocalPosition(fLocalPosition);
						storedBook.setGlobalPosition(fGlobalPosition);
						storedBook.setLastReadingDate(lastReadingDate);
						storedBook.setReadingTime(Long.parseLong(sReadingTime));
						
						books.add(storedBook);
					}

					// Only books found locally are sent. Server entries for books not on this
					// device are silently dropped.
					if (books.size() > 0) {
						Message m = Message.obtain(handler,
								100, books);
						handler.sendMessage(m);
					} else {
						handler.sendEmptyMessage(200);
					}
				}
				catch(Exception e){
					handler.sendEmptyMessage(10008);
					return;
				}
			}
		};
		
		request.expire(5000L);

		// HTTP Headers
		request.header("Accept", "text/html, application/xhtml+xml, */*");
		request.header("Accept-Language", "ko-KR");
		request.header("Content-Type", "application/x-www-form-urlencoded");
		request.header("Accept-Encoding", "gzip, deflate");
		request.header("Cache-Control", "no-cache");
	
		request.url(serverUrl("https://b2b.ebookservice.example/apps/get_reading_book_info_list.html"));
		request.params(params);
		request.type(XmlDom.class);	
		
		requestQueue.ajax(request);
		
	}
	/* 하단 공용 부분 E*/
}
