/*
 * onCreateView builds a list whose adapter is bound to the points field. onViewCreated then asks a
 * delegate host either for its points or to run setupAr, which may hand points over through
 * setPoints. setPoints may run before the view exists or after it is gone: it always updates the
 * field and notifies the adapter only while one is alive.
 */
package pt.beware.wdaa.ar;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.R;

/**
 * The augmented-reality view of some points. Without the device AR library it lists the points it
 * is given. The hosting activity, when it is an ARDataSourceDelegate, supplies them.
 */
public class ArFragment extends Fragment {

    public enum ARMode {
        /** The delegate hands the points over itself, in setupAr. */
        MANUAL,
        /** The fragment shows the delegate's getPoints(). */
        SPECIFIC_POINTS
    }

    public interface ARDataSourceDelegate {
        ARMode getArMode();

        @Nullable
        List<Point> getPoints();

        void setupAr(ArFragment arFragment);
    }

    /**
     * One list for the fragment's whole life, shared with each adapter built on it; setPoints
     * changes its contents instead of replacing it, so a live adapter always sees the current
     * items.
     */
    private final List<Point> points = new ArrayList<>();
    @Nullable private ArrayAdapter<Point> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // Top padding of the nav bar height, with clipping off, starts the first row below the bar
        // while rows can still scroll under it.
        list.setPadding(0, getResources().getDimensionPixelSize(R.dimen.navbar_height), 0, 0);
        list.setClipToPadding(false);
        adapter = new ArrayAdapter<Point>(getActivity(), android.R.layout.simple_list_item_1, points) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // super.getView inflates simple_list_item_1, which is a TextView filled from the
                // item's toString; the text is then overwritten with the point's name and shown in
                // white.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getName());
                view.setTextColor(Color.WHITE);
                return view;
            }
        };
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A host that is not a delegate leaves the list empty until something calls setPoints.
        if (getActivity() instanceof ARDataSourceDelegate) {
            ARDataSourceDelegate delegate = (ARDataSourceDelegate) getActivity();
            if (delegate.getArMode() == ARMode.SPECIFIC_POINTS) {
                setPoints(delegate.getPoints());
            } else {
                delegate.setupAr(this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the view so a later setPoints does not notify an adapter of a destroyed
        // list; the next onCreateView makes a fresh one.
        adapter = null;
    }

    public void setPoints(@Nullable List<Point> points) {
        this.points.clear();
        // A null list leaves the points empty rather than failing.
        if (points != null) this.points.addAll(points);
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
