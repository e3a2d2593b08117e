/*
 * Builds a screen where the user picks a game, a performance mode and a malfunction kind, then
 * sends that choice as a report through the shared AppListManager. onCreate wires the three
 * spinners to their adapters and finds or creates the confirmation dialog. onResume fills the game
 * spinner from the bound game service and, on a fresh start only, preselects the current mode.
 * sendReport reads the three selections, passes them to reportMalfunction, records two analytics
 * events and shows the dialog, whose confirm button leaves the screen. The mode and malfunction
 * spinners hold plain integers: modes as raw values, malfunctions as MalfunctionType ordinals.
 */
package com.samsung.android.gametuner.thin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.samsung.android.gametuner.thin.AppArrayAdapter;
import com.samsung.android.gametuner.thin.AppEntry;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.AppListManager.MalfunctionType;
import com.samsung.android.gametuner.thin.AppListManager.PerformanceMode;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.fragment.YesNoDialogFragment;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportingActivity extends BaseActivity {
	static final String TAG = ReportingActivity.class.getSimpleName();

	/**
	 * Vertical drop-down offset of the game spinner, read once from its layout when the screen is
	 * created.
	 */
	int dropDownOffset;

	Spinner gameSpinner;
	Spinner modeSpinner;
	Spinner malfunctionSpinner;
	int mode;
	/**
	 * True when the activity is rebuilt from saved state; onResume then leaves the mode spinner's
	 * restored selection alone.
	 */
	boolean hasSavedState = false;

	/**
	 * Opens the reporting screen with a slide-in from the right; a null package name falls back to
	 * this app's own package before it is put under the key PACKAGE_NAME.
	 */
	public static void start(Activity context, String packageName) {
		if (packageName == null)
			packageName = context.getApplicationInfo().packageName;
		Intent intent = new Intent(context, ReportingActivity.class);
		intent.putExtra("PACKAGE_NAME", packageName);
		context.startActivity(intent);
		context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v3_activity_reporting);

		hasSavedState = (savedInstanceState != null);

		// A dialog that is still attached from before a recreation is found by its tag and reused,
		// so a second copy is not created. The callback is set again either way, so the listener
		// always belongs to the current activity instance.
		dialogFragment = (YesNoDialogFragment) getFragmentManager().findFragmentByTag("YesNoDialogFragment");
		if (dialogFragment == null) {
			dialogFragment = YesNoDialogFragment.newInstance(YesNoDialogFragment.DialogType.OK, R.string.msg_report_sent, R.string.action_ok,
					R.string.action_discard_changes);
		}
		dialogFragment.setCallback(dialogListener);

		LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.ll_report_send);
		buttonLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				sendReport();
			}
		});

		malfunctionSpinner = (Spinner) findViewById(R.id.spinner_mft);
		modeSpinner = (Spinner) findViewById(R.id.spinner_mode);
		gameSpinner = (Spinner) findViewById(R.id.spinner_reporting_game);

		dropDownOffset = gameSpinner.getDropDownVerticalOffset();

		// The game adapter starts empty; onResume fills it once the game service is bound.
		GameListAdapter adapter = new GameListAdapter(this, 0);
		gameSpinner.setAdapter(adapter);

		// Each malfunction entry is stored as its enum ordinal; sendReport turns the selected
		// ordinal back into the enum with MalfunctionType.values().
		malfunctionSpinner.setAdapter(new MalfunctionSpinnerAdapter(getApplicationContext(), 0, new Integer[] {
				MalfunctionType.SHUTDOWN.ordinal(), MalfunctionType.LAYOUT_PROBLEM.ordinal(),
				MalfunctionType.SPEED_PROBLEM.ordinal(), MalfunctionType.COLOR_PROBLEM.ordinal(),
				MalfunctionType.BRIGHTNESS_PROBLEM.ordinal() }));
		// Values 0 to 3 sit at the position equal to their value, while 5 and 4 are swapped, so 5
		// is at position 4 and 4 at position 5; onResume relies on this order when it maps a mode
		// to a position.
		modeSpinner.setAdapter(new ModeSpinnerAdapter(getApplicationContext(), 0, new Integer[] { 0, 1, 2, 3, 5, 4 }));
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppListManager gameTuner = AppListManager.getInstance(getApplicationContext());

		// If the service is not bound, nothing is loaded and the game spinner keeps whatever it
		// already held.
		if (gameTuner.isGameServiceBound()) {
			// if restored from savedinstance, there's no need to request mode.
			if (!hasSavedState) {
				mode = gameTuner.getPerformanceMode().ordinal();
				// Smart and Custom swap places in the spinner.
				int spinnerPos = mode;
				if (mode == PerformanceMode.SMART.ordinal()) {
					spinnerPos = mode - 1;
				} else if (mode == PerformanceMode.CUSTOM.ordinal()) {
					spinnerPos = mode + 1;
				}
				modeSpinner.setSelection(spinnerPos);
			}

			GameListAdapter adapter = (GameListAdapter) gameSpinner.getAdapter();
			// Clearing first keeps repeated resumes from adding the same games twice.
			adapter.clear();
			List<AppEntry> list = GssUtil.toAppDataList(this, gameTuner.getGameList());

			// With no games there is nothing to report, so a toast explains this and the screen
			// closes.
			if (list.isEmpty()) {
				GssUtil.showToast(this, getText(R.string.msg_nogames), Toast.LENGTH_LONG);
				finish();
			} else {
				adapter.addAll(list);
				// The null comparator is fine because GameListAdapter.sort ignores its argument
				// and always sorts by label.
				adapter.sort(null);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;
		}
		// Only the action-bar home item is handled here, as a back press; every other item goes to
		// the superclass.
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
		// Plays the slide animations in reverse of start(), so the screen leaves to the right.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

	}

	YesNoDialogFragment dialogFragment = null;

	/**
	 * Only confirm does anything: it leaves the screen after the "report sent" message. Discard
	 * and cancel keep the user on the form.
	 */
	YesNoDialogFragment.ConfirmListener dialogListener = new YesNoDialogFragment.ConfirmListener() {

		@Override
		public void onConfirm() {
			onBackPressed();
		}

		@Override
		public void onDiscard() {

		}

		@Override
		public void onCancel() {

		}
	};

	public void sendReport() {
		GameTunerLog.debug(TAG, "sendReport()");
		AppListManager gameTuner = AppListManager.getInstance(getApplicationContext());

		// The malfunction type is read before the bound check, so the debug lines at the end can
		// log it even when no report is sent.
		MalfunctionType malfunctionType = MalfunctionType.values()[(Integer) malfunctionSpinner.getSelectedItem()];

		if (gameTuner.isGameServiceBound()) {
			String targetPackage = ((AppEntry) gameSpinner.getSelectedItem()).packageName;
			// The mode spinner holds mode values, not positions, so the value reported is the mode
			// itself, for example 5 at position 4.
			int errorMode = (Integer) modeSpinner.getSelectedItem();

			gameTuner.reportMalfunction(targetPackage, malfunctionType, errorMode, "");

			Map<String, String> eventMap = new HashMap<String, String>();

			eventMap.put("packageName", targetPackage);
			eventMap.put("malfunctionType", malfunctionType.toString());
			eventMap.put("modeNumber", modeSpinner.getSelectedItem().toString());
			// The same selection is recorded twice: once through AppListManager under "RPRP" and
			// once through logEvent under "Report_Report", with the package as item_id.
			AppListManager.sendReport("RPRP", eventMap);
			Bundle bundle = new Bundle();
			bundle.putString("item_id", targetPackage);
			bundle.putString("malfunctionType", malfunctionType.toString());
			bundle.putInt("modeNumber", (Integer) modeSpinner.getSelectedItem());
			this.logEvent("Report_Report", bundle);

			// The isAdded check stops a second show of the same fragment when the button is tapped
			// again while the dialog is open.
			if (!dialogFragment.isAdded()) {
				dialogFragment.show(getFragmentManager(), "YesNoDialogFragment");
			}
		}

		GameTunerLog.debug(TAG, "spin_mal_type: " + malfunctionType + ", " + malfunctionSpinner.getSelectedItem());
		GameTunerLog.debug(TAG, "spin_mode: " + modeSpinner.getSelectedItem());
	}

	// -------------------------------------------------------------------------
	// Adapter
	class GameListAdapter extends AppArrayAdapter<AppEntry> {

		public GameListAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public void sort(Comparator<? super AppEntry> comparator) {
			super.sort(new AppEntry.AppLabelComparator());
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {

			View slot = convertView;
			if (slot == null) {
				LayoutInflater layoutInflater = (LayoutInflater) ReportingActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				slot = layoutInflater.inflate(R.layout.v3_listitem_report_app, parent, false);
			}

			AppEntry item = getItem(position);
			ImageView gameIconImageView = (ImageView) slot.findViewById(R.id.imageView_icon);
			TextView gameTitleTextView = (TextView) slot.findViewById(R.id.textView_title);

			// A null icon clears the view's previous image, which a recycled row may still show.
			Drawable iconDrawable = loadIcon(item.packageName);
			gameIconImageView.setImageDrawable(iconDrawable);
			gameTitleTextView.setText(item.label);

			if (gameSpinner.getSelectedItemPosition() == position) {
				gameTitleTextView.setTextColor(getResources().getColorStateList(R.color.v3_clickable_text_primary));
			} else {
				gameTitleTextView.setTextColor(getResources().getColorStateList(R.color.v3_clickable_text_title));
			}

			return slot;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View slot = convertView;
			if (slot == null) {
				LayoutInflater layoutInflater = (LayoutInflater) ReportingActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				slot = layoutInflater.inflate(R.layout.v3_spinner_item_report, parent, false);
			}

			AppEntry item = getItem(position);
			RoundedImageView imageView = (RoundedImageView) slot.findViewById(R.id.imageView_icon);
			TextView textView = (TextView) slot.findViewById(R.id.textView_title);

			Drawable iconDrawable = loadIcon(item.packageName);
			imageView.setImageDrawable(iconDrawable);
			textView.setText(item.label);

			return slot;
		}

	}

	/**
	 * Shows the integer modes from the array built in onCreate as localized mode names.
	 */
	class ModeSpinnerAdapter extends ArrayAdapter<Integer> {

		public ModeSpinnerAdapter(Context context, int textViewResourceId, Integer[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View slot = convertView;
			if (slot == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				slot = layoutInflater.inflate(R.layout.v3_listitem_report_text, parent, false);
			}

			int item = getItem(position);
			TextView textView = (TextView) slot.findViewById(R.id.textView);
			textView.setText(modeLabelRes(item));

			if (modeSpinner.getSelectedItemPosition() == position) {
				textView.setTextColor(getResources().getColorStateList(R.color.v3_clickable_text_primary));
			} else {
				textView.setTextColor(getResources().getColorStateList(R.color.v3_clickable_text_title));
			}

			return slot;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View slot = convertView;
			if (slot == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				slot = layoutInflater.inflate(R.layout.v3_spinner_item_report_text, parent, false);
			}

			int item = getItem(position);
			TextView gameTitleTextView = (TextView) slot.findViewById(R.id.textView);
			gameTitleTextView.setText(modeLabelRes(item));

			return gameTitleTextView;
		}

		/**
		 * Converts a mode value into a string resource; 4 maps to custom and 5 to smart, and any
		 * value outside 0 to 5 falls back to the middle mode's label.
		 */
		int modeLabelRes(int mode) {
			int res = R.string.mode_mid;

			switch (mode) {
			case 0:
				res = R.string.mode_high; // tunermode.high
				break;
			case 1:
				res = R.string.mode_mid; // tunermode.mid
				break;
			case 2:
				res = R.string.mode_low; // tunermode.low
				break;
			case 3:
				res = R.string.mode_ext_low; // tunermode.ext low
				break;
			case 4:
				res = R.string.mode_custom; // tunermode.custom
				break;
			case 5:
				res = R.string.mode_smart; // tunermode.smart
				break;
			}

			return res;
		}

	}

	/**
	 * Shows the malfunction ordinals as localized malfunction names.
	 */
	class MalfunctionSpinnerAdapter extends ArrayAdapter<Integer> {

		public MalfunctionSpinnerAdapter(Context context, int textViewResourceId, Integer[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View slot = convertView;
			if (slot == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				slot = layoutInflater.inflate(R.layout.v3_listitem_report_text, parent, false);
			}

			int item = getItem(position);
			TextView textView = (TextView) slot.findViewById(R.id.textView);
			textView.setText(malfunctionLabelRes(item));

			if (malfunctionSpinner.getSelectedItemPosition() == position) {
				textView.setTextColor(getResources().getColorStateList(R.color.v3_clickable_text_primary));
			} else {
				textView.setTextColor(getResources().getColorStateList(R.color.v3_clickable_text_title));
			}

			return slot;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View slot = convertView;
			if (slot == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				slot = layoutInflater.inflate(R.layout.v3_spinner_item_report_text, parent, false);
			}

			int item = getItem(position);
			TextView textView = (TextView) slot.findViewById(R.id.textView);
			textView.setText(malfunctionLabelRes(item));

			return textView;
		}

		/**
		 * Matches the value against the ordinals that onCreate put in the list; an ordinal outside
		 * those five falls back to the shut-down label.
		 */
		int malfunctionLabelRes(int malfunc) {
			int res = R.string.malfunction_type_shut_down;

			if (malfunc == MalfunctionType.SHUTDOWN.ordinal()) {
				res = R.string.malfunction_type_shut_down;
			} else if (malfunc == MalfunctionType.LAYOUT_PROBLEM.ordinal()) {
				res = R.string.malfunction_type_layout;
			} else if (malfunc == MalfunctionType.SPEED_PROBLEM.ordinal()) {
				res = R.string.malfunction_type_speed;
			} else if (malfunc == MalfunctionType.COLOR_PROBLEM.ordinal()) {
				res = R.string.malfunction_type_color;
			} else if (malfunc == MalfunctionType.BRIGHTNESS_PROBLEM.ordinal()) {
				res = R.string.malfunction_type_brightness;
			}

			return res;
		}

	}
}
