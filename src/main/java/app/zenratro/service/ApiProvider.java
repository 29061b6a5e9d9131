package app.zenratro.service;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.gson.GsonBuilder;

import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Gives the services the REST interface of the saved server. Requests go as JSON of the models'
 * exposed fields, and their results come back on the main thread, as on a device. A server saved
 * with SSL pinning is only trusted with its saved public key.
 */
public class ApiProvider {

    private static ApiService apiService;
    private static String apiServiceKey;

    protected ApiProvider() {
    }

    protected ApiService getApiService(Context context) {
        AppSessionManager session = AppSessionManager.getInstance(context);
        String address = session.getServerAddress();
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        boolean pinning = session.isSslPinging() && !TextUtils.isEmpty(session.getSslPublicKey());
        String key = address + (pinning ? session.getSslPublicKey() : "");
        synchronized (ApiProvider.class) {
            if (apiService == null || !key.equals(apiServiceKey)) {
                OkHttpClient.Builder client = new OkHttpClient.Builder();
                HttpUrl url = HttpUrl.parse(address);
                if (pinning && url != null) {
                    client.certificatePinner(new CertificatePinner.Builder()
                            .add(url.host(), "sha256/" + session.getSslPublicKey()).build());
                }
                if (url == null) {
                    // No server is saved yet (a first install): each call fails as an unreachable
                    // server's does, and its caller reports the error.
                    client.addInterceptor(chain -> {
                        throw new java.io.IOException("No server address is saved.");
                    });
                }
                apiService = new Retrofit.Builder()
                        .baseUrl(url != null ? address : "http://no-server.invalid/")
                        .client(client.build())
                        .addConverterFactory(GsonConverterFactory.create(
                                new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()))
                        .callbackExecutor(ContextCompat.getMainExecutor(context.getApplicationContext()))
                        .build()
                        .create(ApiService.class);
                apiServiceKey = key;
            }
            return apiService;
        }
    }
}
