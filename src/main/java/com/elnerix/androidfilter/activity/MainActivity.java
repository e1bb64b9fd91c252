package com.elnerix.androidfilter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elnerix.androidfilter.R;
import com.elnerix.androidfilter.adapter.RealtimeQueryAdapter;
import com.elnerix.androidfilter.dialog.BatteryOptimizationDialog;
import com.elnerix.androidfilter.fragment.MainFragment;
import com.elnerix.androidfilter.fragment.RegisterFragment;
import com.elnerix.androidfilter.receiver.AgentSyncReceiver;
import com.elnerix.androidfilter.util.preferences.Preferences;

/**
 * The launcher: the register screen until a client id is stored, then the main screen, above the
 * live list of DNS queries.
 */
public class MainActivity extends AppCompatActivity {
    private RealtimeQueryAdapter realtimeQueryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RecyclerView queryList = findViewById(R.id.query_list);
        realtimeQueryAdapter = new RealtimeQueryAdapter(getLayoutInflater(), queryList);
        queryList.setAdapter(realtimeQueryAdapter);

        if (savedInstanceState == null)
            updateContent();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (!powerManager.isIgnoringBatteryOptimizations(getPackageName()))
            startActivity(new Intent(this, BatteryOptimizationDialog.class));

        AgentSyncReceiver.scheduleAgentSync(this);
    }

    /**
     * Shows the screen that fits the stored registration, also when a register answer arrives
     * after the activity's state was saved.
     */
    public void updateContent() {
        getFragmentManager().beginTransaction()
                .replace(R.id.content, Preferences.isClientIDSet(this) ? new MainFragment() : new RegisterFragment())
                .commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        realtimeQueryAdapter.destroy();
        super.onDestroy();
    }
}
