/*
 * Binds QrCodeActivity's three view fields from a source view and clears them again on unbind. The
 * constructor looks up each view by id through ButterKnife's required lookups, which fail when an
 * id is absent. unbind works once: a second call finds target null and throws
 * IllegalStateException.
 */
package com.samsung.android.gametuner.thin.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.samsung.android.gametuner.thin.R;

public class QrCodeActivity_ViewBinding<T extends QrCodeActivity> implements Unbinder {
  protected T target;

  public QrCodeActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.iv_qr_code = Utils.findRequiredViewAsType(source, R.id.iv_qr_code, "field 'iv_qr_code'", ImageView.class);
    target.iv_market_logo = Utils.findRequiredViewAsType(source, R.id.iv_app_market_logo, "field 'iv_market_logo'", ImageView.class);
    target.btn_share = Utils.findRequiredView(source, R.id.btn_share, "field 'btn_share'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.iv_qr_code = null;
    target.iv_market_logo = null;
    target.btn_share = null;

    this.target = null;
  }
}
