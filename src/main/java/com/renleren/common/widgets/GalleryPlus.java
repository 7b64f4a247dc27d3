/*
 * A framed image pager with two arrow views, whose taps open a full-screen zoom or reach the
 * widget's own click listener. Image lists go through setup: it refills the adapter, returns to
 * the first page and refreshes the arrows and the visibility. Swipes and arrow taps keep the
 * arrows matched to the current page. onMeasure works out the height from the width and a ratio
 * unless an exact height is given. The zoom dialog builds a second pager over a copy of the same
 * sources, and a tap there closes it.
 */
package com.renleren.common.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renleren.common.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A swipeable row of images (URLs or local files) with left/right arrows. Its height follows the
 * aspect ratio, or the height it is given. With zoom on, a tap opens the images full screen;
 * otherwise a tap goes to the gallery's own click listener.
 */
public class GalleryPlus extends FrameLayout {
    /**
     * Used when no ratio was set and the height spec is not exact: a 1000 px wide gallery is then
     * measured 600 px tall.
     */
    private static final double DEFAULT_ASPECT_RATIO = 0.6;

    private GalleryView galleryView;
    private View arrowLeft;
    private View arrowRight;
    /** Height / width; 0 when none was set. */
    private double aspectRatio;
    /**
     * Read only by updateVisibility, which runs from setHideIfEmpty and setup.
     */
    private boolean hideIfEmpty;
    /**
     * When non-null, page taps open the zoom dialog instead of calling the click listener.
     */
    @Nullable private Activity zoomActivity;

    public GalleryPlus(Context context) {
        super(context);
        init();
    }

    public GalleryPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GalleryPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All three constructors end here; the layout must hold views with these ids, and the
     * cef_gallery view must be a GalleryView or the cast fails.
     */
    private void init() {
        inflate(getContext(), R.layout.cef_gallery_plus, this);
        galleryView = (GalleryView) findViewById(R.id.cef_gallery);
        arrowLeft = findViewById(R.id.cef_arrow_left);
        arrowRight = findViewById(R.id.cef_arrow_right);

        // Every later getAdapter() call in this class relies on this adapter being set, so it
        // comes before the updateArrows call at the end of init.
        galleryView.setAdapter(new GalleryAdapter(new GalleryAdapter.OnPageClick() {
            @Override public void onPageClick(int position) {
                // Zoom takes precedence over the click listener; with neither set, a tap does
                // nothing.
                if (zoomActivity != null) showZoom(zoomActivity, position);
                else if (hasOnClickListeners()) performClick();
            }
        }));
        // Covers swipes and arrow taps; setup still calls updateArrows itself, because the count
        // can change while the page stays the same.
        galleryView.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                updateArrows();
            }
        });
        arrowLeft.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // The left arrow is only visible when a previous page exists.
                galleryView.setCurrentItem(galleryView.getCurrentItem() - 1);
            }
        });
        arrowRight.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                galleryView.setCurrentItem(galleryView.getCurrentItem() + 1);
            }
        });
        // With the adapter still empty, both arrows start hidden.
        updateArrows();
    }

    public GalleryView getGalleryView() {
        return galleryView;
    }

    public void setupWithUrlList(@Nullable Collection<String> urls) {
        setup(urls);
    }

    public void setupWithImageList(@Nullable Collection<File> files) {
        setup(files);
    }

    /**
     * Passing a null activity loads the list with zoom turned off.
     */
    public void setupWithZoomForUrls(@Nullable List<String> urls, @Nullable Activity activity) {
        setup(urls);
        setBasicZoom(activity);
    }

    /**
     * A tap on an image opens the images full screen over this activity; null turns that off.
     */
    public void setBasicZoom(@Nullable Activity activity) {
        zoomActivity = activity;
    }

    /**
     * A value of 0 or below falls back to onMeasure's own rule; a value of 0.5 on an 800 px width
     * gives 400 px.
     */
    public void setAspectRatio(double heightOverWidth) {
        aspectRatio = heightOverWidth;
        requestLayout();
    }

    /**
     * A fixed height in pixels, which replaces any aspect ratio.
     */
    public void setHeight(int px) {
        // The ratio is cleared so that onMeasure keeps the exact height these params produce
        // instead of replacing it.
        aspectRatio = 0;
        ViewGroup.LayoutParams params = getLayoutParams();
        // Before the view has params, new ones are made that fill the parent's width.
        if (params == null) {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px));
        } else {
            params.height = px;
            setLayoutParams(params);
        }
    }

    public void setHideIfEmpty(boolean hideIfEmpty) {
        this.hideIfEmpty = hideIfEmpty;
        updateVisibility();
    }

    /**
     * The adapter drops null and empty entries, so the page count can be smaller than the
     * collection.
     */
    private void setup(@Nullable Collection<?> sources) {
        galleryView.getAdapter().set(sources);
        // Moves without animation, so a new list always starts at its first image.
        galleryView.setCurrentItem(0, false);
        updateArrows();
        updateVisibility();
    }

    private void updateVisibility() {
        // With hideIfEmpty off the visibility is left untouched, even if an earlier call set it to
        // GONE.
        if (hideIfEmpty) setVisibility(galleryView.getAdapter().getCount() == 0 ? GONE : VISIBLE);
    }

    /**
     * An arrow shows only where there is a page to move to: with 3 images, page 0 shows only the
     * right arrow and page 2 only the left.
     */
    private void updateArrows() {
        int count = galleryView.getAdapter().getCount();
        int current = galleryView.getCurrentItem();
        arrowLeft.setVisibility(count > 1 && current > 0 ? VISIBLE : GONE);
        arrowRight.setVisibility(count > 1 && current < count - 1 ? VISIBLE : GONE);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A pager has no height of its own: without a set ratio or an exact height, the default ratio applies.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An own ratio comes first; otherwise an EXACTLY height spec keeps its height (ratio 0);
        // otherwise 0.6 applies, so a 500 px width with wrap_content becomes 300 px EXACTLY.
        double ratio = aspectRatio > 0 ? aspectRatio
                : MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? 0 : DEFAULT_ASPECT_RATIO;
        // With a width of 0 the height spec is passed on unchanged.
        if (ratio > 0 && width > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * ratio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The images full screen, whole (not cropped), starting at the tapped one; a tap closes it.
     */
    private void showZoom(Activity activity, int position) {
        // A new dialog is built on each tap.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        GalleryView pager = new GalleryView(activity);
        pager.setBackgroundColor(Color.BLACK);
        GalleryAdapter adapter = new GalleryAdapter(new GalleryAdapter.OnPageClick() {
            @Override public void onPageClick(int position) {
                dialog.dismiss();
            }
        });
        // set copies the entries into the new adapter's own list, so a later setup on the gallery
        // leaves an open zoom as it is. scaleUp is never set on this adapter, so the images stay
        // whole.
        adapter.set(galleryView.getAdapter().sources);
        pager.setAdapter(adapter);
        // Set after setAdapter, so the position falls inside the new page count.
        pager.setCurrentItem(position, false);
        dialog.setContentView(pager);
        dialog.show();
    }

    /**
     * The pager inside the gallery. By default each image is shown whole; after scaleUp() it fills
     * the page and is cropped.
     */
    public static class GalleryView extends ViewPager {
        public GalleryView(Context context) {
            super(context);
        }

        public GalleryView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Needs an adapter first; notifyDataSetChanged together with POSITION_NONE makes the pager
         * rebuild its pages with the new scale type.
         */
        public void scaleUp() {
            getAdapter().scaleUp = true;
            getAdapter().notifyDataSetChanged();
        }

        /**
         * Narrows the return type; this cast fails if another adapter type was set.
         */
        @Override public GalleryAdapter getAdapter() {
            return (GalleryAdapter) super.getAdapter();
        }
    }

    /**
     * One ImageView page per image source (a URL String or a File), loaded through Picasso.
     */
    public static class GalleryAdapter extends PagerAdapter {
        interface OnPageClick {
            void onPageClick(int position);
        }

        /**
         * Holds only non-null entries with non-empty text; Files load from disk, and anything else
         * loads by its toString text.
         */
        private final List<Object> sources = new ArrayList<>();
        private final OnPageClick onPageClick;
        /**
         * Package-visible so that GalleryView can switch it; it is read only when a page is built.
         */
        boolean scaleUp;

        GalleryAdapter(OnPageClick onPageClick) {
            this.onPageClick = onPageClick;
        }

        void set(@Nullable Collection<?> newSources) {
            sources.clear();
            if (newSources != null) {
                for (Object source : newSources) {
                    // For ["a.jpg", "", null], only "a.jpg" is kept.
                    if (source != null && source.toString().length() > 0) sources.add(source);
                }
            }
            // Because getItemPosition returns POSITION_NONE, every page that exists is dropped and
            // rebuilt.
            notifyDataSetChanged();
        }

        public void clear() {
            sources.clear();
            notifyDataSetChanged();
        }

        @Override public int getCount() {
            return sources.size();
        }

        @Override public Object instantiateItem(ViewGroup container, final int position) {
            // Each page is a new ImageView, and that view is also the page key that
            // isViewFromObject checks.
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(scaleUp ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            image.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    // The position is captured when the page is built; pages are rebuilt on every
                    // change, so it matches the current list.
                    onPageClick.onPageClick(position);
                }
            });
            container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            Object source = sources.get(position);
            Picasso picasso = Picasso.with(container.getContext());
            RequestCreator request = source instanceof File ? picasso.load((File) source) : picasso.load(source.toString());
            // fit() sizes the image to the ImageView's measured size, waiting until the view is
            // laid out.
            request = request.fit();
            request = scaleUp ? request.centerCrop() : request.centerInside();
            request.into(image);
            return image;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView image = (ImageView) object;
            // Stops a pending load before the view is removed.
            Picasso.with(container.getContext()).cancelRequest(image);
            container.removeView(image);
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view.
            return view == object;
        }

        /**
         * Pages are rebuilt on every change, so a new list or scaleUp() shows at once.
         */
        @Override public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
