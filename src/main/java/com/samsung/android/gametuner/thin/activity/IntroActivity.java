/*
 * Shows the EULA, rendered from HTML, as the first screen. Tapping agree records agreement to the
 * latest EULA id kept in preferences, logs a tutorial analytics event, opens MainActivity and
 * finishes this screen.
 */
package com.samsung.android.gametuner.thin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;

public class IntroActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro);

		findViewById(R.id.ll_eula_agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				agreeToAll(IntroActivity.this);
			}
		});

		String eulaContents = GssUtil.getEulaText(this);
		((TextView) findViewById(R.id.editText_eula_contents)).setText(Html.fromHtml(eulaContents));

	}

	private void agreeToAll(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
		// Falls back to 0 when no latest id is stored; the value goes unchanged to
		// GssUtil.agreeEula.
		long latest_eula_id = prefs.getLong("SP_KEY_LATEST_EULA_ID", 0);

		GssUtil.agreeEula(activity, latest_eula_id);

		AnalyticsLogger.logEvent("Tutorial_AgreeToAll",null);

		startActivity(new Intent(activity, MainActivity.class));
		// Finishing keeps back navigation from MainActivity from returning to the agreement
		// screen.
		activity.finish();
	}

}
