/*
 * Shows agenda events as list rows, keeping its own eventsList instead of ArrayAdapter's storage
 * through the getCount and getItem overrides. getView inflates a row only when none is recycled
 * and caches its views in an EventHolder stored as the view tag. It then binds the first image,
 * the name with an icon, the dates and shadow, the bookable label and a click handler that passes
 * the event to the listener. The holder is also the Picasso Target that puts the icon beside the
 * name. setEvents sorts the new list by start date, and setEventsAndUpdate also redraws.
 */
package pt.beware.wdaa.agenda.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Point;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.customViews.DateView;

public class ClariceAgendaAdapter extends ArrayAdapter<Event> {

    private static final String TAG = "AgendaAdapter";
    /**
     * Replaced by the setters, which sort it in place, so the caller's list is reordered as well.
     */
    private List<Event> eventsList;
    /**
     * Text colour that setName applies to every event name.
     */
    private final int color = BaseApp.theme().colorOverImage();
    private static Calendar startCal = Calendar.getInstance();
    private static Calendar endCal;
    private static Calendar nowCal;
    /**
     * May be null, in which case row clicks do nothing.
     */
    private OnEventSelectedListener mListener;

    static {
        startCal.setTimeZone(TimeZone.getDefault());
                endCal = Calendar.getInstance();
        endCal.setTimeZone(TimeZone.getDefault());
                nowCal = Calendar.getInstance();
        nowCal.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Leaves eventsList null, so the adapter reports zero rows until a setter supplies a list.
     */
    public ClariceAgendaAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * The same list is given to ArrayAdapter and kept in eventsList; it is not sorted here, only
     * by the setters.
     */
    public ClariceAgendaAdapter(Context context, int resource, final List<Event> events, final OnEventSelectedListener mListener) {
        super(context, resource, events);
        this.mListener = mListener;
        this.eventsList = events;
    }

    public interface OnEventSelectedListener {
        void eventSelected(Event event);
    }

    public void setOnEventSelectedListener(OnEventSelectedListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return eventsList == null ? 0 : eventsList.size();
    }

    @Override
    public Event getItem(final int position) {
        return eventsList == null ? null : eventsList.get(position);
    }

    /**
     * Caches one row's views and serves as the Picasso Target for the event icon, which it draws
     * as the name's left compound drawable.
     */
    public static class EventHolder implements Target {
        ImageView imageView;
        TextView name;
        TextView location;
        DateView dateView;
        View selectorView;
        View shadow;
        /**
         * Icon tint, read from the theme when the holder is created.
         */
        private int color = BaseApp.theme().colorOverImage();
        TextView bookable;


        public EventHolder() {
        }

        /**
         * Nothing is drawn on failure; the name keeps its current compound drawables.
         */
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // A recycled row drops the previous event's icon until this one loads.
            name.setCompoundDrawables(null, null, null, null);
        }

        /**
         * Scales the bitmap to a 15 dp square and tints it. Bounds are set from the intrinsic size
         * because setCompoundDrawables, unlike its WithIntrinsicBounds variant, uses the
         * drawable's existing bounds.
         */
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Context context = imageView.getContext();
            if (context != null) {
                int w = ImageUtils.dp2px(15);
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, w, w, true);

                Drawable d = ImageUtils.tint(context.getResources(), resized, color);

                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                name.setCompoundDrawables(d, null, null, null);
            }
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Event event = getItem(position);

        // Child lookups run only for a new row; a recycled row reuses the holder from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.agenda_row, parent, false);

            EventHolder holder = new EventHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.eventImage);
            holder.name = (TextView) convertView.findViewById(R.id.eventName);
            holder.location = (TextView) convertView.findViewById(R.id.eventLocation);
            holder.dateView = (DateView) convertView.findViewById(R.id.dateView);
            holder.bookable = (TextView) convertView.findViewById(R.id.bookable);
            holder.selectorView = convertView.findViewById(R.id.selectorView);
            holder.shadow = convertView.findViewById(R.id.shadow);

            // Button colours are applied once per inflated row, not on each bind.
            BaseApp.theme().setColorsOnButtonOverImage(holder.bookable);
            convertView.setTag(holder);
        }

        EventHolder holder = (EventHolder) convertView.getTag();

        // Only the first image URL is shown; setImage also handles a null URL.
        setImage(holder.imageView, ListUtils.first(event.getMultimedia().getAllImages()));
        setName(holder, holder.name, event);
        setDate(holder, event);
        // A new listener is set on every bind, so a recycled row selects the event it now shows,
        // not the one it showed before.
        holder.selectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.eventSelected(event);
            }
        });
        initBookingBtn(holder, event);

        return convertView;
    }

    /**
     * GONE rather than INVISIBLE, so rows that cannot be booked leave no empty space for the
     * label.
     */
    private void initBookingBtn(EventHolder holder, Point p) {
        if (p.isRequestable()) {
            Log.d("ExperienceView", String.format("Bookable point: %s type: %d / %s", p.getName(), p.getRequestTypeId(), p.getRequestURL()));
            holder.bookable.setVisibility(View.VISIBLE);
        } else
            holder.bookable.setVisibility(View.GONE);
    }

    private void setImage(final ImageView target, final String url) {
        Log.d(TAG, "Set image: " + url);
        // A null URL cancels a pending load and clears the image, so a recycled row shows no
        // leftover picture.
        if (url != null)
            Picasso.with(getContext()).load(url).into(target);
        else {
            Picasso.with(getContext()).cancelRequest(target);
            target.setImageDrawable(null);
        }
    }

    @SuppressLint("SetTextI18n")
    private void setDate(final EventHolder holder, final Event event) {
        Calendar startDate = event.getStartDate();
        Calendar endDate = event.getEndDate();

        // With neither date, the date view is hidden and a lighter shade is used. Otherwise the
        // date view is reset before the new dates are set, because the row may be recycled.
        if (startDate == null && endDate == null) {
            holder.dateView.setVisibility(View.GONE);
            ResourceUtils.setBackground(holder.shadow, Utils.shadeDrawable(0, 0, 0, 150));
        } else {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.reset();
            holder.dateView.setDates(startDate, endDate);
            ResourceUtils.setBackground(holder.shadow, Utils.shadeDrawable(0, 0, 140, 170));
        }
    }

    private void setName(EventHolder holder, final TextView tv, Event e) {
        tv.setTextColor(this.color);

        tv.setText(e.getName());

        // The holder is the target, so the loaded icon reaches the name through onBitmapLoaded.
        Picasso.with(getContext()).load(e.icon_link).into(holder);

        // 8 dp gap between the icon and the name text.
        int padding = ImageUtils.dp2px(8);

        tv.setCompoundDrawablePadding(padding);
    }

    /**
     * Needs a non-null list, which sortEvents sorts. It does not notify the list view; use
     * setEventsAndUpdate when the new order must show at once.
     */
    public void setEvents(final List<Event> events) {
        this.eventsList = events;
        sortEvents();
    }

    public void setEventsAndUpdate(final List<Event> events) {
        this.eventsList = events;
        sortEvents();
        notifyDataSetChanged();
    }

    public List<Event> getEvents(){
        return eventsList;
    }

    // Events without a start date go last
    private void sortEvents() {
        Collections.sort(eventsList, new Comparator<Event>() {
            @Override
            public int compare(Event lhs, Event rhs) {
                // For example, starts of tomorrow, null and today sort to today, tomorrow, null.
                // Two null starts compare equal, and Collections.sort is stable, so they keep
                // their order.
                return lhs.getStartDate() == null ? (rhs.getStartDate() == null ? 0 : 1) : rhs.getStartDate() == null ? -1 : lhs.getStartDate().compareTo(rhs.getStartDate());
            }
        });
    }
}
