/*
 * Shows a QR code image chosen according to the app store the device has, and offers a share
 * action. After ButterKnife binds three views, updateMarketLogo picks one of two QR drawables. The
 * share handler sends a report, logs an event and hands off to Util.shareGameTuner.
 */
package com.samsung.android.gametuner.thin.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.R;

public class QrCodeActivity extends BaseActivity {
    @BindView(R.id.iv_qr_code)
    ImageView iv_qr_code;
    @BindView(R.id.iv_app_market_logo)
    ImageView iv_market_logo;
    @BindView(R.id.btn_share)
    View btn_share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);

        // Must come after setContentView, because binding looks up views in the inflated layout;
        // before that call the fields would stay null.
        ButterKnife.bind(this);

        updateMarketLogo(this, iv_qr_code, iv_market_logo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setToolbarTitle(getString(R.string.title_qr_code));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void finish() {
        GameTunerLog.debug("BaseActivity", "finish()");
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Uses qr_code_play only when the checked store package is absent, the CSC is not the China
     * one, and a Play Store is present. Every other case gets qr_code_ga.
     */
    private void updateMarketLogo(Context context, final ImageView qrCodeView, final ImageView iv_market_logo) {
        if (Util.isAppInstalled(context, "com.sec.android.app.samsungapps")) {
            qrCodeView.setImageResource(R.drawable.qr_code_ga);
        } else {
            if (Util.isChina_CSC() || !Util.hasPlayStore(context)) {
                qrCodeView.setImageResource(R.drawable.qr_code_ga);
            } else {
                qrCodeView.setImageResource(R.drawable.qr_code_play);
            }
        }
    }

    /**
     * Public, with a single View parameter, which is the signature a layout onClick attribute
     * requires.
     */
    public void onShareClicked(View view) {
        AppListManager.sendReport("QRSH", null);
        logEvent("QrCode_Share", null);

        Util.shareGameTuner(this);
    }

}
