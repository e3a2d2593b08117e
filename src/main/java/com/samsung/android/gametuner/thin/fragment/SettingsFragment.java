/*
 * Shows a settings page with a usage-log consent switch and an embedded About section.
 * onCreateView inflates a layout that it shares with another settings screen, hides the rows that
 * do not belong here, and places a new AboutFragment into a child container. It then loads the
 * stored consent value into the switch and only afterwards attaches agreeChangeListener. The
 * consent lives as an int in "SP_FILE" under "sp_key_usage_log_agree_version", where 1 means
 * agreed and 0 means not. onResume sets the host's title and reports the screen to analytics.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.activity.LicenseViewActivity;
import com.samsung.android.gametuner.thin.activity.MainActivity;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;

import java.util.Map;

public class SettingsFragment extends BaseFragment {
    public static final String logTag = SettingsFragment.class.getSimpleName();
    Switch faSwitch;

    public SettingsFragment() {

    }

    /**
     * Each change writes 1 or 0 to the consent key and then re-runs AnalyticsLogger.initAnalytics,
     * so analytics is set up again against the new value.
     */
    private final CompoundButton.OnCheckedChangeListener agreeChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            GameTunerLog.debug(logTag, "AppUsageLog agree checked changed to: " + isChecked);
            Context context = buttonView.getContext();
            SharedPreferences prefs = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);

            if (isChecked) {
                prefs.edit().putInt("sp_key_usage_log_agree_version", 1).apply();
            } else {
                prefs.edit().putInt("sp_key_usage_log_agree_version", 0).apply();
            }

            AnalyticsLogger.initAnalytics(getContext());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GameTunerLog.debug(logTag, "onCreateView()");

        View view = inflater.inflate(R.layout.v3_fragment_settings, container, false);

        // The layout's other rows belong to SettingsTabFragment; this page offers consent and About.
        for (int row : new int[]{R.id.rl_app_category, R.id.rl_ipm, R.id.rl_report, R.id.rl_unsupported_title}) {
            view.findViewById(row).setVisibility(View.GONE);
        }
        View aboutContainer = view.findViewById(R.id.container_about);

        // The child fragment manager ties AboutFragment to this fragment's lifecycle. Using
        // replace keeps the container at a single About page even when onCreateView runs again.
        FragmentManager fragmentManager = getChildFragmentManager();
        AboutFragment aboutFragment = new AboutFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(aboutContainer.getId(), aboutFragment, "AboutFragment").commit();

        faSwitch = view.findViewById(R.id.sw_fa);
        faSwitch.setVisibility(View.VISIBLE);
        View tvDetail = view.findViewById(R.id.tv_fa_detail);
        tvDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the detail text sends an "STFA" report and logs an event. It then opens
                // LicenseViewActivity with the title passed as a string resource id, sliding the
                // new screen in from the right.
                AppListManager.sendReport("STFA", (Map) null);
                logEvent("Settings_FA_TOS_Open", null);
                Intent intent = new Intent(getActivity(), LicenseViewActivity.class);
                intent.putExtra("INTENT_KEY_TITLE", R.string.text_help_improve_game_tuner);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        View container_fa = view.findViewById(R.id.rl_fa);
        container_fa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row toggles the switch, which fires agreeChangeListener
                // exactly as a direct tap on the switch would.
                faSwitch.toggle();
            }
        });

        SharedPreferences prefs = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        int agree = prefs.getInt("sp_key_usage_log_agree_version", 0);
        // Only a stored 1 shows the switch as checked. A missing key defaults to 0 and so appears
        // unchecked.
        faSwitch.setChecked(agree == 1);

        // The listener is attached after setChecked so that restoring the saved state does not
        // write preferences or reinitialise analytics.
        faSwitch.setOnCheckedChangeListener(agreeChangeListener);
        GameTunerLog.debug(logTag, "onCreateView(): finished");

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GameTunerLog.debug(logTag, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        GameTunerLog.debug(logTag, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        GameTunerLog.debug(logTag, "onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        GameTunerLog.debug(logTag, "onResume()");
        ((MainActivity) getActivity()).setTitleForItem(NavigationDrawerFragment.NavigationItem.SETTINGS);
        AnalyticsLogger.setCurrentScreen(getActivity(), "Settings", getClass().toString());
    }
}
