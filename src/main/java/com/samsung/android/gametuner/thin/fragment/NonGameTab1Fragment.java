/*
 * Shows the non-game apps whose resolution and frame rate can be tuned, and loads them from
 * AppListManager on a background task each time the fragment resumes. Rows are TunableAppData
 * items held by AppliedAppAdapter, and slider moves change those items in place.
 * applyChangedSettings later writes every item to the service and terminates apps whose resolution
 * differs from the baseline recorded in dssList at load time. Excluded packages collect in
 * appListToRemove, and a single remover task clears their non-game type as one batch, then
 * notifies the parent fragment through NonGameTab1Callback. The isLaunching flag keeps onPause
 * from applying settings again after a launch has already applied them.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.AppArrayAdapter;
import com.samsung.android.gametuner.thin.AppData;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NonGameTab1Fragment extends Fragment {
    public static final String TAG = "NonGameTab1Fragment";
    public static final String LOG_TAG = "GSS " + NonGameTab1Fragment.class.getSimpleName();
    /**
     * Bound to the main looper, so posted runnables touch the adapter and views on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Context context;
    ListView listView;
    AppliedAppAdapter adapter;
    /**
     * Resolution ratio per package as loaded by the last refresh, used as the baseline for
     * spotting changed resolutions; it is replaced on every refresh.
     */
    HashMap<String, Integer> dssList;
    View progressBar;
    /**
     * True between launching an app from a row and the next onResume, so the onPause caused by the
     * launch does not apply settings a second time.
     */
    private boolean isLaunching = false;
    /**
     * Packages excluded but not yet removed from the service. The adapter adds to it and the
     * remover task clears it, and only when removal succeeds.
     */
    private List<String> appListToRemove = new ArrayList<>();
    /**
     * Wall-clock milliseconds of the latest exclusion; the remover task waits until the clock has
     * passed this value.
     */
    private long whenToRemove = 0;
    /**
     * An AsyncTask can execute only once, so a finished remover is replaced with a new instance
     * before the next run.
     */
    private AsyncTask<Context, Void, Void> nonGameAppRemover = new NonGameAppRemoverAsyncTask();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_nongame, container, false);
        listView = (ListView) view.findViewById(R.id.lv_apps);
        // Header and footer count as list positions, so getFirstVisiblePosition and getCount in
        // refreshListView both include them.
        listView.addHeaderView(inflater.inflate(R.layout.header_nongame, listView, false));
        listView.addFooterView(inflater.inflate(R.layout.header_nongame, listView, false));

        progressBar = view.findViewById(R.id.progressBar);

        // Starts empty; refreshListView fills it once the service data is loaded.
        adapter = new AppliedAppAdapter(getActivity(), R.layout.listitem_applied_app, new ArrayList<TunableAppData>());
        listView.setAdapter(adapter);
        return view;
    }

    /**
     * Saves the scroll position and shows the progress bar, loads the list on a background thread,
     * then swaps the adapter contents on the UI thread, scrolls back and hides the progress bar.
     */
    public void refreshListView() {
        int firstVisibleItem = 0;
        if (this.listView != null && this.adapter != null) {
            firstVisibleItem = this.listView.getFirstVisiblePosition();
        }
        AsyncTask<Integer, Void, List<TunableAppData>> updateAppListTask = new AsyncTask<Integer, Void, List<TunableAppData>>() {
            int firstVisiblePosition;

            @Override
            protected List<TunableAppData> doInBackground(Integer... integers) {
                // The scroll position arrives as the task's only argument.
                firstVisiblePosition = integers[0];
                List<TunableAppData> appData;
                // If the activity is gone or finishing, an empty list is returned, so
                // onPostExecute skips the update.
                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    final AppListManager alm = AppListManager.getInstance(NonGameTab1Fragment.this.getActivity().getApplicationContext());
                    appData = new ArrayList<>();
                    // When the game service is not bound, the list stays empty and the shown rows
                    // are cleared on post.
                    if (alm.isGameServiceBound()) {
                        List<String> appList = alm.getTunableNonGameAppList();

                        dssList = new HashMap<>();
                        // context is the activity stored by onResume.
                        final PackageManager pm = context.getPackageManager();
                        for (String packageName : appList) {
                            try {
                                String name = GssUtil.getAppLabel(pm, packageName);
                                // The label from the package manager is used only when
                                // the cached label lookup has no name for the package. Newlines are
                                // replaced with spaces so the title stays on one line.
                                if (name == null) {
                                    ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                                    name = ai.loadLabel(pm).toString().replace('\n', ' ');
                                }

                                TunableAppData item = new TunableAppData(packageName, name);
                                // The setters clamp values: resolution to 0..100, fps to 15..60.
                                item.setResolutionRatio(alm.getTunableNGAppResolution(packageName));
                                item.setFps(alm.getFps(packageName));
                                appData.add(item);

                                // The clamped loaded ratio becomes the baseline that
                                // applyChangedSettings compares against.
                                dssList.put(item.pkgName, item.getResolutionRatio());
                            } catch (PackageManager.NameNotFoundException e) {
                                GameTunerLog.error(LOG_TAG, "NameNotFoundException: [" + packageName + "]");
                            }
                        }
                    }
                } else {
                    appData = new ArrayList<>();
                }

                return appData;
            }

            @Override
            protected void onPostExecute(final List<TunableAppData> appData) {
                super.onPostExecute(appData);
                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.clear();
                            adapter.addAll(appData);
                            // The argument is ignored; the adapter's sort override always orders
                            // by name ascending.
                            adapter.sort(null);

                            // Scrolls back only when the old position still exists, for example
                            // not after the list has shrunk below it.
                            if (listView.getCount() > (firstVisiblePosition)) {
                                listView.smoothScrollToPosition(firstVisiblePosition);
                            }

                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    GameTunerLog.debug(LOG_TAG, "refreshListView.onPostExecute(): getActivity() == null");
                }
            }
        };

        // progressBar is null until onCreateView has run.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        updateAppListTask.execute(firstVisibleItem);
    }

    @Override
    public void onResume() {
        GameTunerLog.debug(LOG_TAG, "onResume()");
        super.onResume();
        // Refreshed on each resume; the refresh task reads it for the package manager.
        context = getActivity();
        refreshListView();
        // Returning from a launched app ends the launch state, so the next pause applies settings
        // again.
        isLaunching = false;
    }

    @Override
    public void onAttach(Context context) {
        GameTunerLog.debug(LOG_TAG, "onAttach()");
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        GameTunerLog.debug(LOG_TAG, "onAttach() activity");
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        GameTunerLog.debug(LOG_TAG, "onPause()");

        // Skipped after a launch because the row click already applied settings; adapter is null
        // if the view was never created.
        if ((!isLaunching)
                && (this.adapter != null)) {
            applyChangedSettings(null);
        }
        super.onPause();
    }

    /**
     * Copies the adapter's items on the UI thread, writes each item's fps and resolution to the
     * service in the background, and terminates apps whose resolution changed. It then launches
     * pkgName if one was given; onPause passes null so nothing is launched.
     */
    public void applyChangedSettings(final String pkgName) {
        final AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
        final AsyncTask<Object, Object, Object> updateAppListTask = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object[] objects) {
                // The arguments arrive in the order execute passes them: manager, item array,
                // application context.
                final AppListManager alm = (AppListManager) objects[0];
                TunableAppData items[] = (TunableAppData[]) objects[1];
                final Context context = (Context) objects[2];

                final List<String> dirtiedList = new ArrayList<>();
                for (TunableAppData item : items) {
                    // A failed write is only logged, and the loop goes on with the remaining
                    // settings and items.
                    boolean result = alm.setFps(item.pkgName, item.getFps());
                    if (!result) {
                        GameTunerLog.error(LOG_TAG, "Unable to set FPS of " + item.pkgName);
                    }
                    result = alm.setTunableNGAppResolution(item.pkgName, item.getResolutionRatio());
                    if (!result) {
                        GameTunerLog.error(LOG_TAG, "Unable to set resolution of " + item.pkgName);
                    }
                    // Only packages present in the baseline can be flagged. With a loaded ratio of
                    // 50 and a slider set to 70, the app is queued for termination and reported
                    // with dss 70.
                    if (dssList != null
                            && dssList.get(item.pkgName) != null
                            && dssList.get(item.pkgName) != item.getResolutionRatio()) {
                        dirtiedList.add(item.pkgName);
                        GameTunerLog.debug(LOG_TAG, "This app resolution changed. It would be terminated.: " + item.pkgName);

                        Map<String, String> events = new HashMap<>();
                        events.put("packageName", item.pkgName);
                        events.put("dss", "" + item.getResolutionRatio());
                        AppListManager.sendReport("ATAP", events);
                    }
                }
                // Called once for the whole batch of changed packages after all settings are
                // written.
                Util.terminateApps(dirtiedList, context);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Launching waits until the settings are written, so the app starts with the new
                // values.
                if (pkgName != null) {
                    launchThisApp(pkgName);
                }
            }
        };

        // The array holds the same item objects the adapter shows, taken in display order.
        List<TunableAppData> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TunableAppData item = adapter.getItem(i);
            items.add(item);
        }
        updateAppListTask.execute(alm, items.toArray(new TunableAppData[items.size()]), getActivity().getApplicationContext());
    }

    @Override
    public void onDetach() {
        GameTunerLog.debug(LOG_TAG, "onDetach()");
        super.onDetach();
    }

    /**
     * List row model that adds clamped resolution ratio and frame rate to AppData's package name
     * and label.
     */
    public static class TunableAppData extends AppData {
        private int resolutionRatio;
        private int fps;

        public TunableAppData(String pkgName, String name) {
            super(pkgName, name);
        }

        public int getResolutionRatio() {
            return resolutionRatio;
        }

        public void setResolutionRatio(int resolutionRatio) {
            // Clamps to 0..100: 120 is stored as 100 and -5 as 0.
            if (resolutionRatio > 100) resolutionRatio = 100;
            this.resolutionRatio = resolutionRatio < 0 ? 0 : resolutionRatio;
        }

        public int getFps() {
            return fps;
        }

        public void setFps(int fps) {
            // Clamps to 15..60: 70 is stored as 60 and 10 as 15.
            if (fps > 60) fps = 60;
            this.fps = fps < 15 ? 15 : fps;
        }
    }

    public class AppliedAppAdapter extends AppArrayAdapter<TunableAppData> {

        /**
         * Slider ranges: resolution progress 0..15 gives 25 + 15*5 = 100 percent at most; fps
         * progress 0..9 gives 15 + 9*5 = 60 fps at most.
         */
        static final int RESOLUTION_RATIO_SEEKBAR_MAX = 15;
        static final int RESOLUTION_RATIO_START = 25;
        static final int FPS_SEEKBAR_MAX = 9;
        static final int FPS_START = 15;
        private Context con;

        public AppliedAppAdapter(Context context, int resource, List<TunableAppData> objects) {
            super(context, resource, objects);
            // Orders any initial items by name; the list passed in here is empty.
            sort(null);
            con = context;
        }

        @Override
        public void sort(Comparator<? super TunableAppData> comparator) {
            // Ignores the passed comparator, so every sort in this fragment orders by label
            // ascending.
            super.sort(new AppData.AppDataComparator(AppData.AppDataComparator.MODE.NAME_ASC));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; the listeners below are set again on each bind, so a row
            // always acts on its current item.
            if (null == convertView) {
                if (null == con) {
                    con = getContext();
                }
                LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listitem_applied_app, parent, false);
            }

            final TunableAppData data = getItem(position);

            ImageView iv = (ImageView) convertView.findViewById(R.id.imageView_icon);
            // The icon comes from AppArrayAdapter's loadIcon and is only set when one is found.
            final Drawable icon = loadIcon(data.pkgName);
            if (null != icon) {
                iv.setImageDrawable(icon);
            }

            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.ll_app_info);
            // Tapping the app info area writes all pending settings, then launches this app once
            // the write is done.
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyChangedSettings(data.pkgName);
                }
            });

            TextView tv = (TextView) convertView.findViewById(R.id.textView_title);
            if (data.name != null) {
                tv.setText(data.name);
            }

            View btn = convertView.findViewById(R.id.btn_exclude_from_non_game_apps);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    excludeThisAppToBeUncontrolled(data);
                }
            });

            final TextView tv_res = (TextView) convertView.findViewById(R.id.textView_res);
            final SeekBar sb_res = (SeekBar) convertView.findViewById(R.id.seekBar_res);
            sb_res.setMax(RESOLUTION_RATIO_SEEKBAR_MAX);

            final TextView tv_fps = (TextView) convertView.findViewById(R.id.textView_fps);
            final SeekBar sb_fps = (SeekBar) convertView.findViewById(R.id.seekBar_fps);
            sb_fps.setMax(FPS_SEEKBAR_MAX);

            sb_res.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Guards against the listener being attached to the other slider.
                    if (seekBar.getId() == sb_res.getId()) {
                        updateTextViews(tv_res, tv_fps, sb_res, sb_fps);

                        // Progress 0..15 maps to 25..100 percent in steps of 5, so progress 3
                        // gives 25 + 15 = 40 percent. A change made by the user is stored on the
                        // row's data item at once and only pushed to the service when
                        // applyChangedSettings runs.
                        int dss = RESOLUTION_RATIO_START + sb_res.getProgress()*5;
                        if (b) data.setResolutionRatio(dss);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            sb_fps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    if (seekBar.getId() == sb_fps.getId()) {
                        updateTextViews(tv_res, tv_fps, sb_res, sb_fps);

                        // Progress 3 gives 15 + 15 = 30 fps, which the clamped setter keeps as is.
                        int dfs = FPS_START + i*5;
                        data.setFps(dfs);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            GameTunerLog.debug("AppArrayAdapter", data.pkgName + ": " + data.getResolutionRatio() + " / " + data.getFps());
            // Inverse of the slider mapping, using integer division: a stored ratio of 47 gives
            // (47 - 25) / 5 = 4, which shows as 45 percent. Setting progress here fires the
            // listeners above; the fps listener writes the rounded value back, while the
            // resolution listener keeps the stored ratio because the change is not from the user.
            sb_res.setProgress((data.getResolutionRatio() - RESOLUTION_RATIO_START)/5);
            // A stored 60 fps gives (60 - 15) / 5 = 9, the slider's end.
            sb_fps.setProgress((data.getFps() - FPS_START)/5);
            // Labels are refreshed directly, because setProgress with an unchanged value does not
            // fire the listeners.
            updateTextViews(tv_res, tv_fps, sb_res, sb_fps);

            return convertView;
        }

        /**
         * Queues the package for removal, starts the remover if none is running, reports the
         * exclusion and drops the row at once, before the service is updated.
         */
        private void excludeThisAppToBeUncontrolled(TunableAppData data) {
            appListToRemove.add(data.pkgName);
            // Pushes the remover's deadline forward to this exclusion.
            whenToRemove = new Date().getTime();

            switch (nonGameAppRemover.getStatus()) {
                case FINISHED:
                    GameTunerLog.debug("AppArrayAdapter", "Removing " + data.pkgName + ": " + "FINISHED");
                    nonGameAppRemover = new NonGameAppRemoverAsyncTask();
                    nonGameAppRemover.execute(getActivity().getApplicationContext());
                    break;
                case PENDING:
                    GameTunerLog.debug("AppArrayAdapter", "Removing " + data.pkgName + ": " + "PENDING");
                    // PENDING only happens for the instance created with the field, before its
                    // first run.
                    nonGameAppRemover.execute(getActivity().getApplicationContext());
                    break;
                case RUNNING:
                    GameTunerLog.debug("AppArrayAdapter", "Removing " + data.pkgName + ": " + "RUNNING");
                    // The running task reads the shared list when it finishes, so this package
                    // joins that batch.
                    break;
            }

            Map<String, String> events = new HashMap<>();
            events.put("packageName", data.pkgName);
            if (data.name != null) {
                events.put("name", data.name);
            }
            AppListManager.sendReport("ATEX", events);

            // The row disappears right away; on a failed removal it comes back only on the next
            // refresh.
            remove(data);
            notifyDataSetChanged();
        }

        /**
         * Shows the values the two slider positions stand for, using the same mappings as the
         * listeners.
         */
        private void updateTextViews(TextView tv_res, TextView tv_fps, SeekBar sb_res, SeekBar sb_fps) {
            int dss = RESOLUTION_RATIO_START + sb_res.getProgress()*5;
            tv_res.setText(dss + " %");
            int dfs = FPS_START + sb_fps.getProgress()*5;
            tv_fps.setText(dfs + " fps");
        }
    }

    /**
     * Waits until the latest exclusion time has passed, then removes every queued package from the
     * non-game list in one call on the UI thread.
     */
    class NonGameAppRemoverAsyncTask extends AsyncTask<Context, Void, Void> {
        private Context mContext;
        @Override
        protected Void doInBackground(Context... params) {
            // Kept for onPostExecute, which has no access to the task's arguments.
            mContext = params[0];
            // poll until the last exclusion time has passed
            while (true) {
                long now = new Date().getTime();
                if (now > whenToRemove) {
                    return null;
                } else {
                    try {
                        // Checks again every 2 seconds; an interrupt is only logged and the wait
                        // continues.
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AppListManager alm = AppListManager.getInstance(mContext);
            // The whole batch is marked as not a non-game app in one call.
            boolean result = alm.setNonGameAppType(appListToRemove, false);
            GameTunerLog.debug(LOG_TAG, "setNonGameAppType(" + appListToRemove.size() + "), " + result);

            // On failure the queue is kept, so those packages are sent again with the next
            // exclusion.
            if (result) {
                Util.terminateApps(appListToRemove, mContext);
                appListToRemove.clear();

                // The parent fragment must implement NonGameTab1Callback; it is only called while
                // the activity is alive.
                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    ((NonGameTab1Callback) getParentFragment()).onRemovingNonGameApp();
                }
            } else {
                GameTunerLog.info(LOG_TAG, "Removing TunableApps failed.");
            }
        }
    }

    /**
     * Starts the package's launcher activity and reports the launch; if the package has no
     * launcher intent, only an error is logged.
     */
    public void launchThisApp(String pkgName) {
        PackageManager pm = getActivity().getPackageManager();
        if (pm == null) {
            GameTunerLog.error(LOG_TAG, "launchThisApp(): packageManager null");
        } else {
            Intent appIntent = pm.getLaunchIntentForPackage(pkgName);
            if (appIntent == null) {
                GameTunerLog.error(LOG_TAG, "launchThisApp(): appIntent null");
            } else {
                // NEW_TASK starts the app in its own task, and SINGLE_TOP reuses its top activity
                // instead of stacking a copy.
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Map<String, String> events = new HashMap<>();
                events.put("packageName", pkgName);
                AppListManager.sendReport("ATLN", events);

                getActivity().startActivity(appIntent);
                // Set after starting, so the pause that follows skips applying settings again.
                isLaunching = true;
            }
        }
    }

    /**
     * Lets the parent fragment react once excluded apps have been removed from the service.
     */
    public interface NonGameTab1Callback {
        void onRemovingNonGameApp();
    }
}
