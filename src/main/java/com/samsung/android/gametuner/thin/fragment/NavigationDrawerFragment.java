/*
 * Runs the side navigation drawer: a three-row list (MAIN, NOTICE, SETTINGS) whose choice is
 * reported to the host activity through NavigationDrawerCallbacks, plus an optional contact row
 * and an unread-notice badge. The current choice is kept twice, as selectedPosition (row index)
 * and selectedItem (enum), and both are saved to the instance bundle. Calls must come in order:
 * onAttach takes the host as the callback, onCreate restores or fires the initial selection, and
 * onCreateView builds the list. The host must then call setUp with its DrawerLayout before
 * closeDrawer, onConfigurationChanged or onOptionsItemSelected are used. updateSelectedItem lets
 * the host sync the highlight after switching fragments itself.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.SamsungMembers;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;
import com.samsung.android.gametuner.thin.controls.DatabaseHelper;

import java.util.Locale;

public class NavigationDrawerFragment extends Fragment {
    public static final String TAG = "GSS " + NavigationDrawerFragment.class.getSimpleName();

    // Constants
    private static final String KEY_BUNDLE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Stores selectedItem as its enum ordinal.
     */
    private static final String KEY_BUNDLE_SELECTED_ITEM = "selected_navigation_drawer_item";
    /**
     * Default-preferences key recording that the user has opened the drawer at least once.
     */
    private static final String KEY_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    // Public inner classes
    public enum NavigationItem {
        /**
         * Saved state restores this enum by ordinal, so reordering or inserting constants changes
         * what a saved bundle maps back to.
         */
        MAIN, SETTINGS, NOTICE, ETC, GUIDE, NO_GAMES, TUTORIAL;
    }

    // Inner interface
    public interface NavigationDrawerCallbacks {
        /**
         * Called by selectItem when a new item is chosen; it is not called when the selection is
         * restored from saved state.
         */
        void onNavigationDrawerItemSelected(NavigationItem itemId);
    }

    // Member variables
    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private View drawerView;
    private ListView menuListView;

    private View contactUsView;

    /**
     * Set in onCreateView; before that it is null, which selectItem treats as the list not
     * existing yet.
     */
    private NavigationItem[] menuItems;

    /**
     * Row index into menuItems; 0 is MAIN in the order built in onCreateView.
     */
    private int selectedPosition = 0;
    private NavigationItem selectedItem = NavigationItem.MAIN;

    private boolean userLearnedDrawer;
    /**
     * True when created from a saved bundle; it suppresses the automatic first-run drawer opening
     * in setUp.
     */
    private boolean fromSavedState;

    // Life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameTunerLog.debug(TAG, "onCreate()");

        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(KEY_USER_LEARNED_DRAWER, false);

        // On a fresh start the default MAIN selection is pushed to the host so it shows the first
        // screen. At this point menuItems and menuListView are still null, so selectItem only
        // stores the position and fires the callback.
        if (savedInstanceState == null) {
            selectItem(selectedPosition, selectedItem, true);
        } else {
            selectedPosition = savedInstanceState.getInt(KEY_BUNDLE_SELECTED_POSITION);
            selectedItem = NavigationItem.values()[savedInstanceState.getInt(KEY_BUNDLE_SELECTED_ITEM)];
            fromSavedState = true;
            // Restoring passes false so the host, which restores its own content, is not told to
            // switch again.
            selectItem(selectedPosition, selectedItem, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment receive onOptionsItemSelected, which it forwards to the drawer
        // toggle.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_navigation_drawer, container, false);

        menuListView = (ListView) view.findViewById(R.id.lv_nav_menu);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GameTunerLog.debug(TAG, "setOnItemClickListener():" + position);
                // The item comes from the adapter rather than from menuItems directly; both hold
                // the same array.
                NavigationItem item = (NavigationItem) menuListView.getAdapter().getItem(position);
                // A click on the already-selected item is ignored: no report, no callback, and the
                // drawer stays open.
                if (!selectedItem.equals(item)) {
                    trackMenuSelection(item);
                    selectItem(position, item, true);
                    // selectedItem is updated after selectItem, which reads only the position,
                    // not this field.
                    selectedItem = item;
                }
            }
        });

        contactUsView = view.findViewById(R.id.ll_nav_contact_us);
        // The contact row is shown and wired only when isSmAvailable returns true; otherwise it is
        // removed from the layout.
        if (SamsungMembers.isSmAvailable(getActivity())) {
            contactUsView.setVisibility(View.VISIBLE);
            contactUsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppListManager.sendReport("MNCT", null);
                    AnalyticsLogger.logEvent("Navi_ContactUsOpen", null);
                    SamsungMembers.contactUs(getActivity().getApplicationContext());
                }
            });
        } else {
            contactUsView.setVisibility(View.GONE);
        }

        // The row order here fixes the positions used everywhere: 0 MAIN, 1 NOTICE, 2 SETTINGS,
        // matching getPositionForFragment.
        menuItems = new NavigationItem[]{NavigationItem.MAIN, NavigationItem.NOTICE, NavigationItem.SETTINGS};

        ArrayAdapter<NavigationItem> menuAdapter = new ArrayAdapter<NavigationItem>(getActivity(), R.layout.v3_listitem_menu, R.id.text_menu_text, menuItems) {
            // An item without a case here keeps whatever icon the recycled row last had.
            private void setMenuIcon(ImageView iconMenu, NavigationItem item) {
                if (item == NavigationItem.MAIN) {
                    iconMenu.setImageResource(R.drawable.v3_menu_tuner_w);
                } else if (item == NavigationItem.NOTICE) {
                    iconMenu.setImageResource(R.drawable.v3_menu_notice_w);
                } else if (item == NavigationItem.SETTINGS) {
                    iconMenu.setImageResource(R.drawable.v3_menu_setting_w);
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                GameTunerLog.debug(TAG, "getView()-position: " + position);
                View view;
                // Rows are recycled, so every visual property below is reset on each call rather
                // than only when a row is first inflated.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        view = inflater.inflate(R.layout.v3_listitem_menu, parent, false);
                    } else {
                        view = convertView;
                    }
                } else {
                    view = convertView;
                }

                ImageView iconMenu = (ImageView) view.findViewById(R.id.imageView_menu_icon);
                NavigationItem menuItem = getItem(position);
                setMenuIcon(iconMenu, menuItem);

                TextView textMenuText = (TextView) view.findViewById(R.id.text_menu_text);

                if (menuItem != null) {
                    textMenuText.setText(NavigationDrawerFragment.getItemTitle(menuItem, getActivity()));
                }

                textMenuText.setTypeface(Typeface.DEFAULT);

                // Every row is dimmed and unmarked first, then only the row at selectedPosition
                // gets full opacity and its marker; with selectedPosition 1, for example, the
                // NOTICE row is highlighted and rows 0 and 2 sit at 0.7.
                view.findViewById(R.id.ll_menu_item).setAlpha(0.7f);
                view.findViewById(R.id.fl_selected_item).setVisibility(View.INVISIBLE);
                if (position == selectedPosition) {
                    view.findViewById(R.id.ll_menu_item).setAlpha(1.0f);
                    view.findViewById(R.id.fl_selected_item).setVisibility(View.VISIBLE);
                }

                TextView textBadge = (TextView) view.findViewById(R.id.textView_badge);
                textBadge.setVisibility(View.INVISIBLE);
                // Only the NOTICE row shows a badge. The count is the size of the notice list
                // DatabaseHelper returns for the last seen notice id, which defaults to 0 when
                // none is stored. The same count is pushed to the launcher icon badge, or 0 to
                // clear it, so each redraw of this row also refreshes the icon badge.
                if (getItem(position) == NavigationItem.NOTICE) {
                    SharedPreferences sp = getContext().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
                    long lastSeenNoticeId = sp.getLong("SP_KEY_LAST_SEEN_NOTICE_ID", 0);
                    int unreadNoticeCount = DatabaseHelper.getInstance(getActivity()).getNoticeList((int) lastSeenNoticeId).size();
                    if (unreadNoticeCount > 0) {
                        textBadge.setText(String.format(Locale.ENGLISH, "%d", unreadNoticeCount));
                        textBadge.setVisibility(View.VISIBLE);
                        GssUtil.showAppIconBadge(getContext(), unreadNoticeCount);
                    } else {
                        GssUtil.showAppIconBadge(getContext(), 0);
                    }
                }
                return view;
            }
        };

        menuListView.setAdapter(menuAdapter);

        // Marks the restored or initial selection once the adapter exists, since selectItem could
        // not do so from onCreate.
        menuListView.setItemChecked(selectedPosition, true);

        // consume all touches so they don't reach the views behind the drawer
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }

    /**
     * False until setUp has supplied the DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Must be called by the host after this fragment's view exists. fragmentId names the drawer's
     * own view in the activity, and the toolbar is looked up inside the given layout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        Toolbar toolbar = (Toolbar) drawerLayout.findViewById(R.id.toolbar);
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The toggle can report after the fragment is detached, when getActivity() is
                // null, so these callbacks stop early then.
                if (!isAdded()) {
                    return;
                }
                AppListManager.sendReport("MNCL", null);
                AnalyticsLogger.logEvent("Menu_Closed", null);
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                AppListManager.sendReport("MNOP", null);
                AnalyticsLogger.logEvent("Menu_Opened", null);
                // The first opening records the learned flag both in memory and in preferences, so
                // later launches no longer open the drawer automatically.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    // first time init
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(KEY_USER_LEARNED_DRAWER, true).apply();
                }
                // Rebuilds the options menu so it reflects the drawer's new state.
                getActivity().invalidateOptionsMenu();
            }
        };

        // First run only: opens the drawer to show that it exists, unless the fragment is being
        // recreated from saved state.
        if (!userLearnedDrawer && !fromSavedState) {
            this.drawerLayout.openDrawer(drawerView);
        }

        // syncState is posted so it runs after the layout pass, when the drawer's open or closed
        // state is settled and the toggle icon can match it.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    public void closeDrawer() {
        // Requires setUp to have run, since drawerLayout is set only there.
        drawerLayout.closeDrawers();
    }

    /**
     * Before the list is built, only the position is kept. Otherwise the old row is unchecked and
     * the new one checked, each only if its index is below menuItems.length, so an out-of-range
     * position is stored without checking any row. The drawer then closes if set up, the host is
     * told when needCallCallbacks is true and a host is attached, and refreshMenu redraws the
     * highlights. selectedItem is not changed here; callers set it.
     */
    private void selectItem(int position, NavigationItem naviMenuItem, boolean needCallCallbacks) {
        GameTunerLog.debug(TAG, "selectItem()-position: " + position + ", NaviMenuItems: " + naviMenuItem.name());
        if (menuItems == null) {
            selectedPosition = position;
            if (menuListView != null) {
                menuListView.setItemChecked(position, true);
            }
        } else {
            if (selectedPosition < menuItems.length && menuListView != null) {
                menuListView.setItemChecked(selectedPosition, false);
            }
            selectedPosition = position;
            if (position < menuItems.length && menuListView != null) {
                menuListView.setItemChecked(position, true);
            }
        }

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null && needCallCallbacks) {
            callbacks.onNavigationDrawerItemSelected(naviMenuItem);
        }
        refreshMenu();
    }

    /**
     * Syncs the highlight with a fragment the host switched to itself, without calling back into
     * the host. It needs onCreateView to have run because it reads menuItems.length. Any name
     * other than the three handled ones unchecks the current row but leaves selectedPosition and
     * selectedItem unchanged.
     */
    public void updateSelectedItem(String selectedFragmentName) {
        GameTunerLog.debug(TAG, "updateSelectedItem(): " + selectedFragmentName + ", menuItems.length: " + menuItems.length);
        if (selectedPosition < menuItems.length && menuListView != null) {
            menuListView.setItemChecked(selectedPosition, false);
        }

        if (selectedFragmentName.equalsIgnoreCase("MainTabGameFragment")) {
            selectedPosition = getPositionForFragment(selectedFragmentName);
            selectedItem = NavigationItem.MAIN;
            if (menuListView != null) {
                menuListView.setItemChecked(selectedPosition, true);
            }
        } else if (selectedFragmentName.equalsIgnoreCase("NoticeTabFragment")) {
            selectedPosition = getPositionForFragment(selectedFragmentName);
            selectedItem = NavigationItem.NOTICE;
            if (menuListView != null) {
                menuListView.setItemChecked(selectedPosition, true);
            }
        } else if (selectedFragmentName.equalsIgnoreCase("SettingsTabFragment")) {
            selectedPosition = getPositionForFragment(selectedFragmentName);
            selectedItem = NavigationItem.SETTINGS;
            if (menuListView != null) {
                menuListView.setItemChecked(selectedPosition, true);
            }
        }
        refreshMenu();
    }

    /**
     * Positions mirror the row order in onCreateView; an unknown name gives 0.
     */
    private int getPositionForFragment(String targetFragmentName) {
        int position = 0;
        if (targetFragmentName.equalsIgnoreCase("MainTabGameFragment")) {
            position = 0;
        } else if (targetFragmentName.equalsIgnoreCase("NoticeTabFragment")) {
            position = 1;
        } else if (targetFragmentName.equalsIgnoreCase("SettingsTabFragment")) {
            position = 2;
        }
        return position;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement NavigationDrawerCallbacks fails here at attach, after the
        // error is logged, rather than at the first selection.
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            GameTunerLog.error(TAG, "Activity must implement NavigationDrawerCallbacks.");
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a selection after detach does not call into the old activity.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_BUNDLE_SELECTED_POSITION, selectedPosition);
        // Both the index and the enum are saved, since onCreate restores them separately.
        outState.putInt(KEY_BUNDLE_SELECTED_ITEM, selectedItem.ordinal());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle exists only after setUp, so this method and onOptionsItemSelected depend on
        // setUp having run.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home press that opens or closes the drawer; anything else goes
        // to the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * notifyDataSetChanged makes the list call getView again for its visible rows, which
     * recomputes the highlight and the notice badge.
     */
    public void refreshMenu() {
        if (menuListView != null) {
            ((ArrayAdapter) menuListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * MAIN uses the app name as its title. Every current constant has a case, so the fallback text
     * is reached only if a constant is added without one.
     */
    public static String getItemTitle(NavigationItem item, Context context) {
        String title;
        switch (item) {
            case MAIN:
                title = context.getString(R.string.app_name);
                break;
            case SETTINGS:
                title = context.getString(R.string.navi_menu_settings);
                break;
            case NOTICE:
                title = context.getString(R.string.navi_menu_notice);
                break;
            case ETC:
                title = context.getString(R.string.navi_menu_etc);
                break;
            case GUIDE:
                title = context.getString(R.string.navi_menu_guide);
                break;
            case NO_GAMES:
                title = context.getString(R.string.navi_menu_no_games);
                break;
            case TUTORIAL:
                title = context.getString(R.string.navi_menu_tutorial);
                break;
            default:
                title = "_MENU_ITEM_";
                break;
        }
        return title;
    }

    /**
     * Only MAIN, SETTINGS, NOTICE and ETC send a report and an event; GUIDE, NO_GAMES and TUTORIAL
     * produce nothing here.
     */
    private void trackMenuSelection(NavigationItem item) {
        switch (item) {
            case MAIN:
                AppListManager.sendReport("MNTN", null);
                AnalyticsLogger.logEvent("Menu_Main", null);
                break;
            case SETTINGS:
                AppListManager.sendReport("MNST", null);
                AnalyticsLogger.logEvent("Menu_Settings", null);
                break;
            case NOTICE:
                AppListManager.sendReport("MNNT", null);
                AnalyticsLogger.logEvent("Menu_Notice", null);
                break;
            case ETC:
                AppListManager.sendReport("MN00", null);
                AnalyticsLogger.logEvent("Menu_Etc", null);
                break;
        }
    }

}
