/*
 * Builds the About screen: a hidden game-service button, two underlined links that open
 * LicenseViewActivity, a version label and a logo that counts taps. Every click first sends a
 * short report code through AppListManager and an analytics event, then acts. The tap counter
 * lives in clickCount, which onLogoClicked raises and onResume resets to zero, so the tap sequence
 * restarts each time the screen returns to the foreground. onResume also runs a
 * GosAvailabilityChecker whose listener shows or hides the game-service button.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.GameServiceConfig;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.activity.LicenseViewActivity;
import com.samsung.android.gametuner.thin.network.GosAvailabilityChecker;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;

import java.util.HashMap;

public class AboutFragment extends Fragment {
    public static final String TAG = AboutFragment.class.getSimpleName();

    /**
     * Logo taps since the last onResume; only specific totals trigger a message.
     */
    private int clickCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.v3_fragment_about, container, false);

        view.findViewById(R.id.btn_gameservice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppListManager.sendReport("ABGA", null);
                AnalyticsLogger.logEvent("About_GOS", null);
                GssUtil.openInGalaxyApps(getActivity(), GameServiceConfig.GAME_SERVICE_PACKAGE);
            }
        });

        // Hidden from the start; only the availability listener in onResume can make it visible,
        // so it stays hidden until a check reports the package available.
        view.findViewById(R.id.btn_gameservice).setVisibility(View.GONE);

        TextView textViewOpenSource = (TextView) view.findViewById(R.id.textView_open_source);
        TextView textViewTerms = (TextView) view.findViewById(R.id.textView_terms_and_conditions);

        textViewOpenSource.setPaintFlags(textViewOpenSource.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textViewTerms.setPaintFlags(textViewOpenSource.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        textViewOpenSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppListManager.sendReport("ABOL", null);
                AnalyticsLogger.logEvent("About_OS_License", null);
                Intent i = new Intent(getActivity(), LicenseViewActivity.class);
                // The extra carries a string resource id, not text; the two links build the same
                // intent and differ only in this value.
                i.putExtra("INTENT_KEY_TITLE", R.string.text_open_source_license);
                startActivity(i);
                // Called right after startActivity so the new screen slides in from the right
                // while this one slides out to the left.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        textViewTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppListManager.sendReport("ABEL", null);
                AnalyticsLogger.logEvent("About_EULA", null);
                Intent i = new Intent(getActivity(), LicenseViewActivity.class);
                i.putExtra("INTENT_KEY_TITLE", R.string.text_terms_and_conditions);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        view.findViewById(R.id.iv_app_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogoClicked();
            }
        });

        TextView textViewVersion = (TextView) view.findViewById(R.id.textView_version);
        // The label is a fixed literal, not read from the installed package, so it must be edited
        // by hand when the release changes.
        textViewVersion.setText("v" + "3.4.04");

        return view;
    }

    /**
     * Each tap raises the count; the exact totals 1, 6, 10, 17 and 27 each show their own toast
     * and fill params, and every other total does nothing. For example the sixth tap shows
     * text_about_02 and reports logoClickCount 6, while taps 7 through 9 are silent. Past 27
     * nothing fires again until onResume resets the count.
     */
    private void onLogoClicked() {
        clickCount++;

        HashMap<String, String> params = new HashMap<>();
        if (clickCount == 1) {
            String msg = getString(R.string.text_about_01);
            GssUtil.showToast(getActivity(), msg, Toast.LENGTH_LONG);
            params.put("logoClickCount", "1");
        } else if (clickCount == 6) {
            String msg = getString(R.string.text_about_02);
            GssUtil.showToast(getActivity(), msg, Toast.LENGTH_LONG);
            params.put("logoClickCount", "6");
        } else if (clickCount == 10) {
            String msg = getString(R.string.text_about_03);
            GssUtil.showToast(getActivity(), msg, Toast.LENGTH_LONG);
            params.put("logoClickCount", "10");
        } else if (clickCount == 17) {
            String msg = getString(R.string.text_about_04);
            GssUtil.showToast(getActivity(), msg, Toast.LENGTH_LONG);
            params.put("logoClickCount", "17");
        } else if (clickCount == 27) {
            String msg = getString(R.string.text_about_05);
            GssUtil.showToast(getActivity(), msg, Toast.LENGTH_LONG);
            params.put("logoClickCount", "27");
        }

        // params is non-empty only on one of the five milestone taps, so the report and event go
        // out at most once per milestone per visit.
        if (!params.isEmpty()) {
            AppListManager.sendReport("ABEE", params);
            Bundle b = new Bundle();
            b.putInt("ClickCount", clickCount);
            AnalyticsLogger.logEvent("About_Easter_Egg", b);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting here makes the milestone sequence start over after the screen is paused and
        // resumed.
        clickCount = 0;

        // Captured once; the listener checks it for null because getView() can return null, and
        // the callbacks use this reference rather than looking the view up again.
        final View view = getView();

        GosAvailabilityChecker.GosAvailabilityListener listener = new GosAvailabilityChecker.GosAvailabilityListener() {
            @Override
            public void onAvailable() {
                GameTunerLog.debug(TAG, "GOS available - show");
                if (view != null) {
                    view.findViewById(R.id.btn_gameservice).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onUnavailable() {
                GameTunerLog.debug(TAG, "GOS unavailable - hide");
                if (view != null) {
                    view.findViewById(R.id.btn_gameservice).setVisibility(View.GONE);
                }
            }
        };

        // A new checker is made on every resume, so each return to the screen runs a fresh
        // availability check for the game-service package.
        GosAvailabilityChecker gosAvailabilityChecker = new GosAvailabilityChecker(listener, GameServiceConfig.GAME_SERVICE_PACKAGE);
        gosAvailabilityChecker.execute(getActivity());
    }

}
