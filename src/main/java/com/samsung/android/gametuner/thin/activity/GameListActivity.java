/*
 * Hosts a fragment that lists the installed apps the game service reports as games. Each row shows
 * that game's resolution, fps and brightness settings, opens SetOneAppActivity when tapped and
 * launches the game when its icon is tapped. The activity attaches GameListFragment to the
 * container, reusing any instance found by tag, and shows the first menu item only when the
 * service is bound at version 2.0 or higher. It re-checks that condition when onConnected fires.
 * The fragment's onResume rebuilds the rows from the installed packages, fills or creates the
 * GameListArrayAdapter and restores the saved list position, while the service callback re-runs
 * that onResume on the UI thread whenever the list changes. The service version reaches the rows
 * through the static GameListFragment.API_VERSION and through the adapter's own field, and these
 * values decide which row views and which resolution format appear.
 */
package com.samsung.android.gametuner.thin.activity;

import android.support.v7.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlerio.gameservice.IGameTunerCallback;
import com.samsung.android.gametuner.thin.AppData;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.data.Features;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GameListActivity extends BaseActivity {
	static private final String LOG_TAG = "GSS GameListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);
		GameTunerLog.debug(LOG_TAG, "onCreate()");

		// set up action bar
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeActionContentDescription(R.string.action_navigate_up);
			actionBar.setTitle(getString(R.string.title_custom_mode));
		}

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		final GameListFragment frag = (GameListFragment) fragmentManager
				.findFragmentByTag(GameListFragment.TAG);
		// A fragment already registered under the tag, for example after recreation, is put back
		// instead of a new one, so its saved state is kept.
		if (frag == null) {
			ft.replace(R.id.container, new GameListFragment(),
					GameListFragment.TAG);
		} else {
			ft.replace(R.id.container, frag, GameListFragment.TAG);
		}

		ft.commit();

	}

	@Override
	protected void onResume() {
		GameTunerLog.debug(LOG_TAG, "onResume()");
		super.onResume();
	}

	@Override
	public void finish() {
		GameTunerLog.debug(LOG_TAG, "finish()");
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_gamelist_page, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		AppListManager alm = AppListManager.getInstance(this
				.getApplicationContext());
		// The first menu item is hidden when the service is unbound or its version is below 2.0;
		// for example, version 1.1 hides it.
		if (alm.isGameServiceBound() && alm.loadGameServiceVersion() >= 2.0f) {
			menu.getItem(0).setVisible(true);
		} else {
			menu.getItem(0).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onConnected() {
		super.onConnected();
		// Forces onPrepareOptionsMenu to run again so the menu item's visibility reflects the
		// newly bound service.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.action_add) {
			Intent intent = new Intent(this, AddGameActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public static class GameListFragment extends BaseFragment {

		private static final String LOG_TAG = "GSS GameListFragment";

		/**
		 * Static, so it is shared by every fragment instance and read by the adapter's getView for
		 * the resolution format. It stays 0 until an onResume runs while the service is bound.
		 */
		public static float API_VERSION;
		public static final String TAG = GameListFragment.class
				.getSimpleName();
		static final String KEY_LIST_STATE = "LIST_STATE";

		Parcelable state;
		
		/**
		 * The AIDL Stub delivers onListUpdate on a binder thread, so the refresh is posted to the
		 * UI thread because onResume touches views. A null activity means the fragment is detached
		 * and there is nothing to refresh.
		 */
		IGameTunerCallback callback = new IGameTunerCallback.Stub() {

			@Override
			public void onListUpdate() throws RemoteException {
				GameTunerLog.debug(LOG_TAG, "onListUpdate()");
				final Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onResume();
					}
				});
			}
		};

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			GameTunerLog.debug(LOG_TAG, "onCreateView()");

			View rootView = inflater.inflate(R.layout.fragment_gamelist,
					container, false);

			return rootView;
		}

		@Override
		public void onDestroy() {
			GameTunerLog.debug(LOG_TAG, "onDestroy()");
			super.onDestroy();
		}

		@Override
		public void onPause() {
			GameTunerLog.debug(LOG_TAG, "onPause()");
			View view = getView();
			ListView lv;
			if (view != null
					&& (lv = (ListView) view.findViewById(R.id.listview_games)) != null) {
				// Saves the list's scroll position for the next onResume. The callback is
				// unregistered so list updates stop arriving while the fragment is paused.
				state = lv.onSaveInstanceState();
			}
			AppListManager.getInstance(getActivity().getApplicationContext()).unregisterCallback(callback);
			super.onPause();
		}

		@Override
		public void onViewStateRestored(Bundle savedInstanceState) {
			GameTunerLog.debug(LOG_TAG, "onViewStateRestored(): savedInstanceState - "
					+ (savedInstanceState == null ? "null" : "not null"));

			if (savedInstanceState != null) {
				// Picks up the list state written by onSaveInstanceState, so scrolling survives
				// recreation.
				state = savedInstanceState.getParcelable(KEY_LIST_STATE);
			}
			super.onViewStateRestored(savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			GameTunerLog.debug(LOG_TAG, "onSaveInstanceState()");
			super.onSaveInstanceState(outState);
			if (state != null) {
				outState.putParcelable(KEY_LIST_STATE, state);
			}
		}

		@Override
		public void onResume() {
			GameTunerLog.debug(LOG_TAG, "onResume()");
			final View view = getView();
			// Without a view there is no list to fill, so only the base resume runs.
			if (view == null) {
				super.onResume();
				return;
			}

			List<AppData> data = new ArrayList<AppData>();
			boolean isServiceReady = AppListManager.getInstance(
					getActivity().getApplicationContext()).isGameServiceBound();
			if (isServiceReady) {
				API_VERSION = AppListManager.getInstance(
						getActivity().getApplicationContext()).loadGameServiceVersion();
				// This runs on every resume while the service is connected, and onPause unregisters
				// the callback again.
				AppListManager.getInstance(
						getActivity().getApplicationContext()).registerCallback(
						callback);
				List<String> installed_game_apps = AppListManager.getInstance(
						getActivity().getApplicationContext())
						.getGameList();

				// Only installed packages whose names appear in the service's game list become
				// rows. Labels have newlines replaced by spaces, and the rows are sorted by name
				// in ascending order.
				final PackageManager pm = getActivity().getPackageManager();
				if (pm != null) {
					List<PackageInfo> packages = pm.getInstalledPackages(0);
					for (PackageInfo pInfo : packages) {
						if (installed_game_apps.contains(pInfo.packageName)) {
							String appName = pInfo.applicationInfo.loadLabel(pm)
									.toString().replace('\n', ' ');
							Drawable icon = pInfo.applicationInfo.loadIcon(pm);
							data.add(new AppData(pInfo.packageName, appName,
									icon));
						}
					}
					Collections
							.sort(data,
									new AppData.AppDataComparator(
											AppData.AppDataComparator.MODE.NAME_ASC));
				}
			}

			ListView lv = (ListView) view.findViewById(R.id.listview_games);
			if (lv != null) {

				// The existing adapter is reused by passing it the new version and replacing its
				// contents. clear and addAll each notify observers, so the observer below updates
				// the empty-text visibility.
				if (lv.getAdapter() != null) {
					((GameListArrayAdapter) lv.getAdapter()).API_VERSION = API_VERSION;
					((GameListArrayAdapter) lv.getAdapter()).clear();
					((GameListArrayAdapter) lv.getAdapter()).addAll(data);
				} else {
					final GameListArrayAdapter aradt = new GameListArrayAdapter(
							view.getContext(), R.layout.listitem_game, data);
					// The observer reads the count from the static instance, which is the most
					// recently constructed adapter.
					aradt.registerDataSetObserver(new DataSetObserver() {
						@Override
						public void onChanged() {
							GameTunerLog.info(LOG_TAG, "ArrayAdapter onChange()");
							showGameListOrText(view,
									GameListArrayAdapter.getInstance()
											.getCount());
							super.onChanged();
						}
					});
					lv.setAdapter(aradt);
				}
				// The state comes either from the last onPause or from the saved bundle.
				if (state != null) {
					GameTunerLog.debug(LOG_TAG, "trying to restore listview state..");
					lv.onRestoreInstanceState(state);
				}
			}

			// This direct call covers the case of a newly created adapter, where no change
			// notification fires.
			showGameListOrText(view, data.size());
			super.onResume();
		}

		/**
		 * Exactly one of the empty text and the list is visible: a count of 0 shows the text, and
		 * any positive count shows the list.
		 */
		private void showGameListOrText(final View rootView, final int count) {
			if (count > 0) {
				rootView.findViewById(R.id.textView_nogames).setVisibility(
						View.GONE);
				rootView.findViewById(R.id.listview_games).setVisibility(
						View.VISIBLE);
			} else {
				rootView.findViewById(R.id.textView_nogames).setVisibility(
						View.VISIBLE);
				rootView.findViewById(R.id.listview_games).setVisibility(
						View.GONE);
			}
		}
	}

	public static class GameListArrayAdapter extends ArrayAdapter<AppData> {
		private final String LOG_TAG = "GSS GameListArrayAdapter";
		private final Context con;
		/**
		 * This stays 1 when the service is not connected at construction, which hides the
		 * brightness area, until the fragment's next onResume passes on the version it read.
		 */
		private float API_VERSION = 1;

		/**
		 * Set by every constructor, so it always points at the last adapter created.
		 */
		private static GameListArrayAdapter instance;

		public static GameListArrayAdapter getInstance() {
			return instance;
		}

		public GameListArrayAdapter(Context context, int resource,
				List<AppData> data) {
			super(context, resource, data);
			GameTunerLog.debug(LOG_TAG, "creator()");
			con = context;
			instance = this;

			// The version is read only if the service is already bound at construction; otherwise
			// the field keeps its default of 1.
			if (AppListManager.getInstance(con.getApplicationContext())
					.isGameServiceBound()) {
				API_VERSION = AppListManager.getInstance(
						con.getApplicationContext()).loadGameServiceVersion();
			}
		}

		@Override
		public void sort(Comparator<? super AppData> comparator) {
			// A null comparator falls back to sorting by name in ascending order instead of being
			// passed to the base sort.
			if (comparator == null) {
				super.sort(new AppData.AppDataComparator(
						AppData.AppDataComparator.MODE.NAME_ASC));
			} else {
				super.sort(comparator);
			}
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) con
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listitem_game, parent,
						false);
			}

			final AppData data = getItem(position);

			// Recycled rows need the visibility set both ways, because a reused view may have had
			// the area shown or hidden before.
			if (API_VERSION >= 2.0f) {
				convertView.findViewById(R.id.ll_brightness_area)
						.setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.ll_brightness_area)
						.setVisibility(View.GONE);
			}

			ImageView iv = (ImageView) convertView
					.findViewById(R.id.imageView_icon);
			iv.setImageDrawable(data.icon);
			// Tapping the icon launches the game itself. There is no launch intent when the
			// package has no launcher entry, and then nothing happens; any start failure is only
			// printed.
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PackageManager pm = getContext().getPackageManager();

					Intent appIntent = pm.getLaunchIntentForPackage(data.pkgName);
					if (appIntent != null) {
						appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							getContext().startActivity(appIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			TextView tv = (TextView) convertView
					.findViewById(R.id.textView_title);
			tv.setText(data.name);

			AppListManager alm = AppListManager.getInstance(getContext()
					.getApplicationContext());
			int res_ratio = alm.getResolutionRatio(data.pkgName);

			int fps = alm.getFps(data.pkgName);
			int brightness = alm.getBrightness(data.pkgName);
			TextView tv_res = (TextView) convertView.findViewById(R.id.tv_res);
			TextView tv_fps = (TextView) convertView.findViewById(R.id.tv_fps);
			TextView tv_b = (TextView) convertView
					.findViewById(R.id.tv_brightness);

			// The format depends on the fragment's static version, not on this adapter's field. At
			// 1.1 or higher the ratio is mapped to a named mode through Features; below that it is
			// shown raw, so 75 becomes "75 %".
			if (GameListFragment.API_VERSION >= 1.1f) {
				tv_res.setText(Features.RESOLUTION_MODE_NAMES_FOR_PROGRESS[Features.shiftResolutionModeAndProgress(res_ratio)]);
			} else {
				tv_res.setText(res_ratio + " %");
			}

			tv_fps.setText(fps + " fps");
			// Brightness on a 0 to 255 scale becomes a percentage by integer division: 128 gives
			// 12800 / 255 = 50 %, and 255 gives 100 %. A negative value shows "Off".
			tv_b.setText(brightness < 0 ? "Off" : (brightness * 100 / 255)
					+ " %");

			View v = convertView.findViewById(R.id.rl_listitem_game);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the package and display name under the keys PACKAGE_NAME and APP_NAME
					// to the per-app settings screen.
					Intent intent = new Intent(con, SetOneAppActivity.class);
					intent.putExtra("PACKAGE_NAME", data.pkgName);
					intent.putExtra("APP_NAME", data.name);
					con.startActivity(intent);
					((Activity) getContext()).overridePendingTransition(
							R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});

			return convertView;
		}
	}
}
