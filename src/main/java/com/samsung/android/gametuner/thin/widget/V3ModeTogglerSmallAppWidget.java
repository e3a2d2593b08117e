/*
 * Serves the small widget by setting isSmallWidget before delegating, so the parent uses the small
 * layout, small list service and small component.
 */
package com.samsung.android.gametuner.thin.widget;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.gametuner.thin.GameTunerLog;

public class V3ModeTogglerSmallAppWidget extends V3ModeTogglerAppWidget {
	@Override
	public void onReceive(Context context, Intent intent) {
		GameTunerLog.debug("V3ModeTogglerSmallAppWidget", "onReceive(): " + intent.getAction());
		super.isSmallWidget = true;
		super.onReceive(context, intent);
	}
}
