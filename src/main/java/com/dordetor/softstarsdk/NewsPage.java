/*
 * Loads a game's news page or fan page into a WebView, showing a progress dialog until the lookup
 * completes. The page URL is not fixed: the code POSTs to a portal endpoint with the game ID
 * appended and expects JSON whose "auth" is "1" and whose "desc" holds the URL. The "fansflag"
 * extra chooses the fan-page endpoint or the news endpoint, and the AnalyticsApplication debug
 * flag chooses the test host or the live host. Back returns RESULT_OK to the caller.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

public class NewsPage extends Activity {

    private WebView newsPage;
    private ProgressDialog loadingDialog;
    private String GameID,url,newsURL,fanpageurl,fansflag;
    /**
     * Read once when the activity object is created, so a later change to the flag only affects
     * new activities.
     */
    private boolean debugmod = AnalyticsApplication.getDebug();
    private int layout,webview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		layout = getResources().getIdentifier("newspage", "layout", getPackageName());
		setContentView(layout);
		webview = getResources().getIdentifier("webViewpage", "id", getPackageName());
		newsPage = (WebView)findViewById(webview);
		// Shown before any request starts; each outcome of the callbacks dismisses it.
		loadingDialog = ProgressDialog.show(NewsPage.this, "讀取中", "請稍候");
		
		Bundle extras = getIntent().getExtras();
		GameID = extras.getString("GAME_ID");
		fansflag = extras.getString("fansflag");
		
		// Only the exact string "fansflag" opens the fan page; any other value, or a missing
		// extra, opens the news page.
		if("fansflag".equals(fansflag)){
			showFansPage(GameID);
		}else{
			showNewsPage(GameID);
		}

	}

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    private void showNewsPage(String gameID){
		if(debugmod){
			url = "http://api-test.portal.example/auth_sdk/SDK_NewsUrl/";
		}else{
			url = "http://api.portal.example/auth_sdk/SDK_NewsUrl/";
		}
		// Appends the GameID field rather than the gameID parameter; onCreate passes the same
		// value to both.
		Ion.with(getApplicationContext()).load("POST",url+GameID).asString().setCallback(new FutureCallback<String>() {
		    @Override
		    public void onCompleted(Exception e, String result) {
		        try{
		        // When the request fails, result is null and parsing throws, so the catch shows
		        // the failure toast.
		        JSONObject obj = new JSONObject(result);
		        String auth = obj.getString("auth");

		    	// "auth" arrives as text; non-numeric text makes Integer.valueOf throw, which
		    	// lands in the catch.
		    	if(Integer.valueOf(auth) == 1){
					newsURL = obj.getString("desc");
			        newsPage.loadUrl(newsURL);	
		    	}else{
					Toast.makeText(NewsPage.this, "讀取粉絲團頁面失敗", Toast.LENGTH_LONG).show();
		    	}
				loadingDialog.dismiss();
		        }catch (Exception ex) {
		        Log.d("", "Error:"+ ex.getLocalizedMessage());
		        loadingDialog.dismiss();
		        Toast.makeText(NewsPage.this, "讀取粉絲團頁面失敗", Toast.LENGTH_LONG).show();

		        }
		    }
		});
    }
    
    private void showFansPage(String gameID){
		if(debugmod){
			url = "http://api-test.portal.example/auth_sdk/FansUrl/";
		}else{
			url = "http://api.portal.example/auth_sdk/FansUrl/";
		}
		Ion.with(getApplicationContext()).load("POST",url+GameID).asString().setCallback(new FutureCallback<String>() {
		    @Override
		    public void onCompleted(Exception e, String result) {
		        try{
		        JSONObject obj = new JSONObject(result);
		        String auth = obj.getString("auth");

		    	if(Integer.valueOf(auth) == 1){
		    		fanpageurl = obj.getString("desc");
		    		// Only the fan-page path installs this client, so links followed inside that
		    		// page stay in the WebView instead of opening another app.
		    		newsPage.setWebViewClient(new Callback());
			        newsPage.loadUrl(fanpageurl);
		    	}else{
					// On refusal, the server's own "desc" text is shown instead of a fixed
					// message.
					Toast.makeText(NewsPage.this, obj.getString("desc"), Toast.LENGTH_LONG).show();
		    	}
				loadingDialog.dismiss();
		        }catch (Exception ex) {
		        Log.d("", "Error:"+ ex.getLocalizedMessage());
		        loadingDialog.dismiss();
		        Toast.makeText(NewsPage.this, "讀取粉絲團頁面失敗", Toast.LENGTH_LONG).show();
		        }
		    }
		});
    }
    
    /**
     * Returning false lets the WebView load every navigation itself.
     */
    private class Callback extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return false;
        }
    }
    
}
