/*
 * Process-wide store that reads the last signed-in account from a private SharedPreferences file.
 * getInstance creates the single instance once under instanceLock, and each read in readString
 * holds prefsLock.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import c5.f_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * A storage utility for sign-in data.
 */
public class SignInStore {
    private static final Lock instanceLock = new ReentrantLock();

    private static SignInStore instance;
    private final Lock prefsLock = new ReentrantLock();
    private final SharedPreferences prefs;
    SignInStore(Context context) {
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static SignInStore getInstance(Context context) {
        f_2.k(context);
        instanceLock.lock();
        SignInStore  store;
        try {
            // The first caller's application context builds the instance, and later calls return
            // it whatever context they pass.
            if (instance== null) {
                instance = new SignInStore(context.getApplicationContext());
            }
            store = instance;
        } finally {
            instanceLock.unlock();
        }
        return store;
    }

    /**
     * For example, combineKey("googleSignInAccount", "x") gives "googleSignInAccount:x".
     */
    private static final String combineKey(String key, String keyName) {
        return key + ":" + keyName;
    }

    public GoogleSignInAccount getLastSignedInAccount() {
        GoogleSignInAccount account = null;
        String value = readString("defaultGoogleSignInAccount");
        // A missing or empty default value means no account. A missing JSON entry, or a
        // JSONException from F, also leaves account null.
        if(!TextUtils.isEmpty(value)) {
            String json = readString(combineKey("googleSignInAccount", value));
            if (json != null) {
                try {
                    account = GoogleSignInAccount.F(json);
                } catch (JSONException e) {
                    // unreadable stored data counts as no account
                }
            }
        }
        return  account;
    }

    protected final String readString(String key) {
        this.prefsLock.lock();
        try {
            // Returns null when the key is absent, which the caller checks before parsing.
            return this.prefs.getString(key, null);
        } finally {
            this.prefsLock.unlock();
        }
    }
}
