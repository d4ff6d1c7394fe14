/*
 * Timeline holder for text posts, built on ContentViewHolder. inflateView nests the post layout
 * inside the parent's content frame, and bindView lets the parent bind its part before setting the
 * post text.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;

/**
 * A text post: the content header of ContentViewHolder with the post's text in its content frame.
 */
public class PostViewHolder extends ContentViewHolder {

    @InjectView(R.id.message_text_view)
    TextView mMessageTextView;
    private TimeLinePost mPost;

    public PostViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    public void bindView(TimeLineItem entry, Context context) {
        super.bindView(entry, context);
        // The entry must be a TimeLinePost, or the cast throws. It is kept so that
        // getCurrentItemId can return the post id, which means bindView has to run before that
        // call.
        mPost = (TimeLinePost) entry;
        mMessageTextView.setText(mPost.entry.attrs.text);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        View root = super.inflateView(inflater, parent);
        ViewGroup place = (ViewGroup) root.findViewById(R.id.content_frame);
        // With attachToRoot set to true, the post layout is added straight into content_frame, and
        // the returned root stays the parent's view.
        inflater.inflate(R.layout.timeline_post, place, true);
        return root;
    }

    @Override
    protected String getCurrentItemId() {
        return mPost.id;
    }
}
