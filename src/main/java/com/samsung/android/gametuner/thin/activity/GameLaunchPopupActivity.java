/*
 * Shows a popup dialog over a dimmed window with a grid of installed games; the user can launch
 * one by tapping it, launch a random one, or close the popup. The activity shows the dialog
 * fragment on resume once the game service is bound. On start, the fragment wires its buttons and
 * runs GameListUpdater, which loads games off the main thread, streams each into the grid's
 * adapter, then fills any gaps and sorts by name. Launching, cancelling and dismissing all end
 * with finishAndRemoveTask, so the popup's task does not linger.
 */
package com.samsung.android.gametuner.thin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.AppArrayAdapter;
import com.samsung.android.gametuner.thin.AppData;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameLaunchPopupActivity extends BaseActivity {
    public static final String LOG_TAG = "GSS GameLaunchPopupActivity";
    private GameLaunchDialogFragment dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setWindowDim(getWindow());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppListManager alm = AppListManager.getInstance(getApplicationContext());
        if(alm.isGameServiceBound()) {
            // A new fragment is shown only when this activity has none yet or the previous one is
            // no longer added, so repeated resumes do not stack dialogs.
            if(dialog == null || !dialog.isAdded()) {
                dialog = new GameLaunchDialogFragment();
                dialog.show(getFragmentManager(), GameLaunchDialogFragment.TAG);
            }
        }
    }

    public static class GameLaunchDialogFragment extends DialogFragment {
        private static final String LOG_TAG = "GSS GameLaunchDialogFragment";
        public static final String TAG = "GameLaunchDialogFragment";
        private GridView gridView;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            GameTunerLog.debug(LOG_TAG, "onCreateDialog(): " + this);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogStyle);
            builder.setView(R.layout.dialog_game_launch_popup);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            final Dialog dialog = getDialog();
            final View ll_gameLaunchPopup = dialog.findViewById(R.id.ll_game_launch_popup);
            // Returns true for every event, consuming all touches that reach the popup root; child
            // views such as grid items get their touches first.
            ll_gameLaunchPopup.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        dialog.cancel();  // a touch on the popup background cancels the dialog
                    }
                    return true;
                }
            });

            gridView = (GridView) dialog.findViewById(R.id.gridView);
            final View btn_launchRandomGame = dialog.findViewById(R.id.btn_1);
            final View btn_close = dialog.findViewById(R.id.btn_2);

            // Each onStart runs a new updater, which sets a fresh adapter on the grid.
            GameListUpdater gameListUpdater = new GameListUpdater();
            gameListUpdater.execute();

            final Random random = new Random();
            btn_launchRandomGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Counts only games already in the adapter, so during loading the random pick
                    // is made from what has arrived; with 5 games, nextInt(5) yields an index from
                    // 0 to 4.
                    int gameCount = gridView.getCount();
                    if(gameCount > 0) {
                        int index = random.nextInt(gameCount);
                        AppData appData = (AppData) gridView.getItemAtPosition(index);
                        AppListManager.sendReport("GFRL", null);
                        Util.launchGame(getActivity(), appData.pkgName);
                    } else {
                        Util.showToast(getActivity(), R.string.msg_nogames,
                                Toast.LENGTH_LONG);
                    }

                    // Finishes the task after either the launch or the no-games toast.
                    getActivity().finishAndRemoveTask();
                }
            });

            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // getActivity can be null once the fragment is detached, hence the check here and in
            // onCancel.
            if(getActivity() != null) {
                getActivity().finishAndRemoveTask();
            }
            super.onDismiss(dialog);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if(getActivity() != null) {
                getActivity().finishAndRemoveTask();
            }
            super.onCancel(dialog);
        }

        class GameLaunchPopupAdapter extends AppArrayAdapter<AppData> {

            /**
             * Starts empty; the updater fills it item by item.
             */
            public GameLaunchPopupAdapter(Context context, int resource) {
                super(context, resource);
            }

            public GameLaunchPopupAdapter(Context context, int resource, List<AppData> objects) {
                super(context, resource, objects);
                // The argument is ignored by the override below, so this sorts by name.
                sort(null);
            }

            // always sorts by name, ignoring the given comparator
            @Override
            public void sort(Comparator<? super AppData> comparator) {
                super.sort(new AppData.AppDataComparator(AppData.AppDataComparator.MODE.NAME_ASC));
            }

            @Override
            public void addAll(Collection<? extends AppData> collection) {
                super.addAll(collection);
                sort(null);
            }

            @Override
            public void add(AppData object) {
                // Adds without sorting, so streamed games show in arrival order until the final
                // sort.
                super.add(object);
            }

            /**
             * Linear scan by package name, so the final top-up costs up to n squared comparisons,
             * e.g. 100 games means up to 10,000 checks.
             */
            public boolean hasItem(AppData appData) {
                boolean ret = false;
                for(int i=0; i<getCount(); i++) {
                    AppData item = getItem(i);
                    if(item.pkgName.equals(appData.pkgName)) {
                        ret = true;
                        break;
                    }
                }
                return ret;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.listitem_game_launch_popup, null);
                }

                final AppData item = getItem(position);
                final View rl_game_item = convertView.findViewById(R.id.rl_game_launch_item);
                ImageView iv_icon = (ImageView) convertView.findViewById(R.id.imageView_icon);
                TextView tv_title = (TextView) convertView.findViewById(R.id.textView_title);

                rl_game_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launch(item);
                    }
                });

                iv_icon.setImageDrawable(loadIcon(item.pkgName));
                // The title comes from the package manager label, while the launch report below
                // sends the stored name.
                tv_title.setText(GssUtil.getAppLabel(getContext().getPackageManager(), item.pkgName));

                return convertView;
            }

            public void launch(AppData item) {
                Map<String,String> map = new HashMap<>();
                map.put("packageName", item.pkgName);
                map.put("name", item.name);

                AppListManager.sendReport("GFGL", map);
                Util.launchGame(getActivity(), item.pkgName);
                getActivity().finishAndRemoveTask();
            }
        }

        /**
         * Progress updates and the result run on the main thread, so every adapter change happens
         * there.
         */
        class GameListUpdater extends AsyncTask<Void, AppData, List<AppData>> {
            GameLaunchDialogFragment.GameLaunchPopupAdapter adapter;
            Activity activity;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Captured here on the main thread; the background work uses this reference rather
                // than calling getActivity.
                activity = getActivity();
                adapter = new GameLaunchDialogFragment.GameLaunchPopupAdapter(activity, 0);
                gridView.setAdapter(adapter);
            }

            @Override
            protected List<AppData> doInBackground(Void... arg) {
                List<AppData> list = new ArrayList<AppData>();
                AppListManager alm = AppListManager.getInstance(activity.getApplicationContext());
                for(AppData gameData : Util.fromPackageListToAppDataList(activity,
                        alm.getGameList())) {
                    AppData data = new AppData(gameData.pkgName, gameData.name);
                    // Hands each game to onProgressUpdate for immediate display while also
                    // collecting it for the final pass.
                    publishProgress(data);
                    list.add(data);
                }
                return list;
            }

            @Override
            protected void onProgressUpdate(AppData... values) {
                if(values[0] != null) {
                    adapter.add(values[0]);
                }
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(List<AppData> appDatas) {
                // Adds only games whose package is not yet present, so none appears twice, then
                // sorts once by name.
                for(AppData appData : appDatas) {
                    if(adapter != null && !adapter.hasItem(appData)) {
                        adapter.add(appData);
                    }
                }
                if(adapter != null) {
                    adapter.sort(null);
                }
                super.onPostExecute(appDatas);
            }
        }
    }
}
