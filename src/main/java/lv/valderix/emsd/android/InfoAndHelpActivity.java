/*
 * Shows a bundled HTML page from the app's assets in a WebView, taking the page's file name from
 * an intent extra. Links with a host open outside the app. Host-less links ending in one of three
 * fixed words open the app preferences, the wireless settings or the location settings. The back
 * key and the home item step back through the WebView history before leaving the screen.
 */
package lv.valderix.emsd.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class InfoAndHelpActivity extends Activity
{
    WebView _webView;

    @Override
    @JavascriptInterface
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infoandhelp);

        String fileName = getIntent().getStringExtra("lv.valderix.emsd.android.InfoAndHelp.InfoAndHelpOpenLink");
        String baseWebPath = TextUtils.concat("file:///android_asset/", fileName).toString();

        _webView = (WebView) findViewById(R.id.webViewInfoAndHelp);
        _webView.setWebViewClient(new MyAppWebViewClient());
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.loadUrl(baseWebPath);
    }
    
    public class MyAppWebViewClient extends WebViewClient 
    {
    	
        /**
         * Returning true tells the WebView the app handled the link; returning false lets the
         * WebView load it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            if (TextUtils.isEmpty(host)) 
            {
                String strUri = uri.toString();
                
                // go to settings check
                if(!TextUtils.isEmpty(strUri))
                {
	                if(strUri.endsWith("GoToSettings"))
	                {
	                	Intent intent = new Intent(InfoAndHelpActivity.this.getApplicationContext(), PreferencesActivity.class);
	        			InfoAndHelpActivity.this.startActivity(intent);
	                	
	                	return true;
	                }
	                else if(strUri.endsWith("GoToNetworkSettings"))
	                {
	                	Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                		startActivity(intent);	                	
                		
                		return true;
                	}
	                else if(strUri.endsWith("GoToLocationSettings"))
	                {
	                	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                		startActivity(intent);	                	
                		
                		return true;
                	}
                }
            	
            	return false;
            }
            
            if (TextUtils.isEmpty(uri.toString()))
            {
                return false;
            }
            
            // Any link with a host, such as an https page, is handed to whichever app handles
            // ACTION_VIEW instead of loading inside this WebView.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(browserIntent);
            
            return true;
        }
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back goes to the previous page first; only when no history is left does the default
	    // handling get the key.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && _webView.canGoBack()) 
	    {
	    	_webView.goBack();
	        
	    	return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch(item.getItemId()) 
	    {
	        case android.R.id.home:
	            // With no history the item falls through to the default handling.
	            if(_webView.canGoBack())
	            {
	            	_webView.goBack();
	        	
	            	return true;
	            }
	            
	            break;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
}
