/*
 * Helpers for tests of the login and web-banking screens. start installs the keystore stub, clears
 * FileProvider's cached roots and starts the bank server held in a static field. openLogin, signIn
 * and openBanking then drive the login screen and build the next activity from the Intent that
 * Robolectric recorded. The remaining helpers walk view trees to collect texts, find the WebView
 * and fetch its JavaScript bridge.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import bankserver.BankStubServer;
import com.cydalor.cydalor_core.CommonWebViewActivity;
import com.cydalor.cydalor_core.LoginActivity;
import com.cydalor.cydalor_core.R;
import device.AndroidKeyStoreStub;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The stand-in bank server (started once; its port is the one the app's feed URL names) and the
 * login screen as the launcher opens it.
 */
public final class BankFixture {
    /**
     * Null until the first start call; after that, every start call returns the same object.
     */
    public static BankStubServer bank;

    public static BankStubServer start() throws Exception {
        // Runs on every start call, before any screen is built.
        AndroidKeyStoreStub.install();
        // the file provider keeps the roots of the first test's files directories
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The server is created only once. If binding fails, the object stays assigned and later
        // calls return it without trying to start it again.
        if (bank == null) {
            bank = new BankStubServer();
            try {
                bank.start();
            } catch (BindException alreadyServing) {
                // another sandbox of this JVM started it
            }
        }
        return bank;
    }

    public static LoginActivity openLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A visible extras bar is taken as the sign that the login screen is ready for input.
        await(() -> login.findViewById(R.id.extras_bar).getVisibility() == View.VISIBLE);
        return login;
    }

    /**
     * Delegates so both fixtures share one polling routine.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        DepositFixture.await(condition);
    }

    /** Signs in on a new login screen and waits for the screen that follows it. */
    public static LoginActivity signIn(String user, String password) throws Exception {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        // peek leaves the Intent in place so callers such as openBanking can still take it.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** Signs in and opens web banking, the screen a good sign-in leads to. */
    public static ActivityController<CommonWebViewActivity> openBanking(String user, String password) throws Exception {
        start();
        LoginActivity login = signIn(user, password);
        // The Intent recorded by sign-in is used to build the web-banking screen through its whole
        // setup.
        return Robolectric.buildActivity(CommonWebViewActivity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    /** The page's bridge to the app, as the web page of a screen calls it. */
    public static CommonWebViewActivity.JsBridge bridge(Activity screen) {
        // Looks up the object registered under "AndroidController" on the first WebView found in
        // the screen's window.
        return (CommonWebViewActivity.JsBridge) shadowOf(findWebView(screen.getWindow().getDecorView())).getJavascriptInterface("AndroidController");
    }

    /** Waits for the next screen a screen starts, and takes it. */
    public static Intent awaitStarted(Activity screen) throws InterruptedException {
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The texts of a view and the views inside it. */
    public static List<String> texts(View view) {
        // Depth-first, in child order; TextView subclasses such as EditText and Button contribute
        // their text too.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The web page view inside a screen. */
    public static WebView findWebView(View view) {
        // Depth-first; returns the first WebView found, or null when the tree has none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void idle() {
        // Runs the tasks already queued on the main looper, for callers that don't poll with
        // await.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
