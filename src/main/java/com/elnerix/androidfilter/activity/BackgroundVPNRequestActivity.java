/*
 * Lets code with no screen of its own start the VPN. requestVPNAccess puts the two DNS servers and
 * the client id into the intent, and onCreate asks the system for VPN consent. onActivityResult
 * then starts VPNService with those extras once consent is granted and closes the activity in
 * either case.
 */
package com.elnerix.androidfilter.activity;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elnerix.androidfilter.service.VPNService;
import com.elnerix.androidfilter.util.IPPortPair;

/**
 * Asks the VPN consent on behalf of a background start, then starts the service with the values
 * it was given.
 */
public class BackgroundVPNRequestActivity extends AppCompatActivity {
    private static final int REQUEST_CODE_VPN = 1;

    public static void requestVPNAccess(Context context, IPPortPair dns1, IPPortPair dns2, String clientId) {
        // An activity started from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(new Intent(context, BackgroundVPNRequestActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("dns1", dns1)
                .putExtra("dns2", dns2)
                .putExtra("clientId", clientId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent prepare = VpnService.prepare(this);
        // prepare returns null when consent was already given, so the result path runs at once
        // with RESULT_OK and no system dialog is shown.
        if (prepare == null) {
            onActivityResult(REQUEST_CODE_VPN, RESULT_OK, null);
        } else {
            startActivityForResult(prepare, REQUEST_CODE_VPN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_VPN) {
            if (resultCode == RESULT_OK) {
                Intent intent = getIntent();
                VPNService.startService(this, (IPPortPair) intent.getSerializableExtra("dns1"),
                        (IPPortPair) intent.getSerializableExtra("dns2"), intent.getStringExtra("clientId"));
            }
            // The activity also finishes on refusal, so no empty screen stays behind.
            finish();
        }
    }
}
