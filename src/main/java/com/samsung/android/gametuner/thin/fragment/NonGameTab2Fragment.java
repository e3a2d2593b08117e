/*
 * Lists the apps from the non-game list whose package category is not TUNABLE_NON_GAME, NO_PACKAGE
 * or UNDEFINED, and lets the user launch one or add it to the other set. refreshListView builds
 * the filtered list on a background thread, then refills the adapter on the main thread and
 * scrolls back to where the user was. Tapping add queues the package in appListToAdd and starts or
 * reuses the single NonGameAppAdderAsyncTask. That task passes the whole queue to
 * AppListManager.setNonGameAppType and, on success, asks the parent fragment through
 * NonGameTab2Callback to refresh the other tab. The adapter, the queue, its timestamp and the task
 * instance are all fields of the outer fragment and are shared by these steps.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.AppArrayAdapter;
import com.samsung.android.gametuner.thin.AppData;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.PkgData;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NonGameTab2Fragment extends Fragment {

    public static final String TAG = "NonGameTab2Fragment";
    public static final String LOG_TAG = "GSS " + NonGameTab2Fragment.class.getSimpleName();

    public NonGameTab2Fragment() {
        // Required empty public constructor
    }

    Context context;
    ListView listView;
    NotAppliedAppAdaper adapter;
    View progressBar;
    /**
     * Bound to the main looper so the list update in onPostExecute runs on the UI thread as a
     * separate message.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_nongame, container, false);

        listView = (ListView) view.findViewById(R.id.lv_apps);
        // The header and footer each take a list position, so getFirstVisiblePosition and getCount
        // in refreshListView include them.
        listView.addHeaderView(inflater.inflate(R.layout.header_nongame_warning, listView, false));
        listView.addFooterView(inflater.inflate(R.layout.header_nongame, listView, false));

        progressBar = view.findViewById(R.id.progressBar);

        // The adapter starts empty and is filled only by refreshListView, which onResume calls.
        adapter = new NotAppliedAppAdaper(getActivity(),
                0,
                new ArrayList<AppData>());
        listView.setAdapter(adapter);

        return view;
    }

    /**
     * Remembers the current scroll position, shows the progress bar, then filters the non-game
     * list off the main thread and swaps it into the adapter. Each call starts a new task, so
     * overlapping refreshes each clear and refill the adapter in the order they finish.
     */
    public void refreshListView() {
        // Stays 0, the top of the list, when called before onCreateView has created the list.
        int firstVisibleIndex = 0;
        if (listView != null && adapter != null) {
            firstVisibleIndex = listView.getFirstVisiblePosition();
        }
        AsyncTask<Integer, Void, List<AppData>> asyncTask = new AsyncTask<Integer, Void, List<AppData>>() {
            // Carries the position passed to execute over to the runnable in onPostExecute, which
            // scrolls to it.
            int firstVisibleIndexToGo;
            @Override
            protected List<AppData> doInBackground(Integer... firstVisibleIndexToToGo) {
                firstVisibleIndexToGo = firstVisibleIndexToToGo[0];

                List<AppData> nonApplied;
                // With no live activity an empty list is returned, and onPostExecute then discards
                // it without touching the views.
                if (getActivity() == null || getActivity().isFinishing()
                        || getActivity().isDestroyed()) {
                    nonApplied = new ArrayList<AppData>();
                    return nonApplied;
                }
                Context context = getActivity().getApplicationContext();
                AppListManager alm = AppListManager.getInstance(context);
                nonApplied = new ArrayList<AppData>();

                // When the game service is not bound the result is empty, so the list ends up
                // cleared.
                if (alm.isGameServiceBound()) {
                    List<AppData> temp = alm.getNonGameAppList();
                    for (AppData app: temp) {
                        // Checked on every item because the fragment can detach while the loop
                        // runs; the apps gathered so far are returned.
                        if (getActivity() == null) {
                            return nonApplied;
                        }
                        PkgData pkgData = alm.getPkgData(getActivity(), app.pkgName);
                        if (pkgData == null) {
                            GameTunerLog.info(LOG_TAG, "getPkgData() failed: " + app.pkgName);
                            continue;
                        }
                        PkgData.Category category = pkgData.getCategory_code();

                        // Apps in any of these three categories are left out, as are apps with no
                        // PkgData; every other category is shown. For example, a TUNABLE_NON_GAME
                        // app is logged and skipped.
                        if ((category == PkgData.Category.TUNABLE_NON_GAME)
                                || (category == PkgData.Category.NO_PACKAGE)
                                || (category == PkgData.Category.UNDEFINED)) {
                            GameTunerLog.debug(LOG_TAG, "Not-Tunable: " + app.pkgName + ", " + app.name);
                            continue;
                        }
                        nonApplied.add(app);
                    }
                }

                return nonApplied;
            }

            @Override
            protected void onPostExecute(final List<AppData> nonApplied) {
                super.onPostExecute(nonApplied);
                if (getActivity() == null || getActivity().isFinishing()
                        || getActivity().isDestroyed()) {
                    GameTunerLog.debug(LOG_TAG, "refreshListView.onPostExecute(): getActivity() == null");
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.clear();
                        adapter.addAll(nonApplied);
                        // The overridden sort ignores its argument, so passing null still sorts by
                        // name ascending.
                        adapter.sort(null);

                        // getCount includes the header and footer. If the list shrank to a count
                        // of 10 while the saved position was 12, no scroll happens.
                        if (listView.getCount() > firstVisibleIndexToGo) {
                            listView.smoothScrollToPosition(firstVisibleIndexToGo);
                        }
                        // The bar is hidden only here, after the adapter is refilled; it was shown
                        // before the task started.
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        };
        // progressBar is null until onCreateView has run.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        asyncTask.execute(firstVisibleIndex);
    }

    @Override
    public void onResume() {
        GameTunerLog.debug(LOG_TAG, "onResume()");
        super.onResume();
        context = getActivity();
        // Reloads on every resume, so changes made elsewhere show up when the tab comes back.
        refreshListView();
    }

    @Override
    public void onAttach(Context context) {
        GameTunerLog.debug(LOG_TAG, "onAttach()");
        super.onAttach(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        GameTunerLog.debug(LOG_TAG, "onAttach() activity");
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        GameTunerLog.debug(LOG_TAG, "onDetach()");
        super.onDetach();
    }

    /**
     * Implemented by the parent fragment; called after a batch of apps has been added so the
     * parent can refresh its other tab.
     */
    public interface NonGameTab2Callback {
        void onAddingNonGameApp();
    }

    /**
     * Row adapter for the list. Each row binds an icon, a title, a launch action and an add button
     * to its AppData.
     */
    public class NotAppliedAppAdaper extends AppArrayAdapter<AppData> {
        public NotAppliedAppAdaper(Context context, int resource, List<AppData> objects) {
            super(context, resource, objects);
            // Sorting the initial list keeps the same name order that the sort override applies
            // later.
            sort(null);
        }

        @Override
        public void sort(Comparator<? super AppData> comparator) {
            // Whatever comparator is passed, the list is always sorted by AppData name ascending.
            super.sort(new AppData.AppDataComparator(AppData.AppDataComparator.MODE.NAME_ASC));
        }

        /**
         * Sends the "ALLN" report and starts the package's launch intent. If there is no
         * PackageManager or no launch intent, it only logs and returns, and no report is sent.
         */
        private void launchThisApp(String pkgName) {
            PackageManager pm = getContext().getPackageManager();
            if (pm == null) {
                GameTunerLog.error("AppArrayAdapter", "launchGame(): packageManager null");
                return;
            }
            Intent appIntent = pm.getLaunchIntentForPackage(pkgName);
            if (appIntent == null) {
                GameTunerLog.error("AppArrayAdapter", "launchGame(): appIntent null");
                return;
            }
            // NEW_TASK starts the app in its own task, and SINGLE_TOP reuses its activity when
            // that activity is already on top.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Map<String, String> map = new HashMap<>();
            map.put("packageName", pkgName);
            AppListManager.sendReport("ALLN", map);
            getContext().startActivity(appIntent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            // Recycled rows reuse convertView; only a new row is inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listitem_non_applied_app, parent, false);
            }

            // The listeners capture this position's item, and they are set again on every bind, so
            // a recycled row acts on its current app.
            final AppData data = getItem(position);
            ImageView iv = (ImageView) convertView.findViewById(R.id.imageView_icon);
            Drawable icon = loadIcon(data.pkgName);
            iv.setImageDrawable(icon);

            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.ll_app_info);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchThisApp(data.pkgName);
                }
            });

            TextView tv = (TextView) convertView.findViewById(R.id.textView_title);
            tv.setText(data.name);

            View btn = convertView.findViewById(R.id.btn_add_to_applied_apps);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    addThisAppToBeControlled(data);
                }
            });
            return convertView;
        }

        /**
         * Queues the package for the batch task, sends the "ALAD" report and removes the row at
         * once, before the batch has been applied.
         */
        private void addThisAppToBeControlled(AppData data) {
            Context context = getActivity().getApplicationContext();
            AppListManager alm = AppListManager.getInstance(context);
            if (alm.isGameServiceBound()) {
                GameTunerLog.debug("AppArrayAdapter", "addThisAppToBeControlled(): ready to execute NonGameAppAdderAsyncTask.");
            }

            appListToAdd.add(data.pkgName);
            // Stamps the time of the latest add; the adder task waits until the clock has passed
            // this value.
            whenToAdd = new Date().getTime();
            // The state of the shared task decides the action. A running task picks up the package
            // from appListToAdd, and an unused task is started. A finished task is replaced,
            // because an AsyncTask can execute only once.
            switch (nonGameAppAdder.getStatus()) {
                case RUNNING: // Nothing to do, the running task adds the apps accumulated in appListToAdd
                    GameTunerLog.debug("AppArrayAdapter", "Adding " + data.pkgName + ": RUNNING");
                    break;
                case PENDING:
                    // PENDING means the task has not yet been executed.
                    GameTunerLog.debug("AppArrayAdapter", "Adding " + data.pkgName + ": PENDING");
                    nonGameAppAdder.execute(getActivity().getApplicationContext());
                    break;
                case FINISHED:
                    GameTunerLog.debug("AppArrayAdapter", "Adding " + data.pkgName + ": FINISHED");
                    nonGameAppAdder = new NonGameAppAdderAsyncTask();
                    nonGameAppAdder.execute(getActivity().getApplicationContext());
                    break;
            }

            Map<String, String> map = new HashMap<>();
            map.put("packageName", data.pkgName);
            map.put("name", data.name);
            AppListManager.sendReport("ALAD", map);

            this.remove(data);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Packages waiting to be added. Clicks append to it on the UI thread, and onPostExecute of the
     * adder task reads it and clears it.
     */
    private List<String> appListToAdd = new ArrayList<>();
    private long whenToAdd = 0L;

    /**
     * One task instance at a time; it is replaced only after it has finished.
     */
    private AsyncTask<Context, Void, Void> nonGameAppAdder = new NonGameAppAdderAsyncTask();

    /**
     * Waits in the background until the clock passes whenToAdd, then applies every queued package
     * in one call on the main thread.
     */
    class NonGameAppAdderAsyncTask extends AsyncTask<Context, Void, Void> {
        private Context mContext;

        @Override
        protected Void doInBackground(Context... params) {
            mContext = params[0];
            // Example: with whenToAdd at 1000 and a first check at 1005, the task returns at once.
            // If the check falls in the same millisecond, it sleeps 2000 ms and then returns.
            while (true) {
                long now = new Date().getTime();
                if (now > whenToAdd) {
                    return null;
                }
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the loop keeps polling.
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AppListManager alm = AppListManager.getInstance(mContext);
            // The call covers every package queued by this point, including ones added while the
            // task was waiting.
            boolean result = alm.setNonGameAppType(appListToAdd, true);
            GameTunerLog.debug(LOG_TAG, "setNonGameAppType(" + appListToAdd.size() + "), " + result);
            // On success the apps are terminated and the queue is cleared. On failure the queue is
            // kept, so the next run sends those packages again.
            if (result) {
                Util.terminateApps(appListToAdd, mContext);
                appListToAdd.clear();
                if (getActivity() != null
                        && !getActivity().isFinishing()
                        && !getActivity().isDestroyed()) {
                    // The cast requires the parent fragment to implement NonGameTab2Callback;
                    // NonGameTabbedFragment does.
                    NonGameTab2Fragment.NonGameTab2Callback callback = (NonGameTab2Fragment.NonGameTab2Callback) getParentFragment();
                    callback.onAddingNonGameApp();
                }
            } else {
                Util.showToast(mContext, R.string.msg_set_tunable_fail, Toast.LENGTH_SHORT);
            }
        }
    }
}
