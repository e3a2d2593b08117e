/*
 * Asks the user to confirm switching to the custom performance mode whose id is stored in
 * preferences. The yes button calls AppListManager.setMode and opens MainActivity when the
 * requested id comes back. The no button and the back key both close the whole task.
 */
package com.samsung.android.gametuner.thin.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.R;

public class SetCustomModeActivity extends AppCompatActivity {
    private static final String logTag = SetCustomModeActivity.class.getSimpleName();

    /**
     * The shared AppListManager instance, bound to the application context so it does not hold
     * this activity.
     */
    private AppListManager customModeManager;

    @BindView(R.id.btn_yes)
    TextView btn_yes;
    @BindView(R.id.btn_no)
    TextView btn_no;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_custom_mode);

        ButterKnife.bind(this);

        customModeManager = AppListManager.getInstance(getApplicationContext());

        SharedPreferences prefs = getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        // Falls back to 0 when no id is stored; declared final so the click listener can capture
        // it.
        final int customModeId = prefs.getInt("sp_key_tuner_custom_mode_id", 0);

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap before the game service is bound does nothing, so the user can simply tap
                // again later.
                if (customModeManager == null || customModeManager.isGameServiceBound() == false) {
                    return;
                }
                // Success means setMode returned the requested id: asking for 3 and getting 3
                // opens MainActivity, while any other value leaves this screen open.
                boolean ret = (customModeManager.setMode(AppListManager.PerformanceMode.CUSTOM, customModeId, true) == customModeId);

                if (ret) {
                    Intent intent = new Intent(SetCustomModeActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finishAndRemoveTask also removes the task from the recent apps list.
                finishAndRemoveTask();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishAndRemoveTask();
    }
}
