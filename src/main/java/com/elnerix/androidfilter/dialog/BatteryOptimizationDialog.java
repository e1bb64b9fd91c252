package com.elnerix.androidfilter.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.c_2;
import androidx.appcompat.app.d_2;

import com.elnerix.androidfilter.R;

public class BatteryOptimizationDialog extends d_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only one action bar is hidden: the support bar if present, otherwise the framework bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().b();
        } else if (getActionBar() != null) {
            getActionBar().hide();
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_disable_battery_optimization, null, false);
        TextView textview = (TextView) view.findViewById(R.id.text);
        // Replaces the [appname] token in the layout text with the app name; text without the
        // token stays unchanged.
        textview.setText(textview.getText().toString().replace("[appname]", getString(R.string.app_name)));
        // OK, dismiss and cancel all finish the activity, so closing the dialog by any route also
        // closes the activity.
        new c_2.a_2(this)
                .a("Battery optimization")
                .b(view)
                .a(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .a(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).a(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        }).c();
    }
}
