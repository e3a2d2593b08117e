/*
 * Binds and clears the five views that AppRatingQuestionFragment reads. The constructor looks each
 * one up by id in the source view and assigns it to the fragment's field; the quoted field name is
 * used in the error when a view is missing or has the wrong type. unbind nulls those fields and
 * drops the target, so it works once and a second call throws IllegalStateException.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.samsung.android.gametuner.thin.R;

public class AppRatingQuestionFragment_ViewBinding<T extends AppRatingQuestionFragment> implements Unbinder {

	protected T target;

	public AppRatingQuestionFragment_ViewBinding(T target, View source) {
		this.target = target;

		target.tv_question = Utils.findRequiredViewAsType(source, R.id.tv_question, "field 'tv_question'", TextView.class);
		target.btn_neg = Utils.findRequiredViewAsType(source, R.id.btn_negative, "field 'btn_neg'", TextView.class);
		target.btn_pos = Utils.findRequiredViewAsType(source, R.id.btn_positive, "field 'btn_pos'", TextView.class);
		target.paper01 = Utils.findRequiredView(source, R.id.iv_paper01, "field 'paper01'");
		target.paper02 = Utils.findRequiredView(source, R.id.iv_paper02, "field 'paper02'");
	}

	@Override
	public void unbind() {
		T target = this.target;
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}

		target.tv_question = null;
		target.btn_neg = null;
		target.btn_pos = null;
		target.paper01 = null;
		target.paper02 = null;

		this.target = null;
	}
}
