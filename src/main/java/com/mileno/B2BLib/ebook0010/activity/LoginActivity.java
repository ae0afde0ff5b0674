/*
 * Signs a user in either from a link URI carried by the launching intent or from the id/password
 * form, then passes the credentials to B2bApiClient. The client's results come back as Message
 * codes on messageHandler. Those codes open the main web page, sync the local company table
 * against a server list and refill the spinner, or become dialog ids for onCreateDialog. The
 * spinner choice sets the shared selectedCompany and the second field's hint and input type, which
 * the login click then reads. In the branch that resolves a company from the database, the click
 * also fetches that company's logo into a Logo folder under the files path.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.BoolConstants;
import com.mileno.B2BLib.ebook0010.common.AppNavigator;
import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.model.CompanyInfo;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity {

	/**
	 * Static so the login click can read the spinner's last choice; it is assigned only in
	 * onItemSelected.
	 */
	protected static String selectedCompany;

	private ArrayList<String> companyNames;
	private ArrayList<CompanyInfo> companies;

	private EditText idInput;
	private EditText passwordInput;
	private Button loginButton;

	private PreferenceStore userSession;
	private DbController companyDb;
	private Context context;
	/**
	 * Reassigned on each login in the database branch; a new thread replaces the reference without
	 * stopping an earlier one.
	 */
	LogoDownloader logoDownloader;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_new);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Kept so the anonymous listeners and LogoDownloader, which are not the activity itself,
		// can pass it to getFilesPath.
		context = this;
		companyDb = new DbController(this);
		companies = new ArrayList<CompanyInfo>();
		userSession = new PreferenceStore(this);
		loginButton = (Button) findViewById(R.id.button_login);

		LinearLayout ll = (LinearLayout) findViewById(R.id.pw_layout);


		idInput = (EditText) findViewById(R.id.edittext_id);
		passwordInput = (EditText) findViewById(R.id.edittext_password);
		idInput.setSingleLine();
		passwordInput.setSingleLine();

		// Enter on the id field moves focus to the password field, and returning true consumes the
		// key event.
		idInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_UP)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					passwordInput.requestFocus();
					return true;
				}
				return false;
			}
		});

		// Enter on the password field submits exactly as tapping the login button does.
		passwordInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_UP)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					loginButton.performClick();
					return true;
				}
				return false;
			}
		});

		// Tapping anywhere on the background hides the keyboard for both fields.
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_all);
		layout.setOnClickListener(new RelativeLayout.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppNavigator.hideKeyboard(LoginActivity.this, idInput);
				AppNavigator.hideKeyboard(LoginActivity.this, passwordInput);
			}
		}
		);

		B2bApiClient b2bApiClient = new B2bApiClient(this);
		// A non-null data URI carries the user's id, name and client code, which skip the form and
		// go straight to device registration.
		Uri uri = getIntent().getData();
		try {
			if (uri != null) {


				String userId = uri.getQueryParameter("id");
				String userName = uri.getQueryParameter("name");
				String clientCode = uri.getQueryParameter("client_code");

				// For client code Y00001, a seven-character id starting with a digit gets a
				// leading zero, e.g. 1234567 becomes 01234567; ids of other lengths or starting
				// with a letter pass unchanged.
				if ("Y00001".equals(clientCode) && userId != null && userId.length() == 7) {
					if (Pattern.matches("[0-9]", userId.substring(0, 1))) {
						userId = "0" + userId;
					}
				}

				String fromApp = uri.getQueryParameter("from");

				// An absent from parameter counts as N, so only an explicit Y in any case takes
				// the registerDeviceWithMobile path.
				if (fromApp == null) {
					fromApp = "N";
				}

				Log.i("AppLog1", "1UserID[" + userId + "] UserName[" + userName + "]Code[" + clientCode + "][" + fromApp + "]");

				// In service mode the server decides the outcome asynchronously through
				// messageHandler; otherwise only one fixed id/name pair is accepted locally, and
				// anything else shows the login-failure dialog.
				if (userSession.isServiceMode()) {

					if (fromApp.equalsIgnoreCase("Y")) {
						Log.i("AppLog1", " registerDevice2 Call");
						b2bApiClient.registerDeviceWithMobile(messageHandler, userId, userName, clientCode, fromApp);
						
					} else {
						b2bApiClient.registerDevice(messageHandler, userId, userName, clientCode);
					}
				} else {
					if ("namo".equals(userId) && "namo".equals(userName)) {
						userSession.setLoginedUserId(1);
						userSession.setLoginedUserName(userId);
						goToMainScreen();
					} else {
						showDialog(0);
						// Returning here skips setupLoginButton and the spinner setup below, so
						// neither gets its listener.
						return;
					}
				}
			}
		} catch (Exception e) {
			// Any exception while reading the URI or starting registration is recorded and logged,
			// and setup then continues as if no link had been given.
			crashlytics.recordException(e);
			Log.i("AppLog", "Error Not Vaild BookID[" + uri + "][" + e + "]");
		}

		setupLoginButton();

		Spinner spinner = (Spinner) findViewById(R.id.spinner1);

		// BoolConstants.trueValue picks the source: the server request refills the spinner later
		// through message 3388, while the other branch fills it at once.
		if(BoolConstants.trueValue)
		{
			b2bApiClient.requestCompanyInfo(messageHandler);
		}
		else
		{
			populateCompanySpinner();
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				AppNavigator.hideKeyboard(LoginActivity.this, idInput);
				AppNavigator.hideKeyboard(LoginActivity.this, passwordInput);
				
				// This flag chooses between database-driven company selection and a single
				// built-in entry named after the app.
				Boolean boolValue = BoolConstants.falseValue;

				if (boolValue) {
					selectedCompany = parent.getItemAtPosition(position).toString();
				} else {
					selectedCompany = getString(R.string.app_name);
				}

				companies = new ArrayList<CompanyInfo>();
				companyNames = new ArrayList<String>();

				if(boolValue) {
					companyDb.open();
					companies = companyDb.getAllCompanies();
					companyDb.closeDatabase();

					for (CompanyInfo compInfo : companies) {
						if (selectedCompany.equalsIgnoreCase(compInfo.getName())) {
							// Login type 2 makes the second field a masked password; any other
							// type turns it into a plain name field.
							if (compInfo.getLoginType().equalsIgnoreCase("2")) {
								passwordInput.setHint(getString(R.string.password));
								passwordInput	.setInputType(android.text.InputType.TYPE_CLASS_TEXT
										|  android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
							} else {

								passwordInput.setHint(getString(R.string.name));
								passwordInput	.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
							}
						}
					}
				} else {
					// Without database companies, BoolConstants.defaultValue alone decides whether
					// the second field is a masked password or a plain name.
					if(BoolConstants.defaultValue)
					{
						passwordInput.setHint(getString(R.string.password));
						passwordInput	.setInputType(android.text.InputType.TYPE_CLASS_TEXT
								|  android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
					else
					{
						passwordInput.setHint(getString(R.string.name));
						passwordInput	.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Built before the switch so every id except 1 shares the title and an OK button that only
		// dismisses; the framework calls onCreateDialog once per id and reuses that dialog on
		// later showDialog calls.
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
				R.string.app_name).setPositiveButton(R.string.confirm, null)
				.create();

		// Ids 0 and 1 come from this activity, 0 for a local login failure and 1 for the back-key
		// exit prompt; the others arrive as result codes through messageHandler's default branch.
		switch (id) {
		case 0:
			alertDialog.setMessage(getText(R.string.message_login_fail));
			return alertDialog;
		case 1:
			// Yes finishes the activity, and No just dismisses the dialog, leaving the login
			// screen open.
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.message_confirm_finish)
					.setPositiveButton(R.string.yes,
							new Dialog.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).setNegativeButton(R.string.no, null).create();
			return dialog;
		case 10000:
			alertDialog.setMessage(getText(R.string.message_communication_fail));
			return alertDialog;
		case 10500:
			alertDialog.setMessage(getText(R.string.message_internal_server_error));
			return alertDialog;	
		case 10400:
			alertDialog.setMessage(getText(R.string.message_login_fail));
			return alertDialog;				
		case 10401: 
			alertDialog.setMessage(getText(R.string.message_login_fail));
			return alertDialog;
		case 10402:
			alertDialog.setMessage(getText(R.string.message_device_id_error));
			return alertDialog;	
		case 10403:
			alertDialog.setMessage(getText(R.string.message_device_full_error));
			return alertDialog;	
		case 9011:
			alertDialog.setMessage("\ud68c\uc6d0\ub2d8\uc740 \ud734\ud559 \uc0c1\ud0dc\uc785\ub2c8\ub2e4.\\n\ud734\ud559\uc0dd\uc740 \uc774\uc6a9\ud558\uc2e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
			return alertDialog;
		case 9012:
			alertDialog.setMessage("\ud68c\uc6d0\ub2d8\uc740 \ubbf8 \ub4f1\ub85d \uc0c1\ud0dc\uc785\ub2c8\ub2e4.\n\ubbf8\ub4f1\ub85d\uc0dd\uc740 \uc774\uc6a9\ud558\uc2e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
			return alertDialog;
		case 9013:
			alertDialog.setMessage("\ud68c\uc6d0\ub2d8\uc740 \uc7ac\uc801 \uc0c1\ud0dc\uc785\ub2c8\ub2e4.\\n\uc7ac\uc801\uc0dd\uc740 \uc774\uc6a9\ud558\uc2e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
			return alertDialog;
		case 9014:
			alertDialog.setMessage("\ud68c\uc6d0\ub2d8\uc740 \uc878\uc5c5\uc0dd\uc785\ub2c8\ub2e4.\\n\uc878\uc5c5\uc0dd\uc740 \uc774\uc6a9\ud558\uc2e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
			return alertDialog;	
		case 10999:
			alertDialog.setMessage("\ucd5c\ucd08 1\ud68c PC\uc0c1\uc5d0\uc11c \ub3c4\uc11c\uad00 \ub85c\uadf8\uc778 \ud6c4 \uc774\uc6a9\ubc14\ub78d\ub2c8\ub2e4.");
			return alertDialog;	
		// Any code without its own case, including new ones, falls back to the unknown-error
		// message.
		default:
			alertDialog.setMessage(getText(R.string.message_unknown_error));
			return alertDialog;
		}
	}

	private void setupLoginButton() {
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppNavigator.hideKeyboard(LoginActivity.this, idInput);
				AppNavigator.hideKeyboard(LoginActivity.this, passwordInput);
				
				String userId = idInput.getText().toString();
				String password = passwordInput.getText().toString(); 
				// The typed id is attached to crash reports before any check, so later failures
				// carry it.
				crashlytics.setUserId(userId);

				// The saved companies are re-read on every click, so the lookup below sees the
				// rows written by the latest sync.
				companies = new ArrayList<CompanyInfo>();
				companyDb.open();
				ArrayList<CompanyInfo> savedCompanies = companyDb.getAllCompanies();
				companyDb.closeDatabase();
				
				String companyName = LoginActivity.selectedCompany;
				
				// The database branch runs only when companies are stored and
				// BoolConstants.falseValue is set; otherwise the fixed domain below is used.
				if (savedCompanies.size() > 0 && BoolConstants.falseValue) {
					String domain = null;
					String logoimg = null;
					// If several rows share the selected name, the last match supplies both the
					// domain and the logo name.
					for (int i = 0; i < savedCompanies.size(); i++) {
						if (savedCompanies.get(i).getName().toString()
								.equals(companyName)) {
							domain = savedCompanies.get(i).getDomain()
									.toString();
							userSession.setClientCode(domain);
							logoimg = savedCompanies.get(i).getLogoFileName().toString();
						}
					}

					// For this domain, ids shorter than eight characters are zero-padded on the
					// left, except the literal test01; e.g. 12345 gives len 3 and becomes
					// 00012345.
					if (domain.equalsIgnoreCase("ypbooks")) {
						if (userId.length() < 8) {
							if (!userId.equalsIgnoreCase("test01")) {
								int len = 8 - userId.length();
								String addStr = "";
								for (int k = 0; k < len; k++) {
									addStr = "0" + addStr;
								}
								addStr = addStr + userId;
								userId = addStr;
								Log.i("DebugLog", userId);
							}
						}
					}

					userSession.setUserLogoName(logoimg);

					// Same three-way outcome as the link login, but using the typed password in
					// place of the name.
					if (userSession.isServiceMode()) {
						new B2bApiClient(LoginActivity.this).registerDevice(messageHandler, userId,
								password, domain);
					} else if ("namo".equals(userId)
							&& "namo".equals(password)) {
						userSession.setLoginedUserId(1);
						userSession.setLoginedUserName(userId);
						goToMainScreen();
					} else {
						showDialog(0);
						return;
					}
					
					// Two downloads of the logo start here: downloadLogo through AQuery, which
					// skips an existing file, and LogoDownloader below, which always writes
					// fileName.
					downloadLogo(userSession.getClientCode()); 
					 
					String webPath = B2bApiClient.serverUrl("http://b2b.ebooks.example/uploadFiles/client/")+userSession.getUserLogoName();
					final String filesPath = AppNavigator
							.getFilesPath(context) + "Logo"
							+ File.separator;
					
					 File dir = new File(filesPath);
					 if (!dir.exists()) {		 		
						 	dir.mkdirs();
				    	}
				    	
					String fileName = filesPath + userSession.getUserLogoName();
					Log.d("AppLog", "LOGO File Name : "+fileName);
					 
					logoDownloader = new LogoDownloader(webPath, fileName);
					logoDownloader.start(); 
					 
				} else {

					// Outside the database branch the client code is always this fixed domain,
					// saved before registration.
					String domain = "pantos";

					userSession.setClientCode(domain);

					if (userSession.isServiceMode()) {
						new B2bApiClient(LoginActivity.this).registerDevice(messageHandler, userId,
								password, domain);
					} else if ("namo".equals(userId)
							&& "namo".equals(password)) {
						userSession.setLoginedUserId(1);
						userSession.setLoginedUserName(userId);
						goToMainScreen();
					} else {
						showDialog(0);
						return;
					}
				}
			}

		});

		// Runs once during setup, after the click listener is set; LinkMovementMethod makes the
		// links in the HTML string tappable.
		TextView loginInfo = (TextView) findViewById(R.id.login_info);
		
		loginInfo.setText(Html
				.fromHtml(getString(R.string.message_htmlinfo)));
		loginInfo.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Bound to the main thread's looper, so its handling can touch views; B2bApiClient posts its
	 * results here keyed by what.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Code 100 means registration succeeded.
			case 100:
				goToMainScreen();
				break;
			case 3388:
				// 3388 carries the server's company list. Local rows not found in it by indexOf,
				// and so by CompanyInfo's equals, are deleted; matching rows are overwritten with
				// the server's data under the local id. Server entries that have no local row are
				// not inserted here.
				ArrayList<CompanyInfo> fromServerCompanies = (ArrayList) msg.obj;
				Log.d("AppLog", "Comany Result Return~~[" + msg.obj + "]["
						+ companies.size() + "]");
				if (fromServerCompanies != null
						&& fromServerCompanies.size() > 0) {
					try {
						companyDb.open();
						companies.clear();
						companies.addAll(companyDb.queryCompanies(null, null,
								null, null, null, null));
						Log.i("DebugLog", companies.size() + "");

						for (CompanyInfo compInfo : companies) {
							long deletedComp = compInfo.getId();
							int companyIndex = -1;
							companyIndex = fromServerCompanies.indexOf(compInfo);
							if (companyIndex == -1) { // 해당 회원사가 아니면
								companyDb.deleteCompany(deletedComp);
							} else {
								/** 동일 한것들 데이터 업데이트 */
								CompanyInfo serverCompany = fromServerCompanies
										.get(companyIndex);
								serverCompany.setId(compInfo.getId());
								companyDb.updateCompany(serverCompany);
							}

						}

					} finally {
						// The finally closes the database even if a delete or update throws.
						companyDb.closeDatabase();
					}
				}

				Log.d("AppLog", "Comany Result Return~~[" + msg.obj + "]["
						+ companies.size() + "]");
				// The spinner is refilled even when the server list was null or empty, in which
				// case the local table is left untouched.
				populateCompanySpinner();
				break;
			case 3389:
				// 회원사 목록을 DB에서 다시 읽는다
				companies = new ArrayList<CompanyInfo>();
				// Unlike 3388, this reloads only the in-memory list and leaves the spinner adapter
				// as it was.
				companyNames = new ArrayList<String>();
				companyDb.open();
				companies = companyDb.getAllCompanies();
				companyDb.closeDatabase();
				break;
			// 3340 is acknowledged with no action, so it never reaches the dialog fallback.
			case 3340:
				break;
			default:
				// Every other code is used directly as a dialog id in onCreateDialog.
				LoginActivity.this.showDialog(msg.what);
				break;
			}
		}
	};

	private void populateCompanySpinner() {
		Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		companies = new ArrayList<CompanyInfo>();
		companyNames = new ArrayList<String>();
		ArrayAdapter<String> companyAdapter = null;

		// In the database branch the first entry is a fixed placeholder string and one specific
		// company name is skipped; if no companies are stored, the spinner keeps its previous
		// adapter.
		if(BoolConstants.falseValue) {
			companyDb.open();
			companies = companyDb.getAllCompanies();
			companyDb.closeDatabase();

			if (companies.size() > 0) {
				companyNames.add("\ud68c\uc6d0\uc0ac\ub97c \uc120\ud0dd\ud558\uc138\uc694.");
				for (CompanyInfo compInfo : companies) {
					Log.i("AppLog", "Company Name : " + compInfo.getName());
					if (compInfo.getName().equalsIgnoreCase("\ubc94\ud55c\ud310\ud1a0\uc2a4"))
						continue;
					companyNames.add(compInfo.getName());
				}

				companyAdapter = new ArrayAdapter<String>(LoginActivity.this,
						R.layout.spinner_item, companyNames);
				companyAdapter.setDropDownViewResource(
						android.R.layout.simple_spinner_dropdown_item);

				spinner.setAdapter(companyAdapter);
		  }
		}
		else
		{
			// Otherwise the spinner holds only the app name, matching the selectedCompany that
			// onItemSelected sets in this mode.
			companyNames.add(getString(R.string.app_name));
			companyAdapter = new ArrayAdapter<String>(LoginActivity.this,
					R.layout.spinner_item, companyNames);
			companyAdapter.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);

			spinner.setAdapter(companyAdapter);
		}
	}

	private void goToMainScreen() {

		// BoolConstants.trueValue picks which page key AppNavigator opens after login.
		if(BoolConstants.trueValue) {
			AppNavigator.openWebPage(this, "main2", null);
		}
		else
		{
			AppNavigator.openWebPage(this, "main", null);
		}
	}
	
	/**
	 * Fetches the stored logo name into the Logo folder only if no file of that name exists yet.
	 * The write happens later in the AQuery callback, while the .nomedia marker below is created
	 * right away.
	 */
	public void downloadLogo(String company)
	{		
		 String webPath = B2bApiClient.serverUrl("http://b2b.ebooks.example/uploadFiles/client/")+userSession.getUserLogoName();;
    	 
    	final String filesPath = AppNavigator.getFilesPath(this) + "Logo"
		+ File.separator;
    	
    	 File dir = new File(filesPath);
		 if (!dir.exists()) {		 		
			 	dir.mkdirs();
	    	}
	    	
		String fileName = filesPath + userSession.getUserLogoName();
		Log.d("AppLog", "LOGO File Name : "+fileName);
    		 
		if (!(new File(fileName).exists())) 
		{  
				
			   (new AQuery(this)).ajax(webPath, byte[].class, new AjaxCallback<byte[]>() {
				 
			@Override
			public void callback(String url, byte[] response,
				AjaxStatus status) {
			    	// Only a 200 with a non-empty body is written; an IOException during the write
			    	// deletes the partial file, so the existence check above fetches again next
			    	// time.
			    	if (status.getCode() == 200 && response.length != 0) {
			    		
						BufferedOutputStream bos = null;
						File file = new File(fileName);
			    		try {
							file.createNewFile();
							bos = new BufferedOutputStream(
									new FileOutputStream(file));
							bos.write(response);
						} catch (IOException e) {
							System.out.println("IOException error");
							if (file.exists())
								file.delete();
						} finally {
							try {
								if (bos != null)
									bos.close();

							    } catch (IOException e) {
								System.out.println("IOException error");
							    	}			    		
			    		}
					    }
				
				}
			});
		}
		
		// A .nomedia file keeps Android's media scanner from indexing the folder's images, and an
		// empty file is enough.
		File noMediaFile = new File(filesPath + ".nomedia");		
		if (!noMediaFile.exists())
		{
		    try {	
		    	FileOutputStream out= new FileOutputStream(noMediaFile);							    				    	
		    	out.write("".getBytes());
			    	out.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Downloads url to filePath on its own thread with HttpURLConnection; it never checks whether
	 * the file already exists and overwrites it.
	 */
	class LogoDownloader extends Thread { 
		 
		String url;
		String filePath;
		
		LogoDownloader(String url, String filePath) { 
			this.url = url;
			this.filePath = filePath;
		     
		} 
		 
		@Override 
		public void run() { 
			try { 
				URL u = new URL(url); 
				HttpURLConnection conn = (HttpURLConnection) u.openConnection(); 
				// The read buffer is sized from the response's content length, and the loop copies
				// chunk by chunk until read returns 0 or -1.
				byte[] buffer = new byte[conn.getContentLength()]; 
				InputStream is = conn.getInputStream(); 
				FileOutputStream fos = new FileOutputStream(new File(filePath)); 
				int leng = -1;
				while(true){
					
					leng = is.read(buffer);
					if (leng > 0) {
						fos.write(buffer, 0, leng);
					} else {
						is.close();
						fos.close();
						conn.disconnect();
						break;
					} 
				} 
			} catch (MalformedURLException e) { 
				Log.e("ERROR1", e.getMessage()); 
			} catch (IOException e) { 
				Log.e("ERROR2", e.getMessage()); 
				e.printStackTrace(); 
			} 
			
			// Runs whether or not the download succeeded, repeating downloadLogo's .nomedia step
			// from this thread.
			final String filesPath = AppNavigator
					.getFilesPath(context) + "Logo"
					+ File.separator;
			File noMediaFile = new File(filesPath + ".nomedia");		
			if (!noMediaFile.exists())
			{
			    try {	
			    	FileOutputStream out= new FileOutputStream(noMediaFile);							    				    	
			    	out.write("".getBytes());
				    	out.close();
				} catch (IOException e) {
				}
			}
			 
		 }
		 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit confirmation, dialog 1, instead of closing; other keys return false
		// without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(1);
			return true;
		}

		return false;
	}
}
