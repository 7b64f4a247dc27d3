/*
 * Holds two lists under mLock: mObjects is what getCount, getItem and getView read, and
 * mOriginalValues is the full set, created by the first filtering and dropped by set or clear.
 * Mutators work on the full list and notify observers unless setNotifyOnChange(false) was called;
 * ItemFilter computes a filtered copy on the filter's worker thread and publishResults swaps it in
 * as mObjects.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list adapter modelled on ArrayAdapter that makes and binds its row views through
 * instantiateView and setupView, and filters with filterItem. It keeps its own copy of the items:
 * the list handed to the constructor is not changed by add, set, clear or sort.
 */
public abstract class CFArrayAdapter2<T, V extends View> extends BaseAdapter implements Filterable {

    protected final Object mLock = new Object();

    private final Context context;
    /**
     * The items shown.
     */
    private List<T> mObjects;
    /**
     * All the items, while a filter is applied (else null).
     */
    private List<T> mOriginalValues;
    private boolean mNotifyOnChange = true;
    private Filter filter;

    public CFArrayAdapter2(Context context, List<T> objects) {
        this.context = context;
        this.mObjects = new ArrayList<>(objects);
    }

    protected abstract V instantiateView(ViewGroup parent);

    protected abstract void setupView(V view, T item);

    /**
     * Whether the item passes the filter; by default, whether its text contains the constraint.
     */
    protected boolean filterItem(T item, String constraint) {
        // Both sides are lower-cased in the default locale; a null item is matched as the text
        // "null".
        return String.valueOf(item).toLowerCase().contains(constraint.toLowerCase());
    }

    public Context getContext() {
        return context;
    }

    /**
     * While filtered, additions go to the full list only, so they appear in what is shown at the
     * next filtering.
     */
    private List<T> all() {
        return mOriginalValues != null ? mOriginalValues : mObjects;
    }

    public void add(T item) {
        synchronized (mLock) {
            all().add(item);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> items) {
        synchronized (mLock) {
            all().addAll(items);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Replaces all the items.
     */
    public void set(Collection<? extends T> items) {
        synchronized (mLock) {
            // Dropping the full list ends any filter: the new items are shown unfiltered until the
            // filter runs again.
            mOriginalValues = null;
            mObjects = new ArrayList<>(items);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    public void clear() {
        synchronized (mLock) {
            mOriginalValues = null;
            mObjects = new ArrayList<>();
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (mLock) {
            Collections.sort(mObjects, comparator);
            // Both lists are sorted so the order holds when the filter is cleared or run again.
            if (mOriginalValues != null) Collections.sort(mOriginalValues, comparator);
        }
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    /**
     * Setting false stops the automatic notify from mutators only until the next
     * notifyDataSetChanged, which turns it back on; so a batch of changes ends with one explicit
     * call.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mNotifyOnChange = true;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are added, sorted or filtered.
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on every recycled row having come from instantiateView.
        V view = convertView != null ? (V) convertView : instantiateView(parent);
        setupView(view, getItem(position));
        return view;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) filter = new ItemFilter();
        return filter;
    }

    /**
     * Keeps the items that pass filterItem; a null or empty constraint keeps them all.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<T> values;
            synchronized (mLock) {
                // The first filtering snapshots the current items as the full list; later ones
                // filter that same list, so narrowing and widening the constraint both work.
                if (mOriginalValues == null) mOriginalValues = new ArrayList<>(mObjects);
                // A copy, so the filtered result never shares a list with mOriginalValues.
                values = new ArrayList<>(mOriginalValues);
            }
            List<T> kept;
            if (constraint == null || constraint.length() == 0) {
                kept = values;
            } else {
                kept = new ArrayList<>();
                String c = constraint.toString();
                for (T item : values) {
                    if (filterItem(item, c)) kept.add(item);
                }
            }
            FilterResults results = new FilterResults();
            results.values = kept;
            results.count = kept.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (mLock) {
                mObjects = (List<T>) results.values;
            }
            // An empty result invalidates, telling the list view the data is gone rather than
            // changed.
            if (results.count > 0) notifyDataSetChanged();
            else notifyDataSetInvalidated();
        }
    }
}
