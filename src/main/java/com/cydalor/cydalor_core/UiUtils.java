/*
 * Static helpers for the screens: an OK dialog that can close its activity, string masking, DOM
 * text reading, tablet detection, keyboard hiding, WebView session cookies, date re-formatting and
 * an account picker that reports through a Handler. No method keeps state between calls. The
 * dialog and the picker return at once and deliver their results later, through the click
 * listener.
 */
package com.cydalor.cydalor_core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import org.w3c.dom.Node;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the banking screens: dialogs, masking, XML text, cookies.
 */
public class UiUtils {
    /** The fixed part of the key that protects data saved before API 23; it must never change. */
    private static final String SHARED_SECRET = "Cya2m5kK9amR4rq4w";

    /**
     * Shows the message with an OK button; with finishOnClose, OK also closes the activity.
     */
    public static AlertDialog showMessageDialog(Context context, String message, boolean finishOnClose) {
        // The dialog is shown before it is returned, so the caller gets a live dialog it may
        // dismiss itself.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok_label), (d, which) -> {
                    d.dismiss();
                    // With a context that is not an Activity, OK only dismisses, even when
                    // finishOnClose is set.
                    if (finishOnClose && context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    /** Masks all but the last `keep` characters: "member42" with 3 gives "*****r42". */
    public static String maskString(String text, int keep, char mask) {
        if (text == null) {
            return "";
        }
        StringBuilder masked = new StringBuilder();
        // Every index below length - keep gets the mask, so a keep of 0 or less masks everything
        // and a keep at or above the length masks nothing; "abc" with 5 stays "abc".
        for (int i = 0; i < text.length(); i++) {
            masked.append(i < text.length() - keep ? mask : text.charAt(i));
        }
        return masked.toString();
    }

    /** The node's text, "" when it has none. */
    public static String getNodeText(Node node) {
        // A null node and a node without text both give "", so callers never see null; surrounding
        // whitespace is trimmed.
        String text = node == null ? null : node.getTextContent();
        return text == null ? "" : text.trim();
    }

    public static boolean isTablet(Context context) {
        // 600 is compared with the smallest width, so the answer does not change when the device
        // rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static String getSharedSecret() {
        return SHARED_SECRET;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Gives the web pages of the URL's host the session: the ticket and the session cookie.
     */
    public static void setSessionCookies(Context context, SharedData data, String url) {
        // Any failure, such as a null URL, ticket or session cookie, is swallowed, and the cookies
        // set before it stay in place.
        try {
            Uri uri = Uri.parse(url);
            // Only scheme and host are kept, and port and path are dropped, so the cookies belong
            // to the host's root.
            String base = uri.getScheme() + "://" + uri.getHost();
            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            // The ticket is URL-encoded so that a ';' or a space in it cannot split the cookie
            // value.
            cookies.setCookie(base, "Ticket=" + URLEncoder.encode(data.getTicket(), "UTF-8"));
            // setCookie takes one cookie per call, so "A=1; B=2;" is set as "A=1" and then "B=2",
            // and the empty piece after the last ';' is skipped.
            for (String pair : data.getSessionCookie().split(";")) {
                if (!pair.trim().isEmpty()) {
                    cookies.setCookie(base, pair.trim());
                }
            }
            // flush writes the cookies to persistent storage.
            cookies.flush();
        } catch (Exception ignored) {
        }
    }

    /** Re-formats a date; the value as it came when it does not match the pattern. */
    public static String reformatDate(String inPattern, String value, String outPattern) {
        try {
            // Locale.US keeps month names and digits independent of the device language. Both
            // formats are lenient, so out-of-range fields roll over instead of failing; month 13
            // becomes month 1 of the next year.
            return new SimpleDateFormat(outPattern, Locale.US).format(new SimpleDateFormat(inPattern, Locale.US).parse(value));
        } catch (Exception e) {
            // Parse failures and null arguments both return value as it came.
            return value;
        }
    }

    /**
     * Lets the member pick an account; the handler gets message 7346 with the account under
     * "account".
     */
    public static void showAccountPicker(Activity activity, List<String> accounts, Handler handler) {
        new AlertDialog.Builder(activity)
                .setItems(accounts.toArray(new String[0]), (dialog, which) -> {
                    Message message = handler.obtainMessage(7346);
                    Bundle data = new Bundle();
                    // which indexes accounts, the list the shown array was copied from, so that
                    // list must not change while the dialog is open.
                    data.putString("account", accounts.get(which));
                    message.setData(data);
                    // The handler receives the message on its own looper's thread, after this
                    // click has returned.
                    handler.sendMessage(message);
                })
                .show();
    }
}
