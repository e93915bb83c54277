/*
 * Shows a web page whose URL and title come from the launching intent, and handles the page's file
 * uploads, PDF links, mail links and phone links natively. onCreate styles the toolbar and calls
 * loadWebView, which builds the WebView once and attaches FileChooserChromeClient and
 * UrlRoutingWebViewClient. A page file input stores its callback in filePathCallback, then either
 * asks for camera permission or opens a chooser with request code 20; onActivityResult later
 * answers that stored callback. Links ending in "pdf" go to PdfDownloadTask, which downloads off
 * the UI thread and opens a viewer. The task and onPageFinished share progressDialog, and
 * whichever dismisses it first sets it to null.
 */
package com.cydalor.cydalor_core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.List;


/** Web view activity with file upload and PDF download support. */
@SuppressLint("SetJavaScriptEnabled")
public class ChildViewActivity extends BaseActivity
{
	protected FrameLayout containerLayout;
	/**
	 * Null until loadWebView first runs; the back key, save and restore paths check for null
	 * before using it.
	 */
	protected WebView webView;

	/**
	 * The one pending upload callback from the page. onShowFileChooser sets it, and
	 * onActivityResult clears it after answering it once.
	 */
	private ValueCallback filePathCallback;
	/**
	 * Percent-decoded in onCreate. isSessionOrigin also compares against it to decide which
	 * download hosts receive the session cookie.
	 */
	String webViewUrl;
	/**
	 * Shown by PdfDownloadTask.onPreExecute. Either onPageFinished or onPostExecute dismisses it
	 * and resets it to null, so the other sees null and does nothing.
	 */
	ProgressDialog progressDialog;

	List items = null;
	private Context appContext;
	protected Activity hostActivity;
	private Handler handler = null;

	/**
	 * A "file:" path written only by launchChooserWithCamera. onActivityResult falls back to it
	 * when the camera returns an intent with no data.
	 */
	private String cameraPhotoPath = null;
	private Uri cameraImageUri = null;
	/**
	 * Replaced by a new dialog on every call to showBackConfirmation.
	 */
	AlertDialog backDialog = null;

	/**
	 * Gives Snackbar an anchor view. It uses the first child of the content frame and falls back
	 * to the decor view's root when that frame is empty or missing.
	 */
	private View findContentView() {
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		View contentView = null;
		if (content != null) {
			contentView = content.getChildAt(0);
		}
		if (contentView == null) {
			contentView = getWindow().getDecorView().getRootView();
		}
		return contentView;
	}

	/**
	 * Session cookies are set before loadUrl so that the first request already carries them. All
	 * the settings below are applied only on the first call, while the load, the toast and addView
	 * run on every call.
	 */
	protected void loadWebView() {
		SharedData appState = (SharedData) getApplication();
		appState.ensureInitialized();
		UiUtils.setSessionCookies(this, appState, webViewUrl);
		containerLayout = (FrameLayout) findViewById(R.id.webViewContainer);
		if (webView == null) {
			webView = new WebView(this);
			// Third-party cookies are enabled per WebView, so this must be set on the instance
			// that is being created.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
			WebSettings webSettings = webView.getSettings();
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			// Zoom out as much as possible to start view.
			int zoomPercent = 1;
			webView.setInitialScale(zoomPercent);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			// Use cached version of page if possible, else load from network
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			// Make multiple web pages available in one webView.
			webSettings.setSupportMultipleWindows(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setScrollbarFadingEnabled(true);
			webSettings.setLoadsImagesAutomatically(true);
			// Allows script window.open calls to reach FileChooserChromeClient.onCreateWindow
			// without a user tap.
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			// Empties the cache each time a view is built, so LOAD_DEFAULT can only reuse pages
			// cached after this point.
			webView.clearCache(true);
			webView.setWebChromeClient(new FileChooserChromeClient());
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAllowContentAccess(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setDomStorageEnabled(true);
			webView.setWebViewClient(new UrlRoutingWebViewClient());
			// Remote inspection of page contents is turned on only when the app is built with the
			// debuggable flag.
			if ((ApplicationInfo.FLAG_DEBUGGABLE & getApplicationInfo().flags) != 0) {

				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		webView.loadUrl(webViewUrl);
		webView.setVisibility(View.VISIBLE);
		Toast.makeText(this, getResources().getString(R.string.page_loading_message), Toast.LENGTH_LONG).show();
		containerLayout.addView(	webView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 20 is the one both chooser launchers pass to startActivityForResult.
		switch (requestCode){
			case 20: {
				if (resultCode == RESULT_OK) {
					Uri[] result = null;
					// a camera app may answer with an intent that holds no data
					String dataString = intent == null ? null : intent.getDataString();
					if (dataString != null) {
						result = new Uri[]{Uri.parse(dataString)};
					}
					else if (cameraPhotoPath != null) {
						result = new Uri[]{Uri.parse(cameraPhotoPath)};
					}
					// the callback is gone when the screen was made anew meanwhile
					if (filePathCallback != null) {
						filePathCallback.onReceiveValue(result);
						filePathCallback = null;
					}
				} else {
					Toast.makeText(hostActivity, "Something prevented the file upload to complete. Possibly access permissions?", Toast.LENGTH_LONG).show();
					if (filePathCallback != null) {
						filePathCallback.onReceiveValue(null);
						filePathCallback = null;
					}
				}
			}
		} // switch
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		SharedData appState = null;
		String title = null;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_view);
		Intent intent = getIntent();
		// Both extras use the key prefix from the intent_prefix string resource, so the launching
		// code must build the same keys.
		title = intent.getStringExtra(getString(R.string.intent_prefix) + ".title");
		webViewUrl = intent.getStringExtra(getString(R.string.intent_prefix) + ".webViewURL");
		try {
			webViewUrl = URLDecoder.decode(webViewUrl, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// swallow
		}
		setToolbarTitle(title);
		setupActionBar();
		View v;
		v = (View) findViewById(R.id.toolbarSecondaryView);
		v.setVisibility(View.GONE);
		TextView tv = (TextView) findViewById(R.id.toolbar_title);
		Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
		Drawable icon;
		int iconColor = R.color.toolbar_foreground;
		tv.setTextColor(ContextCompat.getColor(this, iconColor));
		int bgColor = R.color.toolbar_background;
		tb.setBackgroundColor(getResources().getColor(bgColor));
		icon = tb.getNavigationIcon();
		if (icon != null) {
			// From Android Q the tint uses BlendModeColorFilter, and older versions use the
			// PorterDuff overload; both apply the same SRC_ATOP toolbar foreground colour.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				icon.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(this, iconColor), BlendMode.SRC_ATOP));
			} else {
				icon.setColorFilter(ContextCompat.getColor(this, iconColor), PorterDuff.Mode.SRC_ATOP);
			}
		}
		// hostActivity must be assigned before loadWebView, because later toasts and permission
		// checks use it as their context.
		appContext = getApplicationContext();
		hostActivity = this;
		appState = (SharedData) getApplication();
		loadWebView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first walks the WebView history and asks for confirmation only on the first page.
        // The event is consumed in both cases, so the activity never closes directly from here.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null) {

			if (webView.canGoBack()) {

				WebBackForwardList bfl = webView.copyBackForwardList();
				webView.goBack();
			}
			else {

			    showBackConfirmation();
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();

		// Unlike the back key, the toolbar home button always asks for confirmation, even when the
		// page has history.
		if (itemId == android.R.id.home) {

			showBackConfirmation();

			return true;
		}
		else {

			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {

		int i;
		String permission;
		boolean showRationale;
		Snackbar snackBar;

		// Code 220 comes from onShowFileChooser's camera request, and 330 routes to the storage
		// chooser. compareResult counts the granted entries: if all are granted, the matching
		// chooser opens. A denial where no rationale may be shown ("don't ask again") opens the
		// chooser at once, which then offers only what is permitted. Any other denial shows a
		// prompt. Example: CAMERA denied once with rationale allowed gives 0 of 1 granted, so the
		// snackbar appears. An empty result array counts as 0 of 0 and opens the chooser.
		if (requestCode == 220 || requestCode == 330 ) {

			int compareResult = 0;
			for (i = 0; i < permissions.length; i++) {

				permission = permissions[i];
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

					showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

					if (!showRationale) {

						// User chose 'Don't ask again': open the chooser with what is allowed.
						if (requestCode == 220) {

							launchChooserWithCamera();
							return;
						}
						launchChooserWithStorage();
						return;
					}
				}
				else {

					compareResult++;
				}
			}
			if (compareResult == grantResults.length) {

				if (requestCode == 220) {

					launchChooserWithCamera();
				}
				else {

					launchChooserWithStorage();
				}
			} else {

				if (requestCode == 220) {

					// The snackbar stays until tapped; OK relaunches the camera chooser, whose own
					// permission check then decides whether a capture entry is offered.
					// filePathCallback stays pending meanwhile.
					snackBar = Snackbar.make(findContentView(), "Permissions needed to upload from camera.", Snackbar.LENGTH_INDEFINITE);
					snackBar.setAction(android.R.string.ok, new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							launchChooserWithCamera();
						}
					});
					snackBar.show();
				}
				else {

					Toast.makeText(this, "Permissions needed to upload from camera.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate has already started loading webViewUrl. restoreState then replaces
		// that page and history with the saved ones.
		if (webView != null) {

			webView.restoreState(savedInstanceState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		if (webView != null) {

			webView.saveState(outState);
		}
	}

	/**
	 * The cancel button only closes the dialog, and confirming finishes the activity. Because the
	 * dialog is cancelable, back or an outside tap also dismisses it without leaving.
	 */
	void showBackConfirmation() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Going back may lose unsaved changes. Are you sure you want to go back?");
		builder.setCancelable(true);
		builder.setNegativeButton(
				getResources().getString(R.string.back_cancel_label),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
					}
				});
		builder.setPositiveButton(
				getResources().getString(R.string.back_confirm_label),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
						ChildViewActivity.this.finish();
					}
				});

		backDialog = builder.create();
        backDialog.show();
    }
	
	/**
	 * Always opens an any-type document picker. A camera capture entry is added only when CAMERA
	 * and WRITE_EXTERNAL_STORAGE are both granted, a camera app resolves, and a temp JPEG can be
	 * created. Unlike launchChooserWithCamera, it stores the capture target in cameraImageUri
	 * rather than cameraPhotoPath. Always returns true.
	 */
	protected boolean launchChooserWithStorage() {

		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		Uri takePictureOutputPath = null;
		Intent takePictureIntent = null;
		Intent initialIntent = null;
		File photoFile = null;
		File storageDirectory = null;
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("*/*");
		boolean isCameraPermissionGranted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
				hostActivity,
				Manifest.permission.CAMERA);
		boolean isStoragePermissionGranted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
				hostActivity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (isCameraPermissionGranted && isStoragePermissionGranted) {

			takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// resolveActivity returns null when no installed app handles image capture; the
			// chooser then offers only the picker.
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

				storageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

				// Create the File where the photo should go
				try {

					// createTempFile inserts generated digits between prefix and suffix, giving a
					// name like IMG_<digits>.jpg. If it fails, photoFile stays null and the
					// capture entry is skipped.
					photoFile = File.createTempFile(
							"IMG_",  /* prefix */
							".jpg",         /* suffix */
							storageDirectory      /* directory */
					);
				} catch (IOException ex) {
				}

				// Continue only if the File was successfully created
				if (photoFile != null) {

					// The authority is the package name plus ".fileprovider". getUriForFile throws
					// if no provider with that authority covers the Pictures directory.
					takePictureOutputPath = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
					cameraImageUri = takePictureOutputPath;
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, takePictureOutputPath);
					initialIntent = takePictureIntent;
				}
			}
		}
		// EXTRA_INITIAL_INTENTS must not contain a null element, so an empty array is used when
		// there is no capture intent.
		Intent[] intentArray = (new Intent[]{initialIntent});
		if (initialIntent == null) {

			intentArray = new Intent[0];
		}
		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
		startActivityForResult(chooserIntent, 20);

		return true;
	}
	
	/**
	 * Needs only CAMERA. It records the capture file as a "file:" path so onActivityResult can
	 * report the photo when the camera returns no data. Always returns true.
	 */
	protected boolean launchChooserWithCamera() {
		
		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		Uri takePictureOutputPath = null;
		Intent takePictureIntent = null;
		Intent initialIntent = null;
		File photoFile = null;
		File storageDirectory = null;
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("*/*");
		boolean isCameraPermissionGranted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
				hostActivity,
				Manifest.permission.CAMERA);
		if (isCameraPermissionGranted) {

			takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

				storageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

				// Create the File where the photo should go
				try {

					photoFile = File.createTempFile(
							"IMG_",  /* prefix */
							".jpg",         /* suffix */
							storageDirectory      /* directory */
					);
				} catch (IOException ex) {
				}

				// Continue only if the File was successfully created
				if (photoFile != null) {

					// Example: a temp file at /storage/…/Pictures/IMG_7.jpg is stored as
					// "file:/storage/…/Pictures/IMG_7.jpg".
					cameraPhotoPath = "file:" + photoFile.getAbsolutePath();

					takePictureOutputPath = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, takePictureOutputPath);
					takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
					initialIntent = takePictureIntent;
				}
			}
		}
		Intent[] intentArray = (new Intent[]{initialIntent});
		if (initialIntent == null) {

			intentArray = new Intent[0];
		}
		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
		startActivityForResult(chooserIntent, 20);

		return true;
	}

	public class FileChooserChromeClient extends WebChromeClient {
		
		@Override
		public void onCloseWindow(WebView window) {
			
			super.onCloseWindow(window);
		}		
		
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			
			super.onConsoleMessage(consoleMessage);
			// Returning true marks page console messages as handled.
			return true;
		}
		
		/**
		 * Supplies a throwaway WebView that is never added to the layout. Its first navigation is
		 * redirected into the original view, so pop-up windows open in place instead of in a
		 * separate window.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
			boolean isUserGesture, Message resultMsg) {

			// the new window's page opens in this view
			WebView window = new WebView(view.getContext());
			window.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView page, String url) {
					view.loadUrl(url);
					return true;
				}
			});
			((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
			// Sending the message completes the transport handshake; returning true tells WebView
			// the window was created.
			resultMsg.sendToTarget();
			return true;
		}

        @Override
        public boolean onShowFileChooser(
        		WebView webView, ValueCallback filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {

            // An older unanswered callback is answered with null first, so only one upload request
            // is ever pending.
            if (ChildViewActivity.this.filePathCallback != null) {

                ChildViewActivity.this.filePathCallback.onReceiveValue(null);
            }
            ChildViewActivity.this.filePathCallback = filePathCallback;
			if (ContextCompat.checkSelfPermission(
					hostActivity, Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(
						ChildViewActivity.this,
						new String[]{Manifest.permission.CAMERA},
						220);

				return true;
			}
			else {

				return launchChooserWithCamera();
			}
        }
	}
	
	public class UrlRoutingWebViewClient extends WebViewClient {
		
        private boolean handleUrl(WebView view, String url) {

        	String linkData = null;

        	if (url.endsWith("pdf")) {
        		
        		try {
        			
        			(new PdfDownloadTask()).execute(new String[]{url});
        		}
        		catch (Exception ex) {
        			
        			if (ex.getMessage() != null) {

        				Log.w("ChildViewActivity", ex.getMessage());
        			}
        			else {

        				Log.w("ChildViewActivity", ex.toString());
        			}
        		}
        	}
        	else if (url.startsWith("mailto:")){
        		
        		linkData = url.replaceFirst("mailto:", "").trim(); 
				String[] emails = { linkData };
       			
       			Intent i= new Intent(Intent.ACTION_SEND);
       			i.setType("plain/text").putExtra(Intent.EXTRA_EMAIL,emails);
					startActivity(Intent.createChooser(i, "Send mail..."));       			
					
					return true;
        	}        		
        	else if (url.startsWith("tel:")){

        		// ACTION_DIAL only opens the dialer with the number filled in. Example: "tel: 555
        		// 1234" becomes "tel:555 1234".
        		linkData = url.replaceFirst("tel:", "").trim();
          		Intent intent = new Intent(Intent.ACTION_DIAL);
          		intent.setData(Uri.parse("tel:" + linkData));
          		startActivity(intent);
          		
          		return true;
        	}
        	else {
        		
        		view.loadUrl(url);
        	}
			return true;
        }

        @SuppressWarnings("deprecation")
		@Override
		public void onPageFinished(WebView view, String url) {
		
			// Any page finishing its load also closes the PDF download dialog, because the two
			// share progressDialog.
			if (progressDialog != null && progressDialog.isShowing()) {
				
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
        	super.onPageStarted(view, url, favicon);
        }

        /**
         * The older String callback and the newer WebResourceRequest callback both route to
         * handleUrl, so link handling is the same on every WebView version.
         */
        @SuppressWarnings("deprecation")
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
        	return handleUrl(view, url);
        }

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webReq) {
            
			return handleUrl(view, webReq.getUrl().toString());
        }
	}
	
	/**
	 * onPreExecute shows the dialog on the UI thread, doInBackground downloads on a worker thread,
	 * and onPostExecute opens a viewer or shows errorMessage. The background step sets
	 * errorMessage and pdfFile for onPostExecute to read.
	 */
	public class PdfDownloadTask extends AsyncTask<String, String, Boolean> {
		
		protected String downloadPath;
		protected File pdfFile;
		protected String errorMessage;
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			int bytesRead;
			
			try { 		
				URL baseURL = null;
				URLConnection connection = null;
				InputStream streamFromServer = null;
				InputStream bufferedInputStream = null;
				FileOutputStream fileOutputStream = null;
				byte[] buffer = new byte[4096];
				String fileName = "FILE.pdf";
				String[] urlParts = params[0].split("/");
			
				if (urlParts.length > 0) {
					
					fileName = urlParts[urlParts.length - 1];				
					if (!fileName.endsWith("pdf")) {
					
						fileName = "statement.pdf";
					}		
				}
				
			    // The download fails early with a message when external storage is not mounted,
			    // since the target lives in the external cache directory.
			    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
			    	
		    		errorMessage = "No external storage for downloading files.";
		    		return false;
			    }
	    	      
		    	// A later download with the same file name overwrites the earlier file.
		    	pdfFile = new File(new File(getExternalCacheDir(), "/"), fileName);
		        downloadPath = pdfFile.getPath();
		        
				baseURL = new URL(params[0]);
				connection = baseURL.openConnection();				
				if (isSessionOrigin(baseURL)) {

					connection.setRequestProperty("Cookie", "Ticket=" + ((SharedData)(getApplication())).getTicket());
				}
				streamFromServer = connection.getInputStream();    			
    								  				
				bufferedInputStream = new BufferedInputStream(streamFromServer);
				fileOutputStream = new FileOutputStream(pdfFile);
				// Copies in 4 KB chunks until read returns -1 at end of stream.
				while ( (bytesRead = bufferedInputStream.read(buffer)) > 0 ) {
					
					String blah = new String(buffer);
					fileOutputStream.write(buffer, 0, bytesRead);
				}
				streamFromServer.close();
				fileOutputStream.close();
				
				return true;
			}
			catch (Exception ex) {
				
				// Any failure, including a malformed URL or a network error, is reported through
				// errorMessage and a false result.
				errorMessage = "Error downloading PDF: " + ex.getMessage();
				return false;
			}
		}

		private boolean isSessionOrigin(URL url) {

			try {
				URL sessionURL = new URL(webViewUrl);
				// Scheme and host are compared case-insensitively; if webViewUrl cannot be parsed,
				// no URL counts as the session origin.
				return sessionURL.getProtocol().equalsIgnoreCase(url.getProtocol())
						&& sessionURL.getHost().equalsIgnoreCase(url.getHost());
			}
			catch (MalformedURLException ex) {

				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean retVal) {
			
			// May already be null if onPageFinished closed the dialog during the download.
			if (progressDialog != null) {
				
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			if (retVal.booleanValue()) {
			
				Intent intent = null;
				
				intent = new Intent(Intent.ACTION_VIEW);		
				try {    			
				
					// The cached file is shared through the same FileProvider authority.
					// FLAG_GRANT_READ_URI_PERMISSION lets the viewer read it, and
					// ActivityNotFoundException means no app handles application/pdf.
					Uri fileUri = FileProvider.getUriForFile(
							ChildViewActivity.this,
							ChildViewActivity.this.getPackageName() + ".fileprovider",
							pdfFile
					);

                    intent.setDataAndType(
                            fileUri,
                            "application/pdf");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    				intent.putExtra(Intent.EXTRA_STREAM, pdfFile);
    				ChildViewActivity.this.startActivity(intent);
    			}
    			catch(ActivityNotFoundException anf) {
    				
            		Toast.makeText(hostActivity, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
    			}
    			catch(Exception ex) {

    				Toast.makeText(hostActivity, "Unable to view PDF", Toast.LENGTH_LONG).show();   				
    			}
    		}
    		else {

    			Toast.makeText(hostActivity, errorMessage, Toast.LENGTH_LONG).show();
    		}		
		}
		
		@Override
		protected void onPreExecute() {
			
    		// An indeterminate dialog with an empty title, stored in the field that onPageFinished
    		// and onPostExecute both close.
    		progressDialog = ProgressDialog.show(
            		ChildViewActivity.this, 
            		"", 
            		"Downloading PDF Document. Please wait...", 
            		true);
		}
	}
}
