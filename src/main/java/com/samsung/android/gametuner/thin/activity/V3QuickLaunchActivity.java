/*
 * Shows a grid of installed games that the user can launch with a tap, launch one at random, or
 * leave for the Game Tuner app. Each onResume reads the saved sort type, builds the game list on a
 * background AsyncTask from AppListManager, sorts it by name or by most recent use, and then on
 * the main thread replaces the adapter's contents and hides the progress bar. The adapter owns the
 * single list that both the grid and randomLaunch read, and that list is changed only on the main
 * thread. Each launch action sends a report and logs an event before starting the target app.
 */
package com.samsung.android.gametuner.thin.activity;

import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.AppData;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.BaseAppRecyclerAdapter;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class V3QuickLaunchActivity extends BaseActivity {

	private static final String TAG = "V3QuickLaunchActivity";

	private GameAdapter gameAdapter;
	private View progressBar;
	/**
	 * Bound to the main looper in the constructor, so anything posted here runs on the UI thread
	 * whichever thread posts it.
	 */
	Handler uiHandler;
	/**
	 * 2 sorts by most recent use; any other value sorts by name ascending. The default of 1 is
	 * overwritten from preferences on every onResume.
	 */
	int sortType;

	public V3QuickLaunchActivity() {
		uiHandler = new Handler(Looper.getMainLooper());
		sortType = 1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameTunerLog.debug(TAG, "onCreate()");
		setContentView(R.layout.v3_activity_quick_launch);

		View btn_close = findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishAndRemoveTask();
			}
		});
		View btn_random_launch = findViewById(R.id.btn_random_launch);
		btn_random_launch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				randomLaunch();
			}
		});
		View btn_game_tuner = findViewById(R.id.btn_game_tuner);
		btn_game_tuner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchGameTuner();
			}
		});

		RecyclerView game_list = (RecyclerView)findViewById(R.id.rv_games);
		// Adds horizontal spacing between columns only; rows get no vertical offset.
		game_list.addItemDecoration(new GridSpacingDecoration(this));
		game_list.setHasFixedSize(true);

		progressBar = findViewById(R.id.progressBar);
		GssUtil.showLoadingAnimation(this, progressBar);

		int columns = getResources().getInteger(R.integer.int_quick_launch_grid_col_count);
		final GridLayoutManager grid_layout_manager = new GridLayoutManager(this, columns);
		// Every item takes one span, so each row holds exactly the configured column count, which
		// GridSpacingDecoration also relies on to find an item's column.
		grid_layout_manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return 1;
			}
		});
		game_list.setLayoutManager(grid_layout_manager);

		// Starts empty; the task started in onResume fills it.
		gameAdapter = new GameAdapter(this, new ArrayList<GameItem>());
		game_list.setAdapter(gameAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GameTunerLog.debug(TAG, "onResume()");
		// Re-read on each resume so a sort order changed elsewhere applies when the user comes
		// back to this screen.
		sortType = getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).getInt("sp_key_sort_type", 1);

		AsyncTask<Void, Void, List<GameItem>> task = new AsyncTask<Void, Void, List<GameItem>>() {
			AppListManager modeManager;

			@Override
			protected void onPostExecute(List<GameItem> list) {
				showGames(list);
			}

			@Override
			protected List<GameItem> doInBackground(Void... params) {
				return loadGames(params);
			}

			// Runs on a background thread. It returns null, not an empty list, when the game service is
			// not ready, and the grid then keeps its previous contents.
			protected List<GameItem> loadGames(Void... params) {
				V3QuickLaunchActivity activity = V3QuickLaunchActivity.this;
				modeManager = AppListManager.getInstance(activity);

				// Games
				List<GameItem> gameItems;
				if (modeManager.isGameServiceBound()) {
					gameItems = new ArrayList<>();
					List<AppData> games = Util.fromPackageListToAppDataList(activity, modeManager.getGameList());
					for (AppData game : games) {
						gameItems.add(new GameItem(game.pkgName, game.name, GameItem.ItemType.Game));
					}
					sortGames(gameItems);
				} else {
					gameItems = null;
				}
				return gameItems;
			}

			protected void showGames(final List<GameItem> list) {
				// showGames is called from the overridden onPostExecute, so it calls the base
				// implementation itself.
				super.onPostExecute(list);
				Activity activity = V3QuickLaunchActivity.this;
				// The task can complete after the user has closed the screen; touching views or
				// the adapter then is skipped.
				if (activity.isFinishing() || activity.isDestroyed()) {
					GameTunerLog.debug(TAG, "onResume.onPostExecute(): getActivity() == null");
					return;
				}
				if (progressBar == null) {
					progressBar = activity.findViewById(R.id.progressBar);
					GssUtil.showLoadingAnimation(getApplicationContext(), progressBar);
				}
				// The spinner is hidden even when the list is null, so a service that is not ready
				// leaves an empty or stale grid without a spinner.
				progressBar.setVisibility(View.GONE);
				if (list == null) {
					GameTunerLog.debug(TAG, "onResume.onPostExecute(): list == null");
				} else {
					// The adapter's list is cleared and refilled in place rather than replaced, so
					// the reference held by GameAdapter and returned by getGames stays valid.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							gameAdapter.clear();
							gameAdapter.addGames(list);
							gameAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		};

		// On the first resume the spinner is already visible from onCreate; on later resumes it is
		// shown again until showGames hides it.
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		task.execute();
	}

	/**
	 * Called from loadGames on the background thread and sorts the list in place, reading sortType
	 * as set by the latest onResume.
	 */
	private void sortGames(List<GameItem> list) {
		Comparator<AppData> c;
		if (sortType == 2) {
			UsageStatsManager usage_stats_manager = (UsageStatsManager)getSystemService(Context.USAGE_STATS_SERVICE);
			// Daily buckets from time 0 to now. A package can appear in several buckets, and the
			// latest last-used time is kept.
			List<UsageStats> stats = usage_stats_manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, new Date().getTime());
			HashMap<String, Long> usage_map = new HashMap<>();
			for (UsageStats stat : stats) {
				String package_name = stat.getPackageName();
				Long previous = usage_map.get(package_name);
				// Only positive last-used times are stored, so packages with no recorded use are
				// absent from the map and left to AppRecentUsageComparator to place.
				if (stat.getLastTimeUsed() > 0 && (previous == null || previous < stat.getLastTimeUsed())) {
					usage_map.put(package_name, stat.getLastTimeUsed());
				}
				GameTunerLog.debug(TAG, "UsageStats: (" + package_name + ", " + stat.getLastTimeUsed() + ")");
			}
			c = new AppData.AppRecentUsageComparator(usage_map);
		} else {
			c = new AppData.AppDataComparator(AppData.AppDataComparator.MODE.NAME_ASC);
		}
		Collections.sort(list, c);
	}

	/**
	 * Splits one divider width between neighbouring cells so that every inner gap is the full
	 * divider and the outer edges get none. With a divider of 30 px and 3 columns: column 0 gets
	 * left 0, right 20; column 1 gets 10 and 10; column 2 gets 20 and 0, so each adjacent pair
	 * adds up to 30. Integer division can shave a pixel when the divider is not a multiple of the
	 * column count.
	 */
	class GridSpacingDecoration extends RecyclerView.ItemDecoration {
		private final int col_divider;
		private final int col_line_count;

		GridSpacingDecoration(Context context) {
			col_divider = context.getResources().getDimensionPixelSize(R.dimen.margin_quick_launch_divider);
			col_line_count = context.getResources().getInteger(R.integer.int_quick_launch_grid_col_count);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int pos = parent.getChildAdapterPosition(view);
			GameTunerLog.debug(TAG, "getItemOffsets: " + pos + ", " + view);

			int col = pos % col_line_count;
			outRect.set(col_divider * col / col_line_count, 0, col_divider * (col_line_count - col - 1) / col_line_count, 0);
		}
	}

	/**
	 * With no games a toast is shown instead; in both cases the screen then closes and leaves
	 * recents.
	 */
	public void randomLaunch() {
		GameTunerLog.debug(TAG, "randomLaunch()");
		if (gameAdapter == null || gameAdapter.getItemCount() == 0) {
			GssUtil.showToast(this, R.string.msg_nogames, 1);
		} else {
			List<GameItem> games = gameAdapter.getGames();
			Random r = new Random();
			GameItem gameItem = null;
			// Redraws until it finds a Game item. ItemType has only the Game value, so the first
			// draw always ends the loop, and the empty case is ruled out above.
			while (true) {
				gameItem = games.get(r.nextInt(games.size()));
				if (gameItem.type == GameItem.ItemType.Game) {
					break;
				}
			}

			AppListManager.sendReport("QLRL", null);
			logEvent("QuickLaunch_RandomLaunch", null);
			GssUtil.launchApp(this, gameItem.pkgName);
		}
		finishAndRemoveTask();
	}

	/**
	 * Opens the launcher activity of this app's own package. If the package manager or launch
	 * intent is missing it only logs and returns, and the quick launch screen stays open.
	 */
	public void launchGameTuner() {
		GameTunerLog.debug(TAG, "launchGameTuner()");
		PackageManager pm = getPackageManager();
		if (pm == null) {
			GameTunerLog.error(TAG, "launchGameTuner(): packageManager null");
			return;
		}
		Intent appIntent = pm.getLaunchIntentForPackage("com.samsung.android.gametuner.thin");
		if (appIntent == null) {
			GameTunerLog.error(TAG, "launchGameTuner(): appIntent null");
			return;
		}
		// CLEAR_TASK clears the task the app is started into before the launcher activity opens.
		appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		AppListManager.sendReport("QLTN", null);
		logEvent("QuickLaunch_GameTuner", null);
		startActivity(appIntent);
		finish();
	}



	/**
	 * An AppData with an item type; the type's ordinal doubles as the RecyclerView view type.
	 */
	static class GameItem extends AppData {
		enum ItemType {
			Game;
		}

		public ItemType type;

		GameItem(String packageName, String appName, ItemType type) {
			super(packageName, appName);
			this.type = type;
		}
	}

	/**
	 * Displays the list passed to its constructor; getGames, addGames and clear all work on that
	 * same list object.
	 */
	class GameAdapter extends BaseAppRecyclerAdapter {
		public final String TAG = GameAdapter.class.getSimpleName();

		private final List<GameItem> games;

		public GameAdapter(Context context, List<GameItem> list) {
			super(context);
			GameTunerLog.debug(TAG, "V3GameAdapter()");
			games = list;
		}

		public List<GameItem> getGames() {
			return games;
		}

		public void addGames(List<GameItem> list) {
			games.addAll(list);
		}

		public void clear() {
			games.clear();
		}

		@Override
		public int getItemCount() {
			return games.size();
		}

		@Override
		public int getItemViewType(int position) {
			// onCreateViewHolder ignores this value and always inflates the one item layout.
			return games.get(position).type.ordinal();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			GameTunerLog.debug(TAG, "onCreateViewHolder()");
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v3_listitem_quick_launch, parent, false);
			return new GameViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			GameTunerLog.debug(TAG, "onBindViewHolder(): " + position);
			// A new click listener is set on every bind because holders are reused for different
			// positions, and each listener captures the item at bind time.
			final GameItem item = games.get(position);
			final GameViewHolder gameHolder = (GameViewHolder)holder;
			gameHolder.titleView.setText(item.name);
			gameHolder.gameLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, String> map = new HashMap<>();
					map.put("packageName", item.pkgName);
					map.put("name", item.name);
					AppListManager.sendReport("QLGL", map);

					Bundle bundle = new Bundle();
					bundle.putString("item_id", item.pkgName);
					bundle.putString("item_name", item.name);
					V3QuickLaunchActivity.this.logEvent("QuickLaunch_Game", bundle);

					GssUtil.launchApp(V3QuickLaunchActivity.this, item.pkgName);
				}
			});
			// The icon comes from loadIcon in BaseAppRecyclerAdapter, looked up by package name.
			gameHolder.iconView.setImageDrawable(loadIcon(item.pkgName));
		}
	}

	/**
	 * Looks up the title, icon and clickable container views once per inflated item.
	 */
	class GameViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;
		public ImageView iconView;
		public View gameLayout;

		public GameViewHolder(View view) {
			super(view);
			titleView = (TextView)view.findViewById(R.id.textView_title);
			iconView = (ImageView)view.findViewById(R.id.imageView_icon);
			gameLayout = view.findViewById(R.id.ll_game);
		}
	}
}
