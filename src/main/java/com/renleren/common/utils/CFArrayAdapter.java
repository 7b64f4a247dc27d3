/*
 * Holds one LayoutInflater, built from the constructor's context, for subclasses to inflate rows
 * with.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An ArrayAdapter whose subclasses make their own rows in getView.
 */
public class CFArrayAdapter<T> extends ArrayAdapter<T> {

    private final LayoutInflater inflater;

    public CFArrayAdapter(Context context, List<T> objects) {
        // Resource 0 leaves ArrayAdapter's own getView nothing to inflate, so subclasses must
        // override getView.
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
    }

    public LayoutInflater getInflater() {
        return inflater;
    }
}
