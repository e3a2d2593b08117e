/*
 * Loads the games known to AppListManager and shows them in a RecyclerView, with a header row that
 * carries the game count and a footer row. Each onResume starts a LoadGamesTask. Its background
 * step builds a label-sorted list of GameItem, but only while the game service is bound. Its
 * post-execute step checks that the activity is still alive and posts a ShowGamesRunnable to the
 * main-thread handler. That runnable updates the header count and currentMode, replaces the
 * adapter's data and hides the spinner. currentMode is the shared state that onBindViewHolder
 * reads to decide whether each row's setting button is active.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.AppEntry;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.BaseAppRecyclerAdapter;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.activity.GameSettingActivity;
import com.samsung.android.gametuner.thin.activity.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainTabGameFragment extends BaseFragment {
    //region Fields
    private static final String TAG = "MainTabGameFragment";
    /**
     * Header and footer view types sit well above the GameItemType ordinals (Game is 0), so
     * getItemViewType can return an ordinal for game rows without clashing with these two values.
     */
    private static final int HEADER = 100;
    private static final int FOOTER = HEADER + 1;

    /**
     * Set by initLayoutIds, which onCreateView calls before any inflation, so these are zero until
     * the first onCreateView.
     */
    private int headerLayoutId;
    private int listHeaderLayoutId;
    private int itemLayoutId;

    /**
     * Bound to the main looper so ShowGamesRunnable touches views on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    View progressBar;
    SharedPreferences sharedPreferences;

    private View headerView;

    /**
     * Created in onCreateView with an empty list; ShowGamesRunnable later fills it in place.
     */
    GameAdapter adapter;

    /**
     * Set from the manager in updateGameCount and cleared by loadGames when the service is
     * unbound; null or any mode other than CUSTOM dims every setting button.
     */
    AppListManager.PerformanceMode currentMode = null;
    boolean connected = false;
    //endregion

    //region Calback
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameTunerLog.debug(TAG, "onCreate()");

        Context context = getActivity();
        if (context != null) {
            sharedPreferences = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // If the connectivity service is unavailable, connected keeps its initial false.
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    connected = true;
                } else {
                    connected = false;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GameTunerLog.debug(TAG, "onCreateView()");
        initLayoutIds();

        // headerLayoutId is the whole fragment layout, holding both the RecyclerView and the
        // progress bar.
        View rootView = inflater.inflate(headerLayoutId, container, false);

        RecyclerView rcv = (RecyclerView) rootView.findViewById(R.id.rc_games);
        progressBar = rootView.findViewById(R.id.progressBar);

        GssUtil.showLoadingAnimation(getContext(), progressBar);
        rcv.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rcv.setLayoutManager(layoutManager);

        // Inflated against the RecyclerView but not attached, so it gets RecyclerView layout
        // params and can be handed to the adapter as row 0; updateGameCount later writes the count
        // into it.
        headerView = inflater.inflate(listHeaderLayoutId, rcv, false);
        // Starting with an empty list gives the RecyclerView a header-and-footer-only adapter
        // until LoadGamesTask delivers games.
        adapter = new GameAdapter(getActivity(), headerView, new ArrayList<GameItem>());

        View footerView = inflater.inflate(R.layout.v3_footer_main_game, rcv, false);
        adapter.setFooterView(footerView);

        rcv.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GameTunerLog.debug(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        GameTunerLog.debug(TAG, "onResume()");

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) activity.setTitleForItem(NavigationDrawerFragment.NavigationItem.MAIN);

        // execute() only queues the task, so the logged time covers starting the load, not the
        // load itself.
        long startTime = new Date().getTime();

        // A new task on every resume means the list and the setting-button state are reloaded each
        // time the fragment returns to the foreground.
        AsyncTask<Void, Void, List<GameItem>> task = new LoadGamesTask(this);

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        task.execute();
        GameTunerLog.debug(TAG, "onResume: " + (new Date().getTime() - startTime));
    }

    @Override
    public void onAttach(Context context) {
        GameTunerLog.debug(TAG, "onAttach()");
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        GameTunerLog.debug(TAG, "onDetach()");
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        GameTunerLog.debug(TAG, "onDestroyView()");
        super.onDestroyView();
        // Removes the header child fragment, if one was added, so it is not left behind when the
        // view is torn down.
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_game_header);

        if (fragment != null) {
            try {
                // commit() throws IllegalStateException once the state has been saved; the
                // exception is caught and only logged, so teardown still completes.
                fm.beginTransaction().remove(fragment).commit();
            } catch (IllegalStateException e) {
                GameTunerLog.debug(TAG, "onDestroyView()-IllegalStateException");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        GameTunerLog.debug(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }
    //endregion

    //region Methods
    private void initLayoutIds() {
        // All three ids point at the mini layouts; itemLayoutId is read later by
        // GameAdapter.onCreateViewHolder.
        headerLayoutId = R.layout.v3_fragment_main_game_mini;
        listHeaderLayoutId = R.layout.v3_header_main_game_mini;
        itemLayoutId = R.layout.v3_listitem_main_game_mini;
    }

    /**
     * Runs on the main thread from ShowGamesRunnable and needs headerView from onCreateView.
     */
    void updateGameCount(AppListManager manager, int gameCount) {
        currentMode = manager.getPerformanceMode();

        TextView tv;
        tv = (TextView) headerView.findViewById(R.id.tv_game_count);
        // Locale.ENGLISH keeps Western digits whatever the device locale: a count of 12 gives "
        // (12)".
        String gc = String.format(Locale.ENGLISH, " (%d)", gameCount);
        tv.setText(gc);

        // Marks position 0, the header row, as changed.
        adapter.refresh();
    }
    //endregion

    //region AsyncTask - LoadGamesTask
    class LoadGamesTask extends AsyncTask<Void, Void, List<GameItem>> {
        /**
         * Kept so the background and post-execute steps reach the fragment's activity, view,
         * handler and adapter.
         */
        final MainTabGameFragment fragment;

        /**
         * Assigned in loadGames and read by ShowGamesRunnable; it is set whenever loadGames
         * returns a non-null list.
         */
        AppListManager gameStore;

        LoadGamesTask(MainTabGameFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected List<GameItem> doInBackground(Void... args) {
            return loadGames();
        }

        @Override
        protected void onPostExecute(List<GameItem> list) {
            showGames(list);
        }

        /**
         * Returns null when the activity is gone or the service is not bound; showGames treats
         * null as "hide the spinner and show nothing new".
         */
        protected List<GameItem> loadGames(Void... args) {
            List<GameItem> result = null;
            Activity activity = fragment.getActivity();
            if (activity != null) {
                this.gameStore = AppListManager.getInstance(activity);
                // Unbound service skips the load entirely, leaving the previously shown games in
                // the adapter.
                if (this.gameStore.isGameServiceBound()) {
                    SharedPreferences sp = activity.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
                    result = new ArrayList<GameItem>();
                    List<AppEntry> providersList = GssUtil.toAppDataList(activity, this.gameStore.getGameList());
                    // Caches the number of games under key_cached_game_count in the same
                    // preferences file the fragment reads.
                    sp.edit().putInt("key_cached_game_count", providersList.size()).apply();
                    for (AppEntry info : providersList) {
                        // Each entry is rebuilt with only its package name and label.
                        result.add(new GameItem(GameItem.GameItemType.Game
                                , new AppEntry(info.packageName, info.label)));
                    }

                    AppEntry.AppLabelComparator labelComparator = new AppEntry.AppLabelComparator();
                    // The label comparator is wrapped so it compares the AppEntry inside each
                    // GameItem.
                    Collections.sort(result, new GameItem.GameItemComparator(labelComparator));
                } else {
                    // Clearing the mode here makes later binds dim the setting buttons.
                    fragment.currentMode = null;
                }
            }
            return result;
        }

        protected void showGames(List<GameItem> list) {
            super.onPostExecute(list);
            Activity activity = fragment.getActivity();
            // Skips all view work if the activity is finishing or destroyed, because the task can
            // outlive the screen.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // If progressBar was never set, it is looked up again from the current view; with
                // no view there is nothing to update, so the method returns.
                if (fragment.progressBar == null) {
                    View v = fragment.getView();
                    if (v == null) {
                        return;
                    }
                    fragment.progressBar = v.findViewById(R.id.progressBar);
                    GssUtil.showLoadingAnimation(activity, fragment.progressBar);
                }
                if (list == null) {
                    GameTunerLog.debug(TAG, "onResume.onPostExecute(): list == null");
                    fragment.progressBar.setVisibility(View.GONE);
                } else {
                    // The list is handed to ShowGamesRunnable through the main handler rather than
                    // applied here.
                    fragment.handler.post(new ShowGamesRunnable(this, list));
                }
            } else {
                GameTunerLog.debug(TAG, "onResume.onPostExecute(): getActivity() == null");
            }
        }

        /**
         * Counts only Game-type items; since Game is the only GameItemType, this equals the list
         * size.
         */
        final int countGames(List<GameItem> list) {
            int count = 0;
            for (GameItem appData : list) {
                if (appData.type == GameItem.GameItemType.Game) {
                    count++;
                }
            }
            return count;
        }
    }
    //endregion

    //region ViewHolders
    class GameViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView iconView;
        public View launchButton;
        public View settingButton;

        public GameViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.textView_title);
            iconView = (ImageView) itemView.findViewById(R.id.imageView_icon);
            launchButton = itemView.findViewById(R.id.btn_launch);
            settingButton = itemView.findViewById(R.id.iv_setting);
        }
    }
    //endregion

    //region GameAdapter
    class GameAdapter extends BaseAppRecyclerAdapter {
        public final String TAG = "GSS " + GameAdapter.class.getSimpleName();

        private final View headerView;
        /**
         * The same list object passed to the constructor; addGames and clearGames mutate it
         * without notifying, so callers must call a notify method afterwards.
         */
        private final List<GameItem> games;
        private View footerView;

        GameAdapter(Context context, View headerView, List<GameItem> list) {
            super(context);
            GameTunerLog.debug(TAG, "V3GameAdapter()");

            this.headerView = headerView;
            games = list;
            footerView = null;
        }

        void setFooterView(View footerView) {
            this.footerView = footerView;
        }

        /**
         * No change notification here; ShowGamesRunnable calls notifyDataSetChanged after
         * clearGames and addGames.
         */
        public void addGames(List<GameItem> list) {
            games.addAll(list);
        }

        public void clearGames() {
            games.clear();
        }

        /**
         * Position 0 is always the header row.
         */
        void refresh() {
            notifyItemChanged(0);
        }

        boolean isHeaderPosition(int position) {
            return position == 0;
        }

        /**
         * The footer index is games.size()+1 whether or not a footer view was set.
         */
        boolean isFooterPosition(int position) {
            return position == games.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {

            // Layout: 0 is the header, 1..n are games (index position-1), and n+1 is the footer;
            // with 3 games, position 2 maps to games.get(1) and position 4 to FOOTER.
            return isHeaderPosition(position)
                    ? HEADER
                    : isFooterPosition(position)
                    ? FOOTER
                    : games.get(position - 1).type.ordinal();
        }

        @Override
        public int getItemCount() {
            // One slot for the header plus one per game, plus one more only when a footer view is
            // set: 3 games with a footer gives 5.
            int count = 1 + games.size();

            if (footerView != null) {
                count++;
            }

            return count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            GameTunerLog.debug(TAG, "onCreateViewHolder()");
            RecyclerView.ViewHolder result;

            // Header and footer wrap the single pre-inflated views from the fragment in the plain
            // FooterViewHolder.
            if (viewType == HEADER) {
                result = new FooterViewHolder(headerView);
            } else if (viewType == FOOTER) {
                result = new FooterViewHolder(footerView);
            } else {
                // Game rows are inflated from the fragment's itemLayoutId, so initLayoutIds must
                // have run first.
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(itemLayoutId, viewGroup, false);
                result = new GameViewHolder(itemView);
            }
            return result;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            GameTunerLog.debug(TAG, "onBindViewHolder(): " + position);

            // Header and footer carry no per-position data, so only game rows are bound.
            if (!isHeaderPosition(position) && !isFooterPosition(position)) {
                GameItem gameItem = games.get(position - 1);
                GameViewHolder viewHolder = (GameViewHolder) holder;
                final AppEntry appEntry = gameItem.gameInfo;
                viewHolder.titleView.setText(appEntry.label);

                // Listeners are replaced on every bind because holders are recycled; each closure
                // captures the appEntry of the position being bound.
                viewHolder.launchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, String> args = new HashMap<String, String>();
                        args.put("packageName", appEntry.packageName);
                        args.put("name", appEntry.label);
                        AppListManager.sendReport("GMGL", args);

                        Bundle logParam = new Bundle();
                        logParam.putString("item_id", appEntry.packageName);
                        logParam.putString("item_name", appEntry.label);
                        MainTabGameFragment.this.logEvent("GameTab_LaunchGame", logParam);

                        GssUtil.launchApp(MainTabGameFragment.this.getActivity(), appEntry.packageName);
                    }
                });

                // The icon tap sends the same GMGL report and launch as the button and differs
                // only in the logged event name.
                viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, String> args = new HashMap<String, String>();
                        args.put("packageName", appEntry.packageName);
                        args.put("name", appEntry.label);
                        AppListManager.sendReport("GMGL", args);

                        Bundle logParam = new Bundle();
                        logParam.putString("item_id", appEntry.packageName);
                        logParam.putString("item_name", appEntry.label);
                        MainTabGameFragment.this.logEvent("GameTab_LaunchGameIcon", logParam);

                        GssUtil.launchApp(MainTabGameFragment.this.getActivity(), appEntry.packageName);
                    }
                });

                // The setting button is active only in CUSTOM mode; otherwise it is drawn at 0.3
                // alpha and a tap only shows a toast.
                if (MainTabGameFragment.this.currentMode != null && MainTabGameFragment.this.currentMode == AppListManager.PerformanceMode.CUSTOM) {
                    viewHolder.settingButton.setAlpha(1f);
                    viewHolder.settingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, String> args = new HashMap<String, String>();
                            args.put("packageName", appEntry.packageName);
                            args.put("name", appEntry.label);
                            AppListManager.sendReport("GMGS", args);

                            Bundle logParam = new Bundle();
                            logParam.putString("item_id", appEntry.packageName);
                            logParam.putString("item_name", appEntry.label);
                            MainTabGameFragment.this.logEvent("GameTab_GameSetting", logParam);

                            // Falls back to id 1 when no custom mode id has been stored.
                            int id = MainTabGameFragment.this.sharedPreferences.getInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);
                            GameSettingActivity.start(MainTabGameFragment.this.getActivity(), appEntry.packageName, id);
                        }
                    });
                } else {
                    viewHolder.settingButton.setAlpha(0.3f);
                    viewHolder.settingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GssUtil.showToast(MainTabGameFragment.this.getActivity(), R.string.text_3dot_button_custom_mode_needed, Toast.LENGTH_LONG);
                        }
                    });
                }

                // The icon comes from loadIcon in BaseAppRecyclerAdapter, keyed by package name.
                viewHolder.iconView.setImageDrawable(loadIcon(appEntry.packageName));
            }
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
    //endregion

    //region GameItem
    static class GameItem {
        enum GameItemType {
            Game
        }

        public GameItemType type;
        public AppEntry gameInfo;

        public GameItem(GameItemType type, AppEntry data) {
            this.type = type;
            this.gameInfo = data;
        }

        /**
         * Raw Comparator used with Collections.sort over GameItem lists; any element that is not a
         * GameItem would fail the cast in compare.
         */
        static class GameItemComparator implements Comparator {
            Comparator<AppEntry> delegate;

            public GameItemComparator(Comparator<AppEntry> arg) {
                delegate = arg;
            }

            public int compareGameItems(GameItem lhs, GameItem rhs) {
                int result;

                result = delegate.compare(lhs.gameInfo, rhs.gameInfo);

                return result;
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                // Casts both arguments and orders them by the delegate's comparison of their
                // AppEntry values.
                return compareGameItems((GameItem) lhs, (GameItem) rhs);
            }
        }
    }
    //endregion

    //region ShowGameRunnable
    class ShowGamesRunnable implements Runnable {
        final LoadGamesTask task;
        final List<GameItem> result;

        ShowGamesRunnable(LoadGamesTask task, List<GameItem> result) {
            this.task = task;
            this.result = result;
        }

        @Override
        public void run() {
            // The count and mode are updated first. The games are then replaced, and the full
            // dataset change is signalled via notifyDataSetChanged() before the spinner is hidden.
            task.fragment.updateGameCount(task.gameStore, task.countGames(result));

            task.fragment.adapter.clearGames();
            task.fragment.adapter.addGames(result);
            task.fragment.adapter.notifyDataSetChanged();

            // showGames has already ensured progressBar is non-null before posting this runnable.
            task.fragment.progressBar.setVisibility(View.GONE);
        }
    }
    //endregion
}
