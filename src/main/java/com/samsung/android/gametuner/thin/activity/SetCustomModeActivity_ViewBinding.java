/*
 * Looked up by ButterKnife.bind through the activity's class name plus "_ViewBinding". It fills
 * the activity's two button fields from the inflated view, and unbind clears them and drops the
 * activity reference.
 */
package com.samsung.android.gametuner.thin.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.samsung.android.gametuner.thin.R;

public class SetCustomModeActivity_ViewBinding<T extends SetCustomModeActivity> implements Unbinder {
    protected T target;

    public SetCustomModeActivity_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or not a TextView; the quoted field
        // name appears in that message.
        target.btn_yes = Utils.findRequiredViewAsType(source, R.id.btn_yes, "field 'btn_yes'", TextView.class);
        target.btn_no = Utils.findRequiredViewAsType(source, R.id.btn_no, "field 'btn_no'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind fails at once, because the target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.btn_yes = null;
        target.btn_no = null;

        this.target = null;
    }
}
