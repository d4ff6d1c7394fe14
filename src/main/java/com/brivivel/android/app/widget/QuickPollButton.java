/*
 * A checkable text row whose check mark is the platform radio-button drawable, marking an answer
 * as chosen or not. CheckedTextView does not toggle itself on click, so the checked state must be
 * set from outside.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * One answer of a quick poll: its text with a radio mark that shows whether it is chosen.
 */
public class QuickPollButton extends CheckedTextView {

    public QuickPollButton(Context context) {
        this(context, null);
    }

    public QuickPollButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCheckMarkDrawable(android.R.drawable.btn_radio);
    }
}
