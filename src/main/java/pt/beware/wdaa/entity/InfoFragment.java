/*
 * Shows the entity's description followed by one title, image and description block per service,
 * inside a scroll view. onCreateView builds all the content and registers on the default EventBus.
 * onViewCreated adds the header and scroll callbacks. onDestroyView unregisters. While registered,
 * a SetScrollListenerEvent scrolls back to the top.
 */
package pt.beware.wdaa.entity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UIL;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

import de.greenrobot.event.EventBus;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.services.Entity;

public class InfoFragment extends BaseFragment {


    public EventBus mBus;
    private ObservableScrollView scrollView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        Entity entity = Entity.getEntity();
        View view = inflater.inflate(R.layout.hotel_fragment, container, false);

        mBus = EventBus.getDefault();
        mBus.register(this);

        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(entity.getDescription());
        BaseApp.theme().setupBody(textView);

        LinearLayout root = (LinearLayout) view.findViewById(R.id.root);

        if (!entity.services.isEmpty()) {
            addServiceRows(inflater, entity, root);
        }

        Log.i(TAG, "Loading Entity Info for entity " + entity.getName());

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = (ObservableScrollView) view.findViewById(R.id.scrollview);
        // The scroll view is passed both as the scrolling view and as the container for the
        // header.
        addHeaderIfNeeded(scrollView, scrollView);
        scrollView.setScrollViewCallbacks(this);
    }

    /**
     * For each service, inflates title_rounded_image_description into root and then reads root's
     * last three children as the title, image container and description. The inflate must
     * therefore append exactly those three views, in that order, each time.
     */
    public static void addServiceRows(LayoutInflater inflater, Entity entity, LinearLayout root) {
        for (Entity.Service service : entity.services) {
            inflater.inflate(R.layout.title_rounded_image_description, root);

            TextView title = (TextView) root.getChildAt(root.getChildCount() - 3);
            title.setText(service.getSummary());
            BaseApp.theme().setupTitle(title);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) title.getLayoutParams();
            // Puts a 20dp gap above each service title. The existing layout params are edited in
            // place.
            layoutParams.topMargin = ImageUtils.dp2px(20);

            ViewGroup rl = (ViewGroup) root.getChildAt(root.getChildCount() - 2);
            // The image is expected as the first child of the middle container.
            ImageView imageView = (ImageView) rl.getChildAt(0);
            // A service without multimedia has its image removed from layout, so no space is left.
            if (service.getMultimedia() == null) imageView.setVisibility(View.GONE);
            else {
                imageView.setVisibility(View.VISIBLE);
                UIL.displayPhoto(service.getMultimedia(), imageView);
            }

            TextView desc = (TextView) root.getChildAt(root.getChildCount() - 1);
            desc.setText(service.getDescription());
            BaseApp.theme().setupBody(desc);
        }
    }

    @Override
    public void onDestroyView() {
        mBus.unregister(this);
        super.onDestroyView();
    }

    public void onEventMainThread(EntityActivity.SetScrollListenerEvent e) {
        // Scrolls back to the top when the activity posts the event.
        scrollView.scrollVerticallyTo(0);
    }
}
