/*
 * Talks to the agent backend over HTTP through one Retrofit client, which the static block builds
 * once. requestClientID registers the device with a key and hostname and hands the answer to the
 * caller's callback. Once a client ID is stored, updateAgentInfo reports the agent version and
 * saves the site ID the server returns. Both calls are queued asynchronously and return at once.
 */
package com.elnerix.androidfilter.api;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elnerix.androidfilter.api.model.useragent.RegisterBody;
import com.elnerix.androidfilter.api.model.useragent.RegisterResponse;
import com.elnerix.androidfilter.api.model.useragent.SyncBody;
import com.elnerix.androidfilter.api.model.useragent.SyncResponse;
import com.elnerix.androidfilter.api.service.UserAgentService;
import com.elnerix.androidfilter.util.Util;
import com.elnerix.androidfilter.util.preferences.Preferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class API {
    private static final Retrofit retrofit;
    public static UserAgentService userAgentService;

    static {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        // The base URL can be overridden through the "agent.api.url" system property. Bodies and
        // responses are converted by the Gson built above, which is lenient so slightly malformed
        // JSON is still parsed.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("agent.api.url", "https://agent-api.filter-backend.example"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        userAgentService = retrofit.create(UserAgentService.class);
    }

    private static RegisterBody buildRegisterBody(Context c, String secretKey, String hostname) {
        // The client ID sent is the device UUID; osVersion takes the release string and osName
        // takes the build codename.
        RegisterBody.UserAgentInfo ui = new RegisterBody.UserAgentInfo(
                "android",
                "1.7.8",
                Util.getDeviceUUID(c).toString(),
                hostname,
                Build.VERSION.RELEASE,
                Build.VERSION.CODENAME,
                "x86_64"
        );

        return new RegisterBody(ui, secretKey);
    }

    public static void updateAgentInfo(final Context c) {
        // Without a stored client ID there is nothing to sync, so no request is made.
        if (Preferences.isClientIDSet(c)) {
            SyncBody bd = new SyncBody(new SyncBody.UserAgentInfo("1.7.8"));

            userAgentService.syncAgentInfo(bd, Preferences.getClientID(c))
                    .enqueue(new Callback<SyncResponse>() {
                        @Override
                        public void onResponse(Call<SyncResponse> call, Response<SyncResponse> response) {
                                // The site ID is stored only when the HTTP call succeeded, a body
                                // was parsed and its success flag is true; any other outcome, and
                                // network failures below, leave the stored site ID unchanged.
                                if (response != null && response.isSuccessful() && response.body() != null && response.body().isSuccess()) // success
                                    Preferences.setSiteID(c, response.body().getSiteID()); // update
                            }

                            @Override
                            public void onFailure(Call<SyncResponse> call, Throwable t) {
                            }
                        });
        }
    }

    public static void requestClientID(Context c, String secretKey, String hostname, Callback<RegisterResponse> cb) {
        RegisterBody rb = buildRegisterBody(c, secretKey, hostname);

        // The callback runs when the call completes or fails, and storing the returned ID is left
        // to it.
        userAgentService.registerUserAgent(rb).enqueue(cb);
    }
}
