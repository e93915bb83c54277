/*
 * Shows the account registration screen. A WebView displays an HTML page built locally from the
 * shared DepositModel's status and last error, and accept and decline controls appear while the
 * account is unregistered. onCreate styles the views and wires the WebView, then branches on the
 * account status. It either shows a fixed message or fetches agreement content through
 * NetworkManager before rendering it. Accepting, from the button or the menu item, sends the
 * acceptance; on either outcome it dismisses the progress dialog, hides the buttons, and updates
 * the page or closes the screen from the status the model then holds. Both network flows share the
 * progress dialog field, which the finishing callback clears.
 */
package com.alvetec.rdcframework.activities;

import app.attrs.AppExecutors;
import com.cydalor.cydalor_core.R;

import app.scan.DepositModel;

import analytics.Analytics;

import app.ui.ThemeColors;
import app.ui.UiUtils;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;

import app.deposit.NetworkManager;

import rdc.ui.LabeledProgressDialog;

public class RegistrationActivity extends AppCompatActivity {
    /**
     * Holds this activity, set first in onCreate, so anonymous classes and helpers can use it as a
     * Context.
     */
    private RegistrationActivity context;
    /**
     * Shared model. Its accountStatus drives every branch here, and its lastError, when not null,
     * becomes the page body.
     */
    private DepositModel model;
    private ThemeColors themeHelper;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Progress overlay shown during a network request. It is set back to null once dismissed, so a
     * later callback does not dismiss it twice.
     */
    private LabeledProgressDialog dialog;
    /**
     * Layout holding the accept and decline buttons. It is hidden when the account isn't
     * unregistered and after an accept request ends.
     */
    private LinearLayout contentLayout;

    /**
     * Builds the Style Sheet used for styling the HTML page.
     * @return The Style Sheet.
     */
    private String buildStyleSheet() {
        // Android 10 (Q) and later honour the prefers-color-scheme media query, so the page
        // switches colours itself. Older versions get fixed colours chosen from the app's night
        // mode in the branch below.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            return  "<style type=\"text/css\">"+
                    "body { font-family: sans-serif; font-size: small; margin: 16pt; } "+
                    "h1 { font-size: 110%; } "+
                    "p { font-size: medium; } "+
                    "@media (prefers-color-scheme: dark) { body { background-color: black!important; color: white!important; } } "+
                    "</style>\n";
        } else {
            int mode = UiUtils.getNightMode( context );
            // Only the explicit "night off" mode gives a white page with black text. Every other
            // value, including an undefined mode, gives a black background with white text.
            final String onset = mode == Configuration.UI_MODE_NIGHT_NO ? "background-color: white; color: black;" : "background-color: black; color: white;";

            // Percent signs are doubled because String.format treats % as a placeholder, so
            // "110%%" reaches the page as "110%". The single %s receives the colour rule chosen
            // above.
            return String.format( "<style type=\"text/css\">" +
                            "body { font-family: sans-serif; font-size: small; margin: 16pt; %s } " +
                            "h1 { font-size: 110%%; } " +
                            "p { font-size: medium; } " +
                            "</style>\n",
                    onset );
        }
    }

    /**
     * Sends the acceptance of the terms and updates the page for the resulting status.
     */
    private void acceptTerms() {
        Analytics.log( Analytics.AnalyticsEvent.viewTermsAccept );

        // Stored in the shared field so the callback's runnable can dismiss it when the request
        // ends.
        dialog = new LabeledProgressDialog( context, null, getResources().getString(R.string.overlay_security), 0);
        dialog.show();

        NetworkManager.getInstance().sendRegistrationAccept(new NetworkManager.OperationCallback() {
            // Built once per request and posted to the main thread for both success and failure,
            // because it touches views and the options menu.
            final Runnable uiUpdate = new Runnable() {
                @Override
                public void run() {
                    if( dialog != null ) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    // Reads the status as the model holds it when the runnable runs. Only PENDING
                    // and REGISTERED change the screen; every other status leaves the page as it
                    // was.
                    switch( model.accountStatus ) {
                        case PENDING:
                            // invalidateOptionsMenu makes onCreateOptionsMenu run again, and since
                            // the status is no longer UNREGISTERED the accept item is not added.
                            invalidateOptionsMenu();        // Removes the option.
                            showPendingMessage();           // Notify Registration is pending.
                            break;
                        case REGISTERED:
                            finish();
                            break;
                        case DISABLED:
                        case UNREGISTERED:
                        case UNKNOWN:
                        default:
                            break;
                    }
                }
            };

            @Override
            public void onSuccess() {
                AppExecutors.getInstance().mainThread().execute( uiUpdate );
                // Posted to the layout's own queue so the accept and decline buttons disappear
                // whichever way the request ends.
                contentLayout.post( () -> contentLayout.setVisibility( View.GONE ) );
            }

            @Override
            public void onFailure(Exception error) {
                AppExecutors.getInstance().mainThread().execute( uiUpdate );
                contentLayout.post( () -> contentLayout.setVisibility( View.GONE ) );
            }
        } );
    }

    /**
     * The Account has become disabled.
     */
    private void showDisabledMessage() {
        loadHtml( getResources().getString( R.string.viewRegistration_disabled_title ) );
        // Each status page hides the buttons, since none of these statuses offers the accept
        // choice.
        contentLayout.setVisibility( View.GONE );
    }

    /**
     * The Account is Pending Approval.
     */
    private void showPendingMessage() {
        loadHtml( getResources().getString( R.string.viewRegistration_pending_title ) );
        contentLayout.setVisibility( View.GONE );
    }

    /**
     * The Account State is Unknown.
     */
    private void showUnknownMessage() {
        loadHtml( getResources().getString( R.string.viewRegistration_unknown_title ) );
        contentLayout.setVisibility( View.GONE );
    }

    /**
     * Shows the registration page, requesting its content first if none is loaded.
     */
    private void checkRegistration() {
        // A stored error skips the request and is rendered straight away, because loadHtml puts
        // lastError into the page body.
        if( model.lastError != null ) {
            loadHtml( getResources().getString( R.string.viewRegistration_eua_title ) );
            return;
        }

        dialog = new LabeledProgressDialog( context, null, getResources().getString(R.string.overlay_security), 0);
        dialog.show();

        NetworkManager.getInstance().sendRegistrationGetEua(new NetworkManager.OperationCallback() {
            final Runnable uiUpdate = new Runnable() {
                @Override
                public void run() {
                    // Any failure while dismissing is swallowed so the page below is still
                    // rendered.
                    try {
                        if( dialog != null ) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    } catch( Exception e ) { }
                    // Runs on both outcomes. After a failure the body comes from whatever
                    // lastError or status the model holds at that moment.
                    loadHtml( getResources().getString( R.string.viewRegistration_eua_title ) );
                }
            };

            @Override
            public void onSuccess() {
                AppExecutors.getInstance().mainThread().execute( uiUpdate );
            }

            @Override
            public void onFailure(Exception error) {
                AppExecutors.getInstance().mainThread().execute( uiUpdate );
            }
        } );
    }

    /**
     * Loads the HTML Template.
     * @param title The Page title.
     */
    private void loadHtml( String title ) {
        String cssStyle = buildStyleSheet();
        // Body priority: lastError if set; otherwise a paragraph with the unavailable text when
        // the status is UNKNOWN; otherwise an empty body. For example, PENDING with no error gives
        // a page with a title only.
        String htmlMsg = model.lastError;
        if( htmlMsg == null ) {
            htmlMsg = model.accountStatus == DepositModel.AccountStatus.UNKNOWN ? String.format( "<p>%s</p>", context.getResources().getString( R.string.eua_unavailable ) ) : "";
        }

        // Six %s slots filled in order: doctype, html opening tag, title, viewport meta tag, style
        // block, then body.
        final String htmlMask = "%s\n%s\n<head><title>%s</title>%s\n%s</head>\n<body>%s</body></html>\n";
        final String htmlDoc = "<!DOCTYPE html>";
        final String opengraph = "<html xmlns=\"http://opengraphprotocol.org/schema/\" lang=\"en\" xml:lang=\"en\">";
        final String viewport = "<meta name=\"viewport\" content=\"initial-scale=1.0, minimum-scale=1.0, maximum-scale=2.0\" />";
        final String html = String.format( htmlMask,
                htmlDoc,
                opengraph,
                title,
                viewport,
                cssStyle,
                htmlMsg
        );

        // The page is passed as a string rather than a URL, with the encoding given as UTF-8.
        webView.loadData( html, "text/html", "UTF-8" ); // Load HTML Data.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        DepositModel.setContext( this );
        model = DepositModel.getInstance();

        themeHelper = ThemeColors.getInstance();
        // Applied before setContentView because views take their styling from the theme active
        // when the layout is inflated.
        if( themeHelper.themeResId > 0 ) setTheme( themeHelper.themeResId );

        setContentView( R.layout.registration );

        contentLayout = findViewById( R.id.mainc );

        // Only an unregistered account gets the accept and decline buttons. For every other status
        // the layout is hidden at once.
        if( model.accountStatus == DepositModel.AccountStatus.UNREGISTERED ) {
            contentLayout.setBackgroundColor( themeHelper.getToolbarColor( this ) );

            MaterialButton acceptButton = findViewById( R.id.viewRegistration_accept );
            themeHelper.applyButtonStyle( this, acceptButton, false );

            MaterialButton declineButton = findViewById( R.id.viewRegistration_decline );
            themeHelper.applyButtonStyle( this, declineButton, false );

            acceptButton.setTextColor( themeHelper.getSecondaryTintColor( this ));
            declineButton.setTextColor( themeHelper.getSecondaryTintColor( this ));

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    acceptTerms();
                }
            });

            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    Analytics.log( Analytics.AnalyticsEvent.viewTermsDecline );
                    finish(); // Close the window.
                }
            });
        } else {
            contentLayout.setVisibility( View.GONE );
        }

        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        ActionBar supportBar = getSupportActionBar();
        if( supportBar != null ) {
            supportBar.setDisplayHomeAsUpEnabled( true );
        }

        UiUtils.styleToolbar( this, toolbar );

        context.setTitle( getResources().getString( R.string.viewRegistration_title ) ); // Default Page Title.

        progressBar = findViewById( R.id.progressBar );

        webView = findViewById( R.id.webView );
        // Kept invisible until the chrome client sees loading reach 100, so the progress bar shows
        // instead of a half-drawn page.
        webView.setVisibility( View.INVISIBLE );

        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
        webSettings.setDomStorageEnabled( true );
        webSettings.setLoadsImagesAutomatically( true );
        webSettings.setBuiltInZoomControls( true );
        webSettings.setSupportZoom( true );
        webSettings.setJavaScriptEnabled( true );

        UiUtils.applyForceDark( this, webSettings );                            // Force Dark Theme if possible.

        webView.setWebChromeClient( new WebChromeClient() {
            private int lastProgress = 0;

            @Override
            public void onProgressChanged( WebView view, int newProgress) {
                progressBar.setProgress( newProgress );

                // lastProgress stops a repeated 100 from redoing the reveal. Reports 40, 100, 100
                // reveal the page once, while a later load going 10 then 100 reveals it again.
                if( newProgress >= 100 && newProgress != lastProgress ) {
                    progressBar.setVisibility( View.GONE );                         // Remove the Loading Bar.
                    webView.setVisibility( View.VISIBLE );                          // Show the WebView

                    String documentTitle = webView.getTitle();
                    // The page's title element, which is the title given to loadHtml, replaces the
                    // default activity title.
                    if( documentTitle != null ) setTitle( documentTitle );          // Load the Document Title
                }

                lastProgress = newProgress;
            }

        });

        webView.setWebViewClient( new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Returning false lets the WebView load any followed link itself instead of
                // handing it to another app.
                return false;
            }

            @Override
            public void onReceivedError( final WebView view, final WebResourceRequest request, final WebResourceError error ) {
                super.onReceivedError( view, request, error );

                Toast.makeText( context, "Error Loading Registration: " + error.getDescription(), Toast.LENGTH_SHORT ).show();
            }

            // Older overload, called by Android versions before 6.0 in place of the request-based
            // one above.
            @Override
            public void onReceivedError(final WebView view,
                                        final int errorCode, final String description,
                                        final String failUrl) {
                Toast.makeText( context, "Error Loading Registration: " + description, Toast.LENGTH_SHORT ).show();
            }

        } );

        // Account Monitor.
        switch( model.accountStatus ) {
            // REGISTERED and UNREGISTERED both fetch and show the agreement page. The other
            // statuses show a fixed message without any request.
            case UNKNOWN:
                showUnknownMessage();       // Notify the User the status is unknown.
                break;
            case REGISTERED:
            case UNREGISTERED:
                checkRegistration();        // Check Registration State.
                break;
            case DISABLED:
                showDisabledMessage();      // Notify Registration is invalid.
                break;
            case PENDING:
                showPendingMessage();       // Notify Registration is pending.
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Also rebuilt after invalidateOptionsMenu, so the item disappears once the status leaves
        // UNREGISTERED.
        if( model.accountStatus == DepositModel.AccountStatus.UNREGISTERED ) {
            MenuItem acceptAgreement = menu.add( Menu.NONE, 1103,
                                                 1, getResources().getString( R.string.ea_confirm_common ) );

            // A customized theme gets the icon tinted with its stroke colour; otherwise the
            // drawable is used unchanged.
            if( themeHelper.isCustomized() ) {
                acceptAgreement.setIcon( UiUtils.tintDrawable( this, R.drawable.ic_sharp_assignment_turned_in_24px,
                        ThemeColors.getInstance().getStrokeColor( this ) ) );
            } else {
                acceptAgreement.setIcon( R.drawable.ic_sharp_assignment_turned_in_24px );
            }

            acceptAgreement.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM |
                                             MenuItem.SHOW_AS_ACTION_WITH_TEXT );
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemClicked = item.getItemId();

        switch( itemClicked ) {
            // Item 1103 accepts the agreement, as the accept button does.
            case 1103:
                acceptTerms();
                break;

            case android.R.id.home:
                finish(); // Return to the previous Window.
                break;
        }

        return false;
    }
}
