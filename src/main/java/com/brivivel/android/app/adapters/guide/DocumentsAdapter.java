/*
 * Lists FileItem entries by name in adapter_item_document rows. The row shows only the name; what
 * a tap does is left to the base adapter's item listener or to the list that hosts the adapter.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.FileItem;

import java.util.List;

/**
 * The files of a session, by name; the list's item click downloads one.
 */
public class DocumentsAdapter extends ImmutableListCustomViewAdapter<FileItem, DocumentsAdapter.ViewHolder> {

    public DocumentsAdapter(Context context, List<FileItem> items) {
        super(context, R.layout.adapter_item_document, items, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder viewHolder, FileItem item, int position, View convertView, ViewGroup parent) {
        // Set on every bind, so a recycled row always shows the name of the file it now holds.
        viewHolder.name.setText(item.name);
    }

    public static class ViewHolder {
        @InjectView(R.id.name_text_view) TextView name;
    }
}
