/*
 * Shows a reward-claim screen. On creation it posts the signed-in account's credentials and a game
 * ID to an event-list endpoint, fills a drop-down with the returned events, and shows the chosen
 * event's description. The get-code button posts the same credentials plus the chosen event's ID
 * and the server ID to a serial-number endpoint and shows the returned code, which the copy button
 * puts on the clipboard. Both requests build the same MD5 signature from values that the
 * login-type getters read out of shared preferences. Both run asynchronously behind a loading
 * dialog that the callback dismisses.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardPage extends Activity{
    private int layout;
    /**
     * Resource ID of the item layout, looked up by name in onCreate and used for both the closed
     * spinner and its drop-down rows.
     */
    private int spinnertext;
    private String GameID;
    /**
     * Each request method overwrites this just before use, so it only holds the endpoint of the
     * latest request.
     */
    private String url;
    private Spinner spinner;
    private ProgressDialog loadingDialog;
    private String server_id;
    private Button btnClose, btnGetcode, btnCopycode;
    /**
     * The event-list callback fills these three lists together, so index i in each describes the
     * same event. getSerialnumber reads eventiddata at the spinner position, so the lists must
     * stay parallel with the adapter.
     */
    private ArrayList<String> eventlistdata, contentdata, eventiddata;
    private ArrayAdapter<String> eventList;
    private TextView content;
    private TextView serialNumber;
    /**
     * These only hold the values of the last event parsed; later code reads the lists instead.
     */
    private String SerID, SerName, SerMemo;
	/**
	 * Read once per instance; it picks between the test and live endpoints in both request
	 * methods.
	 */
	private boolean debugmod = AnalyticsApplication.getDebug();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Layout and view IDs are looked up by name in the host app's package; getIdentifier
        // returns 0 when a name is not found there.
        layout  = getResources().getIdentifier("reward", "layout", getPackageName());
        setContentView(layout);
        // Outside touches do not close the screen, and the transparent window background leaves
        // only the layout's own drawing visible.
        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // GAME_ID is sent with both requests, while server_id is sent only with the serial-number
        // request.
        Bundle extras = getIntent().getExtras();
        GameID = extras.getString("GAME_ID");
        server_id = extras.getString("server_id");
        int rewardspinner = getResources().getIdentifier("rewardspinner", "id", getPackageName());
        int close= getResources().getIdentifier("close", "id", getPackageName());
        int getcode= getResources().getIdentifier("btnGetcode", "id", getPackageName());
        int copycode= getResources().getIdentifier("btnCopycode", "id", getPackageName());
        int contentview= getResources().getIdentifier("Content", "id", getPackageName());
        int serialview= getResources().getIdentifier("serialNumber", "id", getPackageName());
        spinnertext = getResources().getIdentifier("spinner", "layout", getPackageName());

        spinner = (Spinner) findViewById(rewardspinner);       // 活動下拉選單
        btnClose = (Button)findViewById(close);
        btnGetcode = (Button)findViewById(getcode);
        btnCopycode= (Button)findViewById(copycode);
        content = (TextView) findViewById(contentview);
        serialNumber = (TextView) findViewById(serialview);

        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close and back both end the screen with RESULT_OK, so the caller cannot tell
                // them apart by result code.
                RewardPage.this.setResult(RESULT_OK);
                finish();
            }
        });
        btnGetcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getSerialnumber();
            }
        });
        btnCopycode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Copies only after a code has been received; an empty field leaves the clipboard
                // untouched.
                if(!serialNumber.getText().toString().isEmpty()){
                    ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", serialNumber.getText().toString());
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
        // Runs last because its callback fills the spinner and the content view, which must
        // already be bound above.
        getEventList(GameID);
    }
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Posts the account ID, UID, token, timestamp, game ID and signature. When auth is 1, it turns
     * the returned desc array into the spinner's entries. Any other auth shows desc as a message,
     * and any parse failure shows a fixed error message.
     */
    private void getEventList(String gameid){
        // Kept in a field so the asynchronous callback can dismiss it; a later request replaces
        // the reference.
        loadingDialog= ProgressDialog.show(RewardPage.this,"讀取活動清單中","請稍候");     // 讀取時出現讀取圈圈
        final String Uid = GetUID();
        String AccID = GetAccID();
        String Token = GetToken();
        String signSalt = "SIGN_SALT_PLACEHOLDER";

        // Seconds since the epoch, e.g. 12345678 ms becomes 12345. The same value is both signed
        // and sent as timecall.
        long unixTime = System.currentTimeMillis() / 1000L;
        // The signature covers the encoded form of the account ID, which is also what gets posted.
        AccID= URLEncoder.encode(AccID);  // 把 AccID 裡面的@值轉換
        // Input order is account ID, UID, salt, timestamp, token; md5 turns the joined string into
        // 32 lowercase hex characters, and any change in order changes the hash.
        String s = AccID + Uid+ signSalt + String.valueOf(unixTime) + Token;
        final String strMD5 = md5(s);
        Log.d("", "sign=" + strMD5);
		if (debugmod)
			url = "https://portal-test.example/auth_sdk/SerEvent/";
		else
			url = "https://portal.example/auth_sdk/SerEvent/";
        Ion.with(RewardPage.this)
                .load("POST", url)
                .setBodyParameter("AccID", AccID)
                .setBodyParameter("Uid", Uid)
                .setBodyParameter("Token", Token)
                .setBodyParameter("timecall", String.valueOf(unixTime))
                .setBodyParameter("GameID", GameID)
                .setBodyParameter("sign",strMD5)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Dismissed first, so the loading dialog closes whether parsing succeeds
                        // or fails. The exception argument e is not inspected; only the result
                        // string is parsed.
                        loadingDialog.dismiss();
                        try {

                            JSONObject obj = new JSONObject(result);
                            // auth and desc are both read as strings before branching. When auth
                            // is 1, desc is reread below as an array of events; otherwise its text
                            // is the message shown. A non-numeric auth makes Integer.valueOf
                            // throw, which lands in the catch.
                            String auth = obj.getString("auth");
                            String desc = obj.getString("desc");
                            // New lists are made on each response and before the auth check, so a
                            // non-1 auth leaves them empty rather than null.
                            eventlistdata = new ArrayList<String>();
                            contentdata = new ArrayList<String>();
                            eventiddata = new ArrayList<String>();

                            Log.d("SDK","auth : "+auth);
                            if(Integer.valueOf(auth) == 1){

                                JSONArray jArray = obj.getJSONArray("desc");
                                // Every element needs SerID, SerName and SerMemo. A missing key
                                // throws into the error dialog, leaving the lists partly filled
                                // and the adapter unset.
                                for (int i=0; i < jArray.length(); i++)
                                {
                                    JSONObject stringObject = jArray.getJSONObject(i);
                                    SerID = stringObject.getString("SerID");             // eventid
                                    SerName = stringObject.getString("SerName");       // event
                                    SerMemo = stringObject.getString("SerMemo");   // content
                                    eventiddata.add(SerID);
                                    eventlistdata.add(SerName);
                                    contentdata.add(SerMemo);
                                }
                                // Adapter positions equal list indices because the names were
                                // added in the same loop as the IDs and descriptions.
                                eventList = new ArrayAdapter<String>(RewardPage.this, spinnertext, eventlistdata);
                                eventList.setDropDownViewResource(spinnertext);
                                spinner.setAdapter(eventList);
                                spinner.setSelection(0);
                                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    // On each selection, colors the text of the closed spinner's
                                    // shown view (the parent's first child). It then shows the
                                    // description at the same position in contentdata.
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        ((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#3c8cac"));

                                        spinner.setSelection(position);
                                        content.setText(contentdata.get(position));
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                });
                            }else{
                                // The server's desc text is shown in a dialog that only OK can
                                // close; the empty listener leaves the button's default dismissal
                                // as its only effect.
                                final AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(RewardPage.this);
                                MyAlertDialog.setTitle("領獎中心");
                                MyAlertDialog.setMessage(desc);
                                MyAlertDialog.setCancelable(false);
                                DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                };
                                MyAlertDialog.setNeutralButton("OK", OkClick);
                                MyAlertDialog.show();
                            }
                        } catch (Exception ex) {
                            // Any exception from parsing, a missing key or the auth conversion
                            // ends here with a fixed message. Unlike the result dialogs, this one
                            // is cancelable.
                            Log.d("", "Error:" + ex.getLocalizedMessage());
                            String errorDesc = "錯誤:讀取活動出現錯誤";
                            final AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(RewardPage.this);
                            MyAlertDialog.setTitle("領獎中心");
                            MyAlertDialog.setMessage(errorDesc);
                            DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            };
                            MyAlertDialog.setNeutralButton("OK", OkClick);
                            MyAlertDialog.show();
                        }
                    }});
    }
    /**
     * Requests a code for the event selected in the spinner. It signs the request exactly as
     * getEventList does and also sends the server ID and the event ID. On auth 1 it puts SerNum
     * into the serial view; either way it shows desc in a non-cancelable dialog.
     */
    private void getSerialnumber(){
        // A spinner with no adapter also reports no selection, so this covers an event list that
        // never loaded. It must stay ahead of the eventiddata read below.
        if (spinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION) return;     // 沒有可選的活動
        loadingDialog= ProgressDialog.show(RewardPage.this,"取得序號中","請稍候");     // 讀取時出現讀取圈圈
        final String Uid = GetUID();
        String AccID = GetAccID();
        String Token = GetToken();
        String signSalt = "SIGN_SALT_PLACEHOLDER";
        // The spinner position doubles as the index into eventiddata.
        String SerID = eventiddata.get(spinner.getSelectedItemPosition());

        long unixTime = System.currentTimeMillis() / 1000L;
        AccID= URLEncoder.encode(AccID);  // 把 AccID 裡面的@值轉換
        // Same signing recipe as the event list; ServerID and SerID are sent but are not part of
        // the signed string.
        String s = AccID + Uid+ signSalt+String.valueOf(unixTime) + Token;
        final String strMD5 = md5(s);
        Log.d("", "sign=" + strMD5);
		// The debug flag picks the test or the live serial-number endpoint.
		if (debugmod)
			url = "https://portal-test.example/auth_sdk/GetSerNum/";
		else
			url = "https://portal.example/auth_sdk/GetSerNum/";
        Ion.with(RewardPage.this)
                .load("POST", url)
                .setBodyParameter("AccID", AccID)
                .setBodyParameter("Uid", Uid)
                .setBodyParameter("Token", Token)
                .setBodyParameter("ServerID", server_id)
                .setBodyParameter("timecall", String.valueOf(unixTime))
                .setBodyParameter("GameID", GameID)
                .setBodyParameter("SerID",SerID)
                .setBodyParameter("sign",strMD5)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // As in getEventList, the loading dialog is dismissed before parsing, and
                        // e is not read.
                        loadingDialog.dismiss();
                        try {

                            JSONObject obj = new JSONObject(result);
                            String auth = obj.getString("auth");
                            String desc = obj.getString("desc");
                            String SerNum;

                            if(Integer.valueOf(auth) == 1){
                                // SerNum is read only on success; its text is what the copy button
                                // later places on the clipboard.
                                SerNum = obj.getString("SerNum");
                                serialNumber.setText(SerNum);
                                final AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(RewardPage.this);
                                MyAlertDialog.setTitle("領獎中心");
                                MyAlertDialog.setMessage(desc);
                                MyAlertDialog.setCancelable(false);
                                DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                };
                                MyAlertDialog.setNeutralButton("OK", OkClick);
                                MyAlertDialog.show();
                            }else{
                                // On failure, any code shown earlier stays in the serial view;
                                // only the dialog reports the reason.
                                final AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(RewardPage.this);
                                MyAlertDialog.setTitle("領獎中心");
                                MyAlertDialog.setMessage(desc);
                                MyAlertDialog.setCancelable(false);
                                DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                };
                                MyAlertDialog.setNeutralButton("OK", OkClick);
                                MyAlertDialog.show();
                            }
                        } catch (Exception ex) {
                            // Fixed message for malformed or incomplete response data; this dialog
                            // is cancelable, unlike the result dialogs.
                            Log.d("", "Error:" + ex.getLocalizedMessage());
                            String errorDesc = "錯誤:取得序號出現錯誤";
                            final AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(RewardPage.this);
                            MyAlertDialog.setTitle("領獎中心");
                            MyAlertDialog.setMessage(errorDesc);
                            DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            };
                            MyAlertDialog.setNeutralButton("OK", OkClick);
                            MyAlertDialog.show();
                        }
                    }});
    }
    /**
     * Picks the UID key by the stored LoginType. Type 4 uses the unsuffixed key and type 7 the _7
     * key. Every other value, including a missing setting read as 0, uses the _0 key. An absent
     * value becomes an empty string.
     */
    private String GetUID() {
        String uid;
        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
        int LoginType = settings.getInt("LoginType", 0);
        if (LoginType == 4)
            uid = settings.getString("Uid", "");
        else if (LoginType == 7)
            uid = settings.getString("Uid_7", "");
        else
            uid = settings.getString("Uid_0", "");
        return uid;
    }
    /**
     * Same LoginType rule as GetUID, applied to the AccID keys. The three getters must change
     * together, or a signature could mix values from different logins.
     */
    private String GetAccID() {
        String AccID;
        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
        int LoginType = settings.getInt("LoginType", 0);
        if (LoginType == 4)
            AccID = settings.getString("AccID", "");
        else if (LoginType == 7)
            AccID = settings.getString("AccID_7", "");
        else
            AccID = settings.getString("AccID_0", "");
        return AccID;
    }
    /**
     * Same LoginType rule, applied to the token keys; an empty token is still signed and sent.
     */
    private String GetToken() {
        String token;
        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
        int LoginType = settings.getInt("LoginType", 0);
        if (LoginType == 4)
            token = settings.getString("Token", "");
        else if (LoginType == 7)
            token = settings.getString("Token_7", "");
        else
            token = settings.getString("Token_0", "");
        return token;
    }
    /**
     * Hashes the input's platform-default bytes and returns the 16-byte digest as 32 lowercase hex
     * characters. Each byte goes through %02X, so a byte of -1 prints as FF and becomes ff after
     * lowercasing. If hashing throws, the exception is caught and the empty string is returned.
     */
    private static final String md5(final String toEncrypt) {
        String s = "";
        try {
            final MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                sb.append(String.format("%02X", bytes[i]));
            }
            s = sb.toString().toLowerCase();
        } catch (Exception e){

        }
        return s;
    }
}
