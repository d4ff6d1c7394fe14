/*
 * Shows a conversation between the user's badge and an opponent badge, with sending,
 * pull-to-refresh loading and a periodic refresh of the rows on screen. onCreate reads the
 * arguments set by newInstance, and because the instance is retained, those fields and the
 * notification manager survive recreation while the views are rebuilt in onViewCreated.
 * Conversation updates feed the adapter, and a data set observer shows or hides the empty view to
 * match the adapter count. Each new list shown while resumed cancels the chat notification and
 * saves a read marker both locally and to the server. The clear menu item saves a clear marker
 * locally and empties the adapter.
 */
package com.brivivel.android.app.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.ChatAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.gcm.GcmIntentService;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.briefcase.ChatClearBriefcase;
import com.brivivel.android.app.model.briefcase.ChatReadBriefcase;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class ChatFragment extends BaseAppFragment implements Injectable {
    private final static String PARAM_BADGE_ID = "ChatFragment.PARAM_BADGE_ID";
    private final static String PARAM_NAME = "ChatFragment.PARAM_NAME";
    private final static String PARAM_MY_BADGE_ID = "ChatFragment.PARAM_MY_BADGE_ID";

    @InjectView(R.id.swipe_layout)
    protected SwipeRefreshLayout mSwipeLayout;

    @InjectView(R.id.listView)
    protected ListView mListView;

    @InjectView(R.id.messageEditText)
    protected EditText messageEditText;

    @InjectView(R.id.empty)
    protected View mEmptyView;

    @Inject
    protected ReactiveDataFacade mReactiveDataFacade;

    @Inject
    protected ObjectMapper mMapper;

    @Inject
    protected SocialProvider mSocialProvider;

    @Inject
    KeenHelper mKeenHelper;

    private ChatAdapter mAdapter;

    private String mOponentBadgeId;
    private String mMyBadgeId;
    private String mName;

    private NotificationManager mNotificationManager;

    public static ChatFragment newInstance(String badgeId, String myBadgeId, String chatName) {
        final Bundle args = new Bundle();
        args.putString(PARAM_BADGE_ID, badgeId);
        args.putString(PARAM_MY_BADGE_ID, myBadgeId);
        args.putString(PARAM_NAME, chatName);

        final ChatFragment chatFragment = new ChatFragment();
        chatFragment.setArguments(args);

        return chatFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_chat;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so the fields read from the arguments
        // below stay set and only the views are recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        mOponentBadgeId = getArguments().getString(PARAM_BADGE_ID);
        mMyBadgeId = getArguments().getString(PARAM_MY_BADGE_ID);
        mName = getArguments().getString(PARAM_NAME);
        // The title comes from getTitle, which returns mName, so mName has to be assigned before
        // this call.
        getBaseActivity().setupTitle(this);
        mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeViews(mMyBadgeId);
    }

    private void initializeViews(String myBadgeId) {
        Observable<List<Message>> messageObservable = mReactiveDataFacade
                .getConversationUpdates(mOponentBadgeId)
                .observeOn(AndroidSchedulers.mainThread());

        mAdapter = new ChatAdapter(getActivity(), myBadgeId);
        mListView.setAdapter(mAdapter);
        // Runs on each adapter change: the empty view is hidden when there is at least one message
        // and shown when there are none.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (mAdapter.getCount() != 0) {
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        });

        // distinctUntilChanged drops a list equal to the previous one, so repeats neither swap the
        // adapter nor send a read marker. The second subscription below stops the spinner on every
        // emission, repeats included.
        unsubscrubeOnDestroyView(messageObservable.distinctUntilChanged().subscribe(messages -> {
            mAdapter.swap(messages);
            markRead(messages);
        }));

        unsubscrubeOnDestroyView(messageObservable.subscribe(messages -> mSwipeLayout.setRefreshing(false)));

        mSwipeLayout.setOnRefreshListener(() -> {
            // Sent messages are inserted at index 0, so item 0 is the head of the adapter. Its id
            // is passed with a page size of 30, and null is passed when the list is empty.
            // finallyDo stops the spinner on success and on failure.
            String lastId = null;

            if (mAdapter.getCount() > 0) {
                Message lastMessage = mAdapter.getItem(0);
                lastId = lastMessage.id;
            }

            mReactiveDataFacade
                    .updateChat(null, lastId, 30)
                    .observeOn(AndroidSchedulers.mainThread())
                    .finallyDo(() -> mSwipeLayout.setRefreshing(false))
                    .subscribe(ok -> {}, ex -> {
                        Timber.e(ex, "chat load older fail");
                        Utils.showAlert(getActivity(), "Loading error");
                    });
        });

        mSwipeLayout.setColorScheme(R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fires immediately, then every 10 seconds until pause, on the main thread, which owns the
        // list and adapter. It refreshes a window of the visible rows extended past the last
        // visible row by the window's own length.
        unsubscrubeOnPause(Observable.timer(0, 10, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(tick -> {
            // The window is the visible rows extended past the last one by its own length. With no
            // headers, visible rows 5 to 9 give an offset of 4 and a lastIndex of 13. With 12
            // items this clamps to 11, the last index, so startKey is null. With 20 items,
            // startKey is item 13's id and endKey is item 5's id.
            int firstIndex = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
            // Clamps to 0 when the first visible row is a header.
            firstIndex = Math.max(0, firstIndex);
            int lastIndex = mListView.getLastVisiblePosition() - mListView.getHeaderViewsCount();
            int offset = lastIndex - firstIndex;
            lastIndex += offset;
            lastIndex = Math.min(lastIndex, (mAdapter.getCount() - 1));

            // An empty adapter clamps lastIndex to -1, below firstIndex, so no update is
            // requested.
            if (firstIndex >= 0 && lastIndex >= firstIndex) {
                String startKey = lastIndex == mAdapter.getCount() - 1 ? null : mAdapter.getItem(lastIndex).id;
                String endKey = mAdapter.getItem(firstIndex).id;
                mReactiveDataFacade.updateChat(startKey, endKey, -1);
            }
        }));
    }

    private void markRead(List<Message> messages) {
        // Skips empty lists, and lists that arrive while the fragment is not resumed, so
        // background updates do not mark messages as read.
        if (messages.size() < 1) {
            return;
        }
        if (!isResumed()) {
            return;
        }
        // Picks the greatest message by Message's natural order; its id becomes the read marker.
        Message lastMessage = Collections.max(messages);

        // Cancels the chat notification tagged with the opponent's badge id.
        mNotificationManager.cancel(mOponentBadgeId, GcmIntentService.CHAT_NOTIFICATION_ID);
        ChatReadBriefcase briefcaseEntry = new ChatReadBriefcase(lastMessage.getId(), mOponentBadgeId, mMyBadgeId);

        // Saved locally first, then sent to the server; a server failure is only logged.
        getBaseActivity().getBriefcaseHelper().saveLocal(briefcaseEntry);
        mSocialProvider.briefcaseSave(briefcaseEntry).subscribe(ok -> {
        }, ex -> Timber.e(ex, "caht read briefcase save failed"));
    }

    @OnClick(R.id.send)
    public void send() {
        final String messageText = messageEditText.getText().toString();
        // Rejects text that is empty or only whitespace, but sends the untrimmed text otherwise.
        if (TextUtils.isEmpty(messageText.trim())) {
            Toast.makeText(getActivity(), "Message is empty", Toast.LENGTH_SHORT).show();
        } else {
            unsubscrubeOnDestroyView(mSocialProvider.chatSend(mMyBadgeId, mOponentBadgeId, messageText)
                    .map(messageIdAndRev -> new Message(messageIdAndRev[0], messageText, mMyBadgeId))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(msg -> {
                        mKeenHelper.reportChatSend(msg.id);

                        List<Message> messages = new ArrayList<>();

                        // An empty adapter gets a fresh list. Otherwise the list from getItems()
                        // gets the new message added at index 0 and is then swapped back in.
                        if (mAdapter.getCount() != 0) {
                            messages = mAdapter.getItems();
                        }

                        messages.add(0, msg);
                        mAdapter.swap(messages);

                        // Passes the new message's id in the same position that the periodic
                        // refresh uses for its end key, also with -1.
                        mReactiveDataFacade.updateChat(null, msg.getId(), -1);
                    }));

            // Clears the field right away, before the send completes, since the text is already
            // held in messageText.
            messageEditText.setText(null);
        }
    }

    @Override
    public String getTitle(Context context) {
        return mName;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.chat_clear:
                if (mAdapter.getCount() > 0) {
                    // Uses the item at the highest adapter index as the clear point. It is saved
                    // only to the local briefcase, unlike read markers, and then the adapter is
                    // emptied.
                    Message m = mAdapter.getItem(mAdapter.getCount() - 1);
                    getBaseActivity().getBriefcaseHelper().saveLocal(new ChatClearBriefcase(mOponentBadgeId, m.id, mMyBadgeId));
                    mAdapter.swap(Collections.emptyList());
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
