package com.elnerix.androidfilter.api.service;

import com.elnerix.androidfilter.api.model.useragent.RegisterBody;
import com.elnerix.androidfilter.api.model.useragent.RegisterResponse;
import com.elnerix.androidfilter.api.model.useragent.SyncBody;
import com.elnerix.androidfilter.api.model.useragent.SyncResponse;

import d.b.a_2;
import d.b.o;
import d.b.s;
import d.b_2;

public interface UserAgentService {

    /**
     * The {client_id} placeholder in the path and the "client_id" name on clientID must stay
     * spelled the same.
     */
    @o(a = "/v1/user_agents/{client_id}/sync")
    b_2<SyncResponse> syncAgentInfo(@a_2 SyncBody syncBody, @s(a = "client_id") String clientID);

    /**
     * Registration needs no client id; the id it returns is what later fills {client_id} for
     * syncing.
     */
    @o(a = "RegisterUserAgent?key=API_KEY_PLACEHOLDER")
    b_2<RegisterResponse> registerUserAgent(@a_2 RegisterBody registerBody);

}
