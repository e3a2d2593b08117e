package com.samsung.android.gametuner.thin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView kept on one line: when its text is wider than the view, the text size shrinks until it
 * fits. The listener hears each completed measure, with the final text size in place.
 */
public class SingleLineTextView extends TextView {

    public interface OnMeasureCompleteListener {
        void onMeasureComplete();
    }

    private OnMeasureCompleteListener onMeasureCompleteListener;

    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }

    public void setOnMeasureCompleteListener(OnMeasureCompleteListener listener) {
        onMeasureCompleteListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int available = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        String text = getTransformationMethod() == null ? getText().toString()
                : getTransformationMethod().getTransformation(getText(), this).toString();
        while (available > 0 && getTextSize() > 1f && getPaint().measureText(text) > available) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 1f);
        }
        if (onMeasureCompleteListener != null) {
            onMeasureCompleteListener.onMeasureComplete();
        }
    }
}
