/*
 * A row for one social network, inflated into itself, whose network icon and name come once from
 * XML attributes. The account name and the Connect/Disconnect label follow one rule, recomputed in
 * updateLinkedState after every change to the switch's visibility or checked state, so showSwitch
 * and setActive can be called in any order. Clicks on the connect text and changes of the switch
 * go to listeners set from outside.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivel.android.app.R;

/**
 * One linked-network row: the network (android:src icon, android:text name from the layout), the
 * linked account, an on/off switch and a connect/disconnect action.
 */
public class SocialSwitch extends LinearLayout {

    // attribute ids in ascending order, as obtainStyledAttributes needs
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    private final TextView mAccountNameView;
    private final CompoundButton mSwitch;
    private final TextView mConnectView;

    public SocialSwitch(Context context) {
        this(context, null);
    }

    public SocialSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.widget_social_switch, this, true);
        ImageView iconView = (ImageView) findViewById(R.id.social_switch_icon);
        TextView nameView = (TextView) findViewById(R.id.social_switch_name);
        mAccountNameView = (TextView) findViewById(R.id.social_switch_account);
        mSwitch = (CompoundButton) findViewById(R.id.social_switch_toggle);
        mConnectView = (TextView) findViewById(R.id.social_switch_connect);

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        Drawable icon = a.getDrawable(0);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        }
        // Set even when the attribute is missing; a null text shows as empty.
        nameView.setText(a.getText(1));
        a.recycle();
        // Starts with the switch hidden, which also applies the linked rule to the switch's
        // initial checked state.
        showSwitch(false);
    }

    public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        mSwitch.setOnCheckedChangeListener(listener);
    }

    public void showSwitch(boolean show) {
        mSwitch.setVisibility(show ? VISIBLE : GONE);
        updateLinkedState();
    }

    public void setActive(boolean active) {
        // CompoundButton calls the switch listener here when the checked state changes, so a
        // listener set earlier also sees changes made by code.
        mSwitch.setChecked(active);
        updateLinkedState();
    }

    public void setAccountName(String accountName) {
        mAccountNameView.setText(accountName);
    }

    public void setConnectOnClickListener(OnClickListener listener) {
        mConnectView.setOnClickListener(listener);
    }

    /**
     * The row of an unlinked network has its switch hidden and off; any other row is linked, shows
     * the account and offers Disconnect.
     */
    private void updateLinkedState() {
        // Example: setActive(true) while the switch is hidden makes the row linked, and after
        // showSwitch(true) it stays linked even through setActive(false).
        boolean linked = mSwitch.getVisibility() == VISIBLE || mSwitch.isChecked();
        mAccountNameView.setVisibility(linked ? VISIBLE : GONE);
        mConnectView.setText(linked ? "Disconnect" : "Connect");
    }
}
