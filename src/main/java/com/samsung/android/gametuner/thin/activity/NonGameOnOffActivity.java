/*
 * Lets the user move installed non-game apps between two categories, tunable non-game and plain
 * non-game, and save those choices. On resume, if the app-list service is bound, AppLoadTask
 * fetches the non-game list in the background, looks up each package's category, and fills the
 * grid with tunable apps first and then the rest. Taps flip an item's state and record it in the
 * static toggledStates map. The adapter reapplies that map whenever it draws a row, so selections
 * survive a reload. The save button runs the one-shot saveTask, which writes every pending
 * selection through the service, reports each change that succeeded and then finishes the
 * activity.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.AppArrayAdapter;
import com.samsung.android.gametuner.thin.AppData;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.GameAppInfo;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.PkgData;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.data.GtDbHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NonGameOnOffActivity extends BaseActivity {
    private static final String TAG = "GSS NonGameOnOffActivity";

    // pending selections by package name: true = tunable non-game, false = non-game
    private static Map<String, Boolean> toggledStates;

    GridView gridView;
    View progressBar;
    ListAdapter adapter;
    GtDbHelper dataStore;
    /**
     * Bound to the main looper; both tasks post their final UI work through it.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());
    View saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nongame_onoff);
        GameTunerLog.debug(TAG, "onCreate()");

        // Created once per process and kept afterwards. saveTask iterates the map on a background
        // thread while click handlers write to it on the main thread. A ConcurrentHashMap lets
        // that iteration run without a ConcurrentModificationException.
        if (toggledStates == null) {
            toggledStates = new ConcurrentHashMap<>();
            toggledStates.clear();
        }

        gridView = (GridView) findViewById(R.id.gridView);

        progressBar = findViewById(R.id.progressBar);
        GssUtil.showLoadingAnimation(getApplicationContext(), progressBar);

        dataStore = GtDbHelper.getInstance(this);

        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An AsyncTask instance can execute only once. Checking for PENDING makes repeat
                // taps after the first do nothing, instead of throwing IllegalStateException.
                if (saveTask.getStatus() == AsyncTask.Status.PENDING) {
                    saveTask.execute();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppListManager service = AppListManager.getInstance(getApplicationContext());

        // If the service is not bound yet, no load is started from here.
        if (service.isGameServiceBound()) {
            reloadList();
        }
    }

    private void reloadList() {
        // Stays 0 on the first load, because adapter is still null. On later resumes it becomes
        // the index of the first visible item, which AppLoadTask scrolls back to.
        int lastPosition = 0;
        if (gridView != null && adapter != null) {
            lastPosition = gridView.getFirstVisiblePosition();
        }

        AsyncTask task = new AppLoadTask(this);

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The position travels as the single parameter that doInBackground reads as params[0].
        task.execute(new Integer[]{lastPosition});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setToolbarTitle(getString(R.string.text_app_add_remove));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void finish() {
        GameTunerLog.debug(TAG, "finish()");
        // Discards taps that were never saved, so the next time the screen opens it starts from
        // the service's stored categories.
        if (toggledStates != null) {
            toggledStates.clear();
        }

        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Adds a mutable category that the adapter flips in place when its row is tapped.
     */
    public static class NonGameItem extends AppData {
        public PkgData.Category state;

        public NonGameItem(String packageName, String text, PkgData.Category _state) {
            super(packageName, text);
            this.state = _state;
        }
    }

    public class NonGameListAdapter extends AppArrayAdapter<NonGameItem> {
        /**
         * These three fields are overwritten on every getView call, so they only refer to the row
         * bound most recently.
         */
        TextView titleView;
        ImageView iconView;
        View coverView;

        public NonGameListAdapter(Context context, int textViewResourceId, List<NonGameItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the grid supplies one, and inflates a new row only when
            // it does not.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.v3_listitem_nongame_onoff, null);
            }

            final NonGameItem entry = getItem(position);

            iconView = (ImageView) convertView.findViewById(R.id.imageView_icon);
            titleView = (TextView) convertView.findViewById(R.id.textView_title);

            coverView = convertView.findViewById(R.id.cover_off);

            View root = convertView.findViewById(R.id.rl_listitem);

            Drawable icon = loadIcon(entry.pkgName);
            iconView.setImageDrawable(icon);

            titleView.setText(entry.name);

            // A pending selection overrides the loaded category. For example, an app loaded as
            // NON_GAME with a map entry of true is shown as TUNABLE_NON_GAME after a reload.
            Boolean toggledSelection = toggledStates.get(entry.pkgName);
            if (toggledSelection != null) {
                entry.state = toggledSelection ? PkgData.Category.TUNABLE_NON_GAME : PkgData.Category.NON_GAME;
            }

            // The cover_off overlay hides for tunable apps and shows for every other state.
            if (entry.state == PkgData.Category.TUNABLE_NON_GAME) {
                coverView.setVisibility(View.GONE);
            } else {
                coverView.setVisibility(View.VISIBLE);
            }

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NonGameItem entry = getItem(position);

                    if (entry.state == PkgData.Category.TUNABLE_NON_GAME) {
                        entry.state = PkgData.Category.NON_GAME;
                    } else {
                        entry.state = PkgData.Category.TUNABLE_NON_GAME;
                    }

                    // The entry stays in the map even after a second tap restores the original
                    // category, so saving will still write that package.
                    toggledStates.put(entry.pkgName, entry.state == PkgData.Category.TUNABLE_NON_GAME);

                    // update ui
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }

    /**
     * Builds the list off the main thread, then installs a new adapter and restores the scroll
     * position.
     */
    class AppLoadTask extends AsyncTask<Integer, Void, List<NonGameItem>> {
        final NonGameOnOffActivity activity;
        int position;

        AppLoadTask(NonGameOnOffActivity activity) {
            this.activity = activity;
        }

        @Override
        protected List<NonGameItem> doInBackground(Integer... params) {
            // Kept on the task so that onPostExecute can scroll back to it.
            position = params[0];

            final List<NonGameItem> r = new ArrayList<>();
            final List<NonGameItem> tunables = new ArrayList<>();
            final List<NonGameItem> nons = new ArrayList<>();
            PkgData apkData;

            AppListManager service = AppListManager.getInstance(activity.getApplicationContext());

            // Packages whose data lookup returns null are logged and skipped. Categories other
            // than the two handled here are dropped from the list.
            for (AppData entry : service.getNonGameAppList()) {
                apkData = service.getPkgData(activity, entry.pkgName);
                if (apkData == null) {
                    GameTunerLog.info(TAG, "getPkgData() failed: " + entry.pkgName);
                    continue;
                }

                PkgData.Category pkgState = apkData.getCategory_code();

                if (pkgState == PkgData.Category.TUNABLE_NON_GAME) {
                    tunables.add(new NonGameItem(entry.pkgName, entry.name, pkgState));
                } else if (pkgState == PkgData.Category.NON_GAME) {
                    nons.add(new NonGameItem(entry.pkgName, entry.name, pkgState));
                }
            }

            AppData.AppDataComparator cmp =
                    new AppData.AppDataComparator(AppData.AppDataComparator.MODE.NAME_ASC);

            // sort each list
            Collections.sort(tunables, cmp);
            Collections.sort(nons, cmp);

            // add nons into main list container
            r.addAll(tunables);
            r.addAll(nons);
            return r;
        }

        @Override
        protected void onPostExecute(final List<NonGameItem> list) {
            super.onPostExecute(list);

            // Skips touching views once the activity is finishing or destroyed.
            if (activity.isFinishing() || activity.isDestroyed()) return;

            activity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A fresh adapter is built on every load. Each row's state comes from the
                    // loaded category, overridden by toggledStates.
                    activity.adapter = new NonGameListAdapter(
                            activity,
                            R.layout.listitem_applied_app,
                            list);
                    activity.gridView.setAdapter(activity.adapter);

                    // Scrolls only if the saved index still exists. For example, with 5 items and
                    // a saved position of 7, no scroll happens.
                    if (activity.gridView.getCount() > position) {
                        activity.gridView.smoothScrollToPosition(position);
                    }

                    activity.progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Created together with the activity, so each activity instance can save only once.
     */
    AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
        AppListManager service;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            service = AppListManager.getInstance(getApplicationContext());
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<String> updatedList = new ArrayList<>();

            // When the service is unbound, a failure toast is shown and the pending selections are
            // kept. updatedList stays empty.
            if (!service.isGameServiceBound()) {
                GameTunerLog.error(TAG, "IGameService not connected.");
                GssUtil.showToast(getApplicationContext(), R.string.msg_save_custom_failed, Toast.LENGTH_LONG);
            } else {
                for (Map.Entry<String, Boolean> entry : toggledStates.entrySet()) {
                    final String packageName = entry.getKey();
                    final PkgData.Category selection =
                            entry.getValue() ?
                                    PkgData.Category.TUNABLE_NON_GAME :
                                    PkgData.Category.NON_GAME;

                    // The category is converted by constant name, so GameAppInfo.GameCategory must
                    // declare TUNABLE_NON_GAME and NON_GAME. Otherwise valueOf throws
                    // IllegalArgumentException.
                    if (service.setPkgCategory(packageName, GameAppInfo.GameCategory.valueOf(selection.name()))) {
                        Map<String, String> extra = new HashMap<>();
                        extra.put("packageName", packageName);

                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", packageName);

                        // Each direction has its own report code and analytics event. Both are
                        // sent only after setPkgCategory returns true.
                        if (selection == PkgData.Category.TUNABLE_NON_GAME) {
                            AppListManager.sendReport("ALTN", extra);
                            logEvent("NonGame_ToTunableNonGame", bundle);
                        } else {
                            AppListManager.sendReport("ALNG", extra);
                            logEvent("NonGame_ToNonGame", bundle);
                        }

                        // Only packages whose category write succeeded are collected here.
                        updatedList.add(packageName);
                    }
                }

                // Clears every pending selection, including any whose write failed.
                toggledStates.clear();
            }

            // Runs in both branches; when the service was unbound it receives an empty list.
            GssUtil.killBackgroundApps(updatedList, NonGameOnOffActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (isFinishing() || isDestroyed()) return;

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Closing after a save also clears toggledStates through finish().
                    finish();
                }
            });
        }
    };
}
