/*
 * Composes a text post, or a caption for a photo whose Uri arrives in the arguments, sends it to
 * the timeline and then cross-posts it to each checked social network. onViewCreated prepares a
 * lazy chain that loads the photo off the main thread, scales it and uploads it. doSendMessage
 * subscribes to that chain and creates the photo post from the returned URL, or posts plain text
 * when there is no photo. The sendEnabled flag blocks repeat sends until a failure resets it, and
 * a success closes the screen through onBackPressed. Checking a social box first runs a login for
 * that network, and crossShare later reads the boxes by index, so the checkbox order must match
 * getSocialNetworkByIndex.
 */
package com.brivivel.android.app.fragments;

import amazon.AmazonS3Tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnCheckedChanged;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

public class SendMessageFragment extends BaseAppFragment implements Injectable {

    /**
     * Argument key for the photo Uri; a missing or null value puts the screen in text-post mode.
     */
    private static final String PARAM_PHOTO_URI = "SendMessageFragment.PARAM_PHOTO_URI";

    /**
     * Order matters: index 0, 1 and 2 are mapped to Twitter, Facebook and LinkedIn by
     * getSocialNetworkByIndex and updateSocialCheckboxes.
     */
    @InjectViews({R.id.twitter_checkbox, R.id.facebook_checkbox, R.id.linked_in_checkbox})
    List<CheckBox> mSocialCheckboxes;

    @Inject SocialProvider mSocialProvider;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject ObjectMapper mObjectMapper;
    @Inject FlowUtils mFlowUtils;
    @Inject KeenHelper mKeenHelper;
    @InjectView(R.id.message_edit_text) EditText mEditText;
    @InjectView(R.id.chars_left_text_view) TextView mCharLeftTextView;
    @InjectView(R.id.photo_image_view) ImageView mPhotoImageView;
    @InjectView(R.id.progress_layout) ProgressLayout mProgressLayout;
    /**
     * Set in onViewCreated; getSocialNetworkByIndex reads it, so checkbox handlers and crossShare
     * need the view to have been created first.
     */
    private SocialNetworkManager mSocialNetworkManager;
    /**
     * Read from the arguments in onCreate; null means a text post, non-null means a photo with a
     * caption.
     */
    private Uri photoUri;
    /**
     * Null when there is no photo; a failed photo send replaces it with a fresh upload chain.
     */
    private Observable<String> imageUploadUrlObservable;
    /**
     * Emits the photo scaled to 1024x1024; null when there is no photo. crossShare also reads it
     * to share the image.
     */
    private Observable<Bitmap> imageObservable;
    /**
     * False while a send is in flight. Only error handlers set it back to true, because a success
     * leaves the screen.
     */
    private boolean sendEnabled = true;

    public static SendMessageFragment newInstance(Uri photoUri) {
        Bundle args = new Bundle();
        args.putParcelable(PARAM_PHOTO_URI, photoUri);

        SendMessageFragment fragment = new SendMessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle(Context context) {
        // Depends on photoUri, so onCreate must set photoUri before it calls setupTitle.
        return photoUri != null ? "Add Caption" : "Create Post";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Expects the fragment to come from newInstance, which always attaches the arguments
        // bundle.
        photoUri = getArguments().getParcelable(PARAM_PHOTO_URI);

        getBaseActivity().setupTitle(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_send_message, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Settings may arrive as null and are filtered out; the subscription is released when the
        // view is destroyed.
        unsubscrubeOnDestroyView(mReactiveDataFacade.getSocialSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(RxUtils.notNull)
                .subscribe(this::updateSocialCheckboxes));

        // Must run before any checkbox change or send, since both look networks up through this
        // manager.
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);

        if (photoUri != null) {
            // Picasso's get() blocks, so the load runs on the io scheduler; a load failure reaches
            // subscribers as onError.
            imageObservable = Async.start(this::loadPhotoBitmap, Schedulers.io())
                    .map(bitmap -> {
                        // Always produces exactly 1024x1024 whatever the source ratio, so a
                        // 3000x2000 photo is stretched to a square; false turns off bilinear
                        // filtering.
                        return Bitmap.createScaledBitmap(bitmap, 1024, 1024, false);
                    });
            // cache() makes the upload run at most once per send, and the first subscription is
            // what starts it. A failed send replaces it with a fresh upload.
            imageUploadUrlObservable = imageObservable.flatMap(o -> AmazonS3Tool.uploadPhoto(o))
                    .map(o -> o.toString())
                    .cache();
        }

        if (photoUri == null) {
            mPhotoImageView.setVisibility(View.GONE);
        } else {
            // The preview is cropped to fill the view and skips Picasso's memory cache.
            Picasso.with(getActivity())
                    .load(photoUri)
                    .skipMemoryCache()
                    .centerCrop()
                    .fit()
                    .into(mPhotoImageView);
        }

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Shows 140 minus the current length; a 150-character text shows -10, and nothing
                // here stops sending it.
                mCharLeftTextView.setText(String.valueOf(140 - s.length()));
            }
        });

        // Focuses the message field and asks for the soft keyboard so typing can start at once.
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows a box only when its sharing flag is on; the indices follow the checkbox order.
     */
    private void updateSocialCheckboxes(SocialSettings socialSettings) {
        mSocialCheckboxes.get(0).setVisibility(socialSettings.twitterSharing ? View.VISIBLE : View.GONE);
        mSocialCheckboxes.get(1).setVisibility(socialSettings.facebookSharing ? View.VISIBLE : View.GONE);
        mSocialCheckboxes.get(2).setVisibility(socialSettings.linkedinSharing ? View.VISIBLE : View.GONE);
    }

    /**
     * IOException is wrapped unchecked so the function can throw from inside Async.start.
     */
    private Bitmap loadPhotoBitmap() {
        try {
            return Picasso.with(getActivity()).load(photoUri).skipMemoryCache().get();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            // The send action from the fragment_send_message menu.
            case R.id.send_send_send:
                sendMessage();
                processed = true;
                break;

            default:
                processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    public void sendMessage() {
        // Sending goes through FlowUtils.loginedAction; the returned subscription is released with
        // the view.
        Subscription s = mFlowUtils.loginedAction(this::doSendMessage, getBaseActivity());
        unsubscrubeOnDestroyView(s);
    }

    private void doSendMessage() {
        String message = mEditText.getText().toString();
        boolean messageWithCaption = photoUri != null;

        // Text-only posts must not be blank after trimming, while a photo caption may be empty.
        if (!messageWithCaption && TextUtils.isEmpty(message.trim())) {
            Toast.makeText(getActivity(), "Message is empty", Toast.LENGTH_SHORT).show();

        } else if (sendEnabled) {
            // Cleared before subscribing, so taps while a send is in flight fall through both
            // branches and do nothing.
            sendEnabled = false;
            Toast.makeText(getActivity(), "Sending", Toast.LENGTH_SHORT).show();

            if (!messageWithCaption) {
                // Text path: one timeline post, with results handled on the main thread.
                Subscription subscription = mSocialProvider.timelineCreatePost(message)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                o -> onMessageSent(message, o),
                                this::onSendMessageError
                        );
                unsubscrubeOnDestroyView(subscription);

            } else {
                // Photo path: the cached upload supplies the image URL, which is then passed to
                // the photo-post request.
                Subscription subscription = imageUploadUrlObservable
                        .flatMap(imageUrl -> createPhotoPost(message, imageUrl))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                (o) -> {
                                    // createPhotoPost returns a raw Observable, so its item is
                                    // cast to String[]; the first element goes to analytics.
                                    String[] response = (String[]) o;
                                    mKeenHelper.reportMadePhoto(response[0]);
                                    // The bitmap for cross-sharing comes from blocking on
                                    // imageObservable.
                                    crossShare(imageObservable.toBlocking().single(), message);
                                    Toast.makeText(getActivity(), "Photo sent!", Toast.LENGTH_SHORT).show();
                                    Utils.hideKeyboard(getBaseActivity(), mEditText);
                                    getBaseActivity().onBackPressed();
                                },
                                (o) -> {
                                    final Throwable ex = (Throwable)o;
                                    // Re-enabled so the user can retry after the error.
                                    sendEnabled = true;
                                    // The failed upload is not kept, so the next send uploads
                                    // again.
                                    imageUploadUrlObservable = imageObservable.flatMap(b -> AmazonS3Tool.uploadPhoto(b))
                                            .map(u -> u.toString())
                                            .cache();
                                    // After showing the error, the profile and attendee data are
                                    // refreshed.
                                    Utils.userError(getActivity(), ex, "Can not post photo", "photo send error");
                                    mReactiveDataFacade.updateProfile();
                                    mReactiveDataFacade.updateMyAttendee();
                                }
                        );
                unsubscrubeOnDestroyView(subscription);
            }
        }
    }

    private void onMessageSent(String message, String[] response) {
        // Passing a null bitmap makes every checked network receive a text-only share.
        crossShare(null, message);
        // The first element of the server response is reported as the created post.
        mKeenHelper.reportMadePost(response[0]);
        Toast.makeText(getActivity(), "Message sent!", Toast.LENGTH_SHORT).show();
        InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        getBaseActivity().onBackPressed();
    }

    private void onSendMessageError(Throwable ex) {
        sendEnabled = true;
        Utils.userError(getActivity(), ex, "Can not create post", "photo send error");
        mReactiveDataFacade.updateProfile();
        mReactiveDataFacade.updateMyAttendee();
    }

    /**
     * Raw Observable; the photo path's subscriber expects it to emit a String[].
     */
    private Observable createPhotoPost(String message, String imageUrl) {
        return mSocialProvider.timelineCreatePhoto(message, imageUrl);
    }

    private void crossShare(Bitmap bitmap, String message) {

        // Index i selects the network, so it must line up with getSocialNetworkByIndex.
        for (int i = 0; i < mSocialCheckboxes.size(); i++) {
            CheckBox checkbox = mSocialCheckboxes.get(i);

            if (checkbox.isChecked()) {
                final SocialNetwork socialNetwork = getSocialNetworkByIndex(i);

                // A photo is first written to a temp file, and text shares pass a null file, which
                // createShareObservable treats as text.
                Observable<File> source = bitmap != null
                        ? saveTempFile(bitmap)
                        : Observable.just(null);
                // Each share times out after one minute. Its subscription is not tied to the view,
                // so it keeps running after the screen closes.
                source.flatMap(file -> createShareObservable(socialNetwork, message, file))
                        .timeout(1, TimeUnit.MINUTES)
                        .subscribe(
                                integer -> logShareSuccess(socialNetwork, integer),
                                throwable -> logShareError(socialNetwork, throwable)
                        );
            }
        }
    }

    /**
     * A null file selects a text message; otherwise the file is sent as a photo.
     */
    private static Observable<Integer> createShareObservable(SocialNetwork socialNetwork, String message, File file) {
        return file == null
                ? SocialManagerUtils.sendMessageObservable(socialNetwork, message)
                : SocialManagerUtils.sendPhotoObservable(socialNetwork, message, file);
    }

    private static void logShareSuccess(SocialNetwork socialNetwork, Integer integer) {
        Timber.d("Message send to SN %s", socialNetwork.toString());
    }

    private static void logShareError(SocialNetwork socialNetwork, Throwable throwable) {
        Timber.e(throwable, "Message NOT send to SN %s", socialNetwork.toString());
    }

    @Override protected int getLayoutResource() {
        return R.layout.fragment_send_message;
    }

    @OnCheckedChanged({R.id.twitter_checkbox, R.id.facebook_checkbox, R.id.linked_in_checkbox})
    protected void socialButtonChanged(CheckBox checkBox, boolean isChecked) {

        // Only checking starts a login; unchecking just leaves the box off.
        if (isChecked) {
            final int buttonIndex = mSocialCheckboxes.indexOf(checkBox);
            final SocialNetwork socialNetwork = getSocialNetworkByIndex(buttonIndex);

            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
            // The box is unchecked at once and re-checked only on login success. This nested
            // change arrives with isChecked false, so the if ignores it.
            checkBox.setChecked(false);
            // finallyDo hides the progress overlay whether the login succeeds or fails.
            Subscription subscription = SocialManagerUtils.loginObservable(socialNetwork)
                    .finallyDo(this::hideProgress)
                    .subscribe(
                            integer -> onSocialLoginSuccess(checkBox, socialNetwork, integer),
                            (throwable) -> onSocialLoginError(throwable)
                    );
            unsubscrubeOnDestroyView(subscription);
        }
    }

    private void hideProgress() {
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    }

    private void onSocialLoginSuccess(CheckBox checkBox, SocialNetwork socialNetwork, Integer integer) {
        checkBox.setChecked(true);

        Subscription subscription = SocialManagerUtils.startSNcheckRoutine(getActivity(), socialNetwork,
                mReactiveDataFacade, mSocialProvider, mObjectMapper);
        // Tied to onDestroy instead of the view, so the check routine can outlive the view.
        unsubscrubeOnDestroy(subscription);
    }

    private void onSocialLoginError(Throwable throwable) {
        Toast.makeText(getActivity(), "Can not connect to social network", Toast.LENGTH_SHORT).show();
        Timber.e(throwable, "Can not connect to social network");
    }

    /**
     * Maps checkbox positions 0, 1 and 2 to networks; any other index yields null.
     */
    private SocialNetwork getSocialNetworkByIndex(int buttonIndex) {
        SocialNetwork socialNetwork;

        switch (buttonIndex) {
            case 0:
                socialNetwork = mSocialNetworkManager.getTwitterSocialNetwork();
                break;

            case 1:
                socialNetwork = mSocialNetworkManager.getFacebookSocialNetwork();
                break;

            case 2:
                socialNetwork = mSocialNetworkManager.getLinkedInSocialNetwork();
                break;

            default:
                socialNetwork = null;
        }

        return socialNetwork;
    }

    private Observable<File> saveTempFile(Bitmap bitmap) {
        // Runs on the io scheduler and emits the temp file once it is written.
        return Async.start(() -> {
            try {
                File file = Utils.cretateTmpFile(getActivity());
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                // For PNG, Android ignores the quality value of 80 because the format is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
                bos.close();
                return file;
            } catch (Exception e) {
                // Any failure reaches the subscriber as onError, which crossShare routes to
                // logShareError.
                throw new RuntimeException(e);
            }
        }, Schedulers.io());
    }
}
