/*
 * Wires the target's btn_go view and iv_icon image from an inflated layout into its fields, and
 * unbind clears them again. Each binding serves one target, so a second unbind on the same
 * instance throws.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.samsung.android.gametuner.thin.R;

/**
 * Binds btn_go and iv_icon of the target; one instance serves exactly one bind/unbind cycle.
 */
public class GosUpdateFragment_ViewBinding<T extends GosUpdateFragment> implements Unbinder {
  protected T target;

  public GosUpdateFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.btn_go = Utils.findRequiredView(source, R.id.btn_go, "field 'btn_go'");
    target.iv_icon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'iv_icon'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.btn_go = null;
    target.iv_icon = null;

    // Dropping the target is what makes a repeated unbind fail at the null check above.
    this.target = null;
  }
}
