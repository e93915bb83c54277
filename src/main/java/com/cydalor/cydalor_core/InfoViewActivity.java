/*
 * Displays a web page named by intent extras in a WebView that carries the app's session cookie
 * for the feed host. onCreate adds the cookie if the cookie jar lacks it, shows a progress dialog
 * and loads the page. UrlHandlingClient dismisses that dialog when the first page finishes and
 * routes links: PDF links go to PdfDownloadTask, mailto and tel links open other apps, and
 * everything else stays in the view. PdfDownloadTask downloads into the external cache on a worker
 * thread and opens the file through a FileProvider URI. The progressDialog field is shared by the
 * activity, the client and the task, each of which may show, dismiss or clear it.
 */
package com.cydalor.cydalor_core;


import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import java.net.URL;
import java.net.URLConnection;

public class InfoViewActivity extends AppCompatActivity
{
    Context context;
    /**
     * Shared by the activity, UrlHandlingClient and PdfDownloadTask; null means no dialog is being
     * tracked.
     */
    ProgressDialog progressDialog;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // The theme is set before super.onCreate so it applies to the views created afterwards.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_view);
        
        context = this;
        
        findViewById(R.id.header_image).setVisibility(View.VISIBLE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            toolbar.setTitle("");
        }
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        // Both the up and home actions end in finish via onOptionsItemSelected.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        final SharedData shared = (SharedData) getApplication();
        
        // On a new instance the field is always null, so this dialog is shown on every create and
        // stays up until a page finishes or the activity pauses.
        if (progressDialog == null)
        {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.deposit_progress_message), true);
            progressDialog.setCancelable(false);
        }

        Intent intent = getIntent();
        String url = intent.getStringExtra(getString(R.string.intent_prefix) + ".viewURL");
        String title = intent.getStringExtra(getString(R.string.intent_prefix) + ".viewTitle");
        
        String baseUrl = "https://" + shared.getXPathText(shared.getAppFeedDocument(), "/appfeed/host");

        CookieManager cookieManager = CookieManager.getInstance();
        
        String cookieString = cookieManager.getCookie(baseUrl);

        boolean found = false;
        
        // Set the session cookie unless it is already present
        if ((cookieString != null) && (cookieString.length() > 0))
        {
            // getCookie joins pairs with "; ", so each piece is trimmed before it is compared
            // whole with SharedData.sessionCookie. For example, "a=1; sid=x" splits into "a=1" and
            // " sid=x".
            String []cookies = cookieString.split(";");

            for (int index = 0; index < cookies.length; index++)
            {
                if (cookies[index].trim().equals(SharedData.sessionCookie))
                {
                    found = true;
                    break;
                }
            }
        }

        if (!found)
        {
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(baseUrl, SharedData.sessionCookie);

            // Blocks the main thread for one second after setting the cookie, before the WebView
            // is configured and the page load starts.
            SystemClock.sleep(1000);
        }

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Caching is off and the cache is cleared, so each page is fetched from the server again
        // with the current cookie.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new UrlHandlingClient());
        if (url.length() > 0)
            webView.loadUrl(url);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through the WebView history first, and only leaves the activity when there is
        // no history.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null))
        {
            if (webView.canGoBack())
            {
                webView.goBack();
                return true;
            }
        }

        return (super.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	if (item.getItemId() == R.id.closeItem)
    	{
            finish();
            return (true);
    	}
        else
            if (item.getItemId() == android.R.id.home)
            {
                finish();
                return (true);
            }
        else
            return (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() 
    {
        super.onPause();

    	if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
    }
    
    public class UrlHandlingClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Dismisses the dialog and clears the field, so later page loads in the same view
            // leave it alone.
            if ((progressDialog != null) && (progressDialog.isShowing()))
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap)
        {
            super.onPageStarted(view, url, bitmap);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Any URL ending in "pdf" matches, with or without a dot. The view does not navigate,
            // and a download runs instead.
            if (url.endsWith("pdf"))
            {
                try
                {
                    new PdfDownloadTask().execute(new String[]{url});
                }
                catch (Exception e)
                {
                    Log.w("InfoViewActivity", e.getMessage());
                }
            }
            else
            if (url.startsWith("mailto:"))
            {
                String to = url.replaceFirst("mailto:", "").trim();
                String[] recipients = new String[]{to};
                
                Intent mailIntent = new Intent(Intent.ACTION_SEND); 
                mailIntent.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, recipients); 
                startActivity(Intent.createChooser(mailIntent, "Send mail...")); 

                return (true);
            }
            else
            if (url.startsWith("tel:"))
            {
                // The prefix is stripped, the rest trimmed and the prefix added back, so "tel: 555
                // 0100" becomes "tel:555 0100". ACTION_DIAL opens the dialer without placing the
                // call.
                String to = url.replaceFirst("tel:", "").trim();

                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + to));
                startActivity(callIntent);
                
                return (true);
            }
            else
                view.loadUrl(url);

            // Returning true in every case means the WebView never follows a link by itself;
            // ordinary links are loaded through the explicit loadUrl above.
            return (true);
        }
    }
    
    /**
     * A raw AsyncTask: execute receives the String[] as its varargs Object array itself, which is
     * why doInBackground can cast params back to String[]. onPreExecute and onPostExecute run on
     * the main thread, and download runs on a worker thread.
     */
    public class PdfDownloadTask extends AsyncTask
    {
        protected File file;
        protected String filePath;
        protected String errorMessage;
        
        /**
         * Returns false with errorMessage set when external storage is not mounted or when any
         * step throws. On success, file holds the downloaded document.
         */
        protected Boolean download(String... params) 
        {         
            try
            {
                int count;
                byte[] data = new byte[4096];
                String url = params[0];

                String part[] = url.split("/");
                String fileName = part.length > 0 ? part[part.length - 1] : "FILE.pdf";
                
                String state = Environment.getExternalStorageState();
                
                if(!Environment.MEDIA_MOUNTED.equals(state))
                {
                    errorMessage = "No external storage for downloading files.";
                    return(false);
                }
                
                // The file goes into the app's external cache directory, which is why the mounted
                // state is checked first. An existing file of the same name is overwritten.
                File direct = new File(getExternalCacheDir(), "/");
    
                file = new File(direct, fileName);
                filePath = file.getPath();
                                
                URL input = new URL(params[0]);

                URLConnection connection = input.openConnection();

                InputStream inStream = connection.getInputStream();
                InputStream inBuffer = new BufferedInputStream(inStream);
                FileOutputStream outStream = new FileOutputStream(file);

                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                while ((count = inBuffer.read(data)) > 0)
                {
                    outStream.write(data, 0, count);
                }

                inStream.close();
                outStream.close();             
            }
            catch (Exception e) 
            {
                errorMessage = e.getMessage();
                return(false);
            }            
            
            return(true);
        }

        /**
         * Called from onPostExecute on the main thread; it closes the dialog opened in
         * onPreExecute before acting on the result.
         */
        protected void showResult(Boolean success)
        {
        	if (progressDialog != null)
            {
            	progressDialog.dismiss();
            	progressDialog = null;            	
            }
            
            if (success)
            {
                try
                {
                    // The authority is the package name plus ".fileprovider" and must match a
                    // declared FileProvider whose paths cover the external cache.
                    // FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer read the content URI.
                    Uri uri = FileProvider.getUriForFile(InfoViewActivity.this,	InfoViewActivity.this.getPackageName()	+	".fileprovider", file);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, file);

                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // startActivity throws this when no installed app handles application/pdf.
                    // Other failures, such as getUriForFile rejecting the file, get the generic
                    // message below.
                    Toast toast = Toast.makeText(InfoViewActivity.this, "No PDF Viewer Installed", Toast.LENGTH_LONG);
                    toast.show();
                }
                catch (Exception e)
                {
                    Toast toast = Toast.makeText(InfoViewActivity.this, "Unable to view PDF", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                // errorMessage comes from download, either the storage message or the caught
                // exception's message.
                Toast toast = Toast.makeText(InfoViewActivity.this, errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        
        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before the download starts, and showResult dismisses this
            // dialog when the download ends.
            progressDialog = ProgressDialog.show(InfoViewActivity.this, "", "Downloading PDF Document. Please wait...", true);
        }

        @Override
        protected Object doInBackground(Object[] params) 
        {
            return (download((String[]) params));  
        }
        
        @Override
        protected void onPostExecute(Object result)
        {
            showResult((Boolean) result);
        }
    }
}
