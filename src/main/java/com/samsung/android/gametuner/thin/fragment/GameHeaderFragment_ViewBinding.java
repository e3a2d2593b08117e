/*
 * Binds GameHeaderFragment's viewContainer to the view with id container and fails at bind time if
 * that view is absent. unbind nulls the field and clears target, so a second unbind throws.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.samsung.android.gametuner.thin.R;

public class GameHeaderFragment_ViewBinding<T extends GameHeaderFragment> implements Unbinder {
  protected T target;

  public GameHeaderFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.viewContainer = Utils.findRequiredView(source, R.id.container, "field 'viewContainer'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.viewContainer = null;

    this.target = null;
  }
}
