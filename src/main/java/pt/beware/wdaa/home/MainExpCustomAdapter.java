/*
 * Backs a vertical list in which each row shows a header, built from the row's name and a tinted
 * icon, above a horizontally swiped ViewPager of experience cards. Each row's pager has two more
 * pages than the row has experiences: page 0 and the last page are "more suggestions" cards, and
 * the pages between show the experiences in order. ExperienceView cards are taken from, and given
 * back to, one ViewCache of 30 views that all pagers share and that the constructor fills ahead of
 * time. The adapter remembers the selected page for each list position in selectedPosMap and
 * restores it when a row is bound again. When one row reaches an edge page, every other known
 * pager is moved off its edge page.
 */
package pt.beware.wdaa.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.location.Location;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.RoundedCornerLayout;
import com.renleren.common.shapes.ShapeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UnitUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.ViewCache;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.favorites.FavoritesCustomAdapter;
import pt.beware.wdaa.services.Configuration;

public class MainExpCustomAdapter extends BaseAdapter {

    private static final String TAG = "MainExpCustomAdapter";

    private LayoutInflater inflater = null;
    /**
     * Header icon size in pixels, worked out once when the class loads; initHeader fits each
     * header icon into a square of this side.
     */
    final static int HEADER_ICON_SIZE = ImageUtils.dp2px(15);
    Context context;
    /**
     * Shared by every SlidePagerAdapter this adapter creates, so one card swiped out of view in
     * any row can be reused in any other row.
     */
    private ViewCache<SliderView> viewCache = ViewCache.newInstance(30);
    /**
     * One entry per list row; getCount and getView index straight into it.
     */
    ArrayList<AdapterRow> adapterRows = new ArrayList<>();
    List<List<Point.RatingPoints>> mRatings;
    List<Configuration.RatingTypes> ratingTypes;
    /**
     * Maps a list position to the pager page last selected in that row. Keys are list positions,
     * not rows, so setExperiences must clear it whenever the rows change.
     */
    private Map<Integer, Integer> selectedPosMap;
    /**
     * Every distinct ViewPager that getView has bound. MyOnPageChangeListener walks it to pull
     * other rows back from their edge pages.
     */
    private ArrayList<ViewPager> viewPagersMap = new ArrayList<>();

    @Override
    public int getCount() {
        return adapterRows.size();
    }

    @Override
    public Object getItem(int i) {
        return 0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Copies exps so that later changes to the caller's list don't reach the adapter; a null exps
     * leaves the adapter with no rows. It also fills the shared view cache to capacity, so the
     * first pagers get recycled cards and don't inflate new ones.
     */
    public MainExpCustomAdapter(Context ctx,
                                List<AdapterRow> exps,
                                List<List<Point.RatingPoints>> ratings) {

        Log.d("HOME", "Create Experiences Adapter");
        this.context = ctx;
        this.mRatings = ratings;
        this.ratingTypes = new ArrayList<>(Configuration.getConfiguration().getRatings());
        Log.d("HOME", "Got ratings");

        // Inflater for the row views. ExperienceView.initView uses its own context's inflater.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Clearing the fresh field list just keeps it empty, so getCount returns 0 and getView is
        // never called.
        if (exps == null) {
            adapterRows.clear();
        } else {
            adapterRows = new ArrayList<>(exps);
        }


        selectedPosMap = new HashMap<>();

        Log.d("HOME", "Init view cache");
        // Pre-built cards have no experience yet. SlidePagerAdapter gives each one an experience
        // and calls setupView before it is shown.
        for (int i = 0; i < viewCache.getCapacity(); i++) {
            viewCache.add(new ExperienceView(context));
        }
        Log.d("HOME", "Adapter created");
    }

    /**
     * Uses the holder pattern: a new row layout is inflated only when convertView is null. Every
     * call still builds a new pager adapter and listener for the row, so a recycled pager always
     * shows the row at position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Log.d("HOME ADAPTER", "GET VIEW Experiences for pos " + position);

        final AdapterRow row = adapterRows.get(position);

        Holder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.experience_grid_item_slide, parent, false);
            holder = new Holder();

            holder.pager = (ViewPager) convertView.findViewById(R.id.pager);
            holder.header = (TextView) convertView.findViewById(R.id.header);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Must be updated on each bind, because the listener stores the selected page under this
        // value and a recycled holder would otherwise write under its old list position.
        holder.currentPositionInList = position;

        // Counts only the experiences, without the two edge pages the pager adds.
        holder.totalPages = row.getExperiences().size();

        initViewPager(holder, position, row);

        initHeader(holder.header, row);

        // A recycled convertView brings back a pager that is already in the list. This check keeps
        // each pager in it once, so the list grows only with the number of distinct row views.
        if (!viewPagersMap.contains(holder.pager)) {
            Log.d("HOME ADAPTER", "List contains viewpager already");
            viewPagersMap.add(holder.pager);
        }

        Log.d("HOME ADAPTER", "ViewPagerMap size: " + viewPagersMap.size());

        return convertView;
    }

    private static void initHeader(final TextView textView, final AdapterRow row) {

        // The colour is read once and used twice: for the text and, later, for tinting the loaded
        // icon.
        final int color = BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT);
        textView.setTextColor(color);
        textView.setText(row.getMainExperienceName());

        String imageURL = row.getImageURL();
        // The icon arrives asynchronously. It is fitted into a 15dp square and tinted with the
        // header text colour before it is set as the left drawable, unless the row now shows
        // another header.
        textView.setTag(row);
        UIL.loadTask(imageURL, 0, 0, 0)
                .onSuccess(new Continuation<Bitmap, Void>() {
                    @Override
                    public Void then(Task<Bitmap> task) throws Exception {
                        // Compares by identity with the tag set just before the load. If the
                        // TextView has since been bound to another row, the late bitmap is dropped
                        // so it doesn't show under the wrong header.
                        if (textView.getTag() != row) return null;
                        final BitmapDrawable d = new BitmapDrawable(textView.getResources(), task.getResult());
                        ImageUtils.setBoundsThatFit(d, HEADER_ICON_SIZE, HEADER_ICON_SIZE);
                        ImageUtils.tint(d, color);
                        textView.setCompoundDrawables(d, null, null, null);
                        return null;
                    }
                });
    }


    /**
     * Gives the pager a new SlidePagerAdapter for the row and a 6dp gap between pages. It then
     * restores the page last selected at this list position, or page 1 (the first experience) when
     * none is stored.
     */
    private void initViewPager(Holder holder, final int pos, final AdapterRow row) {
        Log.d("Home", "Init view pager pos " + pos);

        SlidePagerAdapter adapter = new SlidePagerAdapter(context);
        adapter.setRow(row);
        adapter.setViewCache(viewCache);

        holder.pager.setAdapter(adapter);
        holder.pager.setPageMargin(ImageUtils.dp2px(6));
        // The listener's page total includes both edge pages. For example, with 3 experiences it
        // is 5, so page 4 counts as the end.
        MyOnPageChangeListener listener = new MyOnPageChangeListener(holder, row.getExperiences().size() + 2);
        listener.setSelectedPosMap(selectedPosMap);
        // Removing the listeners first keeps a recycled pager from firing the previous binding's
        // listener, which would record pages under a stale holder state.
        holder.pager.clearOnPageChangeListeners();
        holder.pager.addOnPageChangeListener(listener);

        // A stored value can be 0 or the last page, if the user left the row on a "more" card. The
        // direct onPageSelected call records that page again under this position and runs the edge
        // handling.
        final int prevPos = getPreviousPos(pos);
        if (prevPos != -1) {
            listener.onPageSelected(prevPos);
            holder.pager.setCurrentItem(prevPos);

        } else {
            // Page 1 is the first experience, so a row seen for the first time opens on content
            // and not on the left "more" card.
            holder.pager.setCurrentItem(1);
            listener.onPageSelected(1);
        }

    }

    /**
     * Returns -1 when nothing is stored for pos. Callers treat -1 as "no previous page", which
     * can't clash with a real page, since pages start at 0.
     */
    private int getPreviousPos(int pos) {
        if (selectedPosMap != null && selectedPosMap.containsKey(pos)) {
            return selectedPosMap.get(pos);
        } else {
            return -1;
        }
    }

    /**
     * Replaces the rows and forgets all saved page positions and tracked pagers, since both were
     * keyed to the old rows. exps must not be null, because addAll on a null collection throws.
     */
    public void setExperiences(Collection<AdapterRow> exps) {
        adapterRows.clear();
        adapterRows.addAll(exps);
        selectedPosMap.clear();
        viewPagersMap.clear();
    }

    /**
     * Common contract for pager pages. Each implementation uses only some of the setters; the
     * others are empty. setupView reads whatever the setters stored, so they must be called first.
     */
    interface SliderView {
        void setupView();

        void setExperience(ExperienceUtils.ExperienceEntry exp);

        void setRow(AdapterRow row);

        void setPosition(int position);
    }

    /**
     * Card for one experience: image, names, distance or stop count, rating badges and a bookable
     * label. Cards are reused through the shared cache, so setupView resets every part that varies
     * between experiences.
     */
    public static class ExperienceView extends RoundedCornerLayout implements SliderView {

        private TextView expTitle;
        private TextView pointTitle;
        private TextView distance;
        private View ratingsContainer;
        private TextView fsRating;
        private TextView yelpRating;
        private TextView tripAdvisorRating;
        private ImageView image;
        private FavoritesCustomAdapter.CustomTarget fsTarget;
        private FavoritesCustomAdapter.CustomTarget tripAdvisorTarget;
        private FavoritesCustomAdapter.CustomTarget yelpTarget;
        private ImageView distanceIcon;
        private TextView bookable;
        private View selectorView;

        @Override
        public void setExperience(ExperienceUtils.ExperienceEntry exp) {
            this.experience = exp;
        }

        private ExperienceUtils.ExperienceEntry<? extends RouteCore.HasExperiences> experience;
        private List<Configuration.RatingTypes> ratingTypes;

        /**
         * Used when the cache is empty. With an experience given, it lays out and binds at once,
         * so the caller doesn't call setupView.
         */
        public ExperienceView(Context context, ExperienceUtils.ExperienceEntry exp) {
            super(context);
            this.experience = exp;
            this.ratingTypes = new ArrayList<>(Configuration.getConfiguration().getRatings());
            initView();
            setupView();
        }


        /**
         * Used to pre-fill the cache. No experience is set, so setupView must not run until
         * setExperience has been called.
         */
        public ExperienceView(Context context) {
            super(context);
            initView();
            this.ratingTypes = new ArrayList<>(Configuration.getConfiguration().getRatings());
        }

        /**
         * Inflates the card layout into this view and applies the theme colours that every
         * experience shares. Because this work doesn't depend on the experience, it runs once per
         * view and not on each reuse.
         */
        private void initView() {
            LayoutInflater.from(getContext()).inflate(R.layout.experience_grid_entry, this);

            expTitle = (TextView) findViewById(R.id.txtDestinationExperience);
            pointTitle = (TextView) findViewById(R.id.txtNameExperience);
            distance = (TextView) findViewById(R.id.txtDistanceExperience);
            ratingsContainer = findViewById(R.id.ratingsContainer);
            bookable = (TextView) findViewById(R.id.bookable);
            selectorView = findViewById(R.id.selectorView);


            expTitle.setTextColor(Configuration.getSubtitleColor());
            pointTitle.setTextColor(Configuration.getSubtitleColor());
            distance.setTextColor(Configuration.getSubtitleColor());

            image = (ImageView) findViewById(R.id.imgExperience);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            distanceIcon = (ImageView) findViewById(R.id.imgDistance);
            initRatings();

            distanceIcon.setImageDrawable(ImageUtils.tint(getContext().getResources(), R.drawable.map_pin, Configuration.getSubtitleColor()));

            bookable.setTextColor(Configuration.getSubtitleColor());
            BaseApp.theme().setColorsOnButtonOverBackground(bookable);
        }





        /**
         * Needs a non-null experience: the first log line already reads its content's name.
         * Non-collection entries are cast to Point here and in initBooking, so their content must
         * be a Point.
         */
        @Override
        @SuppressLint("SetTextI18n")
        public void setupView() {

            Log.d("ExperienceView", "Setup view " + experience.getContent().getContent().getName());


            setImage();

            expTitle.setText(experience.getExperienceName());
            pointTitle.setText(experience.getContent().getContent().getName());

            // Collections never show rating badges. A Point shows them only when its rating list
            // is non-empty; null or empty hides the whole container.
            if (experience.isCollection()) {
                ratingsContainer.setVisibility(GONE);
            } else {
                RouteCore.HasExperiences content = experience.getContent().getContent();
                // The container is shown before setRatings runs. If none of the ratings matches a
                // supported provider, the container stays visible with all three badges hidden.
                Point point = (Point) content;
                if (point.getRatings() != null && !point.getRatings().isEmpty()) {
                    ratingsContainer.setVisibility(VISIBLE);
                    setRatings(new ArrayList<>(point.getRatings()));
                } else {
                    ratingsContainer.setVisibility(GONE);
                }
            }

            setLocation();


            selectorView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExperienceUtils.openExperience(getContext(), experience.getContent());
                    StatisticConstants.Experiences.open(experience);
                }
            });

            initBooking();
        }

        /**
         * The bookable label shows only for a non-collection Point whose isRequestable is true. It
         * is set to GONE in every other case, so a reused card never keeps the label from an
         * earlier experience.
         */
        private void initBooking() {
            if (experience.isCollection()) {
                bookable.setVisibility(GONE);
            } else {
                Point content = (Point) this.experience.getContent().getContent();
                if (!content.isRequestable()) {
                    bookable.setVisibility(GONE);
                } else {
                    Log.d("ExperienceView", String.format("Bookable point: %s type: %d/%s", content.getName(), content.getRequestTypeId(), content.getRequestURL()));
                    bookable.setVisibility(VISIBLE);
                    BaseApp.theme().setColorsOnButtonOverImage(bookable);
                }
            }
        }

        private void setImage() {
            Log.d("MainExpCustomAdapter", "Get image: " + experience.getImageUri());
            // With a null URI no load starts, so a reused card keeps whatever image the ImageView
            // already holds.
            if (experience.getImageUri() != null) {
                Picasso.with(getContext()).load(experience.getImageUri())
                        .fit()
                        .centerCrop()
                        .into(image);
            }
        }

        /**
         * Without a selected location the distance line is hidden. Otherwise a Point gets its
         * distance to that location worked out and shown, and a Route shows its stop count, e.g. 4
         * stops gives "4 places".
         */
        private void setLocation() {

            Location location = LocationManager.getManager().getCurrentSelectedLocation();

            if (location == null) {
                distance.setVisibility(GONE);
            } else {
                distance.setVisibility(View.VISIBLE);

                RouteCore.HasExperiences content = experience.getContent().getContent();

                // setDistanceTo runs before getLastDistance, so the text shows the distance to the
                // location read just now.
                if (content instanceof Point) {
                    Point point = (Point) content;
                    point.setDistanceTo(location);

                    distance.setText(distanceToText(point.getLastDistance()));

                } else if (content instanceof Route) {
                    // The route text is built with String.format in the default locale and is not
                    // read from string resources.
                    Route route = (Route) content;
                    distance.setText(String.format("%d places", route.getStopCount()));
                }
            }
        }

        /**
         * Makes one CustomTarget per provider badge, each tied to its TextView; the target is
         * later given the provider's icon. Foursquare and TripAdvisor get explicit dp sizes (11 by
         * 14, and 20 by 12), while Yelp uses the constructor without sizes.
         */
        private void initRatings() {
            fsRating = (TextView) findViewById(R.id.fsRating);
            yelpRating = (TextView) findViewById(R.id.yelpRating);
            tripAdvisorRating = (TextView) findViewById(R.id.tripAdvisorRating);

            fsTarget = new FavoritesCustomAdapter.CustomTarget(fsRating, ImageUtils.dp2px(11), ImageUtils.dp2px(14), getContext());

            tripAdvisorTarget = new FavoritesCustomAdapter.CustomTarget(tripAdvisorRating, ImageUtils.dp2px(20), ImageUtils.dp2px(12), getContext());
            yelpTarget = new FavoritesCustomAdapter.CustomTarget(yelpRating, getContext());

            fsRating.setTextColor(Configuration.getSubtitleColor());
            yelpRating.setTextColor(Configuration.getSubtitleColor());
            tripAdvisorRating.setTextColor(Configuration.getSubtitleColor());
            fsRating.setTextSize(14);
            yelpRating.setTextSize(14);
            tripAdvisorRating.setTextSize(14);

        }

        /**
         * All three badges are hidden first, so each badge shows only if this point has a rating
         * for it. This also clears badges left on a reused card. If two ratings map to the same
         * provider, the later one's text wins.
         */
        private void setRatings(List<Point.RatingPoints> ratings) {

            fsRating.setVisibility(GONE);
            yelpRating.setVisibility(GONE);
            tripAdvisorRating.setVisibility(GONE);

            // A rating is skipped when its type id isn't among the configured rating types, or
            // when the type is none of the three supported providers.
            for (Point.RatingPoints rating : ratings) {
                Configuration.RatingTypes ratingType = getRatingType(rating.getRatingTypeId());

                if (ratingType != null) {
                    String ratingStr = String.valueOf(rating.getRating());
                    // Matching uses the configured type's rating id against each provider
                    // constant. The value is shown as String.valueOf of the raw rating, with no
                    // rounding.
                    if (ratingType.getRatingID() == Configuration.Types.FOURSQUARE.getType()) {
                        fsRating.setVisibility(VISIBLE);
                        fsRating.setText(ratingStr);

                        Picasso.with(getContext()).load(ratingType.getIconImagePath()).into(fsTarget);
                    } else if (ratingType.getRatingID() == Configuration.Types.YELP.getType()) {
                        yelpRating.setVisibility(VISIBLE);
                        yelpRating.setText(ratingStr);
                        Picasso.with(getContext()).load(ratingType.getIconImagePath()).into(yelpTarget);
                    } else if (ratingType.getRatingID() == Configuration.Types.TRIPADVISOR.getType()) {
                        tripAdvisorRating.setVisibility(VISIBLE);
                        tripAdvisorRating.setText(ratingStr);
                        Picasso.with(getContext()).load(ratingType.getIconImagePath()).into(tripAdvisorTarget);
                    }
                }
            }
        }

        /**
         * Linear search over the rating types copied from the configuration when the view was
         * built. It returns the first type with a matching id, or null when none matches.
         */
        private Configuration.RatingTypes getRatingType(int typeId) {

            for (Configuration.RatingTypes ratingType : ratingTypes) {
                if (ratingType.getRatingID() == typeId) {
                    return ratingType;
                }
            }

            return null;
        }

        /**
         * A null distance gives empty text. Otherwise the value is cut to an int before
         * formatting, e.g. 1234.9 becomes 1234.
         */
        private String distanceToText(@Nullable Float distanceTo) {
            return distanceTo != null ? UnitUtils.stringForDistance(distanceTo.intValue()) : "";
        }

        @Override
        public void setRow(AdapterRow row) {
            //Empty interface method
        }

        @Override
        public void setPosition(int position) { //Empty interface method
        }
    }

    /**
     * What the outer adapter needs from each list row. getExperiences feeds the pager's middle
     * pages. getAllContentsCounts is the total that the "more" cards show, and it can differ from
     * the size of that list.
     */
    public interface AdapterRow {
        int getExperienceTypeId();

        List<ExperienceUtils.ExperienceEntry<? extends RouteCore.HasExperiences>> getExperiences();

        String getMainExperienceName();

        String getImageURL();

        int getAllContentsCounts();

    }

    /**
     * Card shown on a pager's first and last page. It shows the row's total count and name, and a
     * tap opens MoreExperiencesActivity for the row's experience type.
     */
    public static class MoreExperiencesView extends LinearLayout implements SliderView {

        private static final String TAG = "MoreExperiencesView";
        private TextView totalNumberTv;
        private TextView messageTv;
        private TextView messageTv2;
        private AdapterRow row;
        private int position;

        public MoreExperiencesView(Context context) {
            super(context);
            initView();
        }

        public MoreExperiencesView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView();
        }

        public MoreExperiencesView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initView();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public MoreExperiencesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            initView();
        }

        /**
         * Lays the card out as a vertical, centred stack on a rounded rectangle filled with the
         * main colour, with 6dp padding. The 130dp width set here matches the width fraction that
         * SlidePagerAdapter.getPageWidth gives edge pages.
         */
        public void initView() {
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            inflate(getContext(), R.layout.more_suggestions_view, this);

            final int pad = ImageUtils.dp2px(6);
            setPadding(pad, pad, pad, pad);

            ShapeDrawable d = new ShapeDrawable(ShapeUtils.makeRoundRectShape(ImageUtils.dp2px(6)));
            d.getPaint().setColor(Configuration.getMainColor());
            ResourceUtils.setBackground(this, d);


            totalNumberTv = (TextView) findViewById(R.id.totalNumber);
            messageTv = (TextView) findViewById(R.id.message);
            messageTv2 = (TextView) findViewById(R.id.message2);

            messageTv.setTextColor(Configuration.getSubtitleColor());
            messageTv2.setTextColor(Configuration.getSubtitleColor());
            totalNumberTv.setTextColor(Configuration.getSubtitleColor());
            totalNumberTv.setTextSize(28);

            final int desireW = ImageUtils.dp2px(130);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(desireW, ViewGroup.LayoutParams.MATCH_PARENT);
            setLayoutParams(params);
        }

        /**
         * Needs setRow first, since every line reads row. setPosition should also come first, so
         * the click records the right end.
         */
        @Override
        @SuppressLint("SetTextI18n")
        public void setupView() {

            totalNumberTv.setText(String.valueOf(row.getAllContentsCounts()));

            // Only a count above 1 is plural, so both 0 and 1 give "suggestion".
            String text2 = row.getAllContentsCounts() > 1 ? "suggestions" : "suggestion";
            messageTv.setText(row.getMainExperienceName());
            messageTv2.setText(text2);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.d(TAG, "Exp type: " + row.getExperienceTypeId());

                    Intent i = new Intent(v.getContext(), MoreExperiencesActivity.class);
                    i.putExtra("experience_type", row.getExperienceTypeId());
                    i.putExtra("experience_name", row.getMainExperienceName());

                    // Page 0 is the left edge. Any other position given here is the last page, so
                    // it is logged as opened from the end.
                    if (position == 0) {
                        StatisticConstants.Experiences.openListFromBegin(row.getMainExperienceName());
                    } else {
                        StatisticConstants.Experiences.openListFromEnd(row.getMainExperienceName());
                    }

                    v.getContext().startActivity(i);
                }
            });
        }


        @Override
        public void setExperience(ExperienceUtils.ExperienceEntry exp) {//Empty interface method
        }

        @Override
        public void setRow(AdapterRow row) {
            this.row = row;
        }


        @Override
        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Feeds one row's pages to its ViewPager. There are experiences + 2 pages, with "more" cards
     * at both ends. setRow must be called before the pager asks for getCount or instantiateItem,
     * because both read row.
     */
    private static class SlidePagerAdapter extends PagerAdapter {

        private static final String TAG = "SlidePagerAdapter";

        private AdapterRow row;
        private Context context;
        /**
         * Index of the right "more" page, set by setRow to the experience count + 1. For example,
         * 3 experiences give pages 0 to 4, so lastPos is 4.
         */
        private int lastPos;
        private boolean mUseViewCache;
        private ViewCache<SliderView> viewCache;

        public SlidePagerAdapter(Context ctx) {
            this.context = ctx;
        }

        /**
         * Page p between the edges shows experience p - 1. Edge cards are built new on each call
         * and are never cached.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Log.d(TAG, "Instantiate for pos " + position + " type: " + row.getMainExperienceName() + " total: " + row.getAllContentsCounts());
            SliderView view;

            if (position == 0 || position == lastPos) {
                Log.d(TAG, "Its the first/last pos, add more exps view");

                view = new MoreExperiencesView(context);
                view.setRow(row);
                view.setPosition(position);
                view.setupView();

                container.addView((View) view);

            } else {
                // The constructor that takes an experience also runs setupView, so this branch
                // doesn't call it again. The cached branch has to, because pre-built cards start
                // unbound.
                if (!mUseViewCache || viewCache.isEmpty()) {
                    Log.d("VIEW_CACHE", "No view in cache create");
                    view = new ExperienceView(container.getContext(), row.getExperiences().get(position - 1));
                    container.addView((View) view);
                } else {
                    // The cache only ever gets ExperienceView instances, from the constructor and
                    // from destroyItem, so this cast holds.
                    view = (ExperienceView) viewCache.poll();
                    view.setExperience(row.getExperiences().get(position - 1));
                    view.setupView();
                    container.addView((View) view);
                }
            }
            return view;
        }

        /**
         * The view is removed from the container before it is cached, so a reused card is never
         * still attached to another pager. Edge cards are simply dropped.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            Log.d("VIEW_CACHE", "Remove view " + position + " add to cache");

            if (mUseViewCache)
                if (object instanceof ExperienceView)
                    viewCache.add((ExperienceView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Stores the row and works out lastPos from it. It must be called again before reuse with
         * a row of a different size, or the edge checks in instantiateItem and getPageWidth would
         * use the wrong index.
         */
        public void setRow(AdapterRow row) {
            this.row = row;
            lastPos = row.getExperiences().size() + 1;
        }

        public void setViewCache(ViewCache<SliderView> viewCache) {
            this.viewCache = viewCache;
            this.mUseViewCache = true;
            Log.d("VIEW_CACHE", "Using view cache");
        }

        /**
         * Always at least 2, so even a row with no experiences has its two "more" cards.
         */
        @Override
        public int getCount() {
            return row.getExperiences().size() + 2;
        }

        /**
         * Edge pages take 130dp as a share of the screen width. Middle pages take 95% of the
         * default full width, so part of the neighbouring card shows.
         */
        @Override
        public float getPageWidth(int position) {
            final float v;
            if (position == lastPos || position == 0) {
                float scrW = Utils.getScreenWidth(context);
                float desireW = ImageUtils.dp2px(130);
                // For example, 130dp at density 3 is 390px, and on a 1080px screen that gives
                // about 0.36 of the pager width.
                v = desireW / scrW;
                Log.d("SlidePagerAdapter", "Its lats pos, width percentage is: " + v);
            } else {
                v = super.getPageWidth(position) * 0.95f;
            }
            return v;
        }
    }

    /**
     * Per-row views cached in the row's tag, plus the binding data the page listener needs.
     */
    public class Holder {
        public TextView header;
        ViewPager pager;
        int totalPages;
        int currentPositionInList;
    }

    /**
     * Inner (non-static) class, so it can reach the adapter's viewPagersMap. It records each
     * selected page for the holder's current list position and pulls other rows back from their
     * edges.
     */
    private class MyOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        private int totalPages;
        private Holder holder;
        private Map<Integer, Integer> selectedPosMap;

        public void setSelectedPosMap(Map<Integer, Integer> selectedPosMap) {
            this.selectedPosMap = selectedPosMap;
        }

        public MyOnPageChangeListener(Holder holder, int totalPages) {
            this.totalPages = totalPages;
            this.holder = holder;
        }

        /**
         * The end test uses the page total passed in, i.e. experiences + 2, so with 3 experiences
         * page 4 is the end. The saved map entry is replaced on every selection, so it always
         * holds the latest page.
         */
        @Override
        public void onPageSelected(int pos) {
            Log.d("ViewPager", "Page selected: " + pos + " total pages: " + totalPages);
            boolean end = pos == totalPages - 1;
            boolean start = pos == 1;

            Log.d("ViewPager", "End: " + end + " start:" + start);

            // The map is set through setSelectedPosMap after construction. Without it, nothing is
            // saved, but the edge handling below still runs.
            if (selectedPosMap != null) {
                if (selectedPosMap.containsKey(holder.currentPositionInList)) {
                    selectedPosMap.remove(holder.currentPositionInList);
                }
                selectedPosMap.put(holder.currentPositionInList, pos);
            }

            // Reaching either edge of one row pulls the other rows back from their edge pages
            if (pos == 0 || end) {

                // Uses each pager's own adapter count, since rows can hold different numbers of
                // experiences. The pager that fired is skipped by equals.
                for (ViewPager v : viewPagersMap) {

                    if (v != null && !v.equals(holder.pager)) {
                        int childCount = v.getAdapter().getCount();
                        int currentPos = v.getCurrentItem();
                        // A pager on page 0 moves to page 1, and one on its last page moves back
                        // one page. For example, a row with 3 experiences showing page 4 moves to
                        // page 3. Pagers on middle pages are left alone.
                        if (currentPos == 0) {
                            v.setCurrentItem(1);
                        } else if (currentPos == childCount - 1) {
                            v.setCurrentItem(currentPos - 1);
                        }
                    }
                }
            }
        }

    }

}
