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

import com.samsung.android.gametuner.thin.BaseFragment;
import com.samsung.android.gametuner.thin.ItemListAdapter;
import com.samsung.android.gametuner.thin.ModeManager;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.PackageData;
import com.samsung.android.gametuner.thin.PermissionUtils;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.data.ModeDataStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists apps whose stored state is tunable non-game or non-game. Taps only record pending choices
 * in toggledStates, and Save applies them all and then closes the screen.
 */
public class NonGameOnOffActivity extends BaseActivity {
    private static final String TAG = "GSS NonGameOnOffActivity";

    // pending selections by package name: true = tunable non-game, false = non-game
    private static Map<String, Boolean> toggledStates;

    GridView gridView;
    View progressBar;
    ListAdapter adapter;
    ModeDataStore dataStore;
    Handler uiHandler = new Handler(Looper.getMainLooper());
    View saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nongame_onoff);
        GameTunerLog.debug(TAG, "onCreate()");

        // The map is static, so pending choices outlive a recreated activity in the same process.
        // It is created once here and emptied by finish() and by a successful save.
        if (toggledStates == null) {
            toggledStates = new HashMap<>();
            toggledStates.clear();
        }

        gridView = (GridView) findViewById(R.id.gridView);

        progressBar = findViewById(R.id.progressBar);
        PermissionUtils.applyStyle(getApplicationContext(), progressBar);

        dataStore = ModeDataStore.getInstance(this);

        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTask.execute();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        ModeManager service = ModeManager.getInstance(getApplicationContext());

        // The list is loaded only while the service is connected; otherwise the grid is left as it
        // was and no progress bar is shown.
        if (service.isServiceConnected()) {
            reloadList();
        }
    }

    private void reloadList() {
        // Remembers the first visible row so the grid can scroll back to it after a reload. It
        // stays 0 on the first load, before any adapter is set.
        int lastPosition = 0;
        if (gridView != null && adapter != null) {
            lastPosition = gridView.getFirstVisiblePosition();
        }

        AsyncTask task = new AppLoadTask(this);

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        task.execute(new Integer[]{lastPosition});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setActionBarTitle(getString(R.string.text_app_add_remove));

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
        // Dropping unsaved choices here means the next visit starts from the stored states,
        // whether the user backed out or saved.
        if (toggledStates != null) {
            toggledStates.clear();
        }

        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public static class NonGameItem extends BaseFragment {
        public PackageData.NonGameState state;

        public NonGameItem(String packageName, String text, PackageData.NonGameState _state) {
            super(packageName, text);
            this.state = _state;
        }
    }

    /**
     * The view fields are reassigned on every getView call and only refer to the row being bound
     * at that moment.
     */
    public class NonGameListAdapter extends ItemListAdapter<NonGameItem> {
        TextView titleView;
        ImageView iconView;
        View coverView;

        public NonGameListAdapter(Context context, int textViewResourceId, List<NonGameItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.v3_listitem_nongame_onoff, null);
            }

            final NonGameItem entry = getItem(position);

            iconView = (ImageView) convertView.findViewById(R.id.imageView_icon);
            titleView = (TextView) convertView.findViewById(R.id.textView_title);

            coverView = convertView.findViewById(R.id.cover_off);

            View root = convertView.findViewById(R.id.rl_listitem);

            Drawable icon = getAppIcon(entry.packageName);
            if (icon != null) {
                iconView.setImageDrawable(icon);
            }

            titleView.setText(entry.appName);

            // A pending choice overrides the loaded state, so rows rebuilt after scrolling or a
            // reload still show what the user picked.
            Boolean toggledSelection = toggledStates.get(entry.packageName);
            if (toggledSelection != null) {
                entry.state = toggledSelection ? PackageData.NonGameState.TUNABLE_NON_GAME : PackageData.NonGameState.NON_GAME;
            }

            if (entry.state == PackageData.NonGameState.TUNABLE_NON_GAME) {
                coverView.setVisibility(View.GONE);
            } else {
                coverView.setVisibility(View.VISIBLE);
            }

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up by position when the click happens, not when the row
                    // was bound.
                    NonGameItem entry = getItem(position);

                    if (entry.state == PackageData.NonGameState.TUNABLE_NON_GAME) {
                        entry.state = PackageData.NonGameState.NON_GAME;
                    } else {
                        entry.state = PackageData.NonGameState.TUNABLE_NON_GAME;
                    }

                    // Stores the resulting state, not a flip count. Tapping an app twice stores
                    // its original state, and save still applies that entry.
                    toggledStates.put(entry.packageName, entry.state == PackageData.NonGameState.TUNABLE_NON_GAME);

                    // update ui
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }

    class AppLoadTask extends AsyncTask<Integer, Void, List<NonGameItem>> {
        final NonGameOnOffActivity activity;
        int position;

        AppLoadTask(NonGameOnOffActivity activity) {
            this.activity = activity;
        }

        /**
         * params[0] is the scroll position passed in by reloadList(). It is kept for
         * onPostExecute.
         */
        @Override
        protected List<NonGameItem> doInBackground(Integer... params) {
            position = params[0];

            final List<NonGameItem> r = new ArrayList<>();
            final List<NonGameItem> tunables = new ArrayList<>();
            final List<NonGameItem> nons = new ArrayList<>();
            PackageData apkData;

            ModeManager service = ModeManager.getInstance(activity.getApplicationContext());

            for (BaseFragment entry : service.getAppEntries()) {
                apkData = service.getPackageData(activity, entry.packageName);
                // Packages without package data are left out of the list instead of stopping the
                // load.
                if (apkData == null) {
                    GameTunerLog.info(TAG, "getPkgData() failed: " + entry.packageName);
                    continue;
                }

                PackageData.NonGameState pkgState = apkData.getState();

                // Apps in any other state are not shown on this screen.
                if (pkgState == PackageData.NonGameState.TUNABLE_NON_GAME) {
                    tunables.add(new NonGameItem(entry.packageName, entry.appName, pkgState));
                } else if (pkgState == PackageData.NonGameState.NON_GAME) {
                    nons.add(new NonGameItem(entry.packageName, entry.appName, pkgState));
                }
            }

            // Order is all tunable non-games by name first, then all non-games by name. A tunable
            // "Zoo" therefore comes before a non-game "App".
            BaseFragment.AppNameComparator cmp =
                    new BaseFragment.AppNameComparator(BaseFragment.AppNameComparator.SortOrder.NAME_ASC);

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

            // The activity is closing, so its views must not be touched.
            if (activity.isFinishing() || activity.isDestroyed()) return;

            activity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.adapter = new NonGameListAdapter(
                            activity,
                            R.layout.listitem_applied_app,
                            list);
                    activity.gridView.setAdapter(activity.adapter);

                    // The list may have shrunk since the position was saved, so it only scrolls if
                    // that row still exists.
                    if (activity.gridView.getCount() > position) {
                        activity.gridView.smoothScrollToPosition(position);
                    }

                    activity.progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * A field holding one task instance, run from the Save button.
     */
    AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
        ModeManager service;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            service = ModeManager.getInstance(getApplicationContext());
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<String> updatedList = new ArrayList<>();

            // With no connection nothing is applied and pending choices are kept. An empty list is
            // still reported and the screen still finishes.
            if (!service.isServiceConnected()) {
                GameTunerLog.error(TAG, "IGameService not connected.");
                PermissionUtils.showToast(getApplicationContext(), R.string.msg_save_custom_failed, Toast.LENGTH_LONG);
            } else {
                for (Map.Entry<String, Boolean> entry : toggledStates.entrySet()) {
                    final String packageName = entry.getKey();
                    final PackageData.NonGameState selection =
                            entry.getValue() ?
                                    PackageData.NonGameState.TUNABLE_NON_GAME :
                                    PackageData.NonGameState.NON_GAME;

                    // Only packages the service accepts are logged and reported as changed.
                    if (service.applyNonGameState(packageName, selection)) {
                        Map<String, String> extra = new HashMap<>();
                        extra.put("packageName", packageName);

                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", packageName);

                        if (selection == PackageData.NonGameState.TUNABLE_NON_GAME) {
                            ModeManager.logEvent("ALTN", extra);
                            logAnalyticsEvent("NonGame_ToTunableNonGame", bundle);
                        } else {
                            ModeManager.logEvent("ALNG", extra);
                            logAnalyticsEvent("NonGame_ToNonGame", bundle);
                        }

                        updatedList.add(packageName);
                    }
                }

                // Clears every pending choice, including ones the service rejected.
                toggledStates.clear();
            }

            PermissionUtils.notifyAppsChanged(updatedList, NonGameOnOffActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Closes the screen after saving, unless it is already closing.
            if (isFinishing() || isDestroyed()) return;

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    };
}
