/*
 * Shows the installed apps that the game service lists as games, with each app's resolution, fps
 * and brightness settings from AppListManager. The activity only hosts GameListFragment and shows
 * the add action in the menu when the service is connected with API 2.0 or higher. The fragment
 * rebuilds the rows in onResume. It also runs onResume again on service connect or disconnect and
 * on list updates from the service. GameListFragment.API_VERSION, a static written while
 * connected, is read by the adapter's rows, and the adapter keeps its last built instance for the
 * fragment's change observer.
 */
package com.samsung.android.gametuner.thin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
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
import com.samsung.android.gametuner.thin.activity.AddGameActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GameListActivity extends Activity implements AppListManager.Callback {

	private static final String LOG_TAG = "GSS GameListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		GameTunerLog.debug(LOG_TAG, "onCreate()");

		// Lets onServiceConnected refresh the menu once the API version can be read; the matching
		// removal is in onDestroy.
		AppListManager.getInstance(getApplicationContext()).addOnServiceCallback(this);

		// Get ActionBar and configure it, also set title
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeActionContentDescription(R.string.action_navigate_up);
			actionBar.setTitle(getString(R.string.title_custom_mode));
		}

		// Initialize fragment
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// After recreation the framework already holds the fragment under this tag, so it is
		// reused rather than stacking a second instance in the container.
		GameListFragment frag = (GameListFragment) fragmentManager.findFragmentByTag(GameListFragment.TAG);
		if (frag == null) {
			ft.replace(R.id.container, new GameListFragment(), GameListFragment.TAG);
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
		// Plays the reverse of the slide used when this screen opens other activities, so leaving
		// slides back the other way.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_gamelist_page, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		AppListManager alm = AppListManager.getInstance(getApplicationContext());
		// Assumes the first item of menu_gamelist_page is the add action. It is shown only when
		// connected and the version is at least 2.0, so for example 1.1 hides it.
		// onServiceConnected invalidates the menu so this check runs again.
		if (alm.isServiceConnected() && alm.getApiVersion() >= 2.0f) {
			menu.getItem(0).setVisible(true);
		} else {
			menu.getItem(0).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and add are handled here and report true; any other item is left to the superclass.
		boolean isOptionSelected = true;

		if (item.getItemId() == android.R.id.home) {
			finish();

		} else if (item.getItemId() == R.id.action_add) {
			// Show add game list activity
			Intent intent = new Intent(this, AddGameActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			isOptionSelected = super.onOptionsItemSelected(item);
		}

		return isOptionSelected;
	}

	@Override
	protected void onDestroy() {
		AppListManager.getInstance(getApplicationContext()).removeOnServiceCallback(this);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected() {
		invalidateOptionsMenu();
	}

	@Override
	public void onServiceDisconnected() {
	}

	/*
	 * Fragments
	 */
	public static class GameListFragment extends Fragment implements AppListManager.Callback {

		private static final String LOG_TAG = "GSS GameListFragment";

		public static final String TAG = GameListFragment.class.getSimpleName();
		/**
		 * Static and shared with the adapter's getView, which picks the resolution text from it.
		 * It is only written while connected, so after a disconnect it keeps the last version
		 * read.
		 */
		public static float API_VERSION;

		@Override
		public void onServiceDisconnected() {
			// Both service events rebuild through onResume; while disconnected the list comes out
			// empty and the no-games text is shown.
			onResume();
		}

		@Override
		public void onServiceConnected() {
			onResume();
		}

		/**
		 * A count of zero hides the list and shows the no-games text; any positive count does the
		 * reverse.
		 */
		private void showGameListOrText(View rootView, int count) {
			if (count > 0) {
				rootView.findViewById(R.id.textView_nogames).setVisibility(View.GONE);
				rootView.findViewById(R.id.listview_games).setVisibility(View.VISIBLE);
			} else {
				rootView.findViewById(R.id.textView_nogames).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.listview_games).setVisibility(View.GONE);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			GameTunerLog.debug(LOG_TAG, "onCreateView()");
			View rootView = inflater.inflate(R.layout.fragment_gamelist, container, false);
			// Both callbacks are removed again in onDestroy.
			AppListManager.getInstance(getActivity().getApplicationContext()).addOnServiceCallback(this);
			AppListManager.getInstance(getActivity().getApplicationContext()).registerCallback(callback);
			return rootView;
		}

		@Override
		public void onDestroy() {
			GameTunerLog.debug(LOG_TAG, "onDestroy()");
			AppListManager.getInstance(getActivity().getApplicationContext()).removeOnServiceCallback(this);
			AppListManager.getInstance(getActivity().getApplicationContext()).unregisterCallback(callback);
			super.onDestroy();
		}

		/**
		 * Scroll state of the list: captured in onPause, put into the saved bundle, read back in
		 * onViewStateRestored, and applied in onResume after the rows are set so the position
		 * lands on loaded rows.
		 */
		Parcelable state;

		@Override
		public void onPause() {
			GameTunerLog.debug(LOG_TAG, "onPause()");
			View view = getView();
			if (view != null) {
				ListView lv = (ListView) view.findViewById(R.id.listview_games);
				if (lv != null) {
					state = lv.onSaveInstanceState();
				}
			}
			super.onPause();
		}

		@Override
		public void onViewStateRestored(Bundle savedInstanceState) {
			GameTunerLog.debug(LOG_TAG, "onViewStateRestored(): savedInstanceState - "
					+ ((savedInstanceState == null) ? "null" : "not null"));

			// Restore Instance State here
			if (savedInstanceState != null) {
				// If the bundle was saved without the key, state becomes null and no restore is
				// attempted.
				state = savedInstanceState.getParcelable(KEY_LIST_STATE);
			}
			super.onViewStateRestored(savedInstanceState);
		}

		/**
		 * save the current list view state for screen rotation
		 */
		static final String KEY_LIST_STATE = "LIST_STATE";

		@Override
		public void onSaveInstanceState(Bundle outState) {
			GameTunerLog.debug(LOG_TAG, "onSaveInstanceState()");
			super.onSaveInstanceState(outState);

			// Save Instance State here
			if (state != null) {
				outState.putParcelable(KEY_LIST_STATE, state);
			}
		}

		@Override
		public void onResume() {
			GameTunerLog.debug(LOG_TAG, "onResume()");

			final View view = getView();
			// There is no view when this runs before onCreateView or after the view is gone, for
			// example from a service callback; then only the superclass runs.
			if (view == null) {
				super.onResume();
				return;
			}

			// Assemble game data
			List<AppData> data = new ArrayList<AppData>();
			boolean isServiceReady = AppListManager.getInstance(getActivity().getApplicationContext())
					.isServiceConnected();

			if (isServiceReady) {
				// Stored in the static before rows are built, so each row's getView sees the
				// current version.
				API_VERSION = AppListManager.getInstance(getActivity().getApplicationContext()).getApiVersion();

				// Get installed game app list
				List<String> installed_game_apps = AppListManager.getInstance(getActivity().getApplicationContext())
						.getGameAppList();

				// Set data
				final PackageManager pm = getActivity().getPackageManager();
				if (pm != null) {

					List<PackageInfo> packages = pm.getInstalledPackages(0);
					// Only packages that are both installed and in the service's list are kept;
					// names the service lists but that are not installed are dropped. Line breaks
					// in a label become spaces so the title is a single line.
					for (PackageInfo pInfo : packages) {

						if (installed_game_apps.contains(pInfo.packageName)) {
							String appName = pInfo.applicationInfo.loadLabel(pm).toString().replace('\n', ' ');
							Drawable icon = pInfo.applicationInfo.loadIcon(pm);

							data.add(new AppData(pInfo.packageName, appName, icon));
						}
					}

					// Sort by name in ascending order
					Collections.sort(data, new AppData.AppDataComparator(AppData.AppDataComparator.MODE.NAME_ASC));
				}
			}

			ListView lv = (ListView) view.findViewById(R.id.listview_games);

			// Do not recreate the listview. Execute replacing contents only.
			if (lv != null) {
				// Reusing the existing adapter keeps the same ListView. clear and addAll notify
				// observers, so the observer below updates the empty-text switch on each rebuild.
				if (lv.getAdapter() != null) {
					// Set data into list view
					((GameListArrayAdapter) lv.getAdapter()).API_VERSION = API_VERSION;
					((GameListArrayAdapter) lv.getAdapter()).clear();
					((GameListArrayAdapter) lv.getAdapter()).addAll(data);
				} else {
					GameListArrayAdapter aradt = new GameListArrayAdapter(view.getContext(), R.layout.listitem_game,
							data);
					aradt.registerDataSetObserver(new DataSetObserver() {
						@Override
						public void onChanged() {
							GameTunerLog.info(LOG_TAG, "ArrayAdapter onChange()");
							// Counts through getInstance, the most recently constructed adapter,
							// not through aradt.
							showGameListOrText(view, GameListArrayAdapter.getInstance().getCount());
							super.onChanged();
						}
					});
					lv.setAdapter(aradt);
				}
				// restore listview State
				if (state != null) {
					GameTunerLog.debug(LOG_TAG, "trying to restore listview state..");
					lv.onRestoreInstanceState(state);
				}
			}

			// Also needed on the first build, where setting a new adapter does not call the
			// observer's onChanged.
			showGameListOrText(view, data.size());
			super.onResume();
		}

		IGameTunerCallback callback = new IGameTunerCallback.Stub() {

			@Override
			public void onListUpdate() throws RemoteException {
				GameTunerLog.debug(LOG_TAG, "onListUpdate()");
				// A list change from the service arrives on a binder thread. The list is rebuilt on
				// the UI thread through the same path as onResume.
				final Activity activity = getActivity();
				// A detached fragment has no activity to post to, so the update is dropped.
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
	}

	public static class GameListArrayAdapter extends ArrayAdapter<AppData> {

		private final String LOG_TAG = "GSS GameListArrayAdapter";
		/**
		 * Overwritten by every constructor, so getInstance returns the last adapter built, or null
		 * before any.
		 */
		private static GameListArrayAdapter instance;
		private final Context con;
		private float API_VERSION = 1.0f;

		public static GameListArrayAdapter getInstance() {
			return instance;
		}

		public GameListArrayAdapter(final Context context, final int rsid, final List<AppData> data) {
			super(context, rsid, data);
			GameTunerLog.debug(LOG_TAG, "creator()");

			// Set data into list view
			con = context;
			instance = this;
			// API version is read when the adapter is built. The fragment's onResume passes on the
			// version it reads after a later reconnect.
			API_VERSION = AppListManager.getInstance(con.getApplicationContext()).getApiVersion();
		}

		@Override
		public void sort(Comparator<? super AppData> mode) {
			// A null comparator falls back to name ascending instead of being passed to the
			// superclass.
			if (mode == null) {
				super.sort(new AppData.AppDataComparator(AppData.AppDataComparator.MODE.NAME_ASC));
			} else {
				super.sort(mode);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// If our (recycled) view is null
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflate(create) our view
				convertView = inflater.inflate(R.layout.listitem_game, parent, false);
			}
			final AppData data = getItem(position);

			// Uses this adapter's own version field, while the resolution text below uses the
			// fragment's static version.
			if (API_VERSION >= 2.0f) {
				convertView.findViewById(R.id.ll_brightness_area).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.ll_brightness_area).setVisibility(View.GONE);
			}

			// Configure icon first
			ImageView iv = (ImageView) convertView.findViewById(R.id.imageView_icon);
			iv.setImageDrawable(data.icon);

			// Launch app on icon click
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					PackageManager pm = getContext().getPackageManager();
					Intent appIntent = pm.getLaunchIntentForPackage(data.pkgName);
					// Apps without a launch intent do nothing on icon click. A failed start is
					// caught and only printed.
					if (appIntent != null) {
						appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						try {
							getContext().startActivity(appIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			// Set app name
			TextView tv = (TextView) convertView.findViewById(R.id.textView_title);
			tv.setText(data.name);

			// Resolution, FPS AND Brightness get
			AppListManager alm = AppListManager.getInstance(getContext().getApplicationContext());
			int res_ratio = alm.getResolutionRatio(data.pkgName);
			int fps = alm.getFps(data.pkgName);
			int brightness = alm.getBrightness(data.pkgName);

			// Configure texts
			TextView tv_res = (TextView) convertView.findViewById(R.id.tv_res);
			TextView tv_fps = (TextView) convertView.findViewById(R.id.tv_fps);
			TextView tv_b = (TextView) convertView.findViewById(R.id.tv_brightness);

			// From version 1.1 the ratio is shown as a mode name from a string resource; before
			// that it is shown raw, so 75 gives "75 %".
			if (GameListFragment.API_VERSION >= 1.1f) {
				tv_res.setText(Util.stringIdOfResolutionModeName(res_ratio));
			} else {
				tv_res.setText(res_ratio + " %");
			}
			tv_fps.setText(fps + " fps");
			// A negative value means brightness is off. Otherwise the 0 to 255 value becomes an
			// integer percent, so 128 gives 12800 / 255 = 50 % and 255 gives 100 %.
			tv_b.setText((brightness < 0) ? ("Off") : (((int) (brightness * 100 / 0xff) + " %")));

			// Show details activity on text click
			final View v = convertView.findViewById(R.id.rl_listitem_game);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The package and app name are passed under the keys "PACKAGE_NAME" and
					// "APP_NAME".
					Intent intent = new Intent(con, SetOneAppActivity.class);
					intent.putExtra("PACKAGE_NAME", data.pkgName);
					intent.putExtra("APP_NAME", data.name);
					con.startActivity(intent);
					((Activity) getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});

			return convertView;
		}
	}
}
