/*
 * A clickable icon-and-label button built from an inflated layout. The constructor inflates the
 * two child views into itself, then applies the src and text attributes from XML once. After that,
 * setText and setImageDrawable change the label and icon, and setBackgroundDrawableColor replaces
 * the background with a newly built rounded shape.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.utils.Utils;

/**
 * A button with an icon and a label on a rounded coloured background. android:src and
 * android:text in a layout give the starting icon and label.
 */
public class BrivivelButton extends LinearLayout {

    // attribute ids in ascending order, as obtainStyledAttributes needs
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    private final ImageView mIconView;
    private final TextView mTextView;

    public BrivivelButton(Context context) {
        this(context, null);
    }

    public BrivivelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Attached to this view, so the icon and label ids are found among its own children
        // straight after.
        LayoutInflater.from(context).inflate(R.layout.widget_brivivel_button, this, true);
        mIconView = (ImageView) findViewById(R.id.brivivel_button_icon);
        mTextView = (TextView) findViewById(R.id.brivivel_button_text);
        setClickable(true);

        // Indices 0 and 1 below follow the order of ATTRS.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        Drawable icon = a.getDrawable(0);
        // With no src, the icon view keeps whatever visibility the layout gave it.
        if (icon != null) {
            setImageDrawable(icon);
        }
        CharSequence text = a.getText(1);
        if (text != null) {
            mTextView.setText(text);
        }
        a.recycle();
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setImageDrawable(Drawable drawable) {
        mIconView.setImageDrawable(drawable);
        // A null drawable hides the icon entirely, so the label is centred on its own.
        mIconView.setVisibility(drawable != null ? VISIBLE : GONE);
    }

    public void setBackgroundDrawableColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        // 4 dp is turned into pixels for this screen's density, so the corners look the same size
        // on every device.
        background.setCornerRadius(Utils.dipToPixels(getContext(), 4));
        setBackgroundDrawable(background);
    }
}
