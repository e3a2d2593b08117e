/*
 * Shows a checkable list of the apps that AppListManager reports as non-games, so the user can
 * send the checked packages back as unidentified games. onResume rebuilds the list only while the
 * game service is bound, wrapping each AppData in a CheckableAppData whose flag is flipped by a
 * row click. Tapping the layout button runs request_add, which collects the checked package names
 * from the adapter, reports them, asks for a game list sync and shows a dialog whose onYes answer
 * calls onBackPressed. The adapter held by lv is the shared state: if the service was not bound it
 * stays null, and request_add and onSaveInstanceState both treat that as no selection.
 */
package com.samsung.android.gametuner.thin.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.AppData;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.YesNoDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class AddGameActivity extends BaseActivity {
	final String LOG_TAG = "GSS AddGameActivity";
	ListView lv;

	/**
	 * Keeps the checked flag with the item rather than in the recycled row view. Wrappers start
	 * unchecked, and onResume builds new ones on every resume.
	 */
	class CheckableAppData extends AppData {
		private boolean isChecked = false;

		public CheckableAppData(AppData ad) {
			super(ad.pkgName, ad.name, ad.icon);
		}

		public void toggle() {
			this.isChecked = !this.isChecked;
		}

		public boolean isChecked() {
			return isChecked;
		}

	}

	class NonGameAppListAdapter extends ArrayAdapter<CheckableAppData> {
		Context con;

		public NonGameAppListAdapter(Context context, int resource, List<CheckableAppData> objects) {
			super(context, resource, objects);
			this.con = context;
		}

		/**
		 * Walks every adapter position in order and keeps the package names of checked items. For
		 * example, items A, B and C with only B checked give [B.pkgName], and with nothing checked
		 * the list is empty.
		 */
		public ArrayList<String> getCheckedAppList() {
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < this.getCount(); i++) {
				CheckableAppData cad = this.getItem(i);
				if (cad.isChecked()) {
					list.add(cad.pkgName);
				}
			}
			return list;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listitem_no_game, parent, false);
			}

			// Rows are recycled, so the checkbox is reset from the item's own flag on every bind;
			// otherwise a reused row would keep another item's tick.
			final CheckableAppData data = getItem(position);
			final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			ImageView iv_icon = (ImageView) convertView.findViewById(R.id.imageView_icon);
			TextView tv_title = (TextView) convertView.findViewById(R.id.textView_title);

			checkBox.setChecked(data.isChecked());
			iv_icon.setImageDrawable(data.icon);
			tv_title.setText(data.name);

			RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.rl_listitem_no_game);
			// The listener is set again on each bind so it refers to the current position. It
			// toggles the model first and then mirrors the new value onto the checkbox.
			rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getItem(position).toggle();
					checkBox.setChecked(getItem(position).isChecked());
				}
			});

			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_game);
		lv = (ListView) findViewById(R.id.listView_nongame_list);
		// This layout acts as the send button for the checked apps.
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayout);
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				request_add();
			}
		});
	}

	public void request_add() {
		GameTunerLog.debug(LOG_TAG, "request_add()");
		NonGameAppListAdapter adapter = (NonGameAppListAdapter) lv.getAdapter();
		// The adapter is null when onResume found the service unbound, so there is nothing to
		// send.
		if (adapter == null) {
			return;
		}
		List<String> list = adapter.getCheckedAppList();
		// With zero checked apps nothing is reported and no dialog appears.
		if (list.size() >= 1) {
			AppListManager.getInstance(getApplicationContext()).reportUnidentifiedGame(list);
			AppListManager.getInstance(getApplicationContext()).syncGameList();

			for (String str : list) {
				GameTunerLog.debug(LOG_TAG, "checked: " + str);
			}

			YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(YesNoDialogFragment.TYPE.OK,
					R.string.msg_request_sent, R.string.action_ok, R.string.action_discard_changes);

			dialog.setCallback(this.callback);
			dialog.show(getFragmentManager(), "YesNoDialogFragment");
		}
	}

	@Override
	protected void onResume() {
		GameTunerLog.debug(LOG_TAG, "onResume()");
		super.onResume();

		boolean isServiceReady = AppListManager.getInstance(this.getApplicationContext().getApplicationContext())
				.isGameServiceBound();

		if (isServiceReady) {
			// Each resume replaces the adapter with fresh, unchecked wrappers built from the
			// current non-game list.
			List<CheckableAppData> list = new ArrayList<CheckableAppData>();
			for (AppData ad : AppListManager.getInstance(getApplicationContext()).getNonGameAppList()) {
				list.add(new CheckableAppData(ad));
			}
			lv.setAdapter(new NonGameAppListAdapter(this, 0, list));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		GameTunerLog.debug(LOG_TAG, "onSaveInstanceState()");
		NonGameAppListAdapter adapter = (NonGameAppListAdapter) lv.getAdapter();
		ArrayList<String> nongame = adapter == null ? new ArrayList<String>() : adapter.getCheckedAppList();
		outState.putStringArrayList("CHECKED", nongame);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		GameTunerLog.debug(LOG_TAG, "onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
		// Plays the slide animation opposite to the one GameListActivity uses when it opens this
		// screen.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	YesNoDialogFragment.YesNoCallback callback = new YesNoDialogFragment.YesNoCallback() {

		@Override
		public void onYes() {
			onBackPressed();
		}

		@Override
		public void onNo() {
		}

		@Override
		public void onCancel() {
			// do nothing
		}
	};

}
