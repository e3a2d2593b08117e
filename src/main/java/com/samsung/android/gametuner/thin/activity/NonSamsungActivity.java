/*
 * Shows the device model and manufacturer on a screen that ends the app. Leaving it, either
 * through the exit action or through any pause, sends the system uninstall request for this
 * package, closes the task's activities and ends the process. exitRequested keeps the exit action
 * from running this twice.
 */
package com.samsung.android.gametuner.thin.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.samsung.android.gametuner.thin.R;

public class NonSamsungActivity extends AppCompatActivity {
    @BindView(R.id.tv_model)
    TextView tv_model;
    @BindView(R.id.tv_manufacturer)
    TextView tv_manufacturer;

    /**
     * Set by the exit action so that the pause caused by the uninstall screen does not call
     * exitApp a second time; onResume resets it.
     */
    boolean exitRequested = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_non_samsung);
        // Has to follow setContentView, because the bound views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);

        tv_model.setText(Build.MODEL);
        tv_manufacturer.setText(Build.MANUFACTURER);
}

    @Override
    protected void onResume() {
        super.onResume();
        exitRequested = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause that was not started by the exit action, e.g. pressing home, also triggers the
        // exit.
        if (exitRequested == false) {
            exitApp();
        }
    }

    public void onExitClicked(View view) {
        exitRequested = true;
        exitApp();
    }

    void exitApp() {
        // ACTION_DELETE with a package: URI asks the system to uninstall that package;
        // EXTRA_RETURN_RESULT false requests no result.
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:com.samsung.android.gametuner.thin"));
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, false);
        startActivity(intent);

        finishAffinity();
        // finishAffinity closes this task's activities of the same affinity, then System.exit ends
        // the process.
        System.exit(0);
    }
}
