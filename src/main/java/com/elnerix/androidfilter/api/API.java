package com.elnerix.androidfilter.api;

import android.content.Context;
import android.os.Build;

import com.google.a.f;
import com.google.a.g;
import com.elnerix.androidfilter.api.model.useragent.RegisterBody;
import com.elnerix.androidfilter.api.model.useragent.RegisterResponse;
import com.elnerix.androidfilter.api.model.useragent.SyncBody;
import com.elnerix.androidfilter.api.model.useragent.SyncResponse;
import com.elnerix.androidfilter.api.service.UserAgentService;
import com.elnerix.androidfilter.util.Util;
import com.elnerix.androidfilter.util.preferences.Preferences;

import d.a.a.a_2;
import d.b_2;
import d.d_2;
import d.l;
import d.m;

/**
 * The static block runs once, on first use of the class. It builds one client for the fixed base
 * URL and creates the service from it.
 */
public class API {
    private static final m retrofit;
    public static UserAgentService userAgentService;

    static {
        f gson = new g()
                .a()
                .b();

        retrofit = new m.a_2()
                .a(System.getProperty("agent.api.url", "https://agent-api.filter-backend.example"))
                .a(a_2.a(gson))
                .a();

        userAgentService = retrofit.a(UserAgentService.class);
    }

    private static RegisterBody buildRegisterBody(Context c, String secretKey, String hostname) {
        // The arguments follow the constructor order, so the device UUID lands in clientID and
        // Build.VERSION.CODENAME in osName. "1.7.8" is also sent by updateAgentInfo, so keep the
        // two in step.
        RegisterBody.UserAgentInfo ui = new RegisterBody.UserAgentInfo(
                "android",
                "1.7.8",
                Util.getDeviceUUID(c).toString(),
                hostname,
                Build.VERSION.RELEASE,
                Build.VERSION.CODENAME,
                "x86_64"
        );

        RegisterBody rb = new RegisterBody(ui, secretKey);
        return rb;
    }

    /**
     * No request is sent until a client ID is stored. Only a successful response with a body
     * replaces the site ID, which also selects the pin PinActivity checks. Failures leave it
     * unchanged.
     */
    public static void updateAgentInfo(final Context c) {
        if (Preferences.isClientIDSet(c)) {
            SyncBody bd = new SyncBody(new SyncBody.UserAgentInfo("1.7.8"));

            userAgentService.syncAgentInfo(bd, Preferences.getClientID(c))
                    .a(new d_2<SyncResponse>() {
                        @Override
                        public void onResponse(b_2<SyncResponse> call, l<SyncResponse> response) {
                                if (response != null && response.a() && response.b() != null && response.b().isSuccess()) // success
                                    Preferences.setSiteID(c, response.b().getSiteID()); // update
                            }

                            @Override
                            public void onFailure(b_2<SyncResponse> call, Throwable t) {
                            }
                        });
        }
    }

    /**
     * The result goes only to cb. Nothing is stored here.
     */
    public static void requestClientID(Context c, String secretKey, String hostname, d_2<RegisterResponse> cb) {
        RegisterBody rb = buildRegisterBody(c, secretKey, hostname);

        userAgentService.registerUserAgent(rb).a(cb);
    }
}
