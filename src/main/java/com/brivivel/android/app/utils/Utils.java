/*
 * Static helpers used across screens: null-tolerant evaluation, alerts and error reporting, view
 * visibility, fades and padding, image loading, and choosing a details fragment for a model item.
 * It also converts between the social sign-in library's numeric network ids and the app's own
 * SocialNetwork enum in both directions, and chains account linking with metadata saving. URLs for
 * ticket pages and static maps are built on AppMetadataHelper.serverUrl, so the system property
 * override applies to them too.
 */
package com.brivivel.android.app.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.guide.AboutDetailsFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorDetailsFragment;
import com.brivivel.android.app.fragments.guide.PlaceFragment;
import com.brivivel.android.app.fragments.guide.SessionFragment;
import com.brivivel.android.app.fragments.guide.SpeakerDetailsFragment;
import com.brivivel.android.app.fragments.guide.SponsorDetailsFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.features.items.AboutItem;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import butterknife.ButterKnife;
import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func0;
import timber.log.Timber;

public class Utils {

    /**
     * Social sign-in library network ids.
     */
    public static final int TWITTER_ID = 1;
    public static final int LINKEDIN_ID = 2;
    public static final int GOOGLE_ID = 3;
    public static final int FACEBOOK_ID = 4;

    /**
     * Evaluates func and returns fallback when the result is null or a NullPointerException is
     * thrown anywhere inside. Example: nullSafe(() -> a.b.c, "") gives "" when a or b is null;
     * other exceptions still propagate.
     */
    public static <T> T nullSafe(Func0<T> func, T fallback) {
        try {
            T value = func.call();
            return value != null ? value : fallback;
        } catch (NullPointerException ex) {
            return fallback;
        }
    }

    public static <T> T nullSafe(Func0<T> func) {
        return nullSafe(func, null);
    }

    /**
     * Runs the action and drops a NullPointerException, so any work done before it stays in place.
     */
    public static void nullSafe(Action0 action) {
        try {
            action.call();
        } catch (NullPointerException ignored) {
        }
    }

    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void userError(Context context, Throwable ex, String userMessage, String logMessage) {
        // The error is always logged; the alert is shown only when a context is given.
        Timber.e(ex, logMessage);
        if (context != null) {
            showAlert(context, userMessage);
        }
    }

    /**
     * An empty or null value hides the view with GONE, so the layout gives up its space. A value
     * makes the view visible again, which matters when views are reused.
     */
    public static void setValueOrHide(String value, TextView textView) {
        if (TextUtils.isEmpty(value)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(value);
            textView.setVisibility(View.VISIBLE);
        }
    }

    public static Bundle fromStringPair(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    public static CharSequence getRelativeTimeSpanString(long time) {
        // Relative to the current clock with minute resolution, e.g. "5 minutes ago" for a time
        // five minutes back.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Parses a colour such as "#249CDD"; -1 when there is none or it cannot be parsed.
     */
    public static int getColor(Context context, String color) {
        // Any RuntimeException from parsing, e.g. for an unknown colour name, maps to -1.
        try {
            return Color.parseColor(color);
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    /**
     * Fades {@code in} in and {@code out} out.
     */
    public static void crossfade(View in, View out) {
        crossfade(in, out, null);
    }

    public static void crossfade(View in, View out, AnimatorListenerAdapter listener) {
        // Both fades use the platform's short animation time. in starts fully transparent but
        // visible and fades to 1, while out fades to 0 and is set GONE only when its animation
        // ends.
        int duration = in.getResources().getInteger(android.R.integer.config_shortAnimTime);
        in.setAlpha(0f);
        in.setVisibility(View.VISIBLE);
        // The caller's listener, possibly null, is attached to the fade-in only.
        in.animate().alpha(1f).setDuration(duration).setListener(listener);
        out.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                out.setVisibility(View.GONE);
            }
        });
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies the window token, so any view in the window that holds the
        // keyboard will do.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dipToPixels(Context context, int dip) {
        // The result is truncated toward zero: 10 dp at density 1.5 gives 15 px, and 3 dp at 1.5
        // gives 4 (4.5 truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    public static File cretateTmpFile(Context context) {
        // The external cache is preferred, and the internal cache is used when it is unavailable.
        // Each call creates a new empty file with a unique name, and an I/O failure is rethrown
        // unchecked.
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        try {
            return File.createTempFile("photo", ".jpg", dir);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void setImageViewOverrideColor(ImageView imageView, int color) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Sets a background drawable and keeps the view's padding.
     */
    public static void setupBackgroundResource(View view, int drawableRes) {
        // setBackgroundResource can replace the padding with the drawable's own, so the current
        // padding is read first and restored afterwards.
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(drawableRes);
        view.setPadding(left, top, right, bottom);
    }

    public static void loadAvatarOrDefault(Context context, String url, ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            // Cancelling first stops an earlier load into the same view from later overwriting the
            // default avatar.
            Picasso.with(context).cancelRequest(imageView);
            imageView.setImageResource(R.drawable.no_avatar);
        } else {
            // The default avatar shows while the image loads and when loading fails.
            Picasso.with(context).load(url)
                    .placeholder(R.drawable.no_avatar)
                    .error(R.drawable.no_avatar)
                    .into(imageView);
        }
    }

    public static ButterKnife.Action<View> visibilityAction(final int visibility) {
        // For ButterKnife.apply over a list of views; the index is ignored.
        return (view, index) -> view.setVisibility(visibility);
    }

    /**
     * Marks a fragment as opened from the guide dashboard.
     */
    public static void launchedFromGuide(BaseFragment fragment) {
        // Existing arguments are kept and extended, and a fragment without any gets a new Bundle.
        // This must run before the fragment is added, because setArguments fails on an active
        // fragment.
        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        args.putBoolean(BaseAppFragment.PARAM_IS_LAUNCHED_FROM_GUIDE, true);
        fragment.setArguments(args);
    }

    /**
     * Turns the first occurrence of {@code phrase} in the text view into a link running
     * {@code onClick}.
     */
    public static void clickify(TextView textView, String phrase, final Action0 onClick) {
        CharSequence text = textView.getText();
        // Only the first match is linked, and matching is case-sensitive; when the phrase is
        // absent the text is left unchanged.
        int start = text.toString().indexOf(phrase);
        if (start < 0) {
            return;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClick.call();
            }
        }, start, start + phrase.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Opens the ticket page of an Eventbrite event; the page is served by the app's back end.
     */
    public static void openEventbriteBuyTicketsPage(Context context, String eventbriteEventId) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(AppMetadataHelper.serverUrl(context) + "/eventbrite/" + eventbriteEventId));
        context.startActivity(intent);
    }

    /**
     * Details screen for a guide item, attendee or about page; null for anything else.
     */
    public static BaseAppFragment getItemDetailsFragment(Object item) {
        if (item instanceof Speaker) {
            Speaker speaker = (Speaker) item;
            // The title is the first and last name joined by a space; String.format prints a
            // missing part as "null".
            return SpeakerDetailsFragment.newInstance(speaker.id,
                    String.format("%s %s", speaker.firstName, speaker.lastName));
        } else if (item instanceof Exhibitor) {
            return ExhibitorDetailsFragment.newInstance(((Exhibitor) item).id);
        } else if (item instanceof Sponsor) {
            return SponsorDetailsFragment.newInstance(((Sponsor) item).id);
        } else if (item instanceof Session) {
            return SessionFragment.newInstance(((Session) item).id);
        } else if (item instanceof Place) {
            return PlaceFragment.newInstance(((Place) item).id);
        } else if (item instanceof Attendee) {
            return AttendeeActivityFragment.newInstance(((Attendee) item).id);
        } else if (item instanceof AboutItem) {
            AboutItem about = (AboutItem) item;
            return (BaseAppFragment) AboutDetailsFragment.newInstance(about.title, about.content);
        }
        return null;
    }

    // SOCIAL NETWORKS

    public static com.brivivel.android.app.model.SocialNetwork getBrivivelSocialNetworkById(int id) {
        // Unknown ids map to the app's own brivivel accounts.
        switch (id) {
            case TWITTER_ID:
                return com.brivivel.android.app.model.SocialNetwork.twitter;
            case LINKEDIN_ID:
                return com.brivivel.android.app.model.SocialNetwork.linkedin;
            case GOOGLE_ID:
                return com.brivivel.android.app.model.SocialNetwork.google;
            case FACEBOOK_ID:
                return com.brivivel.android.app.model.SocialNetwork.facebook;
            default:
                return com.brivivel.android.app.model.SocialNetwork.brivivel;
        }
    }

    /**
     * The sign-in library's network for an app network; null for the app's own accounts.
     */
    public static SocialNetwork getSocialNetworkByBrivivelSn(SocialNetworkManager manager,
                                                             com.brivivel.android.app.model.SocialNetwork sn) {
        // Inverse of getBrivivelSocialNetworkById for the four library networks; a null sn throws
        // NullPointerException in the switch.
        switch (sn) {
            case twitter:
                return manager.getSocialNetwork(TWITTER_ID);
            case linkedin:
                return manager.getSocialNetwork(LINKEDIN_ID);
            case google:
                return manager.getSocialNetwork(GOOGLE_ID);
            case facebook:
                return manager.getSocialNetwork(FACEBOOK_ID);
            default:
                return null;
        }
    }

    public static String getSocialNetworkName(String key, Context context) {
        switch (key) {
            case "twitter":
                return "Twitter";
            case "linkedin":
                return "LinkedIn";
            case "google":
                return "Google+";
            case "facebook":
                return "Facebook";
            default:
                // Other keys are capitalised, e.g. "github" gives "Github". An empty key throws
                // StringIndexOutOfBoundsException, and a null key throws NullPointerException at
                // the switch.
                return key.substring(0, 1).toUpperCase(Locale.US) + key.substring(1);
        }
    }

    public static int getSocialNetworkIconResource(String key) {
        switch (key) {
            case "twitter":
                return R.drawable.ic_friending_twitter;
            case "linkedin":
                return R.drawable.ic_profile_linkedin;
            default:
                // Only Twitter and LinkedIn have their own icons; every other key gets the
                // platform share icon.
                return android.R.drawable.ic_menu_share;
        }
    }

    /**
     * Links the network account to the profile, then stores the person's metadata in the profile
     * settings.
     */
    public static Observable<String> profileConnectAndFill(SocialPerson person, SocialNetwork socialNetwork,
                                                           SocialProvider socialProvider, ObjectMapper mapper) {
        // Linking must finish first: the metadata save starts only after profileConnect emits,
        // once per emitted value, and an error in either step ends the stream.
        return socialProvider.profileConnect(getBrivivelSocialNetworkById(socialNetwork.getID()), person.id)
                .flatMap(any -> RxUtils.saveSocialMetadata(person, socialNetwork.getID(), socialProvider, mapper));
    }

    /**
     * Builds the URL of a static map image, served by the app's back end.
     */
    public static class StatiGoogleMapBuilder {

        /**
         * Query parameters accumulate in call order; create writes size and scale first, so every
         * later parameter starts with &.
         */
        private final StringBuilder mQuery = new StringBuilder();

        public static StatiGoogleMapBuilder create(int width, int height, int scale) {
            StatiGoogleMapBuilder builder = new StatiGoogleMapBuilder();
            builder.mQuery.append("size=").append(width).append('x').append(height)
                    .append("&scale=").append(scale);
            return builder;
        }

        public StatiGoogleMapBuilder zoom(int zoom) {
            mQuery.append("&zoom=").append(zoom);
            return this;
        }

        public StatiGoogleMapBuilder center(double lat, double lng) {
            // Doubles use Java's default formatting, e.g. 52.5 and 13.4 give center=52.5,13.4.
            mQuery.append("&center=").append(lat).append(',').append(lng);
            return this;
        }

        public StatiGoogleMapBuilder addMarker(double lat, double lng) {
            // Each call adds another markers parameter, so several markers can be placed.
            mQuery.append("&markers=").append(lat).append(',').append(lng);
            return this;
        }

        public String build() {
            return AppMetadataHelper.serverUrl(null) + "/staticmap?" + mQuery;
        }
    }
}
