/*
 * Lets the user create or edit a badge with a name, company, position, objective and a round
 * avatar, and sends it through save(). onCreate builds a cached badge stream and an image stream:
 * the badge stream gives the existing badge found by id, or null for a new one, and the image
 * stream is seeded from the badge icon or the passed profile data. onViewCreated fills the text
 * fields from that badge and keeps the avatar in step with the newest image observable. Tapping
 * the avatar asks a child picker fragment for an image, which is then cropped, previewed from its
 * local Uri and uploaded through AmazonS3Tool. save() reads the fields, waits for the current
 * image URL and then creates or updates the badge.
 */
package com.brivivel.android.app.fragments.settings;

import amazon.AmazonS3Tool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.InjectView;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.ImagePickFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import rx.Observable;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.util.async.Async;

import timber.log.Timber;

public class BadgePanelFragment extends BaseAppFragment implements Injectable, ImagePickFragment.ImagePickerReceiver {

    protected static final String BADGE_ID = "badgeId";
    public static final String DATA = "data";
    private static final String IMAGE_PICKER_TAG = "IMAGE_PICKER_TAG";

    @Inject
    HoustonProvider mHoustonProvider;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    SocialProvider mSocialProvider;

    /**
     * Holds local-file previews of a cropped image so the avatar changes at once, before the
     * upload finishes; it starts empty.
     */
    private BehaviorSubject<Observable<String>> previewImageObservables =
            BehaviorSubject.create();

    /**
     * Its latest inner observable yields the image URL that save() will send. It is created in
     * onCreate because its seed depends on the fragment arguments.
     */
    private BehaviorSubject<Observable<String>> imageObservables;

    private Observable<Badge> mBadgeObservable;

    private boolean mIsNewBadge;

    private boolean mIsSingle;

    private SocialNetworkManager mSocialNetworkManager;

    @InjectView(R.id.avatar_image_view)
    ImageView mAvatarImageView;

    @InjectView(R.id.name_edit_text)
    protected EditText mNameEditText;

    @InjectView(R.id.company_edit_text)
    protected EditText mCompanyEditText;

    @InjectView(R.id.position_edit_text)
    protected EditText mPositionEditText;

    @InjectView(R.id.objective_edit_text)
    protected EditText mObjectiveEditText;

    /**
     * Edits an existing badge; onCreate looks it up by this id among the user's badges.
     */
    public static BadgePanelFragment newInstance(String badgeId) {
        BadgePanelFragment badgePanelFragment = new BadgePanelFragment();
        Bundle b = new Bundle();
        b.putString(BADGE_ID, badgeId);
        badgePanelFragment.setArguments(b);
        return badgePanelFragment;
    }

    /**
     * Creates a new badge prefilled from the bundle; no badge id is stored, so the badge stream
     * yields null.
     */
    public static BadgePanelFragment newInstance(final ProfileDataBundle bundle) {
        final BadgePanelFragment badgePanelFragment = new BadgePanelFragment();
        final Bundle b = new Bundle();
        b.putParcelable(DATA, bundle);
        badgePanelFragment.setArguments(b);
        return badgePanelFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);

        // After recreation the fragment manager restores the picker under IMAGE_PICKER_TAG, so
        // adding it again would put a second one under the same tag.
        if (savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .add(new ImagePickFragment(), IMAGE_PICKER_TAG)
                    .commit();
        }

        // Only newInstance(String) sets BADGE_ID, so a fragment built from a ProfileDataBundle is
        // always a new badge. Neither factory sets IS_SINGLE, so getBoolean reads it as false.
        final String badgeId = getArguments().getString(BADGE_ID);
        mIsNewBadge = badgeId == null;
        mIsSingle = getArguments().getBoolean(EventBadgeSettings.IS_SINGLE);

        // The config value itself is never read; the chain only waits for its first emission
        // before choosing the badge. cache() lets the image seed, the field filling and save()
        // share one lookup. If no badge matches the id, first() ends with an error, which the
        // handler in onViewCreated reports before closing the fragment.
        mBadgeObservable = mHoustonProvider.getApplicationConfig()
                .flatMap(config -> {
                    // if we creating new badge then return empty badge
                    return !mIsNewBadge ?
                            // otherwise update my badges and find badge by id
                            mReactiveDataFacade.updateMyBadges()
                                    .first()
                                    .lift(new FlattenOperator<>())
                                    // and filter out only needed badge
                                    .filter(badge -> badge.id.equals(badgeId)) :
                            // empty badge for new badges
                            Observable.just(null);
                })
                .first()
                .cache()
                .observeOn(AndroidSchedulers.mainThread());

        final Observable<String> initialImageUrl = mBadgeObservable
                .map(badge -> {
                    String icon;
                    // && binds tighter than ||, so any existing badge takes the first branch. A
                    // new badge (null) always falls to the bundle, whose iconUrl may be null.
                    if (badge != null && !mIsSingle || !mIsNewBadge) {
                        final Attributes attrs = badge.attrs;
                        icon = attrs.icon;
                    } else {
                        final ProfileDataBundle d =
                                getArguments().getParcelable(DATA);
                        icon = d != null ? d.iconUrl : null;
                    }
                    return icon;
                })
                .filter(url -> !TextUtils.isEmpty(url))
                .singleOrDefault(null);

        imageObservables =
                BehaviorSubject.create(initialImageUrl);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unsubscrubeOnDestroyView(
                mBadgeObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                badge -> {
                                    if (badge != null && !mIsSingle || !mIsNewBadge) {
                                        final Attributes attrs = badge.attrs;
                                        mNameEditText.setText(attrs.name);
                                        mCompanyEditText.setText(attrs.company);
                                        mPositionEditText.setText(attrs.position);
                                        mObjectiveEditText.setText(attrs.objective);
                                    } else {
                                        final ProfileDataBundle d =
                                                getArguments().getParcelable(DATA);
                                        if (d != null) {
                                            mNameEditText.setText(d.name);
                                            mPositionEditText.setText(d.position);
                                            mCompanyEditText.setText(d.company);
                                            // This replaces the seed as the latest image
                                            // observable, so both the avatar and save() use the
                                            // bundle's icon URL.
                                            imageObservables.onNext(Observable.just(d.iconUrl));
                                        }
                                    }
                                },
                                ex -> {
                                    Utils.userError(getActivity(), ex, "Can not load badge now", "badge fetching error");
                                    closeFragment();
                                }
                        )
        );

        // switchMap drops the click subscription for an older profile, so each tap passes the
        // newest profile to the picker.
        unsubscrubeOnDestroyView(mReactiveDataFacade.getProfileUpdates()
                .switchMap(profile ->
                        ViewObservable.clicks(mAvatarImageView, false)
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .map(any -> profile)
                )
                .subscribe(profile -> {
                            getImagePickFragment().requestImage(
                                    profile, mSocialNetworkManager, getActivity());
                        },
                        ex -> {
                            Utils.userError(getActivity(), ex, "Can not fetch profile", "profile loading error");
                        }
                )
        );

        // The newest observable from either subject wins. After a crop, the preview Uri shows
        // first, and then the upload observable takes over and shows the S3 URL when it arrives.
        unsubscrubeOnDestroyView(
                Observable.switchOnNext(imageObservables.mergeWith(previewImageObservables)
                        .map(BadgePanelFragment::ignoreImageError))
                        .map(BadgePanelFragment::emptyToNull)
                        .subscribe(this::showAvatar)
        );
    }

    /**
     * Without this, one failing image observable would end switchOnNext and stop every later
     * avatar update.
     */
    private static Observable<String> ignoreImageError(Observable<String> obs) {
        return obs.onErrorResumeNext(ex -> Observable.empty());
    }

    private static String emptyToNull(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        } else {
            return url;
        }
    }

    /**
     * The current drawable stays as the placeholder while loading, so the old avatar does not
     * flash away. A failed load shows the add-photo drawable.
     */
    private void showAvatar(String url) {
        Timber.d("image upladed and url=%s", url);
        Picasso.with(getActivity())
                .load(url)
                .placeholder(mAvatarImageView.getDrawable())
                .error(R.drawable.badge_settings_add_photo)
                .fit()
                .transform(new RoundedTransformation(getActivity().getResources().getDimensionPixelSize(R.dimen.extra_small_margin) - getActivity().getResources().getDimensionPixelSize(R.dimen.extra_extra_small_margin),
                        getActivity().getResources().getDimensionPixelSize(R.dimen.extra_extra_small_margin)))
                .into(mAvatarImageView);
    }


    private ImagePickFragment getImagePickFragment() {
        return (ImagePickFragment) getChildFragmentManager()
                .findFragmentByTag(IMAGE_PICKER_TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful crop is handled here; the picker fragment gets its own results from
        // the support library.
        if (resultCode == Activity.RESULT_OK && requestCode == Crop.REQUEST_CROP) {
            showAndUploadImage(Crop.getOutput(data));
            Timber.d("image from crop tool received");
        }
    }

    private void showAndUploadImage(Uri imageUri) {
        // The preview goes only to previewImageObservables, so save() never sends the local Uri,
        // only the uploaded URL.
        previewImageObservables.onNext(Observable.just(imageUri.toString()));
        imageObservables.onNext(
                loadImage(imageUri)
                        .flatMap(
                                bitmap -> AmazonS3Tool.uploadPhoto(bitmap)
                        )
                        .map(
                                Object::toString
                        )
                        .observeOn(
                                AndroidSchedulers.mainThread()
                        )
                        .doOnError(ex -> {
                            // On failure the alert is shown and the URL becomes null, so a later
                            // save() sends a null image instead of failing.
                            Utils.showAlert(getActivity(), "Sorry, error happened durin image loading");
                        })
                        .onErrorReturn(ex -> {
                            return null;
                        })
        );
    }

    /**
     * Only the name is required; empty company, position or objective strings are sent as they
     * are.
     */
    protected Observable<String[]> save() {
        final String name = mNameEditText.getText().toString();
        final String company = mCompanyEditText.getText().toString();
        final String position = mPositionEditText.getText().toString();
        final String objective = mObjectiveEditText.getText().toString();

        return (TextUtils.isEmpty(name)) ?
                Observable.<String[]>error(new ExplainedException("Profile is empty")) :
                Observable.switchOnNext(imageObservables).first()
                        // get badge to save or to create and add image to the params
                        .flatMap(imageUrl -> mBadgeObservable.flatMap(badge -> {
                                    // A null badge means this is a new badge, so it is created.
                                    // Otherwise the stored id and rev are sent with the update.
                                    if (badge == null) {
                                        return mSocialProvider.badgeCreate(name, imageUrl, company, position, objective);
                                    } else {
                                        return mSocialProvider.badgeSave(badge.id, badge.rev, name, imageUrl, company, position, objective);
                                    }
                                })
                        );
    }

    private Observable<Bitmap> loadImage(Uri uri) {
        // Async.start begins loading at once on the io scheduler, because Picasso's get() is a
        // blocking call that must not run on the main thread.
        return Async.start(
                () -> {
                    try {
                        Timber.d("loading %s", uri.toString());
                        // Each crop reuses the same cache file Uri, so skipMemoryCache stops a
                        // stale bitmap from an earlier crop coming back. ARGB_4444 takes 2 bytes
                        // per pixel: a 1024×1024 crop is 2 MB instead of 4 MB with ARGB_8888.
                        return Picasso.with(getActivity())
                                .load(uri)
                                .skipMemoryCache()
                                .config(Bitmap.Config.ARGB_4444)
                                .get();
                    } catch (IOException e) {
                        // The lambda cannot throw a checked IOException, so it is wrapped. The
                        // error then reaches doOnError and onErrorReturn in showAndUploadImage.
                        throw new RuntimeException(e);
                    }
                },
                Schedulers.io());
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_badge_settings;
    }

    @Override
    public void onImageReceived(Uri imageUri) {
        // Every crop writes to this one file in the cache directory. An earlier result is deleted
        // first so the new crop replaces it.
        File cropped = new File(getBaseActivity().getCacheDir(), "cropped");

        if (cropped.exists()) {
            cropped.delete();
        }

        // The crop is square and at most 1024×1024 pixels. It starts from the host activity, and
        // its result is checked against Crop.REQUEST_CROP in onActivityResult.
        new Crop(imageUri)
                .output(Uri.fromFile(cropped))
                .withMaxSize(1024, 1024)
                .asSquare()
                .start(getBaseActivity());
    }

    @Override
    public void onImagePickError(Throwable ex) {
        Utils.userError(getActivity(), ex, "Sorry, image processing error", "Image uploading failed");
    }
}
