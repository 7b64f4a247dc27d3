package pt.beware.wdaa.entity;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

import java.util.ArrayList;
import java.util.List;

import pt.beware.wdaa.screens.ActivityWithHeader;

/**
 * A fragment whose scrolling content may sit under a header of its host activity (an
 * {@link ActivityWithHeader}): the content then starts with an empty view as tall as the header,
 * and its scrolling is reported to the host, which moves the header along.
 */
public class BaseFragment extends Fragment implements ObservableScrollViewCallbacks {

    protected final String TAG = getClass().getSimpleName();

    private final List<View> headerViews = new ArrayList<>();
    /** Set by updateHeaderHeight; until then the host's headerHeight() is used. */
    private int headerHeight = -1;

    public boolean parentHasHeader() {
        return getActivity() instanceof ActivityWithHeader;
    }

    protected void addHeaderIfNeeded(ObservableListView list, ViewGroup root) {
        if (!parentHasHeader()) return;
        list.addHeaderView(newListHeader(), null, false);
        listen(list, root);
    }

    protected void addHeaderIfNeeded(ListView list) {
        if (!parentHasHeader()) return;
        list.addHeaderView(newListHeader(), null, false);
        if (list instanceof Scrollable) ((Scrollable) list).setScrollViewCallbacks(this);
    }

    /** The header goes first in the scroll view's only child. */
    protected void addHeaderIfNeeded(ObservableScrollView scroll, ViewGroup root) {
        if (!parentHasHeader()) return;
        View header = newHeader();
        ((ViewGroup) scroll.getChildAt(0)).addView(header, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, header.getMinimumHeight()));
        listen(scroll, root);
    }

    protected void addHeaderToGridIfNeeded(ObservableGridView grid, ViewGroup root) {
        if (!parentHasHeader()) return;
        grid.addHeaderView(newListHeader(), null, false);
        listen(grid, root);
    }

    /** Sets the height of the header views, now and for those added later. */
    public void updateHeaderHeight(int px) {
        headerHeight = px;
        for (View header : headerViews) {
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            header.setMinimumHeight(px);
            if (lp != null) {
                lp.height = px;
                header.setLayoutParams(lp);
            }
        }
    }

    @Override
    public void onDestroyView() {
        headerViews.clear();
        super.onDestroyView();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        if (getActivity() instanceof ActivityWithHeader) {
            ((ActivityWithHeader) getActivity()).onScrollChanged(scrollY);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    private void listen(Scrollable scrollable, ViewGroup root) {
        scrollable.setScrollViewCallbacks(this);
        if (root != null) scrollable.setTouchInterceptionViewGroup(root);
    }

    private View newListHeader() {
        View header = newHeader();
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, header.getMinimumHeight()));
        return header;
    }

    /** An empty, see-through view as tall as the host's header. */
    private View newHeader() {
        View header = new View(getActivity());
        int height = headerHeight >= 0 ? headerHeight : ((ActivityWithHeader) getActivity()).headerHeight();
        header.setMinimumHeight(height);
        headerViews.add(header);
        return header;
    }
}
