/*
 * Shows the current entity's facilities as a list of collapsible rows, each with a title,
 * description, media, link and an icon loaded asynchronously. onCreateView registers on the
 * default EventBus and inflates the layout. onViewCreated finds the list, adds a header if needed
 * and binds an adapter over a copy of the facilities. onDestroyView unregisters. While the
 * fragment is registered, a SetScrollListenerEvent jumps the list back to its first row.
 */
package pt.beware.wdaa.entity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFArrayAdapter;
import com.renleren.common.utils.Log;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.services.Entity;

public class FacilitiesFragment extends BaseFragment {

    private static final int viewPagerPos = 2;

    private ObservableListView list;
    private EventBus mBus;

    public FacilitiesFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater appScreen, final ViewGroup container, final Bundle savedInstanceState) {

        // This registration is paired with the unregister in onDestroyView.
        mBus = EventBus.getDefault();
        mBus.register(this);

        final View view = appScreen.inflate(R.layout.fragment_facilities, container, false);

        Log.i(TAG, "Loading Facilities");

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        list = (ObservableListView) view.findViewById(R.id.scrollview);
        addHeaderIfNeeded(list, (ViewGroup) view.findViewById(R.id.root));
        setAdapter(list);

    }

    @Override
    public void onDestroyView() {
        mBus.unregister(this);
        super.onDestroyView();
    }

    protected void setAdapter(ListView listView) {
        // Copies the entity's facilities, so the adapter works on its own ArrayList rather than
        // the entity's collection.
        ArrayList<Entity.Facility> facilities = new ArrayList<>(Entity.getEntity().getFacilities());
        FacilitiesAdapter adapter = new FacilitiesAdapter(getActivity(), facilities);
        CollapsibleIconTitleImageDescription.wrapAndSetAdapter(listView, adapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

    private String title;

    /**
     * Built on the first call, upper-cased and cached. Later changes to the label are not picked
     * up.
     */
    protected String getTitle() {
        if (title == null) title = Entity.getEntity().getFacilitiesLabel("Label_wdaa_instalations").toUpperCase();
        return title;
    }

    /**
     * Selecting row 0 scrolls the list back to the top.
     */
    public void onEventMainThread(EntityActivity.SetScrollListenerEvent e) {
        list.setSelection(0);
    }

    /**
     * Each row is a CollapsibleIconTitleImageDescription filled from one facility.
     */
    static class FacilitiesAdapter extends CFArrayAdapter<Entity.Facility> {

        // Latest icon request for each row view; an older request's result is dropped.
        private final Map<View, Task<BitmapDrawable>> pendingIcons = new WeakHashMap<>();

        FacilitiesAdapter(Context context, List<Entity.Facility> objects) {
            //noinspection unchecked
            super(context, objects);
        }

        @Nullable
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CollapsibleIconTitleImageDescription view;
            // A recycled row is cast back directly, so every view this list recycles must be a
            // CollapsibleIconTitleImageDescription.
            if (convertView != null) {
                view = (CollapsibleIconTitleImageDescription) convertView;
            } else {
                view = new CollapsibleIconTitleImageDescription(getContext());
            }
            Entity.Facility item = getItem(position);
            Log.d("Facility icon: ", item.getIconURL());
            view.title(item.getName())
                    .description(item.getDescription())
                    .multimedia(item.getMultimediaURL())
                    .url(item.getLink());

            final CollapsibleIconTitleImageDescription finalView = view;
            // The icon is requested at size 40. The continuation sets the result on the view bound
            // here, if this is still the latest request for that view.
            Task<BitmapDrawable> bitmapDrawableTask = Utils.iconInCircleAsync(item.getIconURL(), 40);
            // Putting the new task replaces any older one for this view. Example: a row view moves
            // from position 3 to position 9. The map now holds position 9's task, so if position
            // 3's icon finishes later it fails the check below and is ignored.
            pendingIcons.put(finalView, bitmapDrawableTask);
            bitmapDrawableTask.continueWith(new Continuation<BitmapDrawable, Void>() {
                @Override
                public Void then(Task<BitmapDrawable> task) throws Exception {
                    // The comparison is by identity of the task object. Weak keys let an entry go
                    // once its row view is no longer referenced.
                    if (pendingIcons.get(finalView) != task) return null;
                    finalView.icon(task.getResult());
                    return null;
                }
            });

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            Entity.Facility facility = getItem(position);
            return (facility.getDescription() != null || facility.getMultimediaURL() != null);
        }
    }
}
