/*
 * Shows the current EULA, rendered from HTML. When the agree control is tapped, it records
 * agreement to the latest EULA id stored in preferences, logs an analytics event, opens
 * MainActivity and finishes itself so that back does not return here.
 */
package com.samsung.android.gametuner.thin.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;

public class EulaUpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.v3_activity_eula_update);

        findViewById(R.id.ll_eula_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeToAll();
            }
        });

        String eulaContents = GssUtil.getEulaText(this);
        ((TextView) findViewById(R.id.textView_eula)).setText(Html.fromHtml(eulaContents));
    }

    private void agreeToAll() {
        SharedPreferences prefs = getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        // Falls back to 0 when no latest id has been stored; the value is passed unchanged to
        // GssUtil.agreeEula.
        long latestEulaId = prefs.getLong("SP_KEY_LATEST_EULA_ID", 0);

        GssUtil.agreeEula(this, latestEulaId);

        AnalyticsLogger.logEvent("EulaUpdate_AgreeToAll",null);

        startActivity(new Intent(this, MainActivity.class));
        // Finishing after the start removes this screen from the stack, so agreement is asked only
        // once per visit.
        finish();
    }
}
