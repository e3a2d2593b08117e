/*
 * Copies the fragment's four views from the inflated layout into its fields by id, and sets them
 * back to null on unbind. Each lookup is required, so a layout that lacks one of the ids fails at
 * bind time instead of leaving a null field.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.samsung.android.gametuner.thin.R;

public class StoragePermissionCheckFragment_ViewBinding<T extends StoragePermissionCheckFragment> implements Unbinder {
  protected T target;

  public StoragePermissionCheckFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.btn_gos = Utils.findRequiredView(source, R.id.ll_gamemode_permission, "field 'btn_gos'");
    target.btn_tuner = Utils.findRequiredView(source, R.id.ll_gametuner_permission, "field 'btn_tuner'");
    target.tv_gos = Utils.findRequiredViewAsType(source, R.id.tv_gamemode, "field 'tv_gos'", TextView.class);
    target.wholeLayout = Utils.findRequiredView(source, R.id.ll_parent, "field 'wholeLayout'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btn_gos = null;
    target.btn_tuner = null;
    target.tv_gos = null;
    target.wholeLayout = null;

    this.target = null;
  }
}
