/*
 * Activity that exists only to show a battery-optimization notice as an AlertDialog, and that
 * closes itself as soon as that dialog goes away.
 */
package com.elnerix.androidfilter.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.elnerix.androidfilter.R;

public class BatteryOptimizationDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides whichever action bar is present so only the dialog shows over the activity.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        } else if (getActionBar() != null) {
            getActionBar().hide();
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_disable_battery_optimization, null, false);
        TextView textview = view.findViewById(R.id.text);
        // The layout text carries an [appname] marker, which is replaced here with the app_name
        // string.
        textview.setText(textview.getText().toString().replace("[appname]", getString(R.string.app_name)));
        // OK, dismiss and cancel all call finish, so however the dialog is closed the activity
        // ends instead of staying open with an empty screen.
        new AlertDialog.Builder(this)
                .setTitle("Battery optimization")
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        }).show();
    }
}
