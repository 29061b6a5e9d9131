/*
 * Provides one SharedPreferences per preferences name, cached in a static map. Each one is opened
 * through EncryptedSharedPreferences with an AES256_GCM master key. If that fails, it falls back
 * to an unencrypted private preferences file.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class SecurePrefs {
    /**
     * Keyed by prefsName; the context given on the first request for a name is the one used to
     * create it.
     */
    private static final Map<String, SecurePrefs> instances = new HashMap<>();
    @SuppressLint("StaticFieldLeak")
    private SharedPreferences preferences;
    private SecurePrefs(final Context context, final String prefsName)
    {
        try {
            // Keys are encrypted with AES256_SIV and values with AES256_GCM.
            preferences = EncryptedSharedPreferences.create(context, prefsName,
                    new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e){
            // Şifreli depolama açılamazsa düz SharedPreferences kullan
            preferences = context.getSharedPreferences("ZenratroPrefs", Context.MODE_PRIVATE);
            e.printStackTrace();
        }
    }

    public static SecurePrefs getInstance(final Context context, final String prefsName){
        // Later calls with the same name return the cached instance and ignore their context
        // argument.
        if(!instances.containsKey(prefsName)){
            instances.put(prefsName, new SecurePrefs(context, prefsName));
        }
        return instances.get(prefsName);
    }

    public SharedPreferences.Editor getEditor(){
        return preferences.edit();
    }

    public SharedPreferences getPreferences(){
        return preferences;
    }
}
