/*
 * Registration screen that collects an optional site key and a hostname and sends them to the
 * registration API; on success it stores the returned client ID and site ID and has MainActivity
 * rebuild its content. A click checks the inputs, fills an empty hostname from HostnameProvider
 * and then calls requestClientID. If HostnameProvider first has to ask for the phone-state
 * permission, waitingForHostname is set, and onRequestPermissionsResult fills in the hostname and
 * clicks the button again. isRequestingClientIDRunning keeps a second request from starting while
 * one is in flight.
 */
package com.elnerix.androidfilter.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.elnerix.androidfilter.R;
import com.elnerix.androidfilter.activity.MainActivity;
import com.elnerix.androidfilter.api.API;
import com.elnerix.androidfilter.api.model.useragent.RegisterResponse;
import com.elnerix.androidfilter.util.HostnameProvider;
import com.elnerix.androidfilter.util.LogFactory;
import com.elnerix.androidfilter.util.preferences.Preferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterFragment extends Fragment {

    private static final String LOG_TAG = "[RegisterFragment]";

    private EditText siteKey;
    private EditText hostname;
    private Button register;

    private boolean waitingForHostname = false;
    private boolean isRequestingClientIDRunning = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        siteKey = view.findViewById(R.id.field_site_key);
        hostname = view.findViewById(R.id.field_hostname);
        register = view.findViewById(R.id.register);


        // Both fields start from the values saved by an earlier attempt, because requestClientID
        // stores them before the request is answered.
        if (Preferences.isSiteKeySet(requireContext())) {
            siteKey.setText(Preferences.getSiteKey(requireContext()));
        }

        if (Preferences.isHostnameSet(requireContext())) {
            hostname.setText(Preferences.getHostname(requireContext()));
        }

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register.setText("Loading");
                String siteKey = RegisterFragment.this.siteKey.getText().toString();
                String hostname = RegisterFragment.this.hostname.getText().toString();
                // Checks run in order: an open request, then the trimmed site key, then the
                // trimmed hostname; in the first case the button keeps the text "Loading".
                if (isRequestingClientIDRunning) {
                    showRegisterError("Already requesting one, please wait")
                    ;
                } else if (!isSitekeyValid(siteKey.trim())) {
                    showRegisterError("The sitekey is invalid")
                    ;
                    register.setText("TRY AGAIN");
                } else if (!isHostnameValid(hostname.trim())) {
                    // An empty hostname is replaced by the device identifier; the quoted sentinel
                    // string means a permission request is under way, and the click is finished
                    // later from onRequestPermissionsResult.
                    String id = HostnameProvider.getDeviceUniqueIdentifier(RegisterFragment.this);

                    if (!id.equals("requesting permission for accessing this IDType.")) {
                        RegisterFragment.this.hostname.setText(id);
                        requestClientID();
                    } else {
                        waitingForHostname = true;
                    }
                } else {
                    requestClientID();
                }
            }
        });

        view.findViewById(R.id.howToFindKey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.filter-vendor.example/learn/android-setup"));
                startActivity(i);
            }
        });

        return view;
    }

    private void showRegisterError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    private boolean isSitekeyValid(String siteKey) {
        // Example: a 24-character key passes, an empty key passes and is later sent as null, and a
        // 23-character key fails.
        return siteKey.length() == 24 || siteKey.length() == 0;
    }

    private boolean isHostnameValid(String hostname) {
        return !TextUtils.isEmpty(hostname);
    }

    private void requestClientID() {
        final String siteKey = RegisterFragment.this.siteKey.getText().toString().trim();
        final String hostname = RegisterFragment.this.hostname.getText().toString().trim();
        // An empty key is sent as null and is not saved, so a key stored earlier stays in
        // preferences.
        final String finalSiteKey = TextUtils.isEmpty(siteKey) ? null : siteKey;

        // The log records only whether a key is set, never its text, and writes null when no key
        // is set.
        LogFactory.writeMessage(requireContext(), LOG_TAG, "Registering with host '" + hostname + "' and key: " + (finalSiteKey != null ? "[set]" : null));
        // Set before the call and cleared in both callbacks, so a request that never finishes
        // blocks further clicks.
        isRequestingClientIDRunning = true;
        Toast.makeText(requireContext(), "Checking the device number ...", Toast.LENGTH_SHORT).show();

        if (finalSiteKey != null) {
            Preferences.setSiteKey(requireContext(), finalSiteKey);
        }
        // The hostname is saved whatever the outcome of the request.
        Preferences.setHostname(requireContext(), hostname);
        // The answer may come after the fragment is detached (rotation, leaving the screen), so
        // the callbacks use the application's context.
        final Context context = requireContext().getApplicationContext();

        API.requestClientID(requireContext(), finalSiteKey, hostname, new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                isRequestingClientIDRunning = false;
                LogFactory.writeMessage(context, LOG_TAG, "Received response to register: " + String.valueOf(response.body()));

                // Success needs an HTTP success code, a parsed body and that body's own success
                // flag; otherwise the error body's text, if it can be read, goes into the toast.
                if (response != null && response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(context, "Success! ", Toast.LENGTH_SHORT).show();
                    Preferences.setClientID(context, response.body().getId());
                    Preferences.setSiteID(context, response.body().getSiteID());
                    // requireActivity throws once the fragment is detached, so in that case the
                    // screen switch is skipped while the IDs are still saved.
                    if (isAdded())
                        ((MainActivity) requireActivity()).updateContent();
                } else {
                    String msg = "Unknown reason";
                    if (response != null && response.errorBody() != null) {
                        try {
                            // Reading the error body can throw; such a failure is ignored and
                            // "Unknown reason" is shown.
                            msg = response.errorBody().string();
                        } catch (Exception ignored) {
                        }
                    }
                    Toast.makeText(context, "Device number failed, check the number again or internet connection. Code: " + msg, Toast.LENGTH_LONG).show();
                    register.setText("TRY AGAIN");
                }
            }

            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                isRequestingClientIDRunning = false;
                Toast.makeText(context, "Device number failed, check the number again or internet connection. Code: (" + t.getMessage() + ")", Toast.LENGTH_LONG).show();
                register.setText("TRY AGAIN");

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // REQUEST_TELEPHONY_PERMISSION is the phone-state permission. Once granted, the hostname comes from the
        // first type in identificationOrder that needs telephone permission.
        if (requestCode == HostnameProvider.REQUEST_TELEPHONY_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            for (HostnameProvider.IDType type : HostnameProvider.identificationOrder) {
                if (type.isRequiresTelephonePermission()) {
                    hostname.setText(HostnameProvider.getDeviceUniqueIdentifier(this, type));
                    break;
                }
            }

            // Resumes a click that was held back for the permission; performClick runs the whole
            // click handler again, now with a hostname filled in.
            if (waitingForHostname) {
                register.performClick();
            }

            // Cleared on every granted result, whether or not a click was waiting.
            waitingForHostname = false;
        } else if (requestCode == HostnameProvider.REQUEST_TELEPHONY_PERMISSION) {
            // Any denial asks again for READ_PHONE_STATE with the same code.
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, HostnameProvider.REQUEST_TELEPHONY_PERMISSION);
        }
    }

}
