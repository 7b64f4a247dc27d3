/*
 * Expandable list row that shows a title with an optional icon, plus details (a linkified
 * description, an image gallery and a URL) that open and close. Each fluent setter returns this,
 * records whether its part has content, and then recomputes whether the expand arrow shows.
 * wrapAndSetAdapter sets a list view's adapter up so that the touchable part of a row slides the
 * expandable part open and closed. On expand and collapse it calls open or close on the row, which
 * flip the arrow's selected state, and open also records a statistic.
 */
package pt.beware.wdaa.entity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.CFArrayAdapter;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.MSDrawable;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UrlUtils;
import com.renleren.common.utils.ViewUtils;
import com.renleren.common.widgets.GalleryPlus;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.tjerkw.slideexpandable.library.AbstractSlideExpandableListAdapter;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.services.Entity;

/**
 * Box with an optional Icon and an optional image.
 * Has a title and a description that's collapsible.
 */
public class CollapsibleIconTitleImageDescription extends LinearLayout {

    public static Enum TITLE_TYPEFACE = EntityTheme.TYPEFACE_LIGHT;
    /**
     * Typeface applied by titleUsesBodyFont.
     */
    public static Enum TYPEFACE = EntityTheme.TYPEFACE_MEDIUM;

    private TextView titleView;
    private GalleryPlus galleryPlusView;
    private TextView descriptionView;
    private ImageView arrowView;
    /**
     * hasDesc, hasMultimedia and hasUrl together decide, in setDisplaysDetails, whether the arrow
     * shows.
     */
    private boolean hasDesc;
    private boolean hasMultimedia;
    private TextView urlView;
    private boolean hasUrl;

    public CollapsibleIconTitleImageDescription(Context context) {
        super(context);
        init();
    }

    /**
     * The list adapter is wrapped twice: first in a slide-expand adapter keyed on R.id.touchable
     * and R.id.expandable, then in an alpha-in animation adapter. The wrapped adapter is set on
     * the list and returned. Rows must be instances of this class, with the expandable view as a
     * direct child, because the callbacks cast the expandable view's parent.
     */
    public static <T> AlphaInAnimationAdapter wrapAndSetAdapter(ListView listView, CFArrayAdapter<T> adapter) {
        SlideExpandableListAdapter singleViewAdapter = new SlideExpandableListAdapter(adapter, R.id.touchable, R.id.expandable);
        singleViewAdapter.setItemExpandCollapseListener(new AbstractSlideExpandableListAdapter.OnItemExpandCollapseListener() {
            @Override
            public void onExpand(View itemView, int position) {
                ((CollapsibleIconTitleImageDescription) itemView.getParent()).open();
            }

            @Override
            public void onCollapse(View itemView, int position) {
                ((CollapsibleIconTitleImageDescription) itemView.getParent()).close();
            }
        });
        AlphaInAnimationAdapter wrappedAdapter = new AlphaInAnimationAdapter(singleViewAdapter);
        // Gives the animation adapter the list whose items it animates, before the adapter is set
        // on the list.
        wrappedAdapter.setAbsListView(listView);
        listView.setAdapter(wrappedAdapter);
        return wrappedAdapter;
    }

    private void init() {
        setOrientation(VERTICAL);

        inflate(getContext(), R.layout.facilities_item2, this);

        titleView = (TextView) findViewById(R.id.title);
        galleryPlusView = (GalleryPlus) findViewById(R.id.gallery_plus);
        descriptionView = (TextView) findViewById(R.id.description);
        arrowView = (ImageView) findViewById(R.id.arrow);
        urlView = (TextView) findViewById(R.id.url);

        BaseApp.theme().setupBody(titleView);
        BaseApp.theme().setupBody(descriptionView);

        // Arrow drawable built from an expand image and a shrink image, both tinted with the theme
        // colour, with the shrink image tied to the selected state. open and close toggle that
        // state.
        Drawable build = new MSDrawable(getContext()).normalRes(R.drawable.arrow_expand, BaseApp.theme().colorOverWhite()).selectedRes(R.drawable.arrow_shrink, BaseApp.theme().colorOverWhite()).build();
        arrowView.setImageDrawable(build);

        int width = getResources().getDisplayMetrics().widthPixels;
        // The gallery gets the full screen width in pixels rather than the width of the row's
        // parent.
        ViewUtils.setLayoutWidth(galleryPlusView, width);
        galleryPlusView.setAspectRatio(0.6);
        galleryPlusView.getGalleryView().scaleUp();
        // The gallery is hidden when it has no images.
        galleryPlusView.setHideIfEmpty(true);
    }

    // SETTERS

    @Deprecated
    public void setup(String title, @Nullable String description, final BitmapDrawable icon, @Nullable String multimediaURL) {
        // The icon argument is a BitmapDrawable, so this calls the icon(Drawable) overload, not
        // the String URL one.
        title(title);
        icon(icon);
        description(description);
        multimedia(multimediaURL);
    }

    @Deprecated
    public void setup(String title, @Nullable String description, final String iconURL, @Nullable String multimediaURL) {
        title(title);
        iconOnCircle(iconURL);
        description(description);
        multimedia(multimediaURL);
    }

    public CollapsibleIconTitleImageDescription title(String title) {
        titleView.setText(title);
        return this;
    }

    public CollapsibleIconTitleImageDescription description(@Nullable String desc) {
        descriptionView.setText(desc);
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // text into links. A blank or whitespace-only description is still hidden just below.
        Linkify.addLinks(descriptionView, Linkify.ALL);
        hasDesc = StringUtils.isNotBlank(desc);
        descriptionView.setVisibility(hasDesc ? VISIBLE : GONE);
        setDisplaysDetails();
        return this;
    }

    public CollapsibleIconTitleImageDescription icon(@Nullable String iconURL) {
        return icon(iconURL, false);
    }

    public CollapsibleIconTitleImageDescription iconOnCircle(@Nullable String iconURL) {
        return icon(iconURL, true);
    }

    public CollapsibleIconTitleImageDescription icon(@Nullable String iconURL, boolean iconOnCircle) {
        // A null URL goes to icon((Drawable) null), which changes nothing, so any earlier icon
        // stays. A circle icon is requested at 40 and a plain one is fetched at 30 dp square.
        // Either way icon(Drawable) then resizes it to 32 dp.
        return iconURL == null ? icon((Drawable) null) :
                iconOnCircle ? icon(Utils.iconInCircle(iconURL, 40)) : icon(new BitmapDrawable(getResources(), UIL.getIcon(iconURL, ImageUtils.dp2px(30), ImageUtils.dp2px(30))));
    }

    public CollapsibleIconTitleImageDescription icon(@Nullable Drawable icon) {
        Log.d("FACILITIES", "Set icon d: " + icon);
        if (icon != null) {
            int iconSize = ImageUtils.dp2px(32);
            Drawable finalDrawable = pt.beware.wdaa.concierge.Utils.Utils.resizeDrawable(getResources(), icon, iconSize, iconSize);
            // The icon is resized to 32 dp square and drawn to the left of the title text.
            titleView.setCompoundDrawablesWithIntrinsicBounds(finalDrawable, null, null, null);
        }
        return this;
    }

    public CollapsibleIconTitleImageDescription multimedia(@Nullable String multimediaURL) {
        // A null URL becomes an empty list, so the gallery is given no images and hasMultimedia
        // becomes false.
        return multimediaURL != null ? multimedia(ListUtils.list(multimediaURL)) : multimedia(Collections.<String>emptyList());
    }

    public CollapsibleIconTitleImageDescription multimedia(Collection<String> urls) {
        hasMultimedia = !urls.isEmpty();
        galleryPlusView.setupWithUrlList(urls);
        setDisplaysDetails();
        return this;
    }

    public CollapsibleIconTitleImageDescription url(@Nullable final String url) {
        // The shortened form is only displayed; a click opens the original url.
        String shortUrl = UrlUtils.simplifyUrlForDisplay(url);

        // A blank display form hides the view and clears its text and click listener, so a reused
        // row keeps nothing from a previous URL.
        hasUrl = StringUtils.isNotBlank(shortUrl);
        if (hasUrl) {
            urlView.setVisibility(VISIBLE);
            urlView.setText(shortUrl);
            urlView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UrlUtils.tryAll(getContext(), url);
                }
            });
        } else {
            urlView.setVisibility(GONE);
            urlView.setText(null);
            urlView.setOnClickListener(null);
        }
        setDisplaysDetails();
        return this;
    }

    private void setDisplaysDetails() {
        // The arrow shows when any detail exists; with none there is nothing to expand.
        arrowView.setVisibility((hasDesc || hasMultimedia || hasUrl) ? VISIBLE : GONE);
    }

    // OPEN/CLOSE

    public void open() {
        arrowView.setSelected(true);
        // A statistic is recorded for the current entity each time the row expands.
        StatisticConstants.Accommodation.facilityDetail(Entity.getEntity());
    }

    public void close() {
        arrowView.setSelected(false);
    }

    public CollapsibleIconTitleImageDescription titleUsesBodyFont() {
        // The custom typeface is applied only when the app enables it for body text, but the body
        // text size is always applied.
        if (BaseApp.useCustomTypeFaceOnBody())
            TypeFaceManager.setTypeFace(TYPEFACE, titleView);
        ResourceUtils.setTextSize(titleView, R.dimen.body_text_size);
        return this;
    }
}
