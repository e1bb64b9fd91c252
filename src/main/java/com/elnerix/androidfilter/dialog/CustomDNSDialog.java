/*
 * Dialog for entering two DNS servers as address:port text, prefilled with the app's own servers
 * on port 53; it passes the parsed pair to a callback only when both entries parse.
 */
package com.elnerix.androidfilter.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elnerix.androidfilter.R;
import com.elnerix.androidfilter.util.IPPortPair;
import com.elnerix.androidfilter.util.Util;

public class CustomDNSDialog extends AlertDialog {

    /**
     * Receives the two parsed servers and the state of the address-reassignment checkbox; only the
     * done button calls it, and only after both entries parse.
     */
    public interface CustomDNSCallback {
        void customDNSChosen(IPPortPair ipStart, IPPortPair ipEnd, boolean reassignInterfaceAddress);
    }

    public CustomDNSDialog(final Context context, final CustomDNSCallback callback) {
        super(context);
        final View customDNSView = getLayoutInflater().inflate(R.layout.dialog_custom_dns, null, false);
        setView(customDNSView);

        final EditText dns1 = customDNSView.findViewById(R.id.dns1);
        final EditText dns2 = customDNSView.findViewById(R.id.dns2);
        final CheckBox reassignInterfaceAddress = customDNSView.findViewById(R.id.custom_dns_reassign_address);
        reassignInterfaceAddress.setChecked(true);

        // The port is appended here so the fields show the full address:port form that the done
        // handler parses back.
        String custom_dns1 = customDNSView.getResources().getString(R.string.dns_server_1) + ":53";
        String custom_dns2 = customDNSView.getResources().getString(R.string.dns_server_2) + ":53";
        dns1.setText(custom_dns1);
        dns2.setText(custom_dns2);

        customDNSView.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code treats a null result from Util.validateInput as a rejected entry.
                IPPortPair start = Util.validateInput(dns1.getText().toString(), false, false, 53);
                IPPortPair end = Util.validateInput(dns2.getText().toString(), false, false, 53);

                // Both entries must parse; otherwise the dialog stays open and the phone vibrates
                // for 200 ms, which is the only error signal.
                if (start != null && end != null) {
                    callback.customDNSChosen(start, end, reassignInterfaceAddress.isChecked());
                    CustomDNSDialog.this.dismiss();
                } else {
                    ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
                }
            }
        });

    }
}
