/*
 * Builds and drives the settings tab. onCreateView inflates the layout, reads the game service
 * version and two stored feature bitmasks, decides which feature rows to show, hide or mark
 * unsupported, and wires click and checked-change listeners on them. Switch changes for mDNIe, FPS
 * info and RST Wifi go to AppListManager when its service is bound, while widget termination, sort
 * type and usage-log consent go to the "SP_FILE" shared preferences. onResume pulls current values
 * back into the widgets with listeners detached so the sync writes nothing, and onPause pushes the
 * FPS switch state to the service. Overlay and usage-access permissions are requested through
 * YesNoDialogFragment popups plus a trial preference flag that onResume reads when the user comes
 * back from system settings.
 */
package com.samsung.android.gametuner.thin.fragment;

import com.samsung.android.gametuner.thin.YesNoDialogFragment;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.Constants;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.SamsungMembers;
import com.samsung.android.gametuner.thin.activity.AppsCategory30Activity;
import com.samsung.android.gametuner.thin.activity.LicenseViewActivity;
import com.samsung.android.gametuner.thin.activity.MacroGuideActivity;
import com.samsung.android.gametuner.thin.activity.MacroSettingsActivity;
import com.samsung.android.gametuner.thin.activity.MainActivity;
import com.samsung.android.gametuner.thin.activity.ReportingActivity;
import com.samsung.android.gametuner.thin.data.FaLogger;

public class SettingsTabFragment extends BaseFragment {
    public static final String TAG = "SettingsTabFragment";
    public static final String LOG_TAG = "GSS " + SettingsTabFragment.class.getSimpleName();

    /**
     * Request codes handed to startActivityForResult when opening the system permission screens;
     * onResume re-checks each permission directly when the user comes back.
     */
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 1;
    private static final int REQUEST_CODE_USAGE_STATS_PERMISSION = 2;
    public static final String TAG_OVERLAY_PERMISSION_POPUP = "tag_overlay_permission_popup";
    /**
     * Current overlay-permission popup. It is replaced by each showOverlayPermissionDialog call
     * and looked up again by TAG_OVERLAY_PERMISSION_POPUP in onCreate, so a popup still held by
     * the FragmentManager gets this instance's callback.
     */
    YesNoDialogFragment dialog;
    public static final String TAG_USAGE_STATS_PERMISSION_POPUP = "tag_usage_stats_permission_popup";
    YesNoDialogFragment dialog_usage;
    /**
     * Assigned in onCreateView and read by the widget-termination and FPS listeners, so those
     * listeners rely on onCreateView having run first.
     */
    SharedPreferences sp;
    Switch sw_widget_terminate;
    /**
     * Kept in a field so onResume can detach it while loading the stored value and reattach it
     * afterwards. It is assigned only on the 4.8-or-later branch of onCreateView, so on older
     * services onResume reattaches null.
     */
    CompoundButton.OnCheckedChangeListener widgetTerminateListener;
    Switch sw_mdnie;
    Switch sw_overlay_fps;
    Switch sw_rst_wifi;
    Spinner spinner_ipm;
    RadioGroup rg_sortType;
    Switch sw_fa;
    ScrollView main_scrollview;
    LinearLayout ll_unsupported_list;
    RelativeLayout rl_unsupported_title;
    ImageView iv_unsupported_expansion;

    /**
     * Preference flag set when the usage-access popup is shown. onResume clears it and, if the
     * permission was granted meanwhile, stores sort type 2.
     */
    public static final String KEY_USAGE_STATS_TRIAL = "key_usage_stats_trial";

    /**
     * Runs before the view exists. If a permission popup is still registered under its tag, for
     * example after the activity was recreated, its callback is pointed at this fragment instance
     * so Yes/No answers reach the current views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialog = (YesNoDialogFragment) getFragmentManager().findFragmentByTag(TAG_OVERLAY_PERMISSION_POPUP);
        if (dialog != null) {
            dialog.setCallback(cb_overlay_permission);
        }

        dialog_usage = (YesNoDialogFragment) getFragmentManager().findFragmentByTag(TAG_USAGE_STATS_PERMISSION_POPUP);
        if (dialog_usage != null) {
            dialog_usage.setCallback(cb_usage_stats_permission);
        }
    }

	/**
	 * Inflates the layout, caches the widgets and branches on the game service version. Below 4.8
	 * it only reveals the unsupported markers. From 4.8 on it combines the two stored feature
	 * bitmasks to show or hide each feature row and attaches its listeners. The report, contact
	 * and consent rows are wired on both branches.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.v3_fragment_settings, container, false);
        // Set by every branch that hides a feature or marks it unsupported; at the end it decides
        // whether the all-features-supported banner is shown.
        boolean hasUnsupported = false;

        sp = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        main_scrollview = (ScrollView) view.findViewById(R.id.scroll_view);
        sw_widget_terminate = (Switch) view.findViewById(R.id.sw_widget_terminate);
        sw_mdnie = (Switch) view.findViewById(R.id.sw_mdnie);
        sw_overlay_fps = (Switch) view.findViewById(R.id.sw_overlay_fps_info);
        sw_rst_wifi = (Switch) view.findViewById(R.id.sw_rst_wifi);
        spinner_ipm = (Spinner) view.findViewById(R.id.spinner_ipm);
        rg_sortType = (RadioGroup) view.findViewById(R.id.radio_apps_sorting);
        sw_fa = (Switch) view.findViewById(R.id.sw_fa);
        rl_unsupported_title = (RelativeLayout) view.findViewById(R.id.rl_unsupported_title);
        ll_unsupported_list = (LinearLayout) view.findViewById(R.id.ll_unsupported_list);
        iv_unsupported_expansion = (ImageView) view.findViewById(R.id.iv_unsupported_expansion);

        // expansion of unsupported menu list
        rl_unsupported_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the collapsible unsupported list between GONE and VISIBLE and swaps the
                // arrow icon to match.
                if (ll_unsupported_list.getVisibility() == View.GONE) {
                    ll_unsupported_list.setVisibility(View.VISIBLE);
                    iv_unsupported_expansion.setImageResource(R.drawable.v3_setting_more_rotated);
                    // The scroll is posted so it runs after the now-visible list has been laid
                    // out; scrolling at once would use the old, shorter content height and stop
                    // short of the list.
                    main_scrollview.post(new Runnable() {
                        @Override
                        public void run() {
                            main_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else if (ll_unsupported_list.getVisibility() == View.VISIBLE) {
                    ll_unsupported_list.setVisibility(View.GONE);
                    iv_unsupported_expansion.setImageResource(R.drawable.v3_setting_more);
                } else {
                    // Reached only when the list is INVISIBLE, a state this listener never sets;
                    // the click then changes nothing.
                    GameTunerLog.debug(TAG, "SettingTabFragment.onCreateView: Unsupported_list View state = " + ll_unsupported_list.getVisibility());
                }
            }
        });

        // Feature availability is checked per feature from GT API 4.8 on.
        if (AppListManager.getInstance(getActivity().getApplicationContext()).loadGameServiceVersion() < 4.8F) {
            // 1. In case of using 4.7 or older
            hasUnsupported = true;

            // On services older than 4.8 no per-feature flags are consulted and none of the
            // feature switch or spinner listeners are attached, so those widgets write nothing.
            // onResume also skips its service sync for such versions.
            view.findViewById(R.id.unsupported_widget_termination).setVisibility(View.VISIBLE);
            view.findViewById(R.id.unsupported_overlay_fps_enable).setVisibility(View.VISIBLE);
            view.findViewById(R.id.unsupported_ipm).setVisibility(View.VISIBLE);
            view.findViewById(R.id.unsupported_mdnie).setVisibility(View.VISIBLE);
            view.findViewById(R.id.unsupported_macro_settings).setVisibility(View.VISIBLE);

        } else {
            // 2. In case of using 4.8 or later
            long availableFeatureFlag = sp.getLong("sp_key_available_feature_flag", -1);
            // Each mask defaults to -1, all bits set, when its key has never been stored.
            long serverAllowedFeatureFlag = sp.getLong("sp_key_server_allowed_feature_flag", -1);
            // A feature counts as available only if both masks have its bit. Example: available
            // 0x1080 and server 0x1000 give 0x1000, so mDNIe (0x1000) stays shown while IPM (0x80)
            // is hidden. Because -1 & x is x, a missing mask defers to the other one, and
            // actualFlag is -1 only when both are missing, in which case each flag check below
            // treats its feature as available.
            long actualFlag = availableFeatureFlag & serverAllowedFeatureFlag;

            // Widget Termination feature, shown regardless of the feature flags.
            view.findViewById(R.id.rl_widget_termination).setVisibility(View.VISIBLE);
            // Tapping anywhere on the row toggles the switch, which in turn fires its
            // checked-change listener.
            view.findViewById(R.id.rl_widget_termination).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sw_widget_terminate.toggle();
                }
            });
            // Stores the choice under SP_KEY_WIDGET_TERMINATION, then sends a report and sets an
            // analytics user property for the new state.
            sw_widget_terminate.setOnCheckedChangeListener(widgetTerminateListener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    sp.edit().putBoolean("SP_KEY_WIDGET_TERMINATION", b).apply();

                    if (b) {
                        AppListManager.sendReport("STTO", null);
                        FaLogger.setUserProperty("Widget_Termination", "ON");
                    } else {
                        AppListManager.sendReport("STTX", null);
                        FaLogger.setUserProperty("Widget_Termination", "OFF");
                    }
                }
            });

            // Opens the app category screen with a slide-in transition after sending a report and
            // an analytics event.
            view.findViewById(R.id.rl_app_category).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppListManager.sendReport("STAC", null);
                    SettingsTabFragment.this.logEvent("Settings_AppsCategoryOpen", null);

                    Intent intent = new Intent(getActivity(), AppsCategory30Activity.class);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            // Macro feature.
            if(Constants.FLAG_INGAME_POPUP) {
                // Macro uses bit 0x100000000, above the int range, which is why the masks are
                // handled as long values. Example: actualFlag 0x1000 lacks that bit, so the macro
                // row is hidden.
                if (actualFlag != -1 && (actualFlag & 0x100000000L) == 0) {
                    hasUnsupported = true;
                    GameTunerLog.debug(LOG_TAG, "onCreateView: Macro - unavailable");
                    // Logs which of the two masks lacks the macro bit, since either one alone
                    // hides the row.
                    GameTunerLog.debug(LOG_TAG, "Macro & availableFlag: " + ((availableFeatureFlag & 0x100000000L) != 0));
                    GameTunerLog.debug(LOG_TAG, "Macro & serverFlag: " + ((serverAllowedFeatureFlag & 0x100000000L) != 0));

                    view.findViewById(R.id.rl_macro_settings).setVisibility(View.GONE);

                } else {
                    GameTunerLog.debug(LOG_TAG, "onCreateView: Macro - available");
                    // In the available case the unsupported marker is hidden and the working row
                    // is shown; mDNIe, FPS info and RST Wifi follow the same pattern below.
                    view.findViewById(R.id.unsupported_macro_settings).setVisibility(View.GONE);
                    view.findViewById(R.id.rl_macro_settings).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.rl_macro_settings).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), MacroSettingsActivity.class);
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });
                    View tv_macro_guide = view.findViewById(R.id.tv_macro_guide);
                    tv_macro_guide.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // getActivity() returns null once the fragment is detached, so a late
                            // click is ignored instead of starting the guide.
                            Activity activity = getActivity();
                            if (activity != null) {
                                Intent intent = new Intent(activity, MacroGuideActivity.class);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                            }
                        }
                    });
                }
            } else {    // the feature is disabled due to Constants.FLAG_INGAME_POPUP.
                // With FLAG_INGAME_POPUP off, the macro row is hidden whatever the feature masks
                // say, and it counts as unsupported.
                hasUnsupported = true;
                view.findViewById(R.id.rl_macro_settings).setVisibility(View.GONE);
            }

            // mDNIe feature.
            if (actualFlag != -1 && (actualFlag & 0x1000L) == 0) {  // -1 means the flags are not known, so the feature stays shown.
                hasUnsupported = true;
                GameTunerLog.debug(LOG_TAG, "onCreateView: mDNIe - unavailable");
                view.findViewById(R.id.rl_mdnie).setVisibility(View.GONE);

            } else {
                view.findViewById(R.id.unsupported_mdnie).setVisibility(View.GONE);
                view.findViewById(R.id.rl_mdnie).setVisibility(View.VISIBLE);
            }

            view.findViewById(R.id.rl_mdnie).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sw_mdnie.toggle();
                }
            });
            // The row click and this listener are attached whether or not the row was hidden;
            // onResume detaches and reattaches mdnieListener around its sync.
            sw_mdnie.setOnCheckedChangeListener(mdnieListener);

            // FPS & Battery feature.
            if (actualFlag != -1 && (actualFlag & 0x8000000L) == 0) {  // -1 means the flags are not known, so the feature stays shown.
                hasUnsupported = true;
                GameTunerLog.debug(LOG_TAG, "onCreateView: fps_info - unavailable");
                view.findViewById(R.id.rl_overlay_fps_info).setVisibility(View.GONE);

            } else {
                view.findViewById(R.id.unsupported_overlay_fps_enable).setVisibility(View.GONE);
                view.findViewById(R.id.rl_overlay_fps_info).setVisibility(View.VISIBLE);
            }

            view.findViewById(R.id.rl_overlay_fps_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From Android M on, drawing overlays needs a runtime grant. Without it the
                    // tap shows the permission popup instead of toggling, so the switch stays off.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(getActivity().getApplicationContext())) {
                            showOverlayPermissionDialog();
                            return;
                        }
                    }
                    sw_overlay_fps.toggle();      // onCheckedChanged will be called.
                }
            });

            /*
            overlay permission check must be intercepted on ACTION_DOWN event.
            otherwise, checked state of the switch will not be reverted back to initial off state.
             */
            sw_overlay_fps.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only ACTION_DOWN is intercepted, and only while the overlay permission is
                    // missing on M or later; all other events return false so the switch handles
                    // them itself.
                    boolean stopCheckChangingEvent = false;

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(getActivity().getApplicationContext())) {
                                showOverlayPermissionDialog();
                                stopCheckChangingEvent = true;
                            }
                        }
                    }
                    return stopCheckChangingEvent;      // true consumes the touch so the checked state of the switch is not changed.
                }
            });

            // fpsInfoListener is a field so onResume can detach it while setting the switch from
            // the service.
            sw_overlay_fps.setOnCheckedChangeListener(fpsInfoListener);

            // RST Wifi feature.
            if (actualFlag != -1 && (actualFlag & 0x800000000L) == 0) {   // -1 means the flags are not known, so the feature stays shown.
                hasUnsupported = true;
                GameTunerLog.debug(LOG_TAG, "onCreateView: rst_wifi - unavailable");
                view.findViewById(R.id.rl_rst_wifi).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.unsupported_rst_wifi).setVisibility(View.GONE);
                view.findViewById(R.id.rl_rst_wifi).setVisibility(View.VISIBLE);
            }

            view.findViewById(R.id.rl_rst_wifi).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sw_rst_wifi.toggle();
                }
            });
            sw_rst_wifi.setOnCheckedChangeListener(rstWifiListener);

            // IPM feature.
            if (actualFlag != -1 && (actualFlag & 0x80L) == 0) {
                // Unlike the other features, IPM has no branch for the available case, so when its
                // bit is present its row and unsupported marker keep their layout visibility.
                hasUnsupported = true;
                GameTunerLog.debug(LOG_TAG, "onCreateView: IPM - unavailable");
                view.findViewById(R.id.rl_ipm).setVisibility(View.GONE);
            }

            // Spinner items are IPM values: position 0 holds -1 (shown as off), position 1 holds 1
            // (mid) and position 2 holds 2 (high). getIpmPosition maps service state onto these
            // same positions. The resource argument 0 is not used when IpmAdapter inflates
            // listitem_ipm itself.
            spinner_ipm.setAdapter(new IpmAdapter(getActivity(), 0, new Integer[]{-1, 1, 2}));
            spinner_ipm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // The spinner also reports the position that onResume takes from the service,
                    // which needs no write.
                    AppListManager appListManager = AppListManager.getInstance(getActivity().getApplicationContext());
                    AppListManager.GlobalData globalData = appListManager.getGlobalData();
                    // Example: the service reports IPM enabled with ipmVal 2, so getIpmPosition
                    // gives 2; a selection event at position 2 writes nothing, while the user
                    // choosing position 1 calls setIpm(1).
                    if (position != getIpmPosition(globalData.ipm, globalData.ipmVal)) {
                        // The item value is sent, not the position, so position 0 sends -1.
                        appListManager.setIpm((Integer) parent.getItemAtPosition(position));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Shown only when no feature was found missing; on services below 4.8 it is always hidden,
        // because that branch sets hasUnsupported unconditionally.
        if (hasUnsupported) {
            view.findViewById(R.id.rl_all_features_supported).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.rl_all_features_supported).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.rl_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppListManager.sendReport("STRP", null);
                SettingsTabFragment.this.logEvent("Settings_ReportOpen", null);
                ReportingActivity.start(getActivity(), null);
            }
        });

        view.findViewById(R.id.rl_contactus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppListManager.sendReport("STCT", null);
                SettingsTabFragment.this.logEvent("Settings_ContactUsOpen", null);
                // Uses the application context. onResume hides this row when isSmAvailable reports
                // false.
                SamsungMembers.contactUs(getActivity().getApplicationContext());
            }
        });

        // The consent switch and its detail link are set up on both version branches.
        sw_fa.setVisibility(View.VISIBLE);
        View tv_fa_detail = view.findViewById(R.id.tv_fa_detail);
        tv_fa_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppListManager.sendReport("STFA", null);
                SettingsTabFragment.this.logEvent("Settings_FA_TOS_Open", null);
                Intent intent = new Intent(getActivity(), LicenseViewActivity.class);
                // The title is passed as a string resource id, an int, not as text.
                intent.putExtra("INTENT_KEY_TITLE", R.string.text_help_improve_game_tuner);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        View rl_fa = view.findViewById(R.id.rl_fa);
        rl_fa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sw_fa.toggle();
            }
        });
        int usageLogAgreeVersion = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).getInt("sp_key_usage_log_agree_version", 0);
        // Checked only when the stored agree version is exactly 1, and a missing key reads as 0.
        // The state is set before the listener is attached on the next line, so restoring it
        // writes nothing.
        sw_fa.setChecked(usageLogAgreeVersion == 1);
        sw_fa.setOnCheckedChangeListener(appUsageDataAgree);
        // Runs last, so the sort row's visibility depends only on the device model.
        filterAppSortArea(view);
        GameTunerLog.debug(LOG_TAG, "onCreateView(): finished");

        return view;
    }

    /**
     * filter A5000
     *
     * @param view
     */
    private void filterAppSortArea(View view) {
        GameTunerLog.debug(LOG_TAG, "filterAppSortArea()-Model: " + Build.MODEL);
        // Matches any model string that contains this substring, not only an exact model name.
        if (Build.MODEL.contains("A5000")) {
            view.findViewById(R.id.rl_app_sort).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.rl_app_sort).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the root view in the view field that the popup callbacks and onResume use; until this
     * runs the field is null and those callbacks leave the widgets alone.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        GameTunerLog.debug(LOG_TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Forwards the mDNIe switch to the service only when AppListManager reports it bound.
     * Otherwise the error is logged and the switch keeps its new state without the service
     * receiving it.
     */
    private final CompoundButton.OnCheckedChangeListener mdnieListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppListManager appListManager = AppListManager.getInstance(getActivity().getApplicationContext());
            if (appListManager.isGameServiceBound()) {
                appListManager.setMDNIE(isChecked);
            } else {
                GameTunerLog.error(LOG_TAG, "IGameService is not connected.");
            }
            // The report and the analytics property are sent for the new state even when the
            // service write was skipped.
            if (isChecked) {
                // GLog
                AppListManager.sendReport("STMO", null);

                // FA Logger
                FaLogger.setUserProperty("mDNIe", "ON");
            } else {
                // GLog
                AppListManager.sendReport("STMX", null);

                // FA Logger
                FaLogger.setUserProperty("mDNIe", "OFF");
            }
        }
    };

    /**
     * Same pattern as mdnieListener, for RST Wifi: the service write happens only when the service
     * is bound, and the report for the new state is sent in either case.
     */
    private final CompoundButton.OnCheckedChangeListener rstWifiListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppListManager appListManager = AppListManager.getInstance(getActivity().getApplicationContext());
            if (appListManager.isGameServiceBound()) {
                appListManager.setRstWifi(isChecked);
            } else {
                GameTunerLog.error(LOG_TAG, "IGameService is not connected.");
            }
            if (isChecked) {
                // GLog
                AppListManager.sendReport("STWO", null);

                // FA Logger
                FaLogger.setUserProperty("RST_Wifi", "ON");
            } else {
                // GLog
                AppListManager.sendReport("STWX", null);

                // FA Logger
                FaLogger.setUserProperty("RST_Wifi", "OFF");
            }
        }
    };

    /**
     * Stores consent as agree version 1 or 0 under the same key onCreateView reads to set the
     * switch.
     */
    private final CompoundButton.OnCheckedChangeListener appUsageDataAgree = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            GameTunerLog.debug(LOG_TAG, "AppUsageLog agree checked changed to: " + isChecked);
            Context context = buttonView.getContext();
            SharedPreferences sp = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
            if (isChecked) {
                sp.edit().putInt("sp_key_usage_log_agree_version", 1).apply();
            } else {
                sp.edit().putInt("sp_key_usage_log_agree_version", 0).apply();
            }
            // Called after the preference write. apply() updates the in-memory preferences at
            // once, so anything FaLogger.setInstance reads from SP_FILE already sees the new
            // version.
            FaLogger.setInstance(getContext());
        }
    };

    /**
     * Handles each FPS switch change while attached. Turning it on without overlay permission on M
     * or later only shows the popup and returns, leaving the service untouched; otherwise the new
     * state goes to setFpsCounter when the service is bound.
     */
    private final CompoundButton.OnCheckedChangeListener fpsInfoListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            GameTunerLog.info(TAG, "Settings sw_overlay_fps=" + isChecked);

            // check overlay permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getActivity().getApplicationContext()) && isChecked) {
                    showOverlayPermissionDialog();
                    return;
                }
            }

            AppListManager appListManager = AppListManager.getInstance(getActivity().getApplicationContext());
            if (appListManager.isGameServiceBound()) {
                boolean result = appListManager.setFpsCounter(isChecked);
                // Turning the counter off resets the stored overlay position to (0, 0), but only
                // when the service accepted the change.
                if (result && !isChecked) {
                    // clear previous position on internal prefs
                    sp.edit().putInt("SP_KEY_OVERLAY_FPS_INFO_VIEW_POSITION_X", 0).apply();
                    sp.edit().putInt("SP_KEY_OVERLAY_FPS_INFO_VIEW_POSITION_Y", 0).apply();
                }
                // Reports and analytics follow the service result, so a false result sends
                // nothing.
                if (result) {
                    if (isChecked) {
                        // GLog
                        AppListManager.sendReport("STFO", null);

                        // FA Logger
                        FaLogger.setUserProperty("FPS_Info", "ON");
                    } else {
                        // GLog
                        AppListManager.sendReport("STFX", null);

                        // FA Logger
                        FaLogger.setUserProperty("FPS_Info", "OFF");
                    }
                }
            } else {
                GameTunerLog.error(LOG_TAG, "IGameService is not connected.");
            }
        }
    };

    /**
     * Maps the checked radio button to sort type 1 (name) or 2 (frequency), and any other id stays
     * at 1. Frequency sorting needs usage-stats access: without it the popup is shown and the
     * preference is left unchanged until onResume or the popup callback settles it.
     */
    private final RadioGroup.OnCheckedChangeListener rg_onCheckChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            int sortType = 1;

            if (checkedId == R.id.radioButton_name) {
                sortType = 1;
                GameTunerLog.debug(LOG_TAG, "onCheckedChanged: Name");

            } else if (checkedId == R.id.radioButton_frequency) {
                sortType = 2;
                GameTunerLog.debug(LOG_TAG, "onCheckedChanged: Last");
            }

            boolean hasUsageStatPermission = false;
            AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts as
            // granted, so any other mode leads to the popup when frequency is chosen.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getActivity().getPackageName());
            hasUsageStatPermission = (mode == AppOpsManager.MODE_ALLOWED);

            if (sortType == 2 && !hasUsageStatPermission) {
                showUsageStatsDialog();
            } else {
                SharedPreferences sp = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
                sp.edit().putInt("sp_key_sort_type", sortType).apply();
            }
        }
    };

    /**
     * Root view saved by onViewCreated; null until then.
     */
    View view = null;

    /**
     * Answers to the overlay popup: Yes opens the system overlay-permission screen for this
     * package, while No and Cancel uncheck the FPS switch.
     */
    YesNoDialogFragment.YesNoCallback cb_overlay_permission = new YesNoDialogFragment.YesNoCallback() {
        @Override
        public void onYes() {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
            startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
        }

        @Override
        public void onNo() {
            GameTunerLog.info(TAG, "OVERLAY_PERMISSION not present and ignored");
            if (view != null) {
                Switch sw = (Switch) view.findViewById(R.id.sw_overlay_fps_info);
                // If the switch was checked, this fires fpsInfoListener, which turns the counter
                // off in a bound service and resets the saved overlay position.
                sw.setChecked(false);
            }
        }

        @Override
        public void onCancel() {
            GameTunerLog.info(TAG, "OVERLAY_PERMISSION not present and cancelled");
            if (view != null) {
                Switch sw = (Switch) view.findViewById(R.id.sw_overlay_fps_info);
                sw.setChecked(false);
            }
        }
    };

    /**
     * Answers to the usage-access popup: Yes opens the system usage-access settings, while No and
     * Cancel check the name button.
     */
    YesNoDialogFragment.YesNoCallback cb_usage_stats_permission = new YesNoDialogFragment.YesNoCallback() {
        @Override
        public void onYes() {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            startActivityForResult(intent, REQUEST_CODE_USAGE_STATS_PERMISSION);
        }

        @Override
        public void onNo() {
            GameTunerLog.info(TAG, "USAGE_STATS_PERMISSION not present and ignored");
            if (view != null) {
                RadioGroup group = (RadioGroup) view.findViewById(R.id.radio_apps_sorting);
                // When the frequency button was checked, this fires rg_onCheckChangedListener,
                // which stores sort type 1, because name sorting needs no permission.
                group.check(R.id.radioButton_name);
            }
        }

        @Override
        public void onCancel() {
            GameTunerLog.info(TAG, "USAGE_STATS_PERMISSION not present and cancelled");
            if (view != null) {
                RadioGroup group = (RadioGroup) view.findViewById(R.id.radio_apps_sorting);
                group.check(R.id.radioButton_name);
            }
        }
    };

    /**
     * Creates and shows a fresh popup on every call and attaches cb_overlay_permission to it.
     */
    private void showOverlayPermissionDialog() {
        dialog = YesNoDialogFragment.newInstance(YesNoDialogFragment.TYPE.YESNO,
                R.string.msg_request_overlay_permission_settings,
                R.string.action_ok,
                R.string.action_discard_changes);
        dialog.setCallback(cb_overlay_permission);
        dialog.show(getFragmentManager(), TAG_OVERLAY_PERMISSION_POPUP);

        // remember the request so onResume can apply the result
        SharedPreferences sp = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        // In onResume, if the permission is granted on return, the FPS switch is toggled and the
        // flag cleared; if the permission is still missing, the switch is unchecked and the flag
        // cleared.
        sp.edit().putBoolean("sp_key_fps_info_on_trial", true).apply();
    }

    private void showUsageStatsDialog() {
        Fragment prevFragment = getFragmentManager().findFragmentByTag(TAG_USAGE_STATS_PERMISSION_POPUP);
        // A popup already registered under the tag blocks a second one, so repeated frequency taps
        // while it is open show only one. The trial flag is set only when a popup is actually
        // shown.
        if (prevFragment == null) {
            dialog_usage = YesNoDialogFragment.newInstance(YesNoDialogFragment.TYPE.YESNO,
                    R.string.msg_request_usage_stats_permission_settings,
                    R.string.action_ok,
                    R.string.action_discard_changes);
            dialog_usage.setCallback(cb_usage_stats_permission);
            dialog_usage.show(getFragmentManager(), TAG_USAGE_STATS_PERMISSION_POPUP);
            // remember the request so onResume can apply the result
            SharedPreferences sp = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
            sp.edit().putBoolean(KEY_USAGE_STATS_TRIAL, true).apply();
        }
    }

    /**
     * Renders the IPM spinner rows from listitem_ipm, turning each Integer item into a text label.
     */
    class IpmAdapter extends ArrayAdapter<Integer> {
        public IpmAdapter(Context context, int resource, Integer[] objects) {
            super(context, resource, objects);
        }

        /**
         * Maps 0 to low, 1 to mid, 2 to high, and every other value, including the -1 item, to
         * off. Example: the item at position 0 is -1, so that row reads as off.
         */
        private int getStrIdForIpmValue(int val) {
            int strId = R.string.text_off;

            switch (val) {
                case 0:
                    strId = R.string.mode_res_low;
                    break;

                case 1:
                    strId = R.string.mode_res_mid;
                    break;

                case 2:
                    strId = R.string.mode_res_high;
                    break;
            }

            return strId;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused and only its text is updated; a new row is inflated
            // from listitem_ipm when there is none and the fragment still has an activity.
            View view = convertView;

            if (view == null) {
                Activity activity = getActivity();
                if (activity == null) {
                    view = super.getDropDownView(position, null, parent);
                } else {
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.listitem_ipm, parent, false);
                }
            }

            TextView text = (TextView) view.findViewById(R.id.textView_title);
            text.setText(getStrIdForIpmValue(getItem(position)));

            return view;
        }

        /**
         * Renders the collapsed spinner with the same row layout and labels as the drop-down list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                Activity activity = getActivity();
                if (activity == null) {
                    view = super.getDropDownView(position, null, parent);
                } else {
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.listitem_ipm, parent, false);
                }
            }

            TextView text = (TextView) view.findViewById(R.id.textView_title);
            text.setText(getStrIdForIpmValue(getItem(position)));

            return view;
        }
    }

    /**
     * Turns service IPM state into a spinner position. Disabled gives 0 whatever the value,
     * enabled with value 2 gives 2, and enabled with any other value gives 1. Example: ipm true
     * with ipmVal 0 gives 1, so the spinner shows mid rather than low.
     */
    private int getIpmPosition(boolean ipmEnabled, int ipmVal) {
        int pos = 0;
        if (ipmEnabled) {
            if (ipmVal == 2) {
                pos = 2;
            } else {
                pos = 1;
            }
        }

        return pos;
    }

    ///======================================================
    //
    //  public overrided method from Fragment or Activity
    //
    ///======================================================
	@Override
    public void onResume() {
        // Brings the widgets in line with stored and service state each time the tab resumes,
        // including after the user returns from a system permission screen. The host activity must
        // be a MainActivity because of the cast below.
        super.onResume();

        GameTunerLog.debug(LOG_TAG, "onResume()");
        ((MainActivity) getActivity()).setTitleForItem(NavigationDrawerFragment.NavigationItem.SETTINGS);

        // FA Logger
        FaLogger.setCurrentScreen(getActivity(), "Settings", this.getClass().toString());

        SharedPreferences sp = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);

        AppListManager appListManager = AppListManager.getInstance(getActivity().getApplicationContext());

        // The service sync runs only when the service is bound and reports version 4.8 or later.
        // Otherwise those switches and the spinner keep what they show, while the
        // widget-termination, contact and sort-type steps below still run.
        if (appListManager.isGameServiceBound() && appListManager.loadGameServiceVersion() >= 4.8f) {
            AppListManager.GlobalData globalData = appListManager.getGlobalData();
            // Both trial flags are read before any sync so the permission outcomes below are each
            // applied once.
            boolean isFpsInfoOnTrial = sp.getBoolean("sp_key_fps_info_on_trial", false);
            boolean isUsageStatsOnTrial = sp.getBoolean(KEY_USAGE_STATS_TRIAL, false);

            GameTunerLog.debug(LOG_TAG, "onResume(): making listeners null");
            // Listeners are removed so setting the widgets from the service neither writes the
            // same values back nor sends reports.
            sw_mdnie.setOnCheckedChangeListener(null);
            sw_overlay_fps.setOnCheckedChangeListener(null);
            sw_rst_wifi.setOnCheckedChangeListener(null);

            GameTunerLog.debug(LOG_TAG, "onResume: current mDNIe: " + globalData.mdnieBrightness);
            sw_mdnie.setChecked(globalData.mdnieBrightness);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getActivity().getApplicationContext())) {
                    if (isFpsInfoOnTrial) {
                        // On return from the overlay screen with permission granted, the switch is
                        // flipped while its listener is detached, so the service is not told here;
                        // onPause later pushes the switch state through setFpsCounter.
                        sw_overlay_fps.toggle();
                        sp.edit().putBoolean("sp_key_fps_info_on_trial", false).apply();
                    } else {
                        sw_overlay_fps.setChecked(globalData.fpsCounter);
                    }
                } else {
                    // With the permission missing, the switch is forced off and any pending trial
                    // is dropped, whatever the service reports.
                    sw_overlay_fps.setChecked(false);
                    sp.edit().putBoolean("sp_key_fps_info_on_trial", false).apply();
                }
            } else {
                sw_overlay_fps.setChecked(globalData.fpsCounter);
            }
            boolean hasUsageStatPermission = false;
            AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getActivity().getPackageName());
            hasUsageStatPermission = (mode == AppOpsManager.MODE_ALLOWED);

            // If usage access was granted after a pending request, the stored sort becomes 2.
            // Without usage access the stored sort is reset to 1 and the pending flag cleared, so
            // on this path frequency sorting does not outlast a revoked permission.
            if(hasUsageStatPermission){
                if(isUsageStatsOnTrial){
                    sp.edit().putBoolean(KEY_USAGE_STATS_TRIAL, false).apply();
                    sp.edit().putInt("sp_key_sort_type", 2).apply();
                }
            } else {
                sp.edit().putBoolean(KEY_USAGE_STATS_TRIAL, false).apply();
                sp.edit().putInt("sp_key_sort_type", 1).apply();
            }

            sw_rst_wifi.setChecked(globalData.rstWifi);

            // The false argument selects without animation. The spinner listener stays attached,
            // but it skips the write because the position matches the service state.
            spinner_ipm.setSelection(getIpmPosition(globalData.ipm, globalData.ipmVal), false);

            GameTunerLog.debug(LOG_TAG, "onResume(): set listeners normally");
            // Reattached only after every widget is set, so the next user change reaches the
            // service again.
            sw_mdnie.setOnCheckedChangeListener(mdnieListener);
            sw_overlay_fps.setOnCheckedChangeListener(fpsInfoListener);
            sw_rst_wifi.setOnCheckedChangeListener(rstWifiListener);
        }

        sw_widget_terminate.setOnCheckedChangeListener(null);
        // Widget termination defaults to on when the key was never stored; detaching the listener
        // around this keeps the preference from being rewritten or reported.
        sw_widget_terminate.setChecked(sp.getBoolean("SP_KEY_WIDGET_TERMINATION", true));
        sw_widget_terminate.setOnCheckedChangeListener(widgetTerminateListener);

        if(view != null) {
            // Skipped when onViewCreated has not stored the view.
            if (SamsungMembers.isSmAvailable(getActivity())) {
                view.findViewById(R.id.rl_contactus).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.rl_contactus).setVisibility(View.GONE);
            }
        }

        // The radio group's listener is attached only here, after the stored sort type has been
        // applied, so restoring the button never triggers the permission popup. Any stored value
        // other than 2 checks the name button.
        rg_sortType.setOnCheckedChangeListener(null);
        int sortType = sp.getInt("sp_key_sort_type", 1);

        if (sortType == 2) {
            rg_sortType.check(R.id.radioButton_frequency);
        } else {
            rg_sortType.check(R.id.radioButton_name);
        }
        rg_sortType.setOnCheckedChangeListener(rg_onCheckChangedListener);
    }

	/**
	 * Before the fragment pauses, pushes the FPS switch state to a bound service, which covers the
	 * toggle onResume made with the listener detached, and then calls cacheGlobalDefaultValues.
	 * Reports follow the service result, so a false result sends nothing.
	 */
	@Override
    public void onPause() {
        AppListManager appListManager = AppListManager.getInstance(getActivity().getApplicationContext());
        if (appListManager.isGameServiceBound()) {
            boolean result = appListManager.setFpsCounter(sw_overlay_fps.isChecked());
            GameTunerLog.debug(LOG_TAG, "onPause().setFpsCounter(false): " + result);
            if (result) {
                if (sw_overlay_fps.isChecked()) {
                    // GLog
                    AppListManager.sendReport("STFO", null);

                    // FA Logger
                    FaLogger.setUserProperty("FPS_Info", "ON");
                } else {
                    // GLog
                    AppListManager.sendReport("STFX", null);

                    // FA Logger
                    FaLogger.setUserProperty("FPS_Info", "OFF");
                }
            }

            // update GT's internal global variables manually
            appListManager.cacheGlobalDefaultValues();
        }
        super.onPause();
    }
}
