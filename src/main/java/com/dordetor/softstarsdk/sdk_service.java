/*
 * Shows a full-screen customer-service panel where a signed-in player can file a report and browse
 * earlier reports with their replies. onCreate binds views by resource name, reads game and server
 * IDs from the launching intent, wires the buttons and the expandable list, and loads the report
 * list at once. Every server call (report list, replies for one report, new report) builds the
 * same POST body of account ID, user ID, token and a seconds timestamp, signed with an MD5 over
 * those values. Each call goes to a test or production host chosen by the debug flag. Parallel
 * lists indexed by group position hold each report's subject, id and status, and a map from
 * subject to child rows feeds the adapter.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class sdk_service extends Activity {

	private ExpandableListView expListView;
	private ExpandableListAdapter expListAdapter;

	/**
	 * Subjects of the reports, one per group; nid_list and status_list hold the id and status at
	 * the same index, so all three are cleared and filled together.
	 */
	private List<String> groupList;
	private List<String> childList;
	private List<String> nid_list;
	private List<String> status_list;
	/**
	 * Maps a subject to its child rows, stored as alternating date and content strings, in the
	 * server's order. Two reports with the same subject map to one shared list.
	 */
	private Map<String, List<String>> reportEntries;

	private Button btnNewPost;
	private Button btnHistory;
	private Button btnClose;
	private Button btnSend;

	private EditText edTitle;
	private EditText edContent;

	private LinearLayout layHistory;
	private LinearLayout layNewPost;
	private ScrollView scrollView;
	
	private TextView noHistoryview;

	private String GameID;
	private String ServerID;
	private String sdkVersion;

	/**
	 * Endpoint of the latest request, overwritten by each of the three request methods just before
	 * use.
	 */
	private String url;
	private Tracker mTracker;
	private CallbackManager callbackManager = null;
	/**
	 * Read once when the activity object is built; true selects the test host instead of the
	 * production host.
	 */
	private boolean debugmod = AnalyticsApplication.getDebug();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Layout and view IDs are looked up by name at run time, so the resources must exist under
		// these exact names in the app's package; an unknown name gives 0.
		int sdk_service_layout = getResources().getIdentifier(
				"sdk_service_layout", "layout", this.getPackageName());
		setContentView(sdk_service_layout);
		// Touching outside the window does not close it, and the transparent background lets what
		// is behind show through.
		setFinishOnTouchOutside(false);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		int newpost = getResources().getIdentifier("btnNewPost", "id",
				this.getPackageName());
		int history = getResources().getIdentifier("btnHistory", "id",
				this.getPackageName());
		int close = getResources().getIdentifier("close", "id",this.getPackageName());
		int send = getResources().getIdentifier("btnSend", "id",this.getPackageName());
		int etitle = getResources().getIdentifier("edTitle", "id",this.getPackageName());
		int econtent = getResources().getIdentifier("edContent", "id",
				this.getPackageName());
		int lnewpost = getResources().getIdentifier("layNewPost", "id",
				this.getPackageName());
		int lhistory = getResources().getIdentifier("layHistory", "id",
				this.getPackageName());
		int reportlist = getResources().getIdentifier("laptop_list", "id",
				this.getPackageName());
		int scroll = getResources().getIdentifier("scrollView", "id",
				this.getPackageName());
		int noHistory = getResources().getIdentifier("noHistory", "id",
				this.getPackageName());

		btnNewPost = (Button) findViewById(newpost);
		btnHistory = (Button) findViewById(history);
		btnClose = (Button) findViewById(close);
		btnSend = (Button) findViewById(send);

		edTitle = (EditText) findViewById(etitle);
		edContent = (EditText) findViewById(econtent);

		layNewPost = (LinearLayout) findViewById(lnewpost);
		layHistory = (LinearLayout) findViewById(lhistory);

		expListView = (ExpandableListView) findViewById(reportlist);

		scrollView = (ScrollView) findViewById(scroll);
		
		noHistoryview = (TextView) findViewById(noHistory);

		// Expects GAME_ID and server_id extras; server_id is sent only with new reports.
		Bundle bundle = this.getIntent().getExtras();
		GameID = bundle.getString("GAME_ID");
		ServerID = bundle.getString("server_id");

		groupList = new ArrayList<String>();
		nid_list = new ArrayList<String>();
		status_list = new ArrayList<String>();

		reportEntries = new LinkedHashMap<String, List<String>>();

		SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
		String AccWSGFlag = settings.getString("AccWSGFlag", "0");

		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Closing reports RESULT_OK to the caller, the same as the back key.
				setResult(RESULT_OK);
				finish();

			}
		});

		btnSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendPostData();
			}
		});

		btnNewPost.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// INVISIBLE, not GONE, keeps the hidden panel's space in the layout.
				layNewPost.setVisibility(View.VISIBLE);
				layHistory.setVisibility(View.INVISIBLE);
				scrollView.setVisibility(View.VISIBLE);
			}
		});

		btnHistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				layNewPost.setVisibility(View.INVISIBLE);
				layHistory.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.INVISIBLE);

				// The list is fetched again each time history is opened.
				getHistoryData();

			}
		});

		// The adapter gets the same list and map objects that the request callbacks later clear
		// and refill in place, which is why they are never reassigned.
		expListAdapter = new ExpandableListAdapter(this, groupList,
				reportEntries, nid_list, GameID, ServerID, status_list);
        ColorDrawable divider = new ColorDrawable(Color.BLACK);
		expListView.setDivider(divider);
		expListView.setDividerHeight(1);
		expListView.setAdapter(expListAdapter);

		expListView.setOnGroupExpandListener(new OnGroupExpandListener() {

			// Fetches the replies for the expanded report, identified by the nid stored at the
			// same group position, and rebuilds that report's child rows.
			public void onGroupExpand(final int groupPosition) {

				String Uid = GetUID();
				String AccID = GetAccID();
				String Token = GetToken();

				long unixTime = System.currentTimeMillis() / 1000;
				// AccID is URL-encoded before it enters the signature, so the hash covers the
				// encoded form that is also sent.
				AccID = URLEncoder.encode(AccID);

				String sign = "SIGN_KEY_PLACEHOLDER";
				// Signature input order is AccID, Uid, the sign constant, timestamp, Token, and
				// the server must join them the same way; for example AccID a%40b, Uid 12, time
				// 100 gives a%40b12, then the constant, then 100, then the token.
				String s = AccID + Uid + sign + String.valueOf(unixTime) + Token;
				String strMD5 = md5(s);
				
				if (debugmod == true)
					url = "https://mmm-ts.gamesdk.example/auth_sdk/service_query/";
				else
					url = "https://mmm.gamesdk.example/auth_sdk/service_query/";

				// groupPosition is captured from the expand event and used again in the callback
				// to pick the row list to refill.
				Ion.with(sdk_service.this).load("POST", url)
						.setBodyParameter("AccID", AccID)
						.setBodyParameter("Uid", Uid)
						.setBodyParameter("Token", Token)
						.setBodyParameter("timecall", String.valueOf(unixTime))
						.setBodyParameter("GameID", GameID)
						.setBodyParameter("sign", strMD5)
						.setBodyParameter("nid", nid_list.get(groupPosition))
						.asString().setCallback(new FutureCallback<String>() {
							@Override
							public void onCompleted(Exception e, String result) {
								try {

									JSONObject obj = new JSONObject(result);
									String auth = obj.getString("auth");

									// Only auth 1 updates the rows; any other value leaves them as
									// they were, and a non-numeric auth throws into the catch.
									if (Integer.valueOf(auth) == 1) {
										JSONArray desc = obj.getJSONArray("desc");

										// Clearing first keeps a repeated expand from appending
										// the same replies twice.
										reportEntries.get(
												groupList.get(groupPosition)).clear();

										for (int i = 0; i < desc.length(); i++) {
											JSONObject j = desc.getJSONObject(i);

											String content = j
													.getString("Content");
											String time = j
													.getString("CreateDate");

											// Each reply adds two rows, date then content, so two
											// replies yield four rows: date0, content0, date1,
											// content1.
											reportEntries.get(
													groupList.get(groupPosition)).add(
													time);
											reportEntries.get(
													groupList.get(groupPosition)).add(
													content);
										}

										expListAdapter.notifyDataSetChanged();
									}

								} catch (Exception e1) {
									// Errors here are only logged and the group keeps its previous
									// rows. The request's own exception argument is not checked,
									// so a failed request reaches this point through the parse.
									Log.d("", "Error:" + e1.getLocalizedMessage());
								}

							}
						});
			}
		});

		// Returning true marks child clicks as handled, so tapping a reply row does nothing
		// further.
		expListView.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				return true;
			}
		});

		// Loads the report list once at start-up, before the user opens history.
		getHistoryData();

		SharedPreferences settings1 = getSharedPreferences("Preference", MODE_PRIVATE);
		// The stored Version is cut at the first underscore, then the part after the first colon
		// is kept: v:2.1_x becomes v:2.1 and then 2.1. The value must contain a colon, or indexing
		// [1] throws.
		sdkVersion = settings1.getString("Version", "");
		sdkVersion = sdkVersion.split("_")[0];
		sdkVersion = sdkVersion.split(":")[1];
		
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getTracker(GameID);
		// The screen name is set only for the screen view and the open event, then cleared so
		// later hits from this tracker are not tagged with it.
		mTracker.setScreenName("SDKService Start");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.send(new HitBuilders.EventBuilder().setCategory("客服").setAction("開啟客服功能").build());
		mTracker.setScreenName(null);
	}
	
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}	

	/* 客服紀錄 */
	private void getHistoryData() {

		// Requests the report list and rebuilds the groups; no replies are loaded until a group is
		// expanded.
		String Uid = GetUID();
		String AccID = GetAccID();
		String Token = GetToken();
		long unixTime = System.currentTimeMillis() / 1000;
		AccID = URLEncoder.encode(AccID);

		String sign = "SIGN_KEY_PLACEHOLDER";
		String s = AccID + Uid + sign + String.valueOf(unixTime) + Token;
		String strMD5 = md5(s);
		
		if (debugmod == true)
			url = "https://mmm-ts.gamesdk.example/auth_sdk/service_list/";
		else
			url = "https://mmm.gamesdk.example/auth_sdk/service_list/";

		Ion.with(sdk_service.this).load("POST", url)
				.setBodyParameter("AccID", AccID)
				.setBodyParameter("Uid", Uid)
				.setBodyParameter("Token", Token)
				.setBodyParameter("timecall", String.valueOf(unixTime))
				.setBodyParameter("GameID", GameID)
				.setBodyParameter("sign", strMD5).asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						try {

							// An earlier empty result hid the list; it is shown again before
							// parsing so a non-empty answer becomes visible.
							if(expListView.getVisibility() == View.GONE)
							{
								expListView.setVisibility(View.VISIBLE);	
								noHistoryview.setVisibility(View.INVISIBLE);
							}
							
							JSONObject obj = new JSONObject(result);
							Log.d("", "Get List=" + result);
							String auth = obj.getString("auth");

							// auth 1 rebuilds all parallel lists from desc in server order, each
							// report getting a fresh empty child list; auth 0 means no reports and
							// swaps the list for the no-history message; other values change
							// nothing.
							if (Integer.valueOf(auth) == 1) {
								groupList.clear();
								reportEntries.clear();
								nid_list.clear();
								status_list.clear();

								JSONArray desc = obj.getJSONArray("desc");
								for (int i = 0; i < desc.length(); i++) {
									JSONObject content = desc.getJSONObject(i);

									String title = content.getString("Subject");
									groupList.add(title);
									nid_list.add(content.getString("nid"));
									status_list.add(content.getString("Status"));

									childList = new ArrayList<String>();
									reportEntries.put(title, childList);
								}

								expListAdapter.notifyDataSetChanged();

							} else if (Integer.valueOf(auth) == 0) {
								expListView.setVisibility(View.GONE);
								noHistoryview.setVisibility(View.VISIBLE);
								noHistoryview.setText("您尚未回報任何問題");
							}

						} catch (Exception e1) {
							// Any parse or lookup failure, a failed request included, shows an
							// error dialog whose OK button only dismisses it.
							Log.d("", "Error:" + e1.getLocalizedMessage());

							String errorDesc = "錯誤:取得資訊錯誤";

							AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(
									sdk_service.this);
							MyAlertDialog.setTitle("查詢紀錄");
							MyAlertDialog.setMessage(errorDesc);
							DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							};
							MyAlertDialog.setNeutralButton("OK", OkClick);
							MyAlertDialog.show();
						}
					}

				});
	}
	
	/* 送出客服回報 */
	private void sendPostData() {

		Log.d("", "sendPostData");

		// Same signed fields as the other requests, plus server, device model, SDK number and the
		// typed subject and content, which are sent as typed even when empty.
		String Uid = GetUID();
		String AccID = GetAccID();
		String Token = GetToken();
		long unixTime = System.currentTimeMillis() / 1000;

		String phoneModel = getDeviceName();
		// URL-encoding turns spaces into plus signs, so Acme X1 is sent as Acme+X1.
		phoneModel = URLEncoder.encode(phoneModel);
		AccID = URLEncoder.encode(AccID);

		String sign = "SIGN_KEY_PLACEHOLDER";
		String s = AccID + Uid + sign + String.valueOf(unixTime) + Token;
		String strMD5 = md5(s);
		
		if (debugmod == true)
			url = "https://mmm-ts.gamesdk.example/auth_sdk/service_new/-1/";
		else
			url = "https://mmm.gamesdk.example/auth_sdk/service_new/-1/";

		Ion.with(this)
				.load("POST", url)
				.setBodyParameter("AccID", AccID)
				.setBodyParameter("Uid", Uid)
				.setBodyParameter("Token", Token)
				.setBodyParameter("timecall", String.valueOf(unixTime))
				.setBodyParameter("GameID", GameID)
				.setBodyParameter("ServerID", ServerID)
				.setBodyParameter("PhoneModel", phoneModel)
				.setBodyParameter("SdkNo", sdkVersion)
				.setBodyParameter("Subject", edTitle.getText().toString())
				.setBodyParameter("Content", edContent.getText().toString())
				.setBodyParameter("sign", strMD5).asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {

						try {

							Log.d("", "Post=" + result);

							// The submit event is sent as soon as any response arrives, before it
							// is parsed, whatever the response holds.
							mTracker.send(new HitBuilders.EventBuilder().setCategory("客服").setAction("送出客服回報").build());
							
							JSONObject obj = new JSONObject(result);
							String auth = obj.getString("auth");
							// desc is read before auth is checked because the server's message is
							// shown in both dialogs; a missing desc falls to the catch.
							String desc = obj.getString("desc");

							
							if (Integer.valueOf(auth) == 1) {
								// On success the form is cleared, and the dialog's OK switches to
								// history and reloads it so the new report appears.
								edTitle.setText("");
								edContent.setText("");
								AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(
										sdk_service.this);
								MyAlertDialog.setTitle("客服回報");
								MyAlertDialog.setMessage(desc);
								DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										layNewPost
												.setVisibility(View.INVISIBLE);
										layHistory
												.setVisibility(View.VISIBLE);
										scrollView
												.setVisibility(View.INVISIBLE);
										getHistoryData();
									}
								};
								MyAlertDialog.setNeutralButton("OK", OkClick);
								MyAlertDialog.show();
							} else {
								AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(
										sdk_service.this);
								MyAlertDialog.setTitle("客服回報");
								MyAlertDialog.setMessage(desc);
								DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
									}
								};
								MyAlertDialog.setNeutralButton("OK", OkClick);
								MyAlertDialog.show();
							}

						} catch (Exception e1) {
							Log.d("", "Error:" + e1.getLocalizedMessage());

							AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(
									sdk_service.this);
							MyAlertDialog.setTitle("客服回報");
							MyAlertDialog.setMessage("錯誤:送出回報錯誤");
							MyAlertDialog.setNeutralButton("OK", null);
							MyAlertDialog.show();
						}
					}
				});

	}

	/* 將字串做md5 */
	private static final String md5(final String s) {
		final String MD5 = "md5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++)
				hexString
						.append(String.format("%02X", messageDigest[i]));
			// Each byte becomes two hex digits, since %02X formats a byte as unsigned, giving 32
			// lowercase characters; getBytes uses the platform default charset.
			return hexString.toString().toLowerCase();

		} catch (Exception e) {
		}
		// Returned when the digest cannot be made, so callers then send an empty sign.
		return "";
	}

	/* 取得目前機器資訊 */
	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker when the model already starts with it, case-sensitively:
		// maker acme with model X1 gives Acme X1, and model acme X1 also gives Acme X1.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	private String capitalize(String str) {
		// Null or empty input gives an empty string; otherwise only the first character is
		// upper-cased.
		if (str == null || str.length() == 0) {
			return "";
		}
		char first = str.charAt(0);
		if (Character.isUpperCase(first)) {
			return str;
		} else {
			return Character.toUpperCase(first) + str.substring(1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwards results to the callback manager only when one has been set.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	//依登入方式取得帳號資訊
	private String GetUID()	{
		
		// Login type 4 reads the unsuffixed key, 7 the _7 key, and any other value, including the
		// default 0, the _0 key; GetAccID and GetToken use the same mapping.
		SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
		int LoginType = settings.getInt("LoginType", 0);
		String MyUid="";
		
		if(LoginType == 4) 
			MyUid = settings.getString("Uid", "");
		else if(LoginType == 7)
			MyUid = settings.getString("Uid_7", "");
		else
			MyUid = settings.getString("Uid_0", "");
		
		return MyUid;
	} 
	
	private String GetAccID()	{

		SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
		// An absent key yields an empty string, which is still URL-encoded and signed.
		int LoginType = settings.getInt("LoginType", 0);
		String MyAccID="";
		
		if(LoginType == 4)
			MyAccID = settings.getString("AccID", "");
		else if(LoginType == 7)
			MyAccID = settings.getString("AccID_7", "");
		else
			MyAccID = settings.getString("AccID_0", "");
		
		return MyAccID;
	}
	
	private String GetToken()	{
		// The token is sent as a plain body field and also enters the signature.
		SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
		int LoginType = settings.getInt("LoginType", 0);
		String MyToken="";
		
		if(LoginType == 4)
			MyToken = settings.getString("Token", "");
		else if(LoginType == 7)
			MyToken = settings.getString("Token_7", "");
		else
			MyToken = settings.getString("Token_0", "");
		
		return MyToken;
	}

}
