/*
 * Retrofit interface for the two POST calls of the user-agent API: registering a device and
 * syncing an already registered client.
 */
package com.elnerix.androidfilter.api.service;

import com.elnerix.androidfilter.api.model.useragent.RegisterBody;
import com.elnerix.androidfilter.api.model.useragent.RegisterResponse;
import com.elnerix.androidfilter.api.model.useragent.SyncBody;
import com.elnerix.androidfilter.api.model.useragent.SyncResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface UserAgentService {

    /**
     * clientID fills the {client_id} segment, and the leading slash makes Retrofit resolve this
     * path from the host root.
     */
    @POST("/v1/user_agents/{client_id}/sync")
    Call<SyncResponse> syncAgentInfo(@Body SyncBody syncBody, @Path("client_id") String clientID);

    @POST("RegisterUserAgent?key=API_KEY_PLACEHOLDER")
    Call<RegisterResponse> registerUserAgent(@Body RegisterBody registerBody);

}
