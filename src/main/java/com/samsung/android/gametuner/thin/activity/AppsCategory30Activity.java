/*
 * Shows the installed apps in a grid, each with a game or non-game radio choice, and saves the
 * user's changes in the background. reloadApps builds CategoryChange rows off the main thread and
 * hands them to a fresh CategoryAdapter. In that adapter, position 0 is the header holding the
 * filter spinner and app count, and the last position is a footer. Radio taps go into the static
 * pendingChanges list, which rebinding reads so that unsaved choices keep showing. The save button
 * runs saveChangedCategories on a worker thread, which stores the categories and per-game settings
 * and then reloads the list.
 */
package com.samsung.android.gametuner.thin.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.samsung.android.gametuner.thin.AppData;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.BaseAppRecyclerAdapter;
import com.samsung.android.gametuner.thin.GameAppInfo;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.data.GtDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppsCategory30Activity extends BaseActivity {
    final static String TAG = "AppsCategory30Activity";

    RecyclerView recyclerView;
    CategoryAdapter categoryAdapter;
    private View headerView;
    private View footerView;

    View progressBar;

    GtDbHelper gameData;

    Spinner filterSpinner;
    FilterAdapter filterAdapter;
    View saveButton;

    int spanCount;

    /**
     * Static, so the filter survives activity recreation. The value is also the index into the
     * spinner's R.array.filter items. finish() resets it to 0.
     */
    static int filterType = 0;    // 0: all, 1: game only, 2: non-game only
    /**
     * Bound to the main looper so the background save and the load callback can post UI and
     * app-kill work onto the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by the background load and read by setupHeader on the main thread. They are totals
     * from the manager's lists before filtering.
     */
    int gameCount = 0;
    int nonGameCount = 0;

    /**
     * Shared by every instance and kept across activity recreation, so choices made before a
     * rotation are still pending afterwards. It holds at most one entry per package, compared
     * case-insensitively, with the latest choice winning. Saved entries are removed after a save,
     * and it is cleared in finish(). Access is guarded by the list itself.
     */
    private static List<CategoryChange> pendingChanges = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        setContentView(R.layout.v3_activity_apps_category);
        GameTunerLog.debug(TAG, "onCreate()");

        // Only the first instance creates the list. A recreated activity keeps the existing one,
        // so its pending choices still apply when rows are bound.
        if (pendingChanges == null) {
            pendingChanges = new ArrayList<>();
            pendingChanges.clear();
        }

        recyclerView = (RecyclerView) findViewById(R.id.rc_category);
        // The decoration reads categoryAdapter at layout time to find the last position.
        recyclerView.addItemDecoration(new ItemOffsetDecoration(this));
        recyclerView.setHasFixedSize(true);

        spanCount = Util.getGridColCount(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Until an adapter exists, -10 matches no position, so only the header spans the
                // full row. For example, with 5 apps and a footer the count is 7, so positions 0
                // and 6 take all spanCount columns and 1 to 5 take one cell each.
                int lastPos = (categoryAdapter != null) ? categoryAdapter.getItemCount() - 1 : -10;
                return (position == 0 || position == lastPos) ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        // The header and footer are inflated once and reused by every adapter built in later
        // reloads. attachToRoot is false because RecyclerView attaches them itself.
        headerView = inflater.inflate(R.layout.v3_header_app_category, recyclerView, false);
        footerView = inflater.inflate(R.layout.v3_footer_dummy, recyclerView, false);

        progressBar = findViewById(R.id.progressBar);
        // The loading animation stays until a load completes. onResume starts a load only when the
        // game service is bound.
        GssUtil.showLoadingAnimation(this, progressBar);

        gameData = GtDbHelper.getInstance(this);

        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress view stays visible through the save and the reload that follows.
                // onCategoriesLoaded hides it.
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // The save calls into AppListManager and the database, so it runs off the main
                // thread.
                AsyncTask<Void, Void, Void> save = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        saveChangedCategories();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        onSaveFinished(result);
                    }

                    // Runs on the main thread after the save, so the reload sees the stored
                    // categories and only the choices made since.
                    protected void onSaveFinished(Void result) {
                        super.onPostExecute(result);
                        reloadApps();
                    }
                };
                save.execute();
            }
        });
    }

    /**
     * Runs on the main thread after each load. The spinner is wired only once, guarded by
     * filterSpinner being null, but the title and count are refreshed on every call.
     */
    private void setupHeader() {
        if (filterSpinner == null) {
            filterSpinner = (Spinner) headerView.findViewById(R.id.spinner_filter);
            CharSequence[] mItems = getResources().getTextArray(R.array.filter);
            filterAdapter = new FilterAdapter(this, R.layout.v3_spinner_item_filter, mItems);
            filterAdapter.setDropDownViewResource(R.layout.v3_listitem_appcategory_filter);
            filterSpinner.setAdapter(filterAdapter);

            // The selection is restored before the listener is attached. The position !=
            // filterType guard below then keeps the spinner's initial selection callback from
            // starting another reload.
            filterSpinner.setSelection(filterType);
            filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    GameTunerLog.debug(TAG, "spinnerFilter.onItemClick: clicked=" + position);
                    if (position != filterType) {
                        filterType = position;
                        reloadApps();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // This resets the filter value without reloading, so the list on screen stays
                    // as it is.
                    filterType = 0;
                }
            });
        }

        TextView tvCategory = (TextView) headerView.findViewById(R.id.tv_app_category);
        TextView tvAppCount = (TextView) headerView.findViewById(R.id.tv_app_count);

        // For example, with 12 games and 30 non-games, filter 0 shows " (42)" and filter 1 shows "
        // (12)". Locale.ENGLISH keeps the digits ASCII.
        if (filterType == 1) { // game only
            tvCategory.setText(R.string.text_game);
            tvAppCount.setText(String.format(Locale.ENGLISH, " (%d)", gameCount));
        } else if (filterType == 2) { // non-game only
            tvCategory.setText(R.string.text_nongame);
            tvAppCount.setText(String.format(Locale.ENGLISH, " (%d)", nonGameCount));
        } else { // all apps
            tvCategory.setText(R.string.apps_category_all_apps);
            tvAppCount.setText(String.format(Locale.ENGLISH, " (%d)", (gameCount + nonGameCount)));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppListManager.getInstance(getApplicationContext()).isGameServiceBound()) {
            reloadApps();
        }
    }

    /**
     * Runs on the save task's worker thread. It copies the pending list under its lock so radio
     * taps during the save can still change the list. Afterwards it removes only the copied
     * entries, so choices made while it ran stay pending for the next save.
     */
    void saveChangedCategories() {
        AppListManager manager = AppListManager.getInstance(getApplicationContext());

        GameTunerLog.debug(TAG, "saveChangedCategory: changeList length=" + pendingChanges.size());
        List<String> targetPackages = new ArrayList<String>();
        List<String> gameList = new ArrayList<String>();
        List<String> nonGameList = new ArrayList<String>();
        final List<CategoryChange> changes;
        synchronized (pendingChanges) {
            changes = new ArrayList<>(pendingChanges);
        }
        for (CategoryChange change : changes) {
            GameTunerLog.debug(TAG, "saveChangedCategory: change Pkg = " + change.pkgName + ", " + change.category);
            // Every pending package goes into targetPackages whatever setPkgCategory returns, so
            // each one is passed to the background kill below.
            targetPackages.add(change.pkgName);
            // Reporting and the game or non-game lists are updated only for packages whose
            // category change returned true.
            if (manager.setPkgCategory(change.pkgName, change.category)) {
                Map<String, String> logData = new HashMap<>();
                logData.put("saveChangedCategory", change.pkgName);

                Bundle manualLog = new Bundle();
                manualLog.putString("item_id", change.pkgName);
                manualLog.putString("item_name", change.name);

                // Anything other than GAME is treated as non-game here, both for the report codes
                // and for the list chosen below.
                if(change.category == GameAppInfo.GameCategory.GAME) {
                    AppListManager.sendReport("ACGM", logData);
                    logEvent("AppCategory_ToGame", manualLog);

                } else {
                    AppListManager.sendReport("ACNG", logData);
                    logEvent("AppCategory_ToNonGame", manualLog);
                }
                if (change.category == GameAppInfo.GameCategory.GAME) {
                    gameList.add(change.pkgName);
                } else {
                    nonGameList.add(change.pkgName);
                }
            }
        }
        GameTunerLog.debug(TAG, "saveChangedCategory: gameList length=" + gameList.size());
        // Newly marked games are added to the database. In CUSTOM performance mode, each one's
        // stored custom setting is also pushed to the game service.
        if (!gameList.isEmpty()) {
            gameData.addGames(gameList);

            for (String packageName : gameList) {
                if (AppListManager.getInstance(getApplicationContext()).getPerformanceMode() == AppListManager.PerformanceMode.CUSTOM) {
                    SharedPreferences sharedPreferences = getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
                    // The custom mode id comes from the app's preferences and defaults to 1 when
                    // the key has never been written.
                    final int customModeId = sharedPreferences.getInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);

                    GtDbHelper.GameSetting settings = gameData.getCustomGameSetting(customModeId, packageName);
                    // A null result means no custom setting is stored for this mode and package,
                    // so nothing is pushed.
                    if (settings != null) {
                        applyToGameService(packageName, settings);
                    }
                }
            }
        }
        GameTunerLog.debug(TAG, "saveChangedCategory: non-gameList length=" + nonGameList.size());
        if (!nonGameList.isEmpty()) {
            // Apps moved to non-game have their stored game settings removed.
            gameData.removeGameSettings(nonGameList);
        }

        // Every saved change is dropped here, whether or not setCategory succeeded for it.
        synchronized (pendingChanges) {
            pendingChanges.removeAll(changes);
        }
        // The package names are copied into a final list that the posted runnable can use after
        // this method returns.
        final List<String> notifyPackages = new ArrayList<String>();
        notifyPackages.addAll(targetPackages);
        // The kill runs later on the main thread, after this worker method has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                GssUtil.killBackgroundApps(notifyPackages, getApplicationContext());
            }
        });

        GameTunerLog.debug(TAG, "saveChangedCategory: changeList end length=" + pendingChanges.size());
    }

    /**
     * Each call starts a separate load task. Every completion rebuilds the adapter, so the last
     * task to finish decides what is shown.
     */
    private synchronized void reloadApps() {
        AsyncTask<Integer, Void, List<CategoryChange>> load = new AsyncTask<Integer, Void, List<CategoryChange>>() {
            AppListManager gameTunerManager;
            @Override
            protected List<CategoryChange> doInBackground(Integer... pageNumbers) {
                return loadCategories(pageNumbers);
            }

            @Override
            protected void onPostExecute(List<CategoryChange> result) {
                onCategoriesLoaded(result);
            }

            // Runs on the worker thread. Games come first, all marked GAME, followed by non-games
            // with the category looked up for each. Filter 1 skips the non-games and filter 2
            // skips the games. The counts are set before filtering, so the header always shows
            // totals.
            protected List<CategoryChange> loadCategories(Integer... params) {
                List<CategoryChange> nonTunables = new ArrayList<>();

                gameTunerManager = AppListManager.getInstance(getApplicationContext());
                List<String> gamePkgs = gameTunerManager.getGameList();
                List<AppData> nonGamePkgs = gameTunerManager.getNonGameAppList();

                gameCount = gamePkgs.size();
                nonGameCount = nonGamePkgs.size();
                if (filterType != 2) {
                    // Converts the game package names into AppData entries that carry a name for
                    // display.
                    List<AppData> appProps = Util.fromPackageListToAppDataList(AppsCategory30Activity.this, gamePkgs);
                    for (AppData app : appProps) {
                        CategoryChange category = new CategoryChange(app, GameAppInfo.GameCategory.GAME);
                        nonTunables.add(category);
                    }
                }

                if (filterType != 1) {
                    for (AppData appProp : nonGamePkgs) {
                        GameAppInfo pkgData = gameTunerManager.getPackageData(AppsCategory30Activity.this, appProp.pkgName);

                        // Apps with no package data are logged and left out of the rows but are
                        // still counted in nonGameCount, so the header count can exceed the rows
                        // shown.
                        if (pkgData == null) {
                            GameTunerLog.error(TAG, "getPkgData() failed: " + appProp.pkgName);
                            continue;
                        }

                        // The category may be UNDEFINED or NO_PACKAGE, which binding shows with no
                        // radio button checked.
                        GameAppInfo.GameCategory category = pkgData.getCategory();
                        CategoryChange app = new CategoryChange(appProp, category);
                        nonTunables.add(app);
                    }
                }

                return nonTunables;
            }

            protected void onCategoriesLoaded(List<CategoryChange> result) {
                super.onPostExecute(result);
                // Skips the update when the activity is going away, because its views would no
                // longer be shown.
                if (!isFinishing() && !isDestroyed()) {
                    final List<CategoryChange> categories = result;
                    setupHeader();
                    // Already on the main thread, so posting just defers the adapter swap until
                    // after the current message.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Empties the previous load's list before the old adapter is dropped.
                            if (categoryAdapter != null) {
                                categoryAdapter.clearApps();
                                categoryAdapter = null;
                            }
                            categoryAdapter = new CategoryAdapter(AppsCategory30Activity.this, headerView, categories);
                            recyclerView.setAdapter(categoryAdapter);
                            // Setting the footer adds one trailing position to getItemCount.
                            categoryAdapter.setFooterView(footerView);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };

        // Shows progress whenever a reload starts, including reloads caused by the filter.
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        load.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        setToolbarTitle(getString(R.string.title_activity_apps_category));
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasConsumed;

        // The toolbar's up button behaves the same as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            hasConsumed = true;
        } else {
            hasConsumed = super.onOptionsItemSelected(item);
        }

        return hasConsumed;

    }

    /**
     * Clears pending choices and resets the filter, so the next launch starts fresh. Recreation
     * without finish() keeps both.
     */
    @Override
    public void finish() {
        GameTunerLog.debug(TAG, "finish()");
        if (pendingChanges != null) {
            synchronized (pendingChanges) {
                pendingChanges.clear();
            }
        }
        filterType = 0;
        super.finish();
        // Plays a slide-out animation in place of the default transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Holds the icon, title and radio group of one app row.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public RoundedImageView iconView;
        public RadioGroup categoryGroup;

        public CategoryViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.textView_title);
            iconView = (RoundedImageView) v.findViewById(R.id.imageView_icon);
            categoryGroup = (RadioGroup) v.findViewById(R.id.radio_category);
        }

    }

    /**
     * Wraps the fixed header and footer views. Nothing is bound into them.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View v) {
            super(v);
        }

    }

    /**
     * Position 0 is the header, positions 1 to n are the apps (index position - 1), and position n
     * + 1 is the footer once one is set.
     */
    class CategoryAdapter extends BaseAppRecyclerAdapter {

        public final String tag = CategoryAdapter.class.getSimpleName();

        private View footerView;
        private final View headerView;
        private final List<CategoryChange> apps;

        public CategoryAdapter(Context context, View headerView, List<CategoryChange> apps) {
            super(context);
            GameTunerLog.debug(tag, "CategoryAppData30Adapter create");
            this.headerView = headerView;
            this.apps = apps;
            footerView = null;
        }

        public void setFooterView(View mFooterView) {
            this.footerView = mFooterView;
        }

        public void clearApps() {
            this.apps.clear();
        }

        public boolean isHeaderPosition(int position) {
            return position == 0;
        }

        public boolean isFooterPosition(int position) {
            return position == (apps.size() + 1);
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;

            if (isHeaderPosition(position)) {
                // These three values only need to differ from each other. onCreateViewHolder
                // switches on them.
                viewType = 100;
            } else if (isFooterPosition(position)) {
                viewType = 101;
            } else {
                viewType = 102;
            }

            return viewType;
        }

        @Override
        public int getItemCount() {
            // For example, 3 apps give 4 without a footer and 5 with one: header at 0, apps at 1
            // to 3, footer at 4.
            int count = apps.size() + 1;

            if (footerView != null) {
                count++;
            }

            return count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            GameTunerLog.debug(tag, "onCreateViewHolder()");

            RecyclerView.ViewHolder holder;

            if (viewType == 100) {
                // The header reuses FooterViewHolder because it needs only a holder, with no
                // binding.
                holder = new FooterViewHolder(headerView);
            } else if (viewType == 101) {
                holder = new FooterViewHolder(footerView);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v3_listitem_app_category, parent, false);
                holder = new CategoryViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            GameTunerLog.debug(tag, "onBindViewHolder(): " + position);

            if (isHeaderPosition(position) || isFooterPosition(position)) {
                return;
            }

            // Position 1 maps to apps[0], since the header takes position 0.
            final CategoryChange change = this.apps.get(position - 1);
            CategoryViewHolder holder = (CategoryViewHolder) viewHolder;

            // A pending choice for the same package, matched case-insensitively, overrides the
            // loaded category. This lets recycled and reloaded rows show unsaved edits.
            synchronized (pendingChanges) {
                for (CategoryChange pendingChange : pendingChanges) {
                    if (pendingChange.pkgName.equalsIgnoreCase(change.pkgName)) {
                        change.category = pendingChange.category;
                    }
                }
            }

            holder.iconView.setImageDrawable(loadIcon(change.pkgName));
            holder.titleView.setText(change.name);

            // The listener is removed before check() so that setting a recycled row's state does
            // not record a pending change.
            holder.categoryGroup.setOnCheckedChangeListener(null);
            if (change.category == GameAppInfo.GameCategory.GAME) {
                holder.categoryGroup.check(R.id.radio_btn_game);
            } else if (change.category == GameAppInfo.GameCategory.NON_GAME ||
                    change.category == GameAppInfo.GameCategory.TUNABLE_NON_GAME) {
                holder.categoryGroup.check(R.id.radio_btn_nongame);
            } else if (change.category == GameAppInfo.GameCategory.UNDEFINED) {
                // UNDEFINED and NO_PACKAGE rows show no selection until the user picks one.
                holder.categoryGroup.clearCheck();
            } else if (change.category == GameAppInfo.GameCategory.NO_PACKAGE) {
                holder.categoryGroup.clearCheck();
            }

            holder.categoryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // GAME is the default, so any checked id other than the two buttons records
                    // GAME.
                    GameAppInfo.GameCategory category = GameAppInfo.GameCategory.GAME;
                    if (checkedId == R.id.radio_btn_game) {
                        category = GameAppInfo.GameCategory.GAME;
                    }
                    if (checkedId == R.id.radio_btn_nongame) {
                        category = GameAppInfo.GameCategory.NON_GAME;
                    }
                    // A separate AppData copy is built, so the pending entry does not share the
                    // row's object.
                    CategoryChange saveChange = new CategoryChange(new AppData(change.pkgName, change.name), category);

                    GameTunerLog.debug(tag, "radio_category.setOnCheckedChangeListener: change Pkg = " + change.pkgName);

                    // Keep only the latest pending change per package
                    CategoryChange pendingChange = null;
                    synchronized (pendingChanges) {
                        for (CategoryChange checkChange : pendingChanges) {
                            if (checkChange.pkgName.equalsIgnoreCase(saveChange.pkgName)) {
                                pendingChange = checkChange;
                            }
                        }

                        if (pendingChange != null) {
                            pendingChanges.remove(pendingChange);
                        }
                        pendingChanges.add(saveChange);
                    }

                    // Also updates the row's own object, so a rebind shows the new choice even
                    // without consulting the pending list.
                    change.category = category;
                }
            });
        }
    }

    /**
     * Spaces the grid cells. Each cell gets half the divider on both sides, so neighbours sit one
     * full divider apart. For example, a 16px divider gives 8px per side, 16px between columns,
     * and 16px top and bottom of each cell, so 32px between rows.
     */
    class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private final int horizontalPadding;
        private final int verticalPadding;

        public ItemOffsetDecoration(Context context) {
            final int horizontal = context.getResources().getDimensionPixelSize(R.dimen.margin_appcategory_list_divider);
            horizontalPadding = horizontal / 2;
            verticalPadding = context.getResources().getDimensionPixelSize(R.dimen.margin_appcategory_list_vertical);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);

            GameTunerLog.debug(TAG, "getItemOffsets: " + position + ", " + view);

            // The header gets side padding only.
            if (position == 0) {
                outRect.set(horizontalPadding, 0, horizontalPadding, 0);
            } else if (position == (categoryAdapter.getItemCount() - 1)) {
                outRect.set(horizontalPadding, 0, horizontalPadding, verticalPadding);
            } else {
                outRect.set(horizontalPadding, horizontalPadding * 2, horizontalPadding, horizontalPadding * 2);
            }
        }

    }

    /**
     * getView returns the inflated item layout without setting any text, so the closed spinner
     * shows the layout as it is. Dropdown rows come from ArrayAdapter's dropdown view resource.
     */
    class FilterAdapter extends ArrayAdapter {

        FilterAdapter(Context context, int resource, Object[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (view == null) {
                view = inflater.inflate(R.layout.v3_spinner_item_filter, parent, false);
            }
            return view;
        }

    }


    /**
     * An app's package and name plus a mutable category. It serves both as a loaded row and as a
     * pending entry.
     */
    public static class CategoryChange extends AppData {

        public GameAppInfo.GameCategory category;

        public CategoryChange(AppData appProp, GameAppInfo.GameCategory category) {
            super(appProp.pkgName, appProp.name);
            this.category = category;
        }

    }

    /**
     * Pushes the fps first and then the other settings. blackScreen and soundOff become true when
     * above 0, and ingamePopup only when equal to 1. For example, a soundOff value of 2 gives true
     * and an ingamePopup value of 2 gives false.
     */
    private void applyToGameService(String packageName, GtDbHelper.GameSetting settings) {
        final AppListManager mGameTunerManager = AppListManager.getInstance(getApplicationContext());

        try {
            mGameTunerManager.setFps(packageName, (int) settings.fps);
            mGameTunerManager.setPkgData(packageName, settings.dss, settings.textureQuality, settings.colorFormat,
                    (settings.blackScreen > 0), (settings.soundOff > 0), (settings.ingamePopup == 1),
                    settings.odtc, settings.adfs, settings.cpuLevel, settings.gpuLevel);
        } catch (NullPointerException e) {
            GameTunerLog.error(TAG, "applyToGameService() NullPointerException");
            e.printStackTrace();
        }
    }

}
