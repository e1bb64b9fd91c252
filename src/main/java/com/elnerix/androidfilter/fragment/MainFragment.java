/*
 * Home screen of a registered device: it shows whether the VPN filter service is running, starts
 * the service after asking for system VPN consent when needed, and routes stop, deregister and
 * custom-DNS actions through PinActivity first. Each guarded button stores its action in
 * currentPinType and opens the PIN screen; when a local PIN_CORRECT broadcast arrives,
 * pinSuccessReceiver performs that action and clears the field. isVPNServiceRunning is the shared
 * state: onResume reads it from the system, SERVICE_STATE_CHANGED broadcasts update it, and this
 * fragment sets it itself right after sending start or stop commands; updateStatus draws the label
 * and image from it.
 */
package com.elnerix.androidfilter.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnerix.androidfilter.R;
import com.elnerix.androidfilter.activity.MainActivity;
import com.elnerix.androidfilter.activity.PinActivity;
import com.elnerix.androidfilter.activity.PinType;
import com.elnerix.androidfilter.dialog.CustomDNSDialog;
import com.elnerix.androidfilter.service.VPNService;
import com.elnerix.androidfilter.util.IPPortPair;
import com.elnerix.androidfilter.util.Util;
import com.elnerix.androidfilter.util.preferences.Preferences;
import com.elnerix.androidfilter.util.vpnservice.ServiceCommand;

public class MainFragment extends Fragment {

    private boolean isVPNServiceRunning;

    /**
     * Only the states started, destroyed and revoked change the flag, compared case-insensitively;
     * any other state leaves the flag as it is but still redraws the status.
     */
    private BroadcastReceiver serviceStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dnsfilter.androidfilter.SERVICE_STATE_CHANGED")) {
                switch (intent.getStringExtra("state").toLowerCase()) {
                    case "started":
                        isVPNServiceRunning = true;
                        break;
                    case "destroyed":
                    case "revoked":
                        isVPNServiceRunning = false;
                        break;
                }

                updateStatus();
            }
        }
    };

    /**
     * Null means no PIN-guarded action is pending, so a PIN_CORRECT broadcast that arrives then
     * changes nothing.
     */
    private PinType currentPinType;
    private BroadcastReceiver pinSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Deregistering stops the service only if it is running, then clears the stored client
            // ID and has MainActivity rebuild its content.
            if (currentPinType == PinType.DEREGISTER) {
                if (isVPNServiceRunning) {
                    VPNService.sendCommand(requireContext(), ServiceCommand.STOP_SERVICE);
                }

                isVPNServiceRunning = false;
                Preferences.resetClientID(requireContext());

                ((MainActivity) getActivity()).updateContent();
            } else if (currentPinType == PinType.STOP) {
                // The stop command is sent without checking the flag, because the STOP type is
                // only set when the button saw the service running.
                VPNService.sendCommand(requireContext(), ServiceCommand.STOP_SERVICE);
                isVPNServiceRunning = false;
            } else if (currentPinType == PinType.CUSTOM_DNS) {
                // The running service is stopped before new servers are chosen; the dialog's
                // result goes into the custom DNS fields, which startVPN then reads.
                if (isVPNServiceRunning) {
                    VPNService.sendCommand(requireContext(), ServiceCommand.STOP_SERVICE);
                }

                new CustomDNSDialog(requireContext(), new CustomDNSDialog.CustomDNSCallback() {
                    @Override
                    public void customDNSChosen(IPPortPair ipStart, IPPortPair ipEnd, boolean reassignInterfaceAddress) {
                        dns1FromCustomDNSDialog = ipStart;
                        dns2FromCustomDNSDialog = ipEnd;
                        MainFragment.this.reassignCurrentInterfaceAddress = reassignInterfaceAddress;
                        startVPN();
                    }
                }).show();
            }

            currentPinType = null;
        }
    };

    private TextView statusLabel;
    private Button startStopButton;
    private ImageView statusImage;
    private LinearLayout showPopup_layout;
    private LinearLayout startVPN_layout;
    private LinearLayout completeVPN_layout;
    private LinearLayout onResume_layout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered on attach and removed on detach, so both receivers hear in-process broadcasts
        // for as long as the fragment is attached, including while its PIN screen is in front.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(serviceStateBroadcastReceiver, new IntentFilter("com.dnsfilter.androidfilter.SERVICE_STATE_CHANGED"));
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(pinSuccessReceiver, new IntentFilter("com.dnsfilter.androidfilter.PIN_CORRECT"));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(serviceStateBroadcastReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(pinSuccessReceiver);

    }

    /**
     * Servers chosen in CustomDNSDialog, where null means the resource defaults are used. startVPN
     * clears them only after a successful start, so a consent round trip through onActivityResult
     * keeps them.
     */
    private IPPortPair dns1FromCustomDNSDialog = null;
    private IPPortPair dns2FromCustomDNSDialog = null;
    private boolean reassignCurrentInterfaceAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        statusLabel = view.findViewById(R.id.text_status);
        startStopButton = view.findViewById(R.id.start_stop_button);
        statusImage = view.findViewById(R.id.image_status);
        showPopup_layout = view.findViewById(R.id.layout_showpopup);
        startVPN_layout = view.findViewById(R.id.layout_startvpn);
        completeVPN_layout = view.findViewById(R.id.layout_completevpn);
        onResume_layout = view.findViewById(R.id.layout_onresume);

        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LOADING... stays on the button unless startVPN reaches the consent branch, which
                // sets START again.
                startStopButton.setText("LOADING...");
                // A running service is not stopped directly; the click goes through the PIN screen
                // with the STOP type.
                if (isVPNServiceRunning) {
                    Toast.makeText(requireContext(), "VPN is already running ...", Toast.LENGTH_LONG).show();

                    currentPinType = PinType.STOP;
                    startActivity(new Intent(requireContext(), PinActivity.class).putExtra("type", currentPinType));

                } else {
                    startVPN();
                }

                updateStatus();
            }
        });

        view.findViewById(R.id.button_deregister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPinType = PinType.DEREGISTER;
                startActivity(new Intent(requireContext(), PinActivity.class).putExtra("type", currentPinType));
            }
        });

        view.findViewById(R.id.button_custom_dns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPinType = PinType.CUSTOM_DNS;
                startActivity(new Intent(requireContext(), PinActivity.class).putExtra("type", currentPinType));
            }
        });

        view.findViewById(R.id.clicktolockapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.filter-vendor.example/learn/how-to-lock-android-app"));
                startActivity(i);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the real service state each time the screen returns, so the flag matches the
        // system even if no state broadcast was received.
        isVPNServiceRunning = Util.isServiceRunning(requireContext(), VPNService.class);
        updateStatus();
        // Only the running case changes layouts here; when the service is off, visibilities set
        // earlier are left as they are.
        if (isVPNServiceRunning) {
            showPopup_layout.setVisibility(View.GONE);
            completeVPN_layout.setVisibility(View.GONE);
            startStopButton.setVisibility(View.GONE);
            onResume_layout.setVisibility(View.VISIBLE);

        }
    }

    private void updateStatus() {
        // Example: "Status: Filter is On" has its last space at index 17, so the bold span covers
        // indices 17 to 20, which is the space and "On".
        String statusText = "Status: Filter is " + (isVPNServiceRunning ? "On" : "Off");
        SpannableStringBuilder spannable = new SpannableStringBuilder(statusText);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), statusText.lastIndexOf(' '), statusText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        statusLabel.setText(spannable);

        if (isVPNServiceRunning) {
            statusImage.setImageResource(R.drawable.ic_filter_on);
        } else {
            statusImage.setImageResource(R.drawable.ic_filter_off);
        }
    }

    private void startVPN() {
        IPPortPair start;
        // Each server falls back to its string resource with 5353 passed as the port argument;
        // only the second call passes true as its third argument.
        if (dns1FromCustomDNSDialog == null) {
            start = Util.validateInput(getString(R.string.dns_server_1), false, false, 5353);
        } else {
            start = dns1FromCustomDNSDialog;
        }

        IPPortPair end;
        if (dns2FromCustomDNSDialog == null) {
            end = Util.validateInput(getString(R.string.dns_server_2), false, true, 5353);
        } else {
            end = dns2FromCustomDNSDialog;
        }

        // Only the first server must be valid; the second is passed on even when null, and a null
        // first server makes the click do nothing further.
        if (start != null) {
            // The code treats a null intent from VPNService.prepare as permission to start at
            // once; otherwise it shows the returned intent and retries the start from
            // onActivityResult.
            Intent prepare = VPNService.prepare(requireContext());
            if (prepare == null) {
                // The reassignment flag is passed only when custom servers were chosen; the
                // default path uses the four-argument startService.
                if (dns1FromCustomDNSDialog != null) {
                    VPNService.startService(requireContext(), start, end, Preferences.getClientID(requireContext()), reassignCurrentInterfaceAddress);
                } else {
                    VPNService.startService(requireContext(), start, end, Preferences.getClientID(requireContext()));
                }

                // The flag is set before the service confirms with a started broadcast, and the
                // custom servers are cleared so the next plain start uses the defaults again.
                isVPNServiceRunning = true;
                dns1FromCustomDNSDialog = dns2FromCustomDNSDialog = null;

                startVPN_layout.setVisibility(View.GONE);
                completeVPN_layout.setVisibility(View.VISIBLE);
                startStopButton.setVisibility(View.GONE);
            } else {
                // Request code 1 is the value onActivityResult checks before retrying.
                startActivityForResult(prepare, 1);


                startStopButton.setText("START");
                showPopup_layout.setVisibility(View.GONE);
                startVPN_layout.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as the user declining, leaves the START layout
        // shown with no retry.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            startVPN();
        }
    }
}
