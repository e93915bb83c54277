/*
 * Static helpers that read and write the private SharedPreferences file "HCUStorage". Keys take
 * three forms: plain keys such as "loginId" or "navHelpInteract" plus an icon, keys prefixed with
 * the store_id string resource and a dot, and keys prefixed with a lowercased login or user name.
 * The login password always goes through KeystoreCipher's static AES-GCM methods. Saved login ids
 * use the instance methods below API 23 and the static AES methods from API 23 on. Every write
 * ends in commit, so the value is on disk when the method returns.
 */
package com.cydalor.cydalor_core;


import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * All members are static, so the class is used only through its static calls and holds no state
 * beyond the preferences file.
 */
public abstract class AppStorage {

    // Get, set or clear a preference stored under the store id prefix.
    protected static String accessPref(Context ctx, String action, String key, String value){
        // Only "get", "set" and "clear" do anything; any other action writes nothing and returns
        // "". An editor is opened for every call but committed only by "set" and "clear". With a
        // store_id value of s and key "theme", the stored key is "s.theme".
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String data = "";

        // A null action throws NullPointerException here, before any branch runs.
        if (action.equals("get")) {
            data = prefs.getString(ctx.getString(R.string.store_id) + "." + key, "");
        }
        else if (action.equals("set")) {
            editor.putString(ctx.getString(R.string.store_id) + "." + key, value);
            editor.commit();
        }
        else if (action.equals("clear")) {
            editor.remove(ctx.getString(R.string.store_id) + "." + key);
            editor.commit();
        }

        // A missing key also gives "", so callers cannot tell an absent value from an empty one.
        return data;
    }
    
    // Clearing stored login id.
    protected static void clearLoginId(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        // Both keys are removed only when "loginId" is non-empty; a lone "saveLoginId" flag with
        // no id is left in place.
        if (prefs.getString("loginId", "").length() > 0){
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("loginId");
            editor.remove("saveLoginId");
            editor.commit();
        }
    }
    
    // Remove mfa device cookie for loginId
    protected static void removeDeviceCookie(Context ctx,String loginId) {
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (loginId!=null) {
            // The key is the lowercased login id plus "DeviceCookie", so "Bob" and "bob" share one
            // cookie; a null id does nothing.
            editor.remove(loginId.toLowerCase() + "DeviceCookie");
            editor.commit();
        }
    }
    
    // Getting mfa device cookie for loginId
    protected static String getDeviceCookie(Context ctx,String loginId) {
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        if (loginId!=null) {
            // Returns "" both for a null id and for an id with no stored cookie.
            return prefs.getString(loginId.toLowerCase() + "DeviceCookie", "");
        }
        return "";
    }
    
    // Setting  mfa device cookie for loginId
    protected static void setDeviceCookie(Context ctx, String cookie, String loginId) {
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (loginId!=null) {
            editor.putString(loginId.toLowerCase() + "DeviceCookie", cookie);
            editor.commit();
        }
    }
    
    // Clear mfa key / uuid for userName
    protected static void clearMfaKey(Context ctx, String userName) {
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (userName!=null) {
            // Both "mfaKey" and "mfaKeyName" are removed, although only "mfaKey" is written by
            // this class.
            editor.remove(userName.toLowerCase() + "mfaKey");
            editor.remove(userName.toLowerCase() + "mfaKeyName");
            editor.commit();
        }
    }
    
    // Get mfa key / uuid for userName
    protected static String getMfaKey(Context ctx, String userName) {
        // ret is never reassigned, so a null userName yields "".
        String ret = "";
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        if (userName!=null) {
            return prefs.getString(userName.toLowerCase()+"mfaKey", "");
        }
        return ret;
    }
    
    // Set mfa key / uuid for userName
    protected static void setMfaKey(Context ctx, String mfaKey, String userName) {
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (userName!=null) {
            editor.putString(userName.toLowerCase() + "mfaKey", mfaKey);
            editor.commit();
        }
    }
     
    // Encrypted login password. 
    protected static String accessLoginPass(Context ctx, String action, String value) throws Exception{
        // The value is stored under store_id + ".loginPass" as the Base64 IV-plus-ciphertext text
        // produced by encryptAes.
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String data = "";
        int err = 0;
        String errMsg = "";
        
        try {
            // Runs for every action, including "clear", so a keystore failure here also stops the
            // entry from being cleared.
            getOrCreateKey(ctx);
            if (action.equals("get")) {
                String stored = prefs.getString(ctx.getString(R.string.store_id) + ".loginPass", "");
                if (stored.length() >0){
                    data=KeystoreCipher.decryptAes(stored);
                }
            }
            else if (action.equals("set")) {
                // An empty password throws, and a null one throws NullPointerException; the catch
                // below turns both into error code 4.
                if (value.length()==0) throw new Exception("Invalid password");
                String valueEnc = KeystoreCipher.encryptAes(value);
                editor.putString(ctx.getString(R.string.store_id) + ".loginPass", valueEnc);
                editor.commit();
            }
            else if (action.equals("clear")) {
                editor.remove(ctx.getString(R.string.store_id) + ".loginPass");
                editor.commit();
            }
        }
        catch (Exception e){
            // Every failure, whether in key creation, encryption, decryption or input checks,
            // becomes code 4, and the original exception is discarded.
            err=4;
        }
        
        // Below API 23 errors are swallowed and "" is returned. From API 23 on, a long toast is
        // shown and an Exception with the message "<app_name> cipher error - Reason: 4" is thrown.
        if (err>0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            errMsg = ctx.getResources().getString(R.string.app_name) + " cipher error - Reason: " + err;
            Toast.makeText(ctx, errMsg, Toast.LENGTH_LONG).show();
            throw new Exception(errMsg); 
        }

        return data;
    }
    
    // Get an array of all saved login ids.
    protected static ArrayList getSavedLoginIds(Context ctx) {

        // Reads the plain "loginId" key that saveLoginId writes, without the store_id prefix.
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        ArrayList<String> logins = new ArrayList<String>();
        String loginIdsEnc = prefs.getString("loginId", "");
        
        if (loginIdsEnc.length() > 0) {
            KeystoreCipher kc = new KeystoreCipher(ctx);
            String loginIds = "";
            // The decryption path is chosen by API level and must match the one saveLoginId used
            // to encrypt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                loginIds = kc.decryptString(loginIdsEnc);
            }
            else {
                // A failed AES decryption is ignored, which leaves loginIds as "".
                try {loginIds = KeystoreCipher.decryptAes(loginIdsEnc);}
                catch (Exception e){}
            }
            // decryptString returns null and a failed AES decryption leaves "", both an empty list.
            if (loginIds!=null && loginIds.length() > 0) logins.addAll(Arrays.asList(loginIds.split("\\|")));
        }
        // The list is raw-typed but holds Strings. Decrypted text "a|b" gives [a, b], and a single
        // id without '|' gives one entry.
        return logins;
    }

    // Screen mode saved under the store id prefix.
    protected static String getScreenMode(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        return prefs.getString(ctx.getString(R.string.store_id) + ".screenMode", "");
    }

    protected static void clearNavHelpFlags(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Removals are staged in the editor and applied only by the single commit after the loop.
        // Any key that contains "navHelpInteract", not only one that starts with it, is removed.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String k = entry.getKey();
            if (k.contains("navHelpInteract")) editor.remove(k);
        }
        editor.commit();
    }

    /**
     * Replaces the previous stored id rather than appending to it. An empty id is ignored, and a
     * null id throws NullPointerException.
     */
    protected static void saveLoginId(Context ctx, String loginId){
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);

        if (loginId.length() > 0) {
            // Save the login id, encrypted.
            SharedPreferences.Editor editor = prefs.edit();
            KeystoreCipher kc = new KeystoreCipher(ctx);
            String idEncrypted="";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                idEncrypted = kc.encryptString(loginId);
            }
            else {
                // If encryption fails, idEncrypted stays "" and "" is still written together with
                // the flag, which getSavedLoginIds reads as no ids.
                try {idEncrypted = KeystoreCipher.encryptAes(loginId);}
                catch (Exception e){}
            }
            editor.putString("loginId", idEncrypted);
            editor.putBoolean("saveLoginId", true);
            editor.commit();
        }
    }
    
    /**
     * Records which screen the member opens.
     */
    protected static void trackScreen(Context ctx, String screenName) {
        // Writes screenName to logcat at info level under the tag "CydalorAnalytics"; nothing is
        // stored.
        android.util.Log.i("CydalorAnalytics", screenName);
    }

    protected static void setScreenMode(Context ctx, String mode) {
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Uses the same prefixed key that getScreenMode reads.
        editor.putString(ctx.getString(R.string.store_id) + ".screenMode", mode);
        editor.commit();
    }

    // Setting the instance of becoming aware of the various navigation icons.
    protected static void setNavHelpInteract(Context ctx, String icon) {
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        // The key is "navHelpInteract" plus the icon name, so clearNavHelpFlags removes it; a null
        // icon gives the key "navHelpInteractnull".
        prefs.edit().putBoolean("navHelpInteract" + icon, true).commit();
    }

    protected static boolean isNavHelpInteract(Context ctx, String icon){
        SharedPreferences prefs = ctx.getSharedPreferences("HCUStorage", ctx.MODE_PRIVATE);
        // Defaults to false for an icon that was never marked.
        return prefs.getBoolean("navHelpInteract" +icon, false);
    }
    
    /**
     * The alias "CydaLorKeyStore" must match the one KeystoreCipher reads for encryptAes and
     * decryptAes.
     */
    protected static SecretKey getOrCreateKey(Context ctx) throws Exception{
        
        // AndroidKeyStore needs load(null) before any lookup.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        
        SecretKey secretKey = (SecretKey) keyStore.getKey("CydaLorKeyStore", null);

        if (secretKey==null) {
            // generate aes secret key
            try {
                // From API 23 an AesKeyHolder is constructed and the alias is looked up again
                // below. Below API 23 the method always fails.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) new AesKeyHolder();
                else throw new Exception("No password encryption.");
            }
            catch (Exception e){
                // The caller sees a new Exception whose cause is the original one.
                throw new Exception(e);
            }
            secretKey = (SecretKey) keyStore.getKey("CydaLorKeyStore", null);
            if (secretKey==null){
                throw new Exception("Couldn't generate new key.");
            } 
            else {
                // The encrypt-then-decrypt self-test runs only when the key was just created; an
                // existing key is returned without testing.
                String clear = "This is a test. Repeat: This testy.";
                clear = KeystoreCipher.decryptAes(KeystoreCipher.encryptAes(clear));
                if (!clear.equals("This is a test. Repeat: This testy.")){
                    throw new Exception("Encryption not working.");
                }
            }
        }
        return secretKey;
    }

}
