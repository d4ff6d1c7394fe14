/*
 * Lets the user pick an image from the camera, a gallery app or a social network avatar, and
 * reports the result to the parent fragment, which must implement ImagePickerReceiver.
 * requestImage shows a dialog of sources. Camera and gallery go through startActivityForResult and
 * return in onActivityResult. A social source logs in, fetches the person and maps the avatar URL
 * to a Uri through an Rx chain. The camera output path is the only picking state kept across
 * recreation.
 */
package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class ImagePickFragment extends Fragment {

    /**
     * onActivityResult compares this value against the low seven bits of the returned request
     * code.
     */
    public static final int IMAGE_PICK_REQUEST = 3;
    public static final String PHOTO_PATH = "photo_path";

    public interface ImagePickerReceiver {
        void onImagePickError(Throwable e);

        void onImageReceived(Uri uri);
    }

    /**
     * Set when Camera is chosen and cleared for Gallery or a canceled result. When it is non-null,
     * onActivityResult uses this file instead of the returned intent data.
     */
    private String mPhotoPath;
    // A social network pick in flight, dropped when this fragment is destroyed.
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a camera result still finds its file if the fragment is recreated while the
        // camera app is in front.
        outState.putString(PHOTO_PATH, mPhotoPath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString(PHOTO_PATH, null);
        }
    }

    @Override
    public void onDestroy() {
        mSubscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * Without a profile and a manager, only Camera and Gallery are offered.
     */
    public void requestImage(Context context) {
        requestImage(null, null, context);
    }

    public void requestImage(Profile profile, SocialNetworkManager socialNetworkManager, Context context) {
        selectImage(context, profile, socialNetworkManager);
    }

    /**
     * Delivers the social avatar Uri, or its failure, to the receiver on the main thread.
     */
    private Observer<Uri> uriObserver = new Observer<Uri>() {
        @Override public void onCompleted() { }

        @Override public void onError(Throwable e) {
            getReceiver().onImagePickError(e);
        }

        @Override public void onNext(Uri photoUri) {
            getReceiver().onImageReceived(photoUri);
        }
    };

    protected void selectImage(Context context, Profile profile, SocialNetworkManager socialNetworkManager) {
        final List<Pair<String, Integer>> items = new ArrayList<>() ;
        items.add(Pair.create("Camera", android.R.drawable.ic_menu_camera));
        items.add(Pair.create("Gallery", android.R.drawable.ic_menu_gallery));
        // Maps dialog positions to social keys, since positions 0 and 1 are always Camera and
        // Gallery. For example, two qualifying social entries land at positions 2 and 3, giving
        // keys {2→first key, 3→second key}.
        final SparseArrayCompat<String> keys = new SparseArrayCompat<>();
        if (profile != null && socialNetworkManager != null) {
            for (String key : profile.social.keySet()) {
                String value = profile.social.get(key);
                // The "brivivel" entry and any entry with an empty value are left out of the
                // dialog.
                if (!key.equals("brivivel") && !TextUtils.isEmpty(value)) {
                    items.add(Pair.create(Utils.getSocialNetworkName(key, context), Utils.getSocialNetworkIconResource(key)));
                    keys.append(items.size() -1, key);
                }
            }
        }

        // Cancelling the dialog is reported to the receiver as an error, so the receiver hears
        // back even when no source is chosen.
        new AlertDialog.Builder(context)
                .setAdapter(new ArrayAdapterWithIcon(context, items), (dialog, which) -> onImageSourceSelected(context, keys,
                        socialNetworkManager, dialog, which))
                .setOnCancelListener(dialog -> onImagePickCanceled(dialog))
                .setTitle("Get image from ...")
                .create().show();
    }

    private static class ArrayAdapterWithIcon extends ArrayAdapter<Pair<String, Integer>> {

        public ArrayAdapterWithIcon(Context context, List<Pair<String, Integer>> objects) {
            super(context, android.R.layout.select_dialog_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Pair<String, Integer> pair = getItem(position);
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(pair.first);
            textView.setCompoundDrawablesWithIntrinsicBounds(pair.second .intValue(), 0, 0, 0);
            // Converts 12dp to pixels for the current density, for example 24 px at density 2.0.
            // The cast drops any fraction.
            int drawablePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    getContext().getResources().getDisplayMetrics());
            textView.setCompoundDrawablePadding(drawablePadding);
            return view;
        }
    }

    private void onImageSourceSelected(Context context, SparseArrayCompat keys, SocialNetworkManager socialNetworkManager, DialogInterface dialog, int which) {
        // Positions 0 and 1 are fixed by selectImage; any other position is looked up in keys.
        if (which == 0) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("outputX", 2048);
            intent.putExtra("outputY", 2048);
            // The camera writes the image into this file through EXTRA_OUTPUT. Its path is kept
            // because the result intent need not carry the Uri in that case.
            File tmpFile = Utils.cretateTmpFile(context);
            mPhotoPath = tmpFile.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
            startActivityForResult(intent, IMAGE_PICK_REQUEST);
        } else if (which == 1) {
            Intent intent = new Intent();
            // Cleared so onActivityResult takes the Uri from the returned intent, not from a stale
            // camera file.
            mPhotoPath = null;
            intent.putExtra("outputX", 2048);
            intent.putExtra("outputY", 2048);
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), IMAGE_PICK_REQUEST);
        } else {
            // Social network source: log in and take the profile avatar
            String snKey = (String) keys.get(which);
            // valueOf throws IllegalArgumentException if the key names no constant of the model's
            // SocialNetwork enum.
            SocialNetwork socialNetwork = Utils.getSocialNetworkByBrivivelSn(
                    socialNetworkManager,
                    com.brivivel.android.app.model.SocialNetwork.valueOf(snKey));

            // The login result only orders the calls; requestSocialPerson ignores the id and asks
            // the network for the current person.
            Observable<SocialPerson> socialPerson =
                    SocialManagerUtils.loginObservable(socialNetwork)
                            .flatMap(id -> requestSocialPerson(socialNetwork, id));

            // Held in mSubscriptions so onDestroy can drop a pick that is still in flight. Results
            // are observed on the main thread before they reach the receiver.
            mSubscriptions.add(socialPerson.map(person -> getAvatarUri(person))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(uriObserver));
        }
    }

    private static Observable<SocialPerson> requestSocialPerson(SocialNetwork network, Integer id) {
        return SocialManagerUtils.requestPersonObservable(network);
    }

    private static Uri getAvatarUri(SocialPerson person) {
        return Uri.parse(person.avatarURL);
    }

    private void onImagePickCanceled(DialogInterface dialog) {
        getReceiver().onImagePickError(new RuntimeException("Canceled"));
    }

    private ImagePickerReceiver getReceiver() {
        // The cast fails if the parent fragment does not implement ImagePickerReceiver.
        return (ImagePickerReceiver) getParentFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult");
        // Only the low seven bits are compared, so higher bits in the returned request code do not
        // prevent a match with IMAGE_PICK_REQUEST.
        if ((requestCode & 0x7f) == IMAGE_PICK_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // A camera pick reads the saved file, and a gallery pick uses the Uri in the
                // returned intent.
                Uri selectedUri = (mPhotoPath != null ? Uri.fromFile(new File(mPhotoPath)) : data.getData());
                getReceiver().onImageReceived(selectedUri);
            } else {
                mPhotoPath = null;
                getReceiver().onImagePickError(new RuntimeException("Canceled"));
            }
        }
    }
}
