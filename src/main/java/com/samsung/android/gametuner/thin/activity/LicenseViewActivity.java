/*
 * Shows one of three texts, chosen by the title string resource passed in "INTENT_KEY_TITLE": the
 * open-source license text, an agreement message, or the EULA rendered from HTML. The same
 * resource id also serves as the toolbar title, which is set in onStart and again whenever the
 * menu is built. Leaving the screen slides it out to the right.
 */
package com.samsung.android.gametuner.thin.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;

import java.util.Locale;

public class LicenseViewActivity extends BaseActivity {

    /**
     * Both the text to show and the toolbar title are chosen by this id.
     */
    private int titleRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3_activity_license);

        Bundle extras = getIntent().getExtras();
        // With no extra, terms and conditions is used, which selects the EULA branch below.
        titleRes = R.string.text_terms_and_conditions;
        if (extras != null) {
            titleRes = extras.getInt("INTENT_KEY_TITLE", titleRes);
        }

        // The auto-link mask is set before setText because TextView applies linkification when
        // text is assigned.
        if (titleRes == R.string.text_open_source_license) {
            String text = GssUtil.loadOpenSourcesText(this);
            ((TextView) findViewById(R.id.textView_license)).setAutoLinkMask(Linkify.WEB_URLS);
            ((TextView) findViewById(R.id.textView_license)).setText(text);
        } else if (titleRes == R.string.text_help_improve_game_tuner) { // Firebase Agreement
            String fa_agreement_text = getString(R.string.msg_firebase_agreement);
            ((TextView) findViewById(R.id.textView_license)).setAutoLinkMask(Linkify.WEB_URLS);
            ((TextView) findViewById(R.id.textView_license)).setText(fa_agreement_text);
        } else {
            String eulaContents = GssUtil.getEulaText(this);
            // For a Korean locale only email addresses become links; for any other locale web URLs
            // do.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("ko")) {
                ((TextView) findViewById(R.id.textView_license)).setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            } else {
                ((TextView) findViewById(R.id.textView_license)).setAutoLinkMask(Linkify.WEB_URLS);
            }
            ((TextView) findViewById(R.id.textView_license)).setText(Html.fromHtml(eulaContents));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set again in onCreateOptionsMenu, so the title stays right however the calls are
        // ordered.
        super.setToolbarTitle(getString(titleRes));
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.setToolbarTitle(getString(titleRes));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Treats the toolbar's home button like the back key and reports the item as handled.
        if (item.getItemId() == android.R.id.home) {
            // 왼쪽상단 버튼 눌렸을 때
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

}
