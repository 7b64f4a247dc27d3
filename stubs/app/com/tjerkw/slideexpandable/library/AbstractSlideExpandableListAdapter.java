// Replacement for SlideExpandableListView's AbstractSlideExpandableListAdapter (the library is not served):
// wraps a ListAdapter; a click on a row's toggle view expands or collapses the row's expandable view
// (one row open at a time) and tells the OnItemExpandCollapseListener.
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class AbstractSlideExpandableListAdapter extends BaseAdapter {

    public interface OnItemExpandCollapseListener {
        void onExpand(View itemView, int position);

        void onCollapse(View itemView, int position);
    }

    protected final ListAdapter wrapped;
    private OnItemExpandCollapseListener listener;
    private int openPosition = -1;
    private View openView;

    public AbstractSlideExpandableListAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() {
                notifyDataSetChanged();
            }

            @Override public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void setItemExpandCollapseListener(OnItemExpandCollapseListener listener) {
        this.listener = listener;
    }

    protected abstract View getExpandToggleButton(View parent);

    protected abstract View getExpandableView(View parent);

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View view = wrapped.getView(position, convertView, parent);
        if (view != null) enableFor(view, position);
        return view;
    }

    private void enableFor(View row, final int position) {
        View toggle = getExpandToggleButton(row);
        final View target = getExpandableView(row);
        if (toggle == null || target == null) return;

        // A recycled row shows the state of the position it now holds.
        target.setVisibility(position == openPosition ? View.VISIBLE : View.GONE);
        if (position == openPosition) openView = target;
        else if (openView == target) openView = null;

        toggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (target.getVisibility() == View.VISIBLE) {
                    collapse(target, position);
                } else {
                    if (openView != null && openView != target) collapse(openView, openPosition);
                    // The row opens at once by visibility, whereas the SlideExpandableListView
                    // library animates it sliding open.
                    target.setVisibility(View.VISIBLE);
                    openPosition = position;
                    openView = target;
                    if (listener != null) listener.onExpand(target, position);
                }
            }
        });
    }

    private void collapse(View target, int position) {
        // Collapsing is likewise instant here, where the library animates the row shut.
        target.setVisibility(View.GONE);
        if (openView == target) {
            openView = null;
            openPosition = -1;
        }
        if (listener != null) listener.onCollapse(target, position);
    }

    @Override public int getCount() {
        return wrapped.getCount();
    }

    @Override public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }
}
