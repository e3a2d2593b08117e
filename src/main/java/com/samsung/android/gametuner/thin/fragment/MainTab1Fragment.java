/*
 * Shows the main tab's list of installed games, with a header card for the current performance
 * mode and optional feedback, GameBox and category-link rows around it. onCreateView builds the
 * list, its first header and the adapter, and may insert the feedback card. Each onResume starts a
 * background load of the game list, refreshes the mode header from cached default values,
 * registers for mode changes and rebuilds the GameBox and footer rows. The header code and the row
 * adapter share currentMode and lastSetCustomId, so rows show a per-game setting icon only while
 * the header's last read mode is CUSTOM.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.AppArrayAdapter;
import com.samsung.android.gametuner.thin.AppData;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.Constants;
import com.samsung.android.gametuner.thin.Mode;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.activity.AppsCategoryActivity;
import com.samsung.android.gametuner.thin.activity.EditCustomActivity;
import com.samsung.android.gametuner.thin.activity.GameSettingActivity;
import com.samsung.android.gametuner.thin.data.GtDbHelper;
import com.samsung.android.gametuner.thin.network.GosAvailabilityChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainTab1Fragment extends BaseFragment implements Mode.ModeListener {

    public static final String TAG = "MainTab1Fragment";
    public static final String LOG_TAG = "GSS " + MainTab1Fragment.class.getSimpleName();

    /**
     * Threshold for placing the GameBox row: more cached games than this puts it above the list as
     * a header, otherwise it goes below as a footer.
     */
    private final static int STANDARD_GAME_COUNT = 5;

    private ListView listView;
    View progressBar;
    private View headerView;
    private View footerView;
    GameAdapter viewAdapter;
    private View v_gamebox;
    /**
     * Bound to the main looper, so runnables posted here touch the adapter and views on the UI
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Custom mode id read from preferences in setHeaderView, defaulting to 1; the header setting
     * icon and each row's setting icon both pass it on.
     */
    int lastSetCustomId;
    /**
     * Built once in onCreateView and reused as the link text each time addFooterView recreates the
     * footer.
     */
    private String categoryLinkText;

    // Shared preference key holding the count of installed games.
    private static final String KEY_CACHED_GAME_COUNT = "key_cached_game_count";


    /**
     * Default resolution percentage per mode, indexed HIGH, MID, LOW, EXTREME_LOW; -1 means no
     * value has been read from preferences yet, so the header falls back to the mode's resolution
     * string.
     */
    private int[] eachModeDss = { -1, -1, -1, -1 };
    /**
     * Default frame rate per mode, in the same index order as eachModeDss; starts as 60, 60, 30,
     * 30 and is overwritten in onResume when the game service is bound.
     */
    private int[] eachModeDfs = { 60, 60, 30, 30 };

    /**
     * Adds nothing to AppData; it only gives the adapter its own element type.
     */
    static class InstalledGameData extends AppData {
        public InstalledGameData(String pkgName, String appName) {
            super(pkgName, appName);
        }
    }

    /** Current application mode. */
    AppListManager.PerformanceMode currentMode = null;

    /**
     * Kept from onCreateView because onResume needs an inflater to build the GameBox and footer
     * rows.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before anything else so later lifecycle calls can reuse it.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_main_game, container, false);
        listView = (ListView) view.findViewById(R.id.lv_games);
        progressBar = view.findViewById(R.id.progressBar);

        // The mode header is added first, so it stays above the feedback card and any GameBox
        // header added later.
        headerView = inflater.inflate(R.layout.header_main_game, listView, false);
        listView.addHeaderView(headerView);
        initFeedbackSection(inflater, listView);

        // Resource id 0 is passed because GameAdapter.getView inflates its own row layout.
        viewAdapter = new GameAdapter(getActivity(), 0);

        listView.setAdapter(viewAdapter);

        // The localized template receives two screen titles as its arguments; Locale.ENGLISH fixes
        // the formatting locale whatever the device language is.
        categoryLinkText = String.format(Locale.ENGLISH,
                getString(R.string.text_guide_to_apps_category),
                getString(R.string.title_activity_apps_category),
                getString(R.string.navi_menu_settings));

        return view;
    }

    // Check for conditions and inflate FeedBack section.
    private void initFeedbackSection(final LayoutInflater inflater, final ListView listView) {
        // Each check below returns early, so the card is added only when all hold: the rating flag
        // is on, the device is not a tablet and not in China, the question is unanswered, it has
        // been shown at most 5 times, enough time has passed since the stored launch time, and the
        // app has been launched often enough.
        GameTunerLog.debug(LOG_TAG, "initFeedbackSection()");
        // Check whether the rating question is enabled.
        if (Constants.FLAG_RATING_QUESTION) {
            GameTunerLog.debug(LOG_TAG, "FLAG_RATING_QUESTION true");
        } else {
            return;
        }

        // Check for Tablet.
        if (Util.isTablet(getActivity())) {
            return;
        } else {
            GameTunerLog.debug(LOG_TAG, "isTablet false");
        }
        // Check for China.
        if (Util.isChina(getActivity())) {
            return;
        } else {
            GameTunerLog.debug(LOG_TAG, "isChina false");
        }

        final android.content.SharedPreferences sp =
                getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);

        // Check whether the feedback question was already answered.
        final boolean isFeedbackConsumed = sp.getBoolean(
                "sp_key_feedback_question_answered", false);

        if (isFeedbackConsumed) {
            return;
        } else {
            GameTunerLog.debug(LOG_TAG, "FEEDBACK Question Answered false");
        }

        // Check for show count.
        final int questionShownCount = sp.getInt("sp_key_feedback_question_shown_count", 0);
        // Counts 0 through 5 pass, so after six dismissals (count 6) the card is never built
        // again.
        if (questionShownCount <= 5) {
            GameTunerLog.debug(LOG_TAG, "FEEDBACK Question shown count less");
        } else {
            return;
        }

        // Check for first launch time: 3 days for actual release and 30 minutes for QA version.
        final long now = new Date().getTime();
        // With no stored launch time the default is now, so timeDiff is 0 and the card is skipped
        // on that resume.
        final long firstLaunch = sp.getLong("sp_key_app_first_launch_time", now);
        final long timeDiff = now - firstLaunch;
        long _30mins = 30 * 60 * 1000;
        // These are 1,800,000 ms and 259,200,000 ms; the 3-day product still fits in an int before
        // being widened to long.
        long _3days = 3 * 24 * 60 * 60 * 1000;

        GameTunerLog.debug(LOG_TAG, "FIRST_LAUNCH_TIME timeDiff " + timeDiff);
        if (Util.isQA() ? timeDiff >= _30mins : timeDiff >= _3days) {
            GameTunerLog.debug(LOG_TAG, "FIRST_LAUNCH_TIME true");
        } else {
            return;
        }

        // Check for app launch count: 10 for actual release and 3 for QA version.
        int launchCount = sp.getInt("sp_key_app_launch_count", 0);
        GameTunerLog.debug(LOG_TAG, "APP_LAUNCH_COUNT launchCount " + launchCount);
        if (Util.isQA() ? launchCount >= 3 : launchCount >= 10) {
            GameTunerLog.debug(LOG_TAG, "APP_LAUNCH_COUNT true");
        } else {
            return;
        }

        // All checks satisfied, can show Feedback section.

        final View feedbackView = inflater.inflate(R.layout.layout_feedback,
                listView, false);

        final View l_q1 = feedbackView.findViewById(R.id.ll_question01);
        final View l_q_positive = feedbackView.findViewById(R.id.ll_question02);
        final View l_q_negative = feedbackView.findViewById(R.id.ll_question03);

        // Set initial visibility.
        l_q_positive.setVisibility(View.GONE);
        l_q_negative.setVisibility(View.GONE);

        // The first question branches: "no" swaps it for the negative follow-up, "yes" swaps it
        // for the positive follow-up; nothing is saved at this step.
        l_q1.findViewById(R.id.btn_1n).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                l_q1.setVisibility(View.GONE);
                l_q_negative.setVisibility(View.VISIBLE);
            }
        });
        l_q1.findViewById(R.id.btn_1y).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                l_q1.setVisibility(View.GONE);
                l_q_positive.setVisibility(View.VISIBLE);
            }
        });

        l_q_positive.findViewById(R.id.btn_2n).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining bumps the shown count and resets the stored launch time to now, so the
                // time wait starts over; for example a count of 2 becomes 3 and the card stays
                // hidden for another 3 days (30 minutes on QA).
                sp.edit()
                        .putInt("sp_key_feedback_question_shown_count", questionShownCount + 1)
                        .putLong("sp_key_app_first_launch_time", new Date().getTime())
                        .apply();
                listView.removeHeaderView(feedbackView);
            }
        });

        // Built once from this app's own package name and captured by the store button below.
        final String marketLink = "market://details?id=" +
                getActivity().getPackageName();

        l_q_positive.findViewById(R.id.btn_2y).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainTab1Fragment.this.startActivity(Util.getAppMarketIntentWithLink(marketLink));
                // Setting the answered flag makes initFeedbackSection return early from then on,
                // so the card never shows again.
                sp.edit().putBoolean("sp_key_feedback_question_answered", true).apply();
                listView.removeHeaderView(feedbackView);
            }
        });


        l_q_negative.findViewById(R.id.btn_3n).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sp.edit()
                        .putInt("sp_key_feedback_question_shown_count", questionShownCount + 1)
                        .putLong("sp_key_app_first_launch_time", new Date().getTime())
                        .apply();
                listView.removeHeaderView(feedbackView);
            }
        });

        l_q_negative.findViewById(R.id.btn_3y).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negative path ends in an email intent and also marks the question answered,
                // so it is not asked again.
                MainTab1Fragment.this.startActivity(Util.getEmailIntent(null));
                sp.edit().putBoolean("sp_key_feedback_question_answered", true).apply();
                listView.removeHeaderView(feedbackView);
            }
        });

        // Added after the mode header, so the card appears directly below it.
        listView.addHeaderView(feedbackView);
        return;
    }

    /**
     * Set background color for header. There is color bar in each mode.
     */
    private void setHeaderModeColor(TextView tv, AppListManager.PerformanceMode currentMode) {
        // The fragment may be detached, in which case there is no theme to load the drawable with
        // and the background is left unchanged.
        if (getActivity() != null) {
            Resources.Theme theme = getActivity().getTheme();
            Drawable bgDrawable = getResources().getDrawable(R.drawable.bg_mode_header_mq, theme);
            // The background resource may load as either drawable type; each one is tinted with
            // the mode's color through its own API, and any other type leaves the view's
            // background as it was.
            if (bgDrawable instanceof ShapeDrawable) {
                ShapeDrawable shapeDrawable = (ShapeDrawable) bgDrawable;
                shapeDrawable.getPaint().setColor(getResources().getColor(Mode.getColorId(currentMode)));
                tv.setBackground(shapeDrawable);
            } else if (bgDrawable instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) bgDrawable;
                gradientDrawable.setColor(getResources().getColor(Mode.getColorId(currentMode)));
                tv.setBackground(gradientDrawable);
            }
        }
    }

    /**
     * Set background color for footer. There is color bar in each mode.
     */
    private void setFooterColor(View v) {
        if (getActivity() != null) {
            Resources.Theme theme = getActivity().getTheme();
            Drawable bgDrawable = getResources().getDrawable(R.drawable.bg_mode_footer, theme);
            if (bgDrawable instanceof ShapeDrawable) {
                ShapeDrawable shapeDrawable = (ShapeDrawable) bgDrawable;
                // Every info view gets the same white bar, whatever the mode.
                shapeDrawable.getPaint().setColor(getResources().getColor(R.color.white));
                v.setBackground(shapeDrawable);
            } else if (bgDrawable instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) bgDrawable;
                gradientDrawable.setColor(getResources().getColor(R.color.white));
                v.setBackground(gradientDrawable);
            }
        }
    }

    final void setInstalledGameCountText(int gameCount) {
        TextView tv_game_count = (TextView) headerView.findViewById(R.id.tv_game_count);
        // For example 12 games shows " (12)"; the leading space separates it from the title text.
        tv_game_count.setText(String.format(Locale.ENGLISH, " (%d)", gameCount));
    }


    // Fill details of header as per current mode.
    private void setHeaderView(AppListManager alm) {
        GameTunerLog.debug(LOG_TAG, "setHeaderView()");
        // Written to the shared field so the adapter's getView can decide whether rows show the
        // per-game setting icon.
        currentMode = alm.getPerformanceMode();
        TextView tv_currentMode = (TextView) headerView.findViewById(R.id.tv_current_mode);
        ImageView iv_setting = (ImageView) headerView.findViewById(R.id.iv_setting);

        LinearLayout ll_mode_info = (LinearLayout) headerView.findViewById(R.id.ll_mode_info);
        TextView tv_current_res = (TextView) headerView.findViewById(R.id.tv_current_res);
        TextView tv_current_fps = (TextView) headerView.findViewById(R.id.tv_current_fps);

        TextView tv_custom_desc = (TextView) headerView.findViewById(R.id.tv_custom_description);

        LinearLayout ll_smart_info = (LinearLayout) headerView.findViewById(R.id.ll_smart_info);

        // Exactly one info block is visible per mode: CUSTOM shows the custom description and
        // setting icon, SMART shows the smart info, and every other mode shows resolution and
        // frame rate.
        if (currentMode == AppListManager.PerformanceMode.CUSTOM) {
            tv_custom_desc.setVisibility(View.VISIBLE);
            iv_setting.setVisibility(View.VISIBLE);
            ll_mode_info.setVisibility(View.GONE);
            ll_smart_info.setVisibility(View.GONE);

            // Find last used perf mode id.
            android.content.SharedPreferences sp =
                    getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
            // Falls back to id 1 when no custom mode id has been saved.
            lastSetCustomId = sp.getInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);

            // Fetch custom mode details from DB.
            HashMap<Integer, GtDbHelper.CustomConfigInfo> map = GtDbHelper.getInstance(getActivity()).getCustomConfigList();
            // A stored id missing from the custom config map shows the mode's own name and
            // description; the setting click looks it up again so later edits are picked up.
            GtDbHelper.CustomConfigInfo ci = map.get(lastSetCustomId);
            if (ci != null) {
                tv_currentMode.setText(ci.name);
                tv_custom_desc.setText(ci.description);
            } else {
                tv_currentMode.setText(Mode.getModeNameStrId(currentMode));
                tv_custom_desc.setText(Mode.getModeDescriptionStrId(currentMode));
            }

            // Add listener for setting icon.
            iv_setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The config list is read again on click, so edits made since the header was
                    // drawn are used; a missing id opens nothing.
                    AppListManager.sendReport("GMCS", null);
                    HashMap<Integer, GtDbHelper.CustomConfigInfo> map = GtDbHelper.getInstance(getActivity()).getCustomConfigList();
                    GtDbHelper.CustomConfigInfo ci = map.get(lastSetCustomId);
                    if (ci != null) {
                        EditCustomActivity.goToEditCustomActivity(getActivity(), ci.id, ci.name, ci.description);
                    }
                }
            });
        } else if (currentMode == AppListManager.PerformanceMode.SMART) {

            // SMART has no resolution or frame-rate numbers to show, only its name and the smart
            // info block.
            ll_mode_info.setVisibility(View.GONE);
            tv_custom_desc.setVisibility(View.GONE);
            iv_setting.setVisibility(View.GONE);
            ll_smart_info.setVisibility(View.VISIBLE);

            tv_currentMode.setText(Mode.getModeNameStrId(currentMode));
        } else {
            // The fixed modes show their cached resolution percentage and frame rate.
            ll_mode_info.setVisibility(View.VISIBLE);
            tv_custom_desc.setVisibility(View.GONE);
            iv_setting.setVisibility(View.GONE);
            ll_smart_info.setVisibility(View.GONE);

            tv_currentMode.setText(Mode.getModeNameStrId(currentMode));
            // Show the cached global DSS value when available.
            if (eachModeDss[0] > -1) {
                // For example, a stored sp_key_default_dss_mid of 75 makes MID show "75 %"; a mode
                // outside these four cases leaves the text untouched.
                switch (currentMode) {
                    case HIGH:
                        tv_current_res.setText(eachModeDss[0] + " %");
                        break;
                    case MID:
                        tv_current_res.setText(eachModeDss[1] + " %");
                        break;
                    case LOW:
                        tv_current_res.setText(eachModeDss[2] + " %");
                        break;
                    case EXTREME_LOW:
                        tv_current_res.setText(eachModeDss[3] + " %");
                        break;
                }
            } else {
                tv_current_res.setText(Mode.getResolutionStrId(currentMode));
            }


            // Frame rate is always shown from the array, using the built-in defaults when
            // preferences had no value; for example LOW with no stored value shows "30 fps".
            switch (currentMode) {
                case HIGH:
                    tv_current_fps.setText(eachModeDfs[0] + " fps");
                    break;
                case MID:
                    tv_current_fps.setText(eachModeDfs[1] + " fps");
                    break;
                case LOW:
                    tv_current_fps.setText(eachModeDfs[2] + " fps");
                    break;
                case EXTREME_LOW:
                    tv_current_fps.setText(eachModeDfs[3] + " fps");
                    break;
            }
        }
        // Coloring runs after the branch, so the title bar takes the new mode's color even if that
        // mode's text was unchanged.
        setHeaderModeColor(tv_currentMode, currentMode);
        setFooterColor(ll_mode_info);
        setFooterColor(ll_smart_info);
        setFooterColor(tv_custom_desc);

        View areaLauncher = headerView.findViewById(R.id.ll_game_launcher);
        // Refreshed on every header update along with the mode details.
        Util.setGameLauncherArea(areaLauncher, getActivity());
    }

    /**
     * When GameBox is installed, its row is dropped at once; otherwise an asynchronous check
     * decides whether to offer a download row. Either path ends by rebuilding the footer so it
     * stays last in the list.
     */
    private void checkAndAddGameBoxView(final LayoutInflater inflater, final ListView listView) {
        // Check if gamebox is installed.
        boolean isAppInstalled = Util.isAppInstalled(getActivity(), "com.samsung.android.game.gamebox");
        if (!isAppInstalled) {
            // Both callbacks first remove the previous GameBox row, so repeated resumes never
            // stack duplicates.
            GosAvailabilityChecker.GosAvailabilityListener callback = new GosAvailabilityChecker.GosAvailabilityListener() {
                @Override
                public void onAvailable() {
                    GameTunerLog.debug(LOG_TAG, "GameBox onAvailable()");
                    // Remove old views.
                    if (v_gamebox != null) {
                        listView.removeHeaderView(v_gamebox);
                        listView.removeFooterView(v_gamebox);
                    }

                    // Check if a gamebox standard of no. of games supported has reached.
                    int cachedGameCount = listView.getContext().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE)
                            .getInt(KEY_CACHED_GAME_COUNT, 0);

                    // prepare and add views.
                    v_gamebox = inflater.inflate(R.layout.listitem_main_gamebox, listView, false);

                    ImageView iv_icon = (ImageView) v_gamebox.findViewById(R.id.iv_icon);
                    TextView tv_download = (TextView) v_gamebox.findViewById(R.id.tv_launch);
                    TextView tv_title = (TextView) v_gamebox.findViewById(R.id.tv_title);

                    iv_icon.setImageResource(R.drawable.icon_gamebox);
                    tv_download.setText(R.string.action_download);
                    tv_download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Util.goToGalaxyAppsForApp(getActivity(),
                                    "com.samsung.android.game.gamebox");
                        }
                    });
                    tv_title.setText(R.string.text_gamebox);

                    // For example, 7 cached games places the row above the list as a header, while
                    // 5 or fewer places it below as a footer.
                    if (cachedGameCount > STANDARD_GAME_COUNT) {
                        listView.addHeaderView(v_gamebox);
                    } else {
                        listView.addFooterView(v_gamebox);
                    }

                    // The footer is rebuilt after the GameBox row is added, so when the GameBox
                    // row is a footer it sits above the category link.
                    checkAndAddStubGamesView(inflater, listView);

                    addFooterView(inflater, listView);

                }

                @Override
                public void onUnavailable() {
                    GameTunerLog.debug(LOG_TAG, "GameBox onUnavailable()");
                    // Remove old views.
                    if (v_gamebox != null) {
                        listView.removeHeaderView(v_gamebox);
                        listView.removeFooterView(v_gamebox);
                    }
                    checkAndAddStubGamesView(inflater, listView);
                    addFooterView(inflater, listView);

                }
            };

            // The check runs off the UI thread and reports back through the callback above.
            GosAvailabilityChecker asyncTask = new GosAvailabilityChecker(callback,
                    "com.samsung.android.game.gamebox");
            asyncTask.execute(getActivity());

        } else {
            // Remove old views.
            if (v_gamebox != null) {
                listView.removeHeaderView(v_gamebox);
                listView.removeFooterView(v_gamebox);
            }

            checkAndAddStubGamesView(inflater, listView);
            addFooterView(inflater, listView);
        }
    }

    private void checkAndAddStubGamesView(LayoutInflater inflater, ListView listView) {
    }

    private void addFooterView(LayoutInflater inflater, ListView listView) {
        GameTunerLog.debug(LOG_TAG, "addFooterView()");
        // The previous footer is removed first, so each resume leaves exactly one footer, added as
        // the last footer.
        if (footerView != null) {
            listView. removeFooterView(footerView);
        }

        footerView = inflater.inflate(R.layout.footer_main_game, listView, false);

        TextView tv_category_link = (TextView) footerView.findViewById(R.id.tv_apps_category_link);
        AppListManager alm = AppListManager.getInstance(
                listView.getContext().getApplicationContext());
        // The category link needs game service version 4.8 or later; for example 4.7 hides it and
        // 4.8 shows it.
        if (alm.loadGameServiceVersion() < 4.8f) {
            tv_category_link.setVisibility(View.GONE);
        } else {
            // Add click listener.
            tv_category_link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AppsCategoryActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
            // Adds underlining to the existing paint flags without clearing them, so the text
            // reads as a link.
            tv_category_link.setPaintFlags(tv_category_link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv_category_link.setText(categoryLinkText);
            tv_category_link.setVisibility(View.VISIBLE);
        }

        listView.addFooterView(footerView);
    }

    @Override
    public void onResume() {
        GameTunerLog.debug(LOG_TAG, "onResume()");
        super.onResume();
        // Load game list in async task.
        AsyncTask<Void, Void, List<InstalledGameData>> loadGames = new AsyncTask<Void, Void, List<InstalledGameData>>() {

            // Set in doInBackground and read later by the posted runnable, which passes it to
            // updateApiVersion.
            AppListManager alm;
            @Override
            protected List<InstalledGameData> doInBackground(Void... voids) {
                List<InstalledGameData> list = null;
                // Fetch all game/app packages.
                Activity activity = getActivity();
                if (activity != null) {
                    alm = AppListManager.getInstance(activity);
                    // An unbound service leaves the list null, which onPostExecute treats as
                    // "nothing to show".
                    if (alm.isGameServiceBound()) {
                        android.content.SharedPreferences sp =
                                activity.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
                        list = new ArrayList<InstalledGameData>();
                        List<AppData> appDatas = Util.fromPackageListToAppDataList(
                                activity, alm.getGameList());
                        // Stores the game count that the GameBox placement reads later.
                        sp.edit().putInt(KEY_CACHED_GAME_COUNT, appDatas.size()).apply();
                        for (AppData gameData : appDatas) {
                            InstalledGameData installedGameData = new InstalledGameData(gameData.pkgName, gameData.name);
                            list.add(installedGameData);
                        }
                    } else {
                        // Clearing the mode hides every row's setting icon until the header is
                        // refreshed.
                        currentMode = null;
                    }
                }

                return list;
            }

            @Override
            protected void onPostExecute(final List<InstalledGameData> list) {
                super.onPostExecute(list);

                // The fragment may have been detached or the activity closed while loading, so
                // results are dropped rather than touching dead views.
                if (getActivity() == null || getActivity().isFinishing() ||
                        getActivity().isDestroyed()) {
                    GameTunerLog.debug(LOG_TAG, "onResume.onPostExecute(): getActivity() == null");
                    return;
                }

                // The progress bar is looked up again from the fragment's view if the field is
                // empty; with no view there is nothing to update.
                if (progressBar == null) {
                    View view = getView();
                    if (view == null) {
                        return;
                    }
                    progressBar = view.findViewById(R.id.progressBar);
                }

                // A null list means no data was loaded, so the spinner is hidden and the current
                // rows are kept.
                if (list == null) {
                    GameTunerLog.debug(LOG_TAG, "onResume.onPostExecute(): list == null");
                    progressBar.setVisibility(View.GONE);
                } else {
                    // Posting runs the update as a later message on the main looper, so it runs
                    // after the current callback finishes.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setInstalledGameCountText(list.size());
                            viewAdapter.updateApiVersion(alm);
                            // The list is cleared and refilled; the adapter's addAll sorts the
                            // rows by name after adding.
                            viewAdapter.clear();
                            viewAdapter.addAll(list);
                            viewAdapter.notifyDataSetChanged();

                            progressBar.setVisibility(View.GONE);
                            GameTunerLog.debug(LOG_TAG, "handler.run() End");
                        }
                    });
                }

            }
        };

        // The spinner shows before the load starts, and the completion code hides it again.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            GameTunerLog.error(LOG_TAG, "progressBar null: can't hide page!");
        }

        loadGames.execute();


        // The header's mode details are refreshed only when the game service is bound; otherwise
        // the previous header content stays.
        AppListManager alm = AppListManager.getInstance(getActivity());
        if (alm.isGameServiceBound()) {
            // Runs before the preferences are read, since the default values are read from the
            // same preference file just below.
            alm.cacheGlobalDefaultValues();
            // Fetch default DSS and DFS values from preferences.
            android.content.SharedPreferences sp =
                    getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
            // Extract default DSS
            eachModeDss[0] = sp.getInt("sp_key_default_dss_high", -1);
            eachModeDss[1] = sp.getInt("sp_key_default_dss_mid", -1);
            eachModeDss[2] = sp.getInt("sp_key_default_dss_low", -1);
            eachModeDss[3] = sp.getInt("sp_key_default_dss_ext_low", -1);

            // Extract default DFS
            eachModeDfs[0] = sp.getInt("sp_key_default_dfs_high", 60);
            eachModeDfs[1] = sp.getInt("sp_key_default_dfs_mid", 60);
            eachModeDfs[2] = sp.getInt("sp_key_default_dfs_low", 30);
            eachModeDfs[3] = sp.getInt("sp_key_default_dfs_ext_low", 30);
            // Runs after both arrays are filled, so the header shows this resume's values.
            setHeaderView(alm);

        }
        // Registered under TAG on each resume and removed with the same key in onDetach.
        Mode.getInstance().addListener(TAG, this);

        // Uses the inflater saved in onCreateView, so onCreateView must run first.
        checkAndAddGameBoxView(inflater, listView);
    }

    @Override
    public void onDetach() {
        // Uses the same TAG key it was registered with in onResume.
        Mode.getInstance().removeListener(TAG);
        super.onDetach();
    }

    @Override
    public void onModeChanged() {
        GameTunerLog.debug(LOG_TAG, "onModeChanged()");
        // Rows read currentMode when they are rebound; setHeaderView below updates that field from
        // the new mode.
        viewAdapter.notifyDataSetChanged();

        // Notify header card if mode changed due to some other activity.
        AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
        // Uses the application context so the lookup does not depend on the activity instance.
        setHeaderView(alm);
    }

    /**
     * Row adapter that keeps the game list sorted by name and binds each row's icon, title, launch
     * action and, in CUSTOM mode, a per-game setting button.
     */
    class GameAdapter extends AppArrayAdapter<InstalledGameData> {
        public GameAdapter(Context context, int resourceId) {
            super(context, resourceId);
        }

        public void updateApiVersion(AppListManager alm) {
        }

       /**
        * Created on the first sort and reused afterwards.
        */
       Comparator<? super InstalledGameData> comparator;

        @Override
        public void addAll(Collection<? extends InstalledGameData> collection) {
            // Every bulk add is followed by a sort, so rows come out name-ascending whatever order
            // the collection had.
            super.addAll(collection);
            sort(null);
        }

        @Override
        public void sort(Comparator<? super InstalledGameData> _comparator) {
            // The stored name-ascending comparator is used every time, so the argument passed in
            // has no effect; this is why addAll can pass null.
            if (comparator == null) {
                comparator = new AppData.AppDataComparator(AppData.AppDataComparator.MODE.NAME_ASC);
            }
            super.sort(comparator);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused rows keep their views, and every field below is reset so no data carries over
            // from a previous game.
            if(convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.listitem_main_game, null);
            }

            final InstalledGameData item = getItem(position);

            ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            ImageView iv_setting = (ImageView) convertView.findViewById(R.id.iv_setting);
            TextView tv_launch = (TextView) convertView.findViewById(R.id.tv_launch);
            TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            // The icon is loaded by package name each time the row is bound.
            Drawable drawable = loadIcon(item.pkgName);
            // With no icon found, the image is cleared so a reused row does not keep the previous
            // game's image.
            iv_icon.setImageDrawable(drawable);

            // The setting icon appears only in CUSTOM mode; in any other mode, including a null
            // mode, it is hidden.
            if (currentMode != null && currentMode == AppListManager.PerformanceMode.CUSTOM) {
                // If mode is custom , show setting icon.
                iv_setting.setVisibility(View.VISIBLE);
                iv_setting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Map<String , String> log = new HashMap<>();
                        log.put("packageName", item.pkgName);
                        log.put("name", item.name);
                        AppListManager.sendReport("GMGS", log);

                        // Opens the game's setting screen for the last custom mode id read by
                        // setHeaderView.
                        GameSettingActivity.start(getActivity(), item.pkgName, lastSetCustomId);
                    }
                });
            } else {
                iv_setting.setVisibility(View.GONE);
            }

            // Listeners are set again on every bind so they capture this position's item, not the
            // item the reused row last showed.
            tv_launch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String , String> log = new HashMap<>();
                    log.put("packageName", item.pkgName);
                    log.put("name", item.name);
                    AppListManager.sendReport("GMGL", log);

                    Util.launchGame(getActivity(), item.pkgName);
                }
            });
            tv_title.setText(item.name);
            return convertView;
        }
    }

}
