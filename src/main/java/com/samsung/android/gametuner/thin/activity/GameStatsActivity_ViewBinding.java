/*
 * Binds GameStatsActivity's annotated view fields. The constructor finds each view by id under
 * source and assigns it to the target's field; these required lookups fail if a view is absent or
 * has the wrong type. unbind() sets every field back to null, releases the target, and refuses a
 * second call.
 */
package com.samsung.android.gametuner.thin.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.samsung.android.gametuner.thin.R;

public class GameStatsActivity_ViewBinding<T extends GameStatsActivity> implements Unbinder {
	protected T target;

	public GameStatsActivity_ViewBinding(T target, View source) {
		this.target = target;

		target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_app_name, "field 'tv_title'", TextView.class);
		target.tv_storage = Utils.findRequiredViewAsType(source, R.id.tv_storage_usage, "field 'tv_storage'", TextView.class);
		target.tv_time = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tv_time'", TextView.class);
		target.tv_battery = Utils.findRequiredViewAsType(source, R.id.tv_battery_usage, "field 'tv_battery'", TextView.class);
		target.btn_launch = Utils.findRequiredView(source, R.id.btn_launch, "field 'btn_launch'");
		target.btn_uninstall = Utils.findRequiredView(source, R.id.btn_uninstall, "field 'btn_uninstall'");
		target.iv_icon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'iv_icon'", ImageView.class);
		// progressBar is bound as a plain View, matching its field type.
		target.progressBar = Utils.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
	}

	@Override
	public void unbind() {
		T target = this.target;
		// A null target means unbind already ran, so a repeated call throws instead of silently
		// doing nothing.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.tv_title = null;
		target.tv_storage = null;
		target.tv_time = null;
		target.tv_battery = null;
		target.btn_launch = null;
		target.btn_uninstall = null;
		target.iv_icon = null;
        target.progressBar = null;

		this.target = null;
	}
}
