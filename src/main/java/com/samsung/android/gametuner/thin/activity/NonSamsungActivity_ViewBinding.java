/*
 * Looked up by ButterKnife.bind through the activity's class name plus "_ViewBinding". It fills
 * the activity's two TextView fields from the inflated view, and unbind clears them and drops the
 * activity reference.
 */
package com.samsung.android.gametuner.thin.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.samsung.android.gametuner.thin.R;

public class NonSamsungActivity_ViewBinding<T extends NonSamsungActivity> implements Unbinder {
    protected T target;

    public NonSamsungActivity_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or not a TextView; the quoted field
        // name appears in that message.
        target.tv_model = Utils.findRequiredViewAsType(source, R.id.tv_model, "field 'tv_model'", TextView.class);
        target.tv_manufacturer = Utils.findRequiredViewAsType(source, R.id.tv_manufacturer, "field 'tv_manufacturer'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind fails at once, because the target was already cleared the first time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.tv_model = null;
        target.tv_manufacturer = null;

        // Dropping the reference lets the activity be collected after unbinding.
        this.target = null;
    }
}
