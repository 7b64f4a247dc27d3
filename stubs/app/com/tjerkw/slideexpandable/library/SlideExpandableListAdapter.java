// Replacement for SlideExpandableListView's SlideExpandableListAdapter (the library is not served): finds
// the toggle view and the expandable view of each row by id.
package com.tjerkw.slideexpandable.library;

import android.view.View;
import android.widget.ListAdapter;

public class SlideExpandableListAdapter extends AbstractSlideExpandableListAdapter {
    private final int toggleButtonId;
    private final int expandableViewId;

    public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
        super(wrapped);
        this.toggleButtonId = toggleButtonId;
        this.expandableViewId = expandableViewId;
    }

    @Override protected View getExpandToggleButton(View parent) {
        return parent.findViewById(toggleButtonId);
    }

    @Override protected View getExpandableView(View parent) {
        return parent.findViewById(expandableViewId);
    }
}
