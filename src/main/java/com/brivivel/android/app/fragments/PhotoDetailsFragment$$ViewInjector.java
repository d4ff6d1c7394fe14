/*
 * Wires the photo details layout into a PhotoDetailsFragment. inject finds each view in the source
 * by resource id, casts it to the field's type and stores it on the target. reset sets the same
 * eight fields back to null, so the fragment keeps no views once they are gone.
 */
package com.brivivel.android.app.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class PhotoDetailsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.brivivel.android.app.fragments.PhotoDetailsFragment target, Object source) {
    View view;
    // Each lookup is required, so a layout without one of these ids fails here, and the label
    // names the field for that failure.
    view = finder.findRequiredView(source, R.id.pager, "field 'mViewPager'");
    target.mViewPager = (android.support.v4.view.ViewPager) view;
    view = finder.findRequiredView(source, R.id.badgeAvatar, "field 'mBadgeAvatarImageView'");
    target.mBadgeAvatarImageView = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.badge_name_text_view, "field 'mBadgeNameTextView'");
    target.mBadgeNameTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.badge_company_text_view, "field 'mBadgeCompanyTextView'");
    target.mBadgeCompanyTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.badge_position_text_view, "field 'mBadgePositionTextView'");
    target.mBadgePositionTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.likeButton, "field 'likeButton'");
    target.likeButton = (android.widget.Button) view;
    view = finder.findRequiredView(source, R.id.replyButton, "field 'replyButton'");
    target.replyButton = (android.widget.Button) view;
    // badgeLayout stays a plain View with no cast, so any view type with this id fits.
    view = finder.findRequiredView(source, R.id.badge_layout, "field 'badgeLayout'");
    target.badgeLayout = view;
  }
  public static void reset(com.brivivel.android.app.fragments.PhotoDetailsFragment target) {
    target.mViewPager = null;
    target.mBadgeAvatarImageView = null;
    target.mBadgeNameTextView = null;
    target.mBadgeCompanyTextView = null;
    target.mBadgePositionTextView = null;
    target.likeButton = null;
    target.replyButton = null;
    target.badgeLayout = null;
  }
}
