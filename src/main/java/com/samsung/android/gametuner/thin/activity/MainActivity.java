/*
 * Main screen with a navigation drawer that swaps tab fragments into R.id.container. onCreate
 * starts AppListManager and takes a one-shot "middlelink" extra, which opens the notice or
 * settings tab. Drawer selections go through onNavigationDrawerItemSelected, which reuses
 * fragments by tag and pushes each swap onto the back stack. onBackPressed either closes the
 * drawer or walks that stack, keeping the drawer selection and the notice listener in step.
 * onResume decides whether to show the usage agreement dialog.
 */
package com.samsung.android.gametuner.thin.activity;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Menu;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.fragment.EtcFragment;
import com.samsung.android.gametuner.thin.fragment.FaAgreementDialogFragment;
import com.samsung.android.gametuner.thin.fragment.MainTabGameFragment;
import com.samsung.android.gametuner.thin.fragment.NavigationDrawerFragment;
import com.samsung.android.gametuner.thin.fragment.NavigationDrawerFragment.NavigationDrawerCallbacks;
import com.samsung.android.gametuner.thin.fragment.NavigationDrawerFragment.NavigationItem;
import com.samsung.android.gametuner.thin.fragment.NoticeFragment;
import com.samsung.android.gametuner.thin.fragment.NoticeFragment.NoticeListener;
import com.samsung.android.gametuner.thin.fragment.SettingsFragment;

public class MainActivity extends BaseActivity implements NavigationDrawerCallbacks, NoticeListener {

    private static final String logTag = MainActivity.class.getSimpleName();

    /**
     * Found in onCreate and set up in onStart; the other methods use it without a null check.
     */
    private NavigationDrawerFragment drawerFragment;
    /**
     * Cleared in handleDeepLink, so a link opens its tab only once.
     */
    private String deepLinkPage = null;
    /**
     * Starts as the activity title and is changed through setTitleForItem; restartIfConfigChanged
     * copies it to the toolbar.
     */
    private CharSequence currentTitle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        GameTunerLog.debug(logTag, "onCreate()");

        //////////////////////////////////////////////////
        // launch AppListLogic
        AppListManager.getInstance(getApplicationContext());
        //////////////////////////////////////////////////

        deepLinkPage = getIntent().getStringExtra("middlelink");
        // Removing the extra stops a later read of the same intent from opening the linked tab
        // again.
        getIntent().removeExtra("middlelink");

        drawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        currentTitle = getTitle();

        // Has to run after drawerFragment is assigned, because handleDeepLink updates the drawer.
        handleDeepLink();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Can later be replaced by currentTitle when onCreateOptionsMenu calls
        // restartIfConfigChanged.
        super.setToolbarTitle(getString(getApplicationInfo().labelRes));

        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    public void setTitleForItem(NavigationItem item) {
        // Only stores the title; the toolbar changes on the next restartIfConfigChanged call.
        currentTitle = NavigationDrawerFragment.getItemTitle(item, this);
    }

    public void restartIfConfigChanged() {
        // Copies currentTitle to the toolbar; currentTitle must not be null at this point.
        super.setToolbarTitle(currentTitle.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = false;
        restartIfConfigChanged();

        // While the drawer is closed, returns true without calling super; the base menu is built
        // only while the drawer is open.
        if (!drawerFragment.isDrawerOpen()) {
            ret = true;
        }
        else {
            ret = super.onCreateOptionsMenu(menu);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        if (drawerFragment.isDrawerOpen()) {
            drawerFragment.closeDrawer();
        } else {
            FragmentManager fragmentManager = getFragmentManager();

            String currentFragmentTag = fragmentManager.findFragmentById(R.id.container).getTag();

            int backStackCount = fragmentManager.getBackStackEntryCount();
            GameTunerLog.debug(logTag, "backStackCount: " + backStackCount);

            // Pops only when more than one entry exists and the main tab is not showing. For
            // example, with two entries and settings on top, back returns to the earlier tab; with
            // one entry, or from the main tab, back finishes the activity.
            if (backStackCount > 1 && !currentFragmentTag.equalsIgnoreCase("MainTabGameFragment")) {
                GameTunerLog.debug(logTag, "backStacking");

                // 백스택에서 하나 뺀후에
                fragmentManager.popBackStackImmediate();

                // 현재 프래그먼트의 태그값을 얻어서 드로어에 있는 메뉴에 선택 했다고 알려줘야 한다.
                Fragment fragment = fragmentManager.findFragmentById(R.id.container);

                // 또한 노티스 프래그먼트 경우에는 리스너를 다시 설정해 줘야 한다.
                String tag = fragment.getTag();
                // The drawer highlight and the toolbar title follow the fragment now in the
                // container.
                drawerFragment.updateSelectedItem(tag);
                restartIfConfigChanged();

                // A notice fragment shown again from the back stack gets this activity as its
                // listener once more, so its refresh calls arrive here.
                if (tag.equalsIgnoreCase("NoticeTabFragment")) {
                    NoticeFragment noticeFragment = (NoticeFragment) fragment;
                    noticeFragment.setListener(this);
                }
            } else {
                GameTunerLog.debug(logTag, "super.finish()");
                super.finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        GameTunerLog.debug(logTag, "onResume()");

        // for Resolution checking
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        GameTunerLog.debug(logTag, "dpi: " + metrics.densityDpi + ", scaledDensity: " + metrics.scaledDensity);
        GameTunerLog.debug(logTag, "xdpi: " + metrics.xdpi + ", ydpi: " + metrics.ydpi);
        GameTunerLog.debug(logTag, metrics.widthPixels + "x" + metrics.heightPixels);

        // Firebase Agreement 관련
        FragmentManager fragmentManager = getFragmentManager();
        SharedPreferences prefs = getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        boolean ans = prefs.getBoolean("sp_key_fa_agreement_answered", false);
        int version = prefs.getInt("sp_key_usage_log_agree_version", 0);
        long last_time = prefs.getLong("sp_key_last_canceled_time", 0);
        boolean isPopupOff = false;
        // 14400000 ms is 4 hours. A cancel 1 hour ago gives 3600000 < 14400000, so the prompt
        // stays off; with no stored cancel, last_time is 0, the difference is the current time,
        // and the prompt is allowed.
        if (System.currentTimeMillis() - last_time < 14400000) { //4h
            isPopupOff = true;
        }

        if (!isPopupOff) {
            // The dialog appears only when the question was never answered and the stored agree
            // version is below 1.
            if (!ans && version < 1) {
                DialogFragment dialogFragment;
                String tag = FaAgreementDialogFragment.class.toString();
                // The tag lookup stops a second dialog from stacking on each resume while one is
                // still showing.
                dialogFragment = (DialogFragment) fragmentManager.findFragmentByTag(tag);
                if (dialogFragment == null) {
                    dialogFragment = new FaAgreementDialogFragment();
                    dialogFragment.show(fragmentManager, tag);
                }
            }
        }

    }

    private void handleDeepLink() {

        if (deepLinkPage != null) {
            GameTunerLog.debug(logTag, "setDeepLinkPage: LINK=" + deepLinkPage);

            // The drawer item is selected before the fragment swap so that the highlight matches;
            // other values are ignored, but still cleared below.
            if (deepLinkPage.equals("notice")) {

                drawerFragment.updateSelectedItem("NoticeTabFragment");
                onNavigationDrawerItemSelected(NavigationItem.NOTICE);

            } else if (deepLinkPage.equals("settings")) {

                drawerFragment.updateSelectedItem("SettingsTabFragment");
                onNavigationDrawerItemSelected(NavigationItem.SETTINGS);

            }

            deepLinkPage = null;
        }
    }

    @Override
    protected void onDestroy() {
        GameTunerLog.debug(logTag, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onNavigationDrawerItemSelected(NavigationItem item) {
        GameTunerLog.debug(logTag, "onNavigationDrawerItemSelected(): item-" + item);

        String tag = null;
        // Stays null for an item not handled here, and then no transaction runs.
        Fragment fragment = null;
        FragmentManager fragmentManager = getFragmentManager();

        if (item == NavigationItem.MAIN) {
            tag = "MainTabGameFragment";
            fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = new MainTabGameFragment();
            }
        } else if (item == NavigationItem.NOTICE) {
            tag = "NoticeTabFragment";

            fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = new NoticeFragment();
            }
            //리스너 설정을 다시 해줘야 한다.
            NoticeFragment noticeFragment = (NoticeFragment) fragment;
            noticeFragment.setListener(this);

        } else if (item == NavigationItem.SETTINGS) {
            tag = "SettingsTabFragment";
            fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = new SettingsFragment();
            }
        } else if (item == NavigationItem.ETC) {
            tag = "EtcFragment";
            fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = new EtcFragment();
            }
        }

        GameTunerLog.debug(logTag, "onNavigationDrawerItemSelected(): tag-" + tag);

        if (fragment != null) {
            // Each selection adds a back stack entry, even reselecting the current tab, and
            // onBackPressed counts those entries.
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment, tag)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void refresh() {
        drawerFragment.refreshMenu();
    }

}
