/*
 * Lists every game and non-game app and lets the user switch each between game and non-game with a
 * pair of radio buttons. Each resume with the game service bound rebuilds the list: an AsyncTask
 * gathers games and categorised non-games off the main thread, then posts a fresh adapter to the
 * main looper and scrolls back to where the user was. A radio change saves the category through
 * AppListManager, sends a report, adds or removes the package's settings in GtDbHelper and
 * terminates the app. A package switched to game while in custom performance mode also gets the
 * last used custom setting pushed to the game service.
 */
package com.samsung.android.gametuner.thin.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.AppArrayAdapter;
import com.samsung.android.gametuner.thin.AppData;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.GameAppInfo;
import com.samsung.android.gametuner.thin.PkgData;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.data.GtDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsCategoryActivity extends BaseActivity {

    private static final String LOG_TAG = "GSS AppsCategoryActivity";
    ListView listView;
    View     progressBar;
    ListAdapter adapter;
    /**
     * Bound to the main looper; the finished task posts the adapter swap through it.
     */
    Handler      handler = new Handler(Looper.getMainLooper());
    GtDbHelper gtDbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_category);
        GameTunerLog.debug(LOG_TAG, "onCreate()");
        listView = (ListView) findViewById(R.id.listView);
        // The same layout serves as both header and footer, so the ListView counts two extra rows
        // around the apps.
        listView.addHeaderView(getLayoutInflater().inflate(R.layout.header_nongame, listView, false));
        listView.addFooterView(getLayoutInflater().inflate(R.layout.header_nongame, listView, false));
        progressBar = findViewById(R.id.progressBar);

        // Shared by the adapter's change listener to add or remove game settings.
        gtDbHelper = GtDbHelper.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppListManager alm = AppListManager.getInstance(getApplicationContext());
        // While the service is unbound nothing is loaded, so the list keeps its previous content,
        // or stays empty on first show.
        if(alm.isGameServiceBound()) {
            refreshListView();
        }
    }

    private void refreshListView() {

        // The scroll position is kept only when an adapter already exists, so a first load starts
        // at the top and a later refresh returns to the same row.
        int firstVisiblePosition = 0;
        if(listView != null) {
            if(adapter != null) {
                firstVisiblePosition = listView.getFirstVisiblePosition();
            }
        }

        // The task's own firstVisiblePosition field shadows the local above; it is filled from the
        // execute argument and read later by the posted runnable.
        AsyncTask<Integer, Void, List<CategoryAppData>> asyncTask = new AsyncTask<Integer, Void, List<CategoryAppData>>() {
            int firstVisiblePosition;
            @Override
            protected List<CategoryAppData> doInBackground(Integer... integers) {
                firstVisiblePosition = integers[0];
                List<CategoryAppData> list = new ArrayList<>();
                AppListManager alm = AppListManager.getInstance(getApplicationContext());
                // Games are tagged GAME directly, with no PkgData lookup, and are listed before
                // the non-games; the adapter re-sorts by name anyway.
                for(AppData appData : Util.fromPackageListToAppDataList(AppsCategoryActivity.this,
                        alm.getGameList())) {
                    list.add(new CategoryAppData(appData, PkgData.Category.GAME));
                }

                for(AppData appData : alm.getNonGameAppList()) {
                    PkgData pkgData = alm.getPkgData(AppsCategoryActivity.this, appData.pkgName);
                    // A non-game without PkgData is logged and left out of the list entirely.
                    if(pkgData == null) {
                        GameTunerLog.info(LOG_TAG, "getPkgData() failed: " + appData.pkgName);
                        continue;
                    }
                    PkgData.Category category = pkgData.getCategory_code();
                    list.add(
                            new CategoryAppData(appData, category));
                }
                return list;
            }

            @Override
            protected void onPostExecute(final List<CategoryAppData> categoryAppDatas) {
                super.onPostExecute(categoryAppDatas);
                // Skips the UI update if the activity is going away, so views of a dead activity
                // are not touched.
                if (!isFinishing()) {
                    if (!isDestroyed()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter = new CategoryAppDataAdapter(AppsCategoryActivity.this, R.layout.listitem_applied_app, categoryAppDatas);
                                listView.setAdapter(adapter);
                                // Scrolls only if the saved position still exists; the count
                                // includes the header and footer, e.g. a saved position of 12 with
                                // 8 apps (10 rows) leaves the list at the top.
                                if(listView.getCount() > firstVisiblePosition) {
                                    listView.smoothScrollToPosition(firstVisiblePosition);
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        };
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The current scroll position travels to the task as its only execute argument.
        asyncTask.execute(firstVisiblePosition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setToolbarTitle(getString(R.string.title_activity_apps_category));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void finish() {
        GameTunerLog.debug(LOG_TAG, "finish()");
        super.finish();
        // Called after super.finish so the slide-left-in, slide-right-out pair replaces the
        // default exit animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Copies only pkgName and name; category stays public and mutable so the adapter can record a
     * saved change.
     */
    public static class CategoryAppData extends AppData {
        public PkgData.Category category;
        public CategoryAppData(AppData appData, PkgData.Category category) {
            super(appData.pkgName, appData.name);
            this.category = category;
        }
    }

    /**
     * The three view fields are overwritten on every getView call, so they only ever point at the
     * row bound last.
     */
    public class CategoryAppDataAdapter extends AppArrayAdapter<CategoryAppData> {
        ImageView    imageView_icon;
        TextView     textView_title;
        RadioGroup   rg_category;
        AppListManager alm;

        public CategoryAppDataAdapter(Context context, int resource,
                                      List<CategoryAppData> objects) {
            super(context, resource, objects);
            // Sorts by name ascending at construction, so the rows are alphabetical whatever order
            // the task built them in.
            sort(new AppData.AppDataComparator(AppData.AppDataComparator.MODE.NAME_ASC));
            alm = AppListManager.getInstance(context.getApplicationContext());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.listitem_app_category, null);
            }

            final CategoryAppData item = getItem(position);
            imageView_icon = (ImageView) convertView.findViewById(R.id.imageView_icon);
            textView_title = (TextView) convertView.findViewById(R.id.textView_title);
            rg_category = (RadioGroup) convertView.findViewById(R.id.rg_category);
            Drawable icon = loadIcon(item.pkgName);
            imageView_icon.setImageDrawable(icon);
            textView_title.setText(item.name);
            // The old listener is removed first so the check() calls below, on a recycled row, do
            // not fire another row's listener and write a category change.
            rg_category.setOnCheckedChangeListener(null);

            // GAME checks the first button, NON_GAME and TUNABLE_NON_GAME check the second, and
            // UNDEFINED and NO_PACKAGE clear both.
            if(item.category == PkgData.Category.GAME) {
                rg_category.check(R.id.radioButton1);
            } else if(item.category == PkgData.Category.NON_GAME || item.category == PkgData.Category.TUNABLE_NON_GAME) {
                rg_category.check(R.id.radioButton2);
            } else if(item.category == PkgData.Category.UNDEFINED) {
                rg_category.clearCheck();
            } else if(item.category == PkgData.Category.NO_PACKAGE) {
                rg_category.clearCheck();
            }

            rg_category.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    // Any id other than radioButton2 maps to GAME.
                    PkgData.Category category = PkgData.Category.GAME;
                    if(id == R.id.radioButton1) category = PkgData.Category.GAME;
                    if(id == R.id.radioButton2) category = PkgData.Category.NON_GAME;

                    GameTunerLog.debug("AppArrayAdapter", "onCheckedChanged(): " + item.pkgName + ", " + category);

                    // valueOf needs a GameCategory constant with the same name as the PkgData
                    // category, or it throws IllegalArgumentException.
                    boolean result = alm.setPkgCategory(item.pkgName, GameAppInfo.GameCategory.valueOf(category.name()));
                    // On failure nothing else runs and item.category keeps its old value, so the
                    // next bind of this row shows the old choice again.
                    if(result) {
                        Map<String,String> map = new HashMap<>();
                        map.put("packageName", item.pkgName);
                        if(category == PkgData.Category.GAME) {
                            AppListManager.sendReport("ACGM", map);
                        } else {
                            AppListManager.sendReport("ACNG", map);
                        }

                        List<String> list = new ArrayList<>();
                        list.add(item.pkgName);

                        if(category == PkgData.Category.GAME) {
                            // Adding the package to the games database happens before any custom
                            // setting is looked up for it.
                            gtDbHelper.addGames(list);

                            // in custom mode, apply the last used custom setting to the new game
                            if(AppListManager.getInstance(getApplicationContext()).getPerformanceMode() == AppListManager.PerformanceMode.CUSTOM) {
                                // Uses the last stored custom mode id, or 1 if none was ever
                                // stored.
                                int customId = getSharedPreferences("SP_FILE", MODE_PRIVATE).getInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);
                                GtDbHelper.GameSetting gameSetting = gtDbHelper.getCustomGameSetting(customId, item.pkgName);
                                if(gameSetting != null) {
                                    applyToGameService(item.pkgName, gameSetting);
                                }
                            }

                        } else {
                            gtDbHelper.removeGameSettings(list);
                        }
                        // Runs after a successful change in either direction.
                        Util.terminateApps(list, AppsCategoryActivity.this);

                        // Updated last, and only on success, so rebinding the row shows the saved
                        // choice.
                        item.category = category;
                    }
                }
            });

            return convertView;
        }
    }

    private void applyToGameService(String pkgName, GtDbHelper.GameSetting gameSetting) {
           AppListManager alm = AppListManager.getInstance(getApplicationContext());
        // A NullPointerException is only logged, so setters that already ran stay applied, e.g. if
        // setBrightness throws, the new fps is kept but setPkgData never runs.
        try {
            alm.setFps(pkgName, (int) gameSetting.fps);
            alm.setBrightness(pkgName, gameSetting.brightness);
            alm.getPkgData(this, pkgName);
            // The int flags become booleans: blackScreen and soundOff are on for any value above
            // 0, ingamePopup only for exactly 1.
            alm.setPkgData(pkgName,
                    gameSetting.dss,
                    gameSetting.textureQuality,
                    gameSetting.colorFormat,
                    gameSetting.blackScreen > 0,
                    gameSetting.soundOff > 0,
                    gameSetting.ingamePopup == 1,
                    gameSetting.odtc,
                    gameSetting.adfs,
                    gameSetting.cpuLevel,
                    gameSetting.gpuLevel);
        } catch (NullPointerException npe) {
            GameTunerLog.error(LOG_TAG, "applyToGameService() NullPointerException");
            npe.printStackTrace();
        }
    }
}
