/*
 * Shows the tunable non-game apps as a grid of cards and saves each app's resolution percentage
 * and frame rate through AppListManager. onResume stores the activity as context and calls
 * refreshListView, which loads package names, labels and current settings on a background task,
 * records each app's resolution in dssList, then replaces the adapter's data on the main thread.
 * The adapter shows a header at position 0, one card per app, and an add card at the end; moving a
 * card's seek bar writes the new percentage straight into that app's TunableAppData. The save
 * button runs applyChangedSettings, which writes every item back off the main thread and
 * terminates the apps whose resolution differs from the dssList snapshot.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.AppAdapter;
import com.samsung.android.gametuner.thin.AppArrayAdapter;
import com.samsung.android.gametuner.thin.AppData;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.activity.NonGameOnOffActivity;
import com.samsung.android.gametuner.thin.data.FaLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainTabNonGameFragment extends BaseFragment {
    static public final String TAG = "MainTabNonGameFragment";
    public final static String LOG_TAG = "GSS " + MainTabNonGameFragment.class.getSimpleName();

    /**
     * Set in onResume before refreshListView runs; the background load reads the package manager
     * from it, so the list is only loaded after this has been assigned.
     */
    Context context;

    private V3AppliedAppAdapter viewAdapter;
    /**
     * Bound to the main looper so list updates and progress bar changes posted from task callbacks
     * run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Spinner shown while loading or saving; it can be null if the view has not been created, so
     * every use checks it first.
     */
    View progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreateView()");
        // Builds the grid; the adapter starts with an empty list that is shared with it and filled
        // later by refreshListView.
        View view = inflater.inflate(R.layout.v3_fragment_nongame, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.rc_nongames);
        progressBar = view.findViewById(R.id.progressBar);
        Util.setLoadingAnimation(getContext(), progressBar);

        recyclerView.addItemDecoration(new GridItemMarginDecoration(getActivity()));
        recyclerView.setHasFixedSize(true);

        spanCount = Util.getGridColCount(getActivity());
        GridLayoutManager manager = new GridLayoutManager(getActivity(), spanCount);
        // Position 0 is the header and spans the whole row, while every other cell takes one
        // column; with spanCount 3 and two apps, row one is the header and row two holds both app
        // cards plus the add card.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return ((position == 0) ? spanCount : 1);
            }
        });
        recyclerView.setLayoutManager(manager);

        List<TunableAppData> listData = new ArrayList<>();

        viewAdapter = new V3AppliedAppAdapter(getActivity(), listData);
        recyclerView.setAdapter(viewAdapter);

        // Saving is manual: seek bar moves only change the in-memory items until this button runs
        // applyChangedSettings.
        View btn_save = view.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyChangedSettings();
            }
        });

        return view;
    }

    public void refreshListView() {
        // The load runs off the main thread because it queries the game service and the package
        // manager for every package.
        AsyncTask<Void, Void, List<TunableAppData>> asyncTask = new AsyncTask<Void, Void, List<TunableAppData>>() {
            AppListManager alm;

            @Override
            protected List<TunableAppData> doInBackground(Void... params) {
                // If the activity is gone, an empty list is returned, so nothing is queried and
                // the list shown is cleared.
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return new ArrayList<>();
                }

                alm = AppListManager.getInstance(getActivity().getApplicationContext());

                List<TunableAppData> appData_list = new ArrayList<>();

                // When the service is not bound the result is empty and dssList is left as it was,
                // so a later save still compares against the previous snapshot.
                if (alm.isGameServiceBound()) {
                    List<String> pkg_list = alm.getTunableNonGameAppList();

                    // A fresh snapshot replaces the old one on each load, mapping package name to
                    // the resolution percentage read at load time.
                    dssList = new HashMap<>();

                    PackageManager package_manager = context.getPackageManager();

                    for (String pkgName : pkg_list) {
                        try {
                            // The cached label lookup comes first; the package manager label
                            // is used only when that lookup returns null. Line breaks in the
                            // label are turned into spaces.
                            String name = GssUtil.getAppLabel(package_manager, pkgName);

                            if (name == null) {
                                ApplicationInfo appInfo = package_manager.getApplicationInfo(pkgName, 0);
                                name = appInfo.loadLabel(package_manager).toString().replace('\n', ' ');
                            }

                            TunableAppData item = new TunableAppData(pkgName, name);
                            // Both setters clamp, so the stored values are already bounded:
                            // resolution to 0..100 and fps to 15..60.
                            item.setResolutionRatio(alm.getTunableNGAppResolution(pkgName));
                            item.setFps(alm.getFps(pkgName));

                            appData_list.add(item);
    
                            // The snapshot stores the clamped value, so a service value of 120 is
                            // recorded as 100 and compared as 100 on save.
                            dssList.put(item.pkgName, item.getResolutionRatio());
                        } catch (PackageManager.NameNotFoundException e) {
                            GameTunerLog.error(LOG_TAG, "NameNotFoundException: [" + pkgName + "]");
                        }
                    }
                }

                return appData_list;
            }

            @Override
            protected void onPostExecute(final List<TunableAppData> appData_list) {
                super.onPostExecute(appData_list);
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    GameTunerLog.debug(LOG_TAG, "refreshListView.onPostExecute(): getActivity() == null");
                    return;
                }

                // If the view was created after refreshListView started, the spinner is looked up
                // here; with no view at all the list update is dropped.
                if (progressBar == null) {
                    View view = getView();
                    if (view == null) {
                        return;
                    }
                    progressBar = view.findViewById(R.id.progressBar);
                    Util.setLoadingAnimation(getContext(), progressBar);                
                }

                if (appData_list == null) {
                    GameTunerLog.debug(LOG_TAG, "refreshListView.onPostExecute(): appData == null");
                    progressBar.setVisibility(View.GONE);
                } else {
                    // The clear, addAll and notify run together in one posted block, so the
                    // adapter's list and the RecyclerView are updated in the same main-thread
                    // pass.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            viewAdapter.clear();
                            viewAdapter.addAll(appData_list);
                            viewAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };

        // The spinner is shown before the task starts and hidden once the new data has been set.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        asyncTask.execute();
    }

    @Override
    public void onResume() {
        GameTunerLog.debug(LOG_TAG, "onResume()");
        super.onResume();
        // Reassigned on every resume, so the background load uses the activity the fragment is
        // currently attached to.
        context = getActivity();

        // Reloading on each resume also picks up apps added or removed in NonGameOnOffActivity,
        // which the add card opens.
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
    public void onPause() {
        GameTunerLog.debug(LOG_TAG, "onPause()");
        super.onPause();
    }

    public void applyChangedSettings() {
        // Called only from the save button, while the fragment is attached; getActivity() is used
        // without a null check here.
        final AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());

        final AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);  
                }
            }
            @Override
            protected Object doInBackground(Object[] objects) {
                // The arguments are unpacked by position and cast, so the execute call below must
                // pass manager, item array and context in exactly this order.
                AppListManager alm = (AppListManager) objects[0];
                TunableAppData[] items = (TunableAppData[]) objects[1];
                Context context = (Context) objects[2];

                List<String> dirtiedList = new ArrayList<>();

                // Each item is written back even if unchanged; a failed write is only logged and
                // the loop goes on to the next item.
                for (TunableAppData item : items) {
                    boolean fps_result = alm.setFps(item.pkgName, item.getFps());
                    if (!fps_result) {
                        GameTunerLog.error(LOG_TAG, "Unable to set FPS of " + item.pkgName);
                    }

                    boolean res_result = alm.setTunableNGAppResolution(item.pkgName, item.getResolutionRatio());
                    if (!res_result) {
                        GameTunerLog.error(LOG_TAG, "Unable to set resolution of " + item.pkgName);
                    }

                    // The snapshot value is an Integer and the item value an int, so the
                    // comparison unboxes and compares numbers. Apps missing from the snapshot are
                    // never treated as changed. Example: a snapshot of 75 and a seek bar set to
                    // step 5 (50 %) marks the app as changed.
                    if (dssList != null
                            && dssList.get(item.pkgName) != null
                            && dssList.get(item.pkgName) != item.getResolutionRatio()) {
                        dirtiedList.add(item.pkgName);
                        GameTunerLog.debug(LOG_TAG, "This app resolution changed. It would be terminated.: " + item.pkgName);

                        Map<String, String> param_map = new HashMap<>();
                        param_map.put("packageName", item.pkgName);
                        param_map.put("dss", ""+item.getResolutionRatio());
                        // A changed app is reported with its new percentage to both the report
                        // service and the analytics logger.
                        AppListManager.sendReport("ATAP", param_map);

                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", item.pkgName);
                        bundle.putInt("dss", item.getResolutionRatio());
                        FaLogger.logEvent("NonGameTab_SetDss", bundle);
                    }
                }

                // Only apps whose resolution changed are terminated, presumably so the new value
                // applies on their next start; fps changes alone do not terminate anything.
                Util.terminateApps(dirtiedList, context);

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // The toast uses getActivity(), which is null once the fragment is detached; any
                // exception is caught and logged, so the save result is not shown then.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);  
                        }
                        try {
                            Util.showToast(getActivity().getApplicationContext(), R.string.msg_save_custom_success, Toast.LENGTH_LONG);
                        } catch (Exception e) {
                            e.printStackTrace();
                            GameTunerLog.error(LOG_TAG, "save(): " + e.toString());
                        }
                    }
                });
            }
        };

        List<TunableAppData> appData_list = new ArrayList<>();
        // Starts at 1 to skip the header; the last position is the add card, for which getItem
        // returns null, so it is left out. With three apps, positions 1 to 3 are collected.
        for (int i=1; i<viewAdapter.getItemCount(); i++) {
            TunableAppData item = viewAdapter.getItem(i);
            if (item != null) {
                appData_list.add(item);
            }
        }
        // The application context is passed so the task does not depend on the activity while it
        // runs in the background.
        task.execute(alm, appData_list.toArray(new TunableAppData[appData_list.size()]), getActivity().getApplicationContext());

    }

    @Override
    public void onDetach() {
        GameTunerLog.debug(LOG_TAG, "onDetach()");
        super.onDetach();
    }

    /**
     * Wraps the fragment's list without copying it, mapping adapter position p to data index p -
     * 1, with a header before and an add card after.
     */
    class V3AppliedAppAdapter extends AppAdapter {
        public final String LOG_TAG = "GSS " + V3AppliedAppAdapter.class.getSimpleName();

        private final List<TunableAppData> data;

        private static final int ITEM_VIEW_TYPE_HEADER = 100;
        private static final int ITEM_VIEW_TYPE_ADD = 101;
        private static final int ITEM_VIEW_TYPE_APP = 102;

        /**
         * Seek bar range 0..15 in steps; with the start of 25 and step of 5 it spans 25 % to 100
         * %.
         */
        static final int RESOLUTION_RATIO_SEEKBAR_MAX = 15;
        static final int RESOLUTION_RATIO_START = 25;
        // percent per seek bar step
        static final int RESOLUTION_RATIO_STEP = 5;

        public void addAll(List<TunableAppData> appData_list) {
            this.data.addAll(appData_list);
        }

        public void clear() {
            data.clear();
        }

        /**
         * Header and footer positions depend on the current data size, so they shift when the list
         * is cleared or refilled.
         */
        public boolean isHeader(int position) {
            return (position == 0);
        }

        public boolean isFooter(int position) {
            return (position == data.size() + 1);
        }

        public TunableAppData getItem(int position) {
            // Returns null for the add card position, data.size() + 1; position 0 is never passed
            // by callers here, since data.get(-1) would throw.
            return (position <= data.size() ? data.get(position - 1) : null);
        }

        public V3AppliedAppAdapter(Context a_ctx, @NonNull List<TunableAppData> appData_list) {
            super(a_ctx);
            GameTunerLog.debug(LOG_TAG, "V3AppliedAppAdapter()");
            this.data = appData_list;
        }

        @Override
        public int getItemViewType(int position) {
            // With two apps, position 0 is the header, positions 1 and 2 are apps, and position 3
            // is the add card.
            return isHeader(position) ? ITEM_VIEW_TYPE_HEADER : isFooter(position) ? ITEM_VIEW_TYPE_ADD : ITEM_VIEW_TYPE_APP;
        }

        @Override
        public int getItemCount() {
            // An empty list still gives 2, so the header and the add card are always shown.
            int length = data.size() + 2; // 0 idx: header, n+1 idx: footer (add button)
            return length;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            GameTunerLog.debug(LOG_TAG, "onCreateViewHolder()");

            RecyclerView.ViewHolder viewHolder;
            if (viewType == ITEM_VIEW_TYPE_HEADER) {

                View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.v3_header_main_nongame, parent, false);
                viewHolder = new DummyViewHolder(rootView);

            } else if (viewType == ITEM_VIEW_TYPE_ADD) {

                // The add card and app cards share one layout, and each holder hides the part it
                // does not use.
                View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.v3_listitem_applied_app, parent, false);
                viewHolder = new AddViewHolder(rootView);

            } else {

                View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.v3_listitem_applied_app, parent, false);
                viewHolder = new AppViewHolder(rootView);

            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            GameTunerLog.debug(LOG_TAG, "onBindViewHolder(): " + position);

            if (isHeader(position)) {
                ///// header

            } else if (isFooter(position)) {
                ///// Add Card

                AddViewHolder holderAdd = (AddViewHolder) holder;
                // Visibility is set again on every bind, not only in the constructor, so the card
                // always shows the add part and hides the app part.
                holderAdd.add_card.setVisibility(View.VISIBLE);
                holderAdd.app_card.setVisibility(View.GONE);

                holderAdd.add_card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reports and logs the tap, then opens the on/off screen with a slide
                        // transition; when it closes, onResume reloads the list.
                        AppListManager.sendReport("NGAD", null);
                        FaLogger.logEvent("NonGameTab_AddClick", null);

                        // add button, then go to Toggle Activity
                        Intent intent = new Intent(getActivity(), NonGameOnOffActivity.class);
                        // start new Activity
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });

            } else {
                ///// App Card

                final TunableAppData item_data = data.get(position - 1);

                // Holders are reused across positions, so the title, icon, listeners and seek bar
                // are all reset on every bind to avoid showing another app's state.
                final AppViewHolder holderApp = (AppViewHolder) holder;
                holderApp.add_card.setVisibility(View.GONE);
                holderApp.app_card.setVisibility(View.VISIBLE);

                // When the name is null the title is not set, so a reused holder can keep the
                // previous app's title.
                if (item_data.name != null) {
                    holderApp.tv_title.setText(item_data.name);
                }

                // Tapping the icon reports the package and name, logs the event, then starts that
                // app through Util.launchGame.
                holderApp.iv_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Map<String, String> param_map = new HashMap<>();
                        param_map.put("packageName", item_data.pkgName);
                        param_map.put("name", item_data.name);
                        AppListManager.sendReport("GMGL", param_map);

                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", item_data.pkgName);
                        bundle.putString("item_name", item_data.name);
                        FaLogger.logEvent("NonGameTab_LaunchApp", bundle);

                        Util.launchGame(getActivity(), item_data.pkgName);
                    }
                });

                Drawable icon = getIcon(item_data.pkgName);
                holderApp.iv_icon.setImageDrawable(icon);

                // The max is set before the progress below, so the progress is applied against the
                // 0..15 range.
                holderApp.bar_res.setMax(RESOLUTION_RATIO_SEEKBAR_MAX);
                holderApp.bar_res.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user moves change the data; setProgress calls from binding
                                // pass fromUser false and leave the item untouched.
                                if (fromUser && seekBar.getId() == holderApp.bar_res.getId()) {
                                    updateTextViews(holderApp.tv_resValue, holderApp.bar_res);
                                    // The seek bar holds steps, not percents: step 0 maps to 25 %
                                    // and each step adds 5, so the max of 15 maps to 25 + 15 * 5 =
                                    // 100 %. A user's change is stored straight into the item,
                                    // which is what the save button later writes out.
                                    int dss = holderApp.bar_res.getProgress() * RESOLUTION_RATIO_STEP + RESOLUTION_RATIO_START;
                                    item_data.setResolutionRatio(dss);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            
                            }
                        }
                );

                GameTunerLog.debug(LOG_TAG, item_data.pkgName + ": " + item_data.getResolutionRatio() + " / " + item_data.getFps());

                // This is the reverse of the step mapping; integer division drops any remainder,
                // so a stored 72 % shows as step 9, which is 70 %. The listener is attached
                // first, but this change is not from the user, so the item keeps its stored value.
                holderApp.bar_res.setProgress((item_data.getResolutionRatio() - RESOLUTION_RATIO_START) / RESOLUTION_RATIO_STEP);
                // Refreshes the label from the bar position, so it shows the rounded-down step
                // value, not the stored one.
                updateTextViews(holderApp.tv_resValue, holderApp.bar_res);
            }
        }

        private void updateTextViews(TextView tv_res, SeekBar sb_res) {
            // Same step-to-percent mapping as the listener, so progress 9 shows "70 %" and
            // progress 15 shows "100 %".
            int dss = sb_res.getProgress() * RESOLUTION_RATIO_STEP + RESOLUTION_RATIO_START;
            tv_res.setText(dss + " %");
        }
    }

    /**
     * Holder for the header row, which has no fields to bind.
     */
    class DummyViewHolder extends RecyclerView.ViewHolder {
        public DummyViewHolder(View itemView) {
            super(itemView);
        }
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        public View add_card, app_card;
        public TextView tv_title, tv_resValue;
        public ImageView iv_icon;
        public SeekBar bar_res;

        public AppViewHolder(View itemView) {
            super(itemView);
            add_card = itemView.findViewById(R.id.rl_add_card);
            app_card = itemView.findViewById(R.id.rl_app_card);

            tv_title = itemView.findViewById(R.id.textView_title);
            iv_icon = itemView.findViewById(R.id.imageView_icon);

            bar_res = itemView.findViewById(R.id.seekBar_res);
            tv_resValue = itemView.findViewById(R.id.textView_res);
        }
    }

    class AddViewHolder extends RecyclerView.ViewHolder {
        public View add_card, app_card;

        public AddViewHolder(View itemView) {
            super(itemView);
            add_card = itemView.findViewById(R.id.rl_add_card);
            app_card = itemView.findViewById(R.id.rl_app_card);

            // The visibility set here is the starting state; binding sets it again each time.
            itemView.findViewById(R.id.rl_add_card).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.rl_app_card).setVisibility(View.GONE);
        }
    }

    /**
     * Package name to resolution percentage as read by the last load; null until a load runs with
     * the service bound, in which case no app counts as changed on save.
     */
    private Map<String, Integer> dssList;

    /**
     * Holds the settings being edited for one app; the setters clamp, so a value from the service
     * or the seek bar is always kept in range.
     */
    static public class TunableAppData extends AppData {
        private int resolutionRatio;
        private int fps;

        public TunableAppData(String pkgName, String name) {
            super(pkgName, name);
        }

        public int getResolutionRatio() {
            return resolutionRatio;
        }

        /**
         * Keeps the percentage in 0..100; 130 becomes 100 and -5 becomes 0.
         */
        public void setResolutionRatio(int resolutionRatio) {
            if (resolutionRatio > 100) {
                resolutionRatio = 100;
            }
            if (resolutionRatio < 0) {
                resolutionRatio = 0;
            }
            this.resolutionRatio = resolutionRatio;
        }

        public int getFps() {
            return fps;
        }

        /**
         * Keeps the frame rate in 15..60; 120 becomes 60 and 0 becomes 15. Until it is called,
         * getFps returns Java's default of 0.
         */
        public void setFps(int fps) {
            if (fps > 60) {
                fps = 60;
            }
            if (fps < 15) {
                fps = 15;
            }
            this.fps = fps;
        }
    }

    /**
     * Column count from Util.getGridColCount, set in onCreateView and read by the span lookup for
     * the header row.
     */
    int spanCount;
    /**
     * Spaces the grid cells so that neighbouring cells each add half a divider, which makes the
     * gap between columns one full divider.
     */
    class GridItemMarginDecoration extends RecyclerView.ItemDecoration {

        private final int halfDivider, verticalMargin;

        /**
         * Constructor for divider, which reads the divider and vertical margin sizes from dimension resources.
         *
         * @param context activity context for obtaining dimension values.
         */
        public GridItemMarginDecoration(Context context) {
            final Resources resources = context.getResources();
            // Use the dimen value below to calculate half divider size
            int divider = resources.getDimensionPixelSize(R.dimen.margin_game_list_divider);
            // Integer division: a divider of 16 px gives 8 px per side and a 16 px gap, while 15
            // px gives 7 px per side and a 14 px gap.
            this.halfDivider = divider / 2;
            this.verticalMargin = resources.getDimensionPixelSize(R.dimen.margin_game_list_vertical);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int pos = parent.getChildAdapterPosition(view);
            GameTunerLog.debug(LOG_TAG, "getItemOffsets: " + pos + ", " + view);
            // The header gets the top margin and no bottom space; every other cell gets a full
            // divider below, equal to the gap between columns when the divider size is even.
            if (pos == 0) {
                outRect.set(halfDivider, verticalMargin, halfDivider, 0);
            } else {
                outRect.set(halfDivider, 0, halfDivider, halfDivider * 2);
            }
        }
    }
}
