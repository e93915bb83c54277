/*
 * Reads the default Google sign-in account from the app's private shared preferences (mode 0),
 * through one instance per process. getInstance builds that instance lazily under a static lock.
 * getDefaultAccount makes two reads, first the default account id and then the account JSON stored
 * under a key built from that id, and each read holds the instance lock.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInAccountStore {
    private static final Lock instanceLock = new ReentrantLock();
    private static SignInAccountStore instance;
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences prefs;

    SignInAccountStore(Context context) {
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static SignInAccountStore getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                // The application context is stored so the instance does not hold the caller's own
                // context; later calls ignore their context argument.
                instance = new SignInAccountStore(context.getApplicationContext());
            }
            SignInAccountStore signInAccountStore = instance;
            instanceLock.unlock();
            return signInAccountStore;
        } catch (Throwable e) {
            // The lock is released before rethrowing, so a failed construction leaves instance
            // null for the next caller to retry.
            instanceLock.unlock();
            throw e;
        }
    }

    private static final String buildKey(String prefix, String id) {
        // For example, prefix googleSignInAccount and id 42 give googleSignInAccount:42.
        return prefix + ":" + id;
    }

    public GoogleSignInAccount getDefaultAccount() {
        String defaultId = getString("defaultGoogleSignInAccount");
        if (!TextUtils.isEmpty(defaultId)) {
            String accountJson = getString(buildKey("googleSignInAccount", defaultId));
            if (accountJson != null) {
                try {
                    return GoogleSignInAccount.zab(accountJson);
                } catch (JSONException unused) {
                }
            }
        }
        // Null when no default id is stored, no JSON is stored for that id, or the JSON fails to
        // parse.
        return null;
    }

    protected final String getString(String key) {
        this.lock.lock();
        try {
            return this.prefs.getString(key, null);
        } finally {
            this.lock.unlock();
        }
    }
}
