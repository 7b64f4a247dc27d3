/*
 * Shows the active content levels as a tappable list and lets the user pick one or more before
 * moving on to choosing a trip type. The fragment builds the list from the configuration's content
 * levels, keeping only the active ones. It hands them to a private adapter, which draws each row
 * with a check image and reports each tap through a listener. The fragment keeps its own list of
 * selected ids in step with those taps and recolours the next button: the inactive colour while
 * nothing is picked, the main colour otherwise. Tapping next with at least one id stores the ids
 * in the registry, starts the trip-type screen and records a statistic.
 */
package pt.beware.wdaa.contentLevel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.tripType.ChooseTripTypeActivity;

public class ContentLevelFragment extends Fragment {

    private static final String                          TAG = "ContentLevelFragment";
    private              ChooseTripTypeActivity.BlurredImageTarget imageTarget;
    private              Button                          btnNext     = null;

    /**
     * Ids of the levels the user has ticked, in tap order. They are toggled from the adapter's
     * listener and written to the registry on next; while the list is empty the next button does
     * nothing.
     */
    private List<Integer> selectedContentIds = new ArrayList<>();
    public static ContentLevelFragment newInstance(final Bundle get) {
        final ContentLevelFragment f = new ContentLevelFragment();
        f.setArguments(get);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content_level, container, false);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ImageView bg = (ImageView) view.findViewById(R.id.background);
        imageTarget = new ChooseTripTypeActivity.BlurredImageTarget(getActivity(), bg, 0, 0);
        Utils.setBlurredLocationImageOnView(bg);
        btnNext = (Button) view.findViewById(R.id.btnNext);
        // The button starts in the inactive colour because no level is selected yet; the list
        // listener below switches it once the list of ids is non-empty.
        setButtonBack(btnNext, Configuration.getInactiveColor());
        btnNext.setText("NEXT");
        btnNext.setTextColor(Configuration.getSubtitleColor());

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // An empty selection ignores the tap, so this handler never gives the registry an
                // empty list.
                if(!selectedContentIds.isEmpty()) {
                    // The ids are stored before the activity starts, so they are already in the
                    // registry when the trip-type screen is launched.
                    Registry.get().setContentLevels(selectedContentIds)
                            .setChooseContentLevel();
                    startActivity(new Intent(getActivity(), ChooseTripTypeActivity.class));
                    StatisticConstants.TripConfig.selectContentLevel();
                }
            }
        });

        final ListView listView = (ListView) view.findViewById(R.id.list);
        final List<Configuration.ContentLevels> activeContentLevels = new ArrayList<>();
        // Only levels whose isActive() is true are listed, so adapter positions refer to this
        // filtered list and not to the configuration's full list.
        for (Configuration.ContentLevels cl : Configuration.getConfiguration().getContentLevels())
            if (cl.isActive())
                activeContentLevels.add(cl);
        final ContentLevelAdapter adapter = new ContentLevelAdapter(getActivity(), activeContentLevels);

        adapter.setListener(new ContentLevelAdapter.ContentLevelClickListener() {
            @Override
            public void onContentLevelClicked(final int pos, final Configuration.ContentLevels cl, final boolean selected) {
                Log.d(TAG, "Content level: " + cl.getName() + " " + (selected ? "selected" : "unselected"));
                // Toggles by membership and does not rely on the selected flag, which only feeds
                // the log line. Integer.valueOf makes remove drop the element by value rather than
                // by index. Example: with ids [3], tapping level 3 gives [] and tapping it again
                // gives [3].
                if(selectedContentIds.contains(cl.getId()))
                    selectedContentIds.remove(Integer.valueOf(cl.getId()));
                else
                    selectedContentIds.add(cl.getId());


                // Example: removing the last id leaves the list empty, so the button goes back to
                // the inactive colour.
                setButtonBack(btnNext, selectedContentIds.isEmpty() ? Configuration.getInactiveColor() : Configuration.getMainColor());
                Log.d(TAG, "Selected ids: " + String.valueOf(selectedContentIds));
            }
        });

        listView.setAdapter(adapter);

    }

    /**
     * Recolours the button by loading the booking background as a GradientDrawable, setting its
     * fill to the given colour and applying it with ResourceUtils; if the drawable comes back null
     * the button is left unchanged.
     */
    public void setButtonBack(Button button, int back) {
        GradientDrawable btnBack = (GradientDrawable) getResources().getDrawable(R.drawable.booking_btn_back);
        if (btnBack != null) {
            btnBack.setColor(back);
            ResourceUtils.setBackground(button, btnBack);
        }
    }

    /**
     * Row adapter for content levels that keeps its own set of selected ids, separate from the
     * fragment's, and reports each row tap to one optional listener.
     */
    private static class ContentLevelAdapter extends ArrayAdapter<Configuration.ContentLevels> {

        private LayoutInflater            mInflater;
        private ContentLevelClickListener mListener;
        private Drawable unselected;
        private Drawable selected;
        /**
         * Selected ids as the rows see them; this decides which check image a row shows when it is
         * built.
         */
        private final List<Integer> mSelectedIds = new ArrayList<>();

        public ContentLevelAdapter(final Context context, final List<Configuration.ContentLevels> items) {
            this(context, 0, items);
        }

        public ContentLevelAdapter(final Context context, final int resource, final List<Configuration.ContentLevels> items) {
            super(context, resource, items);
            // Both check images are loaded once here and shared by every row this adapter builds.
            unselected = context.getResources().getDrawable(R.drawable.checkbig3x);
            selected = context.getResources().getDrawable(R.drawable.checkselected3x);
            this.mInflater = LayoutInflater.from(context);
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final Configuration.ContentLevels cl = getItem(position);
            // A new row is inflated on every call and recycled views are ignored, so each row
            // starts from the selection state held for its level.
            View view = mInflater.inflate(R.layout.content_level_row, parent, false);
            TextView nameText = ((TextView)view.findViewById(R.id.name));
            nameText.setTextSize(20);
            nameText.setText(cl.getName());
            final ImageView switcher = (ImageView) view.findViewById(R.id.switcher);
            switcher.setScaleType(ImageView.ScaleType.FIT_XY);
            final boolean isSelected = mSelectedIds.contains(cl.getId());
            switcher.setImageDrawable(isSelected ? selected : unselected);
            // The row's tag holds its current selection state
            view.setTag(Boolean.valueOf(isSelected));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // A tap flips the row's state: the image is chosen from the old tag, then the
                    // tag is negated and the id is added or removed. Example: a tag of false shows
                    // the selected image, the tag becomes true and the id is added.
                    switcher.setImageDrawable((Boolean)view.getTag() ? unselected: selected);
                    view.setTag(!(Boolean)view.getTag());
                    if((Boolean)view.getTag())
                        mSelectedIds.add(cl.getId());
                    else
                        mSelectedIds.remove(Integer.valueOf(cl.getId()));
                    // The listener receives the new state after mSelectedIds has already been
                    // updated.
                    if(mListener != null)
                        mListener.onContentLevelClicked(position, cl ,(Boolean)view.getTag());
                }
            });

            return view;
        }

        public void setListener(final ContentLevelClickListener listener) {
            this.mListener = listener;
        }

        public interface ContentLevelClickListener {
            void onContentLevelClicked(final int pos, final Configuration.ContentLevels cl, final boolean selected);
        }
    }
}
