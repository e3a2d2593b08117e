package com.samsung.android.gametuner.thin;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Show given file contents. The file must be html or txt, and be in the asset
 * directory.
 */
public class LicenseViewActivity extends Activity {

	public static final String INTENT_KEY_TITLE = "INTENT_KEY_TITLE";
	private static final String LOG_TAG = "LicenseViewActivity";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);

		Bundle b = getIntent().getExtras();
		// Default title, used when the intent carries no extras or no title key.
		int id_title = R.string.text_terms_and_conditions;
		if (b != null) {
			// If extras exist without this key, getInt keeps the default title.
			id_title = b.getInt(INTENT_KEY_TITLE, id_title);
		}

		// Set title
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(id_title));
		}

		// Set file contents into textview
		String content_html = "";
		try {
			// getFileName returns a file only for the terms title. Any other title gives null, and
			// the open then fails.
			InputStream ism = getAssets().open(getFileName(id_title));
			BufferedReader br = new BufferedReader(new InputStreamReader(ism));
			StringBuilder sb = new StringBuilder();
			try {
				String str = null;
				while ((str = br.readLine()) != null) {
					// readLine drops line terminators, so lines are joined with no break. Layout
					// must come from HTML tags in the file.
					sb.append(str);
				}
			} catch (IOException e) {
				GameTunerLog.error(LOG_TAG, "Reading file contents error.");
				e.printStackTrace();
			}

			content_html = sb.toString();
			br.close();
			ism.close();

		} catch (IOException e) {
			GameTunerLog.error(LOG_TAG, "Asset file open error.");
			e.printStackTrace();
		}

		TextView textView_license = (TextView) findViewById(R.id.textView_license);
		// Content is always parsed as HTML, even from a .txt asset. After a read or open error the
		// view shows only what was read, which may be nothing.
		textView_license.setText(Html.fromHtml(content_html));
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isOptionSelected = true;

		if (item.getItemId() == android.R.id.home) {
			// Close activity when Home(Up) button selected
			finish();
		} else {
			isOptionSelected = super.onOptionsItemSelected(item);
		}
		return isOptionSelected;
	}

	private String getFileName(final int id_title) {
		String fileName = null;
		if (id_title == R.string.text_terms_and_conditions) {
			fileName = "terms.txt";

			// The Korean locale gets its own terms file. Every other language falls back to
			// terms.txt.
			if (Locale.getDefault().getLanguage().equalsIgnoreCase("ko")) {
				fileName = "terms-ko.txt";
			}
		}
		return fileName;
	}
}
