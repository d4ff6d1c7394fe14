// Stand-in for CWAC's MergeAdapter (com.commonsware.cwac.merge): a small working merge of list adapters and single views.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its pieces one after another. A piece is either a ListAdapter or a single View; a piece
 * can be switched off with setActive, and then takes no rows. Views are never recycled.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<Piece> mPieces = new ArrayList<>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeAdapter() {
    }

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(new Piece(adapter, null));
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        mPieces.add(new Piece(new SingleViewAdapter(view, enabled), view));
        notifyDataSetChanged();
    }

    public void setActive(View view, boolean isActive) {
        for (Piece piece : mPieces) {
            if (piece.view == view) {
                piece.active = isActive;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The adapter that holds the given merged position (a view piece answers its own wrapper).
     */
    public ListAdapter getAdapter(int position) {
        for (Piece piece : mPieces) {
            if (!piece.active) {
                continue;
            }
            int size = piece.adapter.getCount();
            if (position < size) {
                return piece.adapter;
            }
            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Piece piece : mPieces) {
            if (piece.active) {
                total += piece.adapter.getCount();
            }
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (Piece piece : mPieces) {
            if (!piece.active) {
                continue;
            }
            int size = piece.adapter.getCount();
            if (position < size) {
                return piece.adapter.getItem(position);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (Piece piece : mPieces) {
            if (piece.view == null) {
                total += piece.adapter.getViewTypeCount();
            }
        }
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (Piece piece : mPieces) {
            int size = piece.active ? piece.adapter.getCount() : 0;
            if (position < size) {
                if (piece.view != null) {
                    return AdapterView.ITEM_VIEW_TYPE_IGNORE;
                }
                int type = piece.adapter.getItemViewType(position);
                return type < 0 ? type : typeOffset + type;
            }
            position -= size;
            if (piece.view == null) {
                typeOffset += piece.adapter.getViewTypeCount();
            }
        }
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Piece piece : mPieces) {
            if (!piece.active) {
                continue;
            }
            int size = piece.adapter.getCount();
            if (position < size) {
                return piece.adapter.getView(position, convertView, parent);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (Piece piece : mPieces) {
            if (!piece.active) {
                continue;
            }
            int size = piece.adapter.getCount();
            if (position < size) {
                return piece.adapter.isEnabled(position);
            }
            position -= size;
        }
        return false;
    }

    private static class Piece {
        final ListAdapter adapter;
        final View view;
        boolean active = true;

        Piece(ListAdapter adapter, View view) {
            this.adapter = adapter;
            this.view = view;
        }
    }

    /** One view as a one-row adapter; its item is the view itself. */
    private static class SingleViewAdapter extends BaseAdapter {
        private final View mView;
        private final boolean mEnabled;

        SingleViewAdapter(View view, boolean enabled) {
            mView = view;
            mEnabled = enabled;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return mView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mEnabled;
        }

        @Override
        public boolean isEnabled(int position) {
            return mEnabled;
        }
    }
}
