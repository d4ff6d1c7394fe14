/*
 * Lists the files attached to one schedule session and hands a tapped file to the system download
 * manager. newInstance stores the session id in the arguments. onViewCreated subscribes to the
 * application config, and each emission runs showSessionDocuments, which searches every schedule
 * feature's days for that session and fills the list. A click reads the FileItem back from the
 * adapter and enqueues a download request for its url.
 */
package com.brivivel.android.app.fragments.guide;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.DocumentsAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.FileItem;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

import timber.log.Timber;

public class DocumentsFragment extends BaseAppFragment {

    /**
     * Argument key under which newInstance stores the session id and onViewCreated reads it back.
     */
    private static final String PARAM_SESSION_ID = "SpeakersInSessionFragment.PARAM_SESSION_ID";

    @InjectView(R.id.list)
    protected ListView mListView;

    public static DocumentsFragment newInstance(String sessionId) {
        Bundle args = Utils.fromStringPair(PARAM_SESSION_ID, sessionId);

        DocumentsFragment fragment = new DocumentsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on the fragment having been built through newInstance, which is what sets these
        // arguments.
        String sessionId = getArguments().getString(PARAM_SESSION_ID);
        // Every config emission reruns the session search, so the list is rebuilt from the latest
        // config.
        unsubscrubeOnDestroyView(
                getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(d -> showSessionDocuments(sessionId, d))
        );
    }

    private void showSessionDocuments(String selectSessionId, AppStageConfig stageConfig) {
        Session foundSession = null;
        List<ScheduleFeature> features =
                stageConfig.data.getFeaturesByClass(ScheduleFeature.class);
        // The first session whose id equals the requested one wins, and any later duplicate id is
        // ignored.
        for (ScheduleFeature feature : features) {
            for (Day day : feature.days) {
                for (Session session : day.sessions) {
                    if (session.id.equals(selectSessionId)) {
                        foundSession = session;
                        break;
                    }
                }
                // A bare break only leaves the innermost loop, so the found flag is checked again
                // at each outer level.
                if (foundSession != null) {
                    break;
                }
            }
            if (foundSession != null) {
                break;
            }
        }

        // If no session matches, or it has a null or empty file list, the list view is left as the
        // layout provides it.
        if (foundSession != null && foundSession.files != null && !foundSession.files.isEmpty()) {
            DocumentsAdapter adapter = new DocumentsAdapter(getActivity(), foundSession.files);
            // Padding and white background are applied only when there are files to show.
            mListView.setPadding(0, 0, 0, 0);
            mListView.setBackgroundColor(Color.WHITE);
            mListView.setCacheColorHint(Color.WHITE);
            mListView.setAdapter(adapter);
        }
    }

    @OnItemClick(R.id.list)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast requires every adapter item to be a FileItem, which holds because the adapter
        // is built from the session's files.
        FileItem file = (FileItem) parent.getAdapter().getItem(position);
        try{
            DownloadManager dm = (DownloadManager) getBaseActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(file.url));
            // The notification setting is only applied on Honeycomb or later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            request.setTitle(file.name);

            // The id returned by enqueue is not kept.
            dm.enqueue(request);

            Toast.makeText(getActivity(), "Start downloading "+file.name+", please check you downloads.", Toast.LENGTH_SHORT).show();

        }catch (Exception ex){
            // Any failure, such as a url the download manager rejects, is logged and shown as a
            // generic alert.
            Timber.e(ex, "ERROR");
            Utils.showAlert(getActivity(), "Something wrong...");
        }

    }
}
