/*
 * Shows the request types available for the current entity as a two-column grid of image-and-title
 * tiles, and opens the one tapped. onViewCreated turns the entity's requests into view models,
 * skipping those without a request type, and binds them to the grid. A tap hands the request to
 * the hosting activity if it implements RequestListener; otherwise it starts RequestFormActivity.
 * EventBus registration lasts from onCreateView to onDestroyView, and during it a
 * SetScrollListenerEvent smooth-scrolls the grid to the top.
 */
package pt.beware.wdaa.entity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.CFArrayAdapter;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.Requests.RequestFormActivity;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class RequestsEntityFragment extends BaseFragment {

    private ObservableGridView grid;
    private EventBus mBus;
    private RequestListener requestListener;

    public RequestsEntityFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        mBus = EventBus.getDefault();
        mBus.register(this);

        final View view = inflater.inflate(R.layout.fragment_requestsentity, container, false);

        Log.i(TAG, "Loading Request Grid");

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stays null when the host does not implement RequestListener, which sends clicks to the
        // form-activity fallback.
        if(activity instanceof RequestListener){
            requestListener = (RequestListener) activity;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        grid = (ObservableGridView) view.findViewById(R.id.scrollview);
        addHeaderToGridIfNeeded(grid, (ViewGroup) view.findViewById(R.id.fragment_root));

        // A null list from the entity is treated as empty, giving an empty grid.
        List<Entity.EntityRequest> requestTypesEntities = ListUtils.emptyIfNull(Entity.getEntity().getEntityRequests());
        // The click listener indexes this same list, so tile positions and model indices agree.
        final ArrayList<ViewModel<Entity.EntityRequest>> viewModels = ViewModel.fromRequestTypesEntity(requestTypesEntities);
        RequestsAdapter<Entity.EntityRequest> adapter = new RequestsAdapter<>(getActivity(), viewModels);


        int spacing = ImageUtils.dp2px(10);
        grid.setNumColumns(2);
        grid.setHorizontalSpacing(spacing);
        grid.setVerticalSpacing(spacing);
        // Uses 10dp spacing between and around the tiles. Top padding is dropped when
        // parentHasHeader returns true.
        grid.setPadding(spacing, parentHasHeader() ? 0 : spacing, spacing, spacing);
        // Lets the grid content scroll through the padding area instead of being clipped at it.
        grid.setClipToPadding(false);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The code counts each header as a full row of numColumns positions. Example: one
                // header and 2 columns gives headers = 2, so tapping position 2 selects
                // viewModels[0].
                final int headers = grid.getHeaderViewCount() * grid.getNumColumns();
                ViewModel<Entity.EntityRequest> model = viewModels.get(position - headers);
                Entity.EntityRequest t = model.originalItem;
                Log.v("TYPE ID - " + t.toString());

                if (requestListener != null) {
                    requestListener.request(t);
                } else {
                    Intent intent = RequestFormActivity.getIntent(getActivity(), t);
                    startActivity(intent);
                }
            }
        });

    }

    @Override
    public void onDestroyView() {
        mBus.unregister(this);
        super.onDestroyView();
    }

    public void onEventMainThread(EntityActivity.SetScrollListenerEvent e) {
        grid.smoothScrollToPosition(0);
    }

    class RequestsAdapter<T> extends CFArrayAdapter<ViewModel<T>> {

        RequestsAdapter(Context context, List<ViewModel<T>> objects) {
            //noinspection unchecked
            super(context, objects);
        }

        @Nullable
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup root;
            RequestHolder holder;

            // A new row is inflated once and its holder stored in the tag. Recycled rows take the
            // holder back from the tag, so findViewById runs only when a row is first created.
            if (convertView == null) {
                root = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.request_item, parent, false);
                holder = new RequestHolder();
                holder.imageView = (ImageView) root.findViewById(R.id.image);
                holder.title = (TextView) root.findViewById(R.id.title);
                holder.title.setVisibility(View.VISIBLE);
                TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, holder.title);

                // Each tile gets a fixed 120dp height, set on the params produced by inflating
                // against the parent.
                root.getLayoutParams().height = ImageUtils.dp2px(120);
                root.setTag(holder);
            } else {
                root = (ViewGroup) convertView;
                holder = (RequestHolder) root.getTag();
            }

            applyModel(holder, getItem(position));
            return root;
        }

        private void applyModel(RequestHolder holder, ViewModel<T> item) {
            // A null or blank image makes the image view INVISIBLE. Unlike GONE, this keeps its
            // space in the tile.
            if (StringUtils.isNotBlank(item.image)) {
                holder.imageView.setVisibility(View.VISIBLE);
                Picasso.with(getContext()).load(item.image).into(holder.imageView);
            } else {
                holder.imageView.setVisibility(View.INVISIBLE);
            }
            holder.title.setText(item.title);
        }

        class RequestHolder {
            ImageView imageView;
            TextView title;
        }

    }

    /**
     * Pairs the title and image shown on a tile with the original item that a click returns.
     */
    static class ViewModel<T> {

        public ViewModel(String title, String image, T originalItem) {
            this.title = title;
            this.image = image;
            this.originalItem = originalItem;
        }

        String title;
        String image;
        T originalItem;

        /**
         * Each request is shown with its request type's name and image. A request without a type
         * is logged and skipped, so the result can be shorter than the input. For example, three
         * requests with the middle one untyped give two tiles.
         */
        static ArrayList<ViewModel<Entity.EntityRequest>> fromRequestTypesEntity(List<Entity.EntityRequest> entityRequest) {
            ArrayList<ViewModel<Entity.EntityRequest>> result = new ArrayList<>();

            for (Entity.EntityRequest f : entityRequest) {
                Configuration.RequestType t = f.getRequestType();
                if(t != null){
                    result.add( new ViewModel<>(t.getName(), t.getImage(), f));
                } else {
                    Log.d("No Form for Request " + f);
                }
            }

            return result;
        }
    }

    /**
     * Implemented by the hosting activity to handle a chosen request itself instead of opening the
     * form activity.
     */
    public interface RequestListener {
        void request(Entity.EntityRequest requestType);
    }
}
