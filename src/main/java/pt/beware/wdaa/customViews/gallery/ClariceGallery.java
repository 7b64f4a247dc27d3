/*
 * Horizontal image pager built from an inflated layout holding a ViewPager, next and previous
 * arrows, and a bottom shadow. setFiles stores the list and calls setup, which builds a new
 * adapter and installs an internal page listener. That listener hides an arrow on the first or
 * last page and forwards every event to an optional outside listener. The adapter creates one
 * ImageView per page, keeps it for reuse, and loads its picture with Picasso from a local file or
 * a URL. The item-click listener is passed to the adapter when setup runs, so it must be set
 * before setFiles to take effect.
 */
package pt.beware.wdaa.customViews.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;

import pt.beware.RouteCore.Utils;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;

/**
 * Shows an horizontal gallery of images
 * It uses a ViewPager to hold and swipe through the images.
 * The user of this class must supply the filenames to show.
 */
public class ClariceGallery extends RelativeLayout {

    private static final String TAG = "ClariceGallery";

    /**
     * Replaced by the caller's list in setFiles. The same reference goes to the adapter, so the
     * adapter reads the caller's list.
     */
    private ArrayList<String> mFilenamesList = new ArrayList<>();

    private View next, previous;
    private ViewPager mPager;
    private View shadow;

    /**
     * Optional outside listener. It is read on each page event, so it can be set before or after
     * setFiles.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;
    /**
     * The listener actually registered on the pager; it owns the arrow logic and forwards to
     * mPageChangeListener.
     */
    private ViewPager.OnPageChangeListener mInternalPageChangeListener;
    private OnItemClickedListener onItemClickedListener;

    public ClariceGallery(final Context context) {
        this(context, null);
    }

    public ClariceGallery(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ClariceGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflate the gallery view
     */
    private void init() {
        Log.d(TAG, "Init gallery");
        // Inflating with this as the root attaches the layout's views as children, so the
        // findViewById calls below find them.
        inflate(getContext(), R.layout.clarice_gallery, this);
        mPager = (ViewPager) findViewById(R.id.pager);
        next = findViewById(R.id.next);
        previous = findViewById(R.id.prev);
        shadow = findViewById(R.id.shadow);
    }

    /**
     * Sets up the adapter and the page indicators for the current files list.
     */
    private void setup() {
        Log.d(TAG, "Setup gallery");
        ClariceGalleryAdapter adapter = new ClariceGalleryAdapter(mFilenamesList, getContext());
        // The click listener is copied into the adapter here; a later setOnItemClickedListener
        // call does not reach an adapter that already exists.
        adapter.setOnItemClickedListener(onItemClickedListener);
        mPager.setAdapter(adapter);
        // The page count is fixed when the listener is built; each setFiles call builds a new one.
        mInternalPageChangeListener = new InternalOnPageChangeListener(mFilenamesList.size());
        mPager.setOnPageChangeListener(mInternalPageChangeListener);
        // Called by hand so that the arrows suit page 0 as soon as the files are set, without
        // waiting for a swipe; it also forwards page 0 to any outside listener.
        mInternalPageChangeListener.onPageSelected(0);
    }

    /**
     * Sets the list of filenames to show and initiates the gallery
     *
     * @param files to show
     */
    public void setFiles(ArrayList<String> files) {
        // files must not be null, since its size is logged before it is stored.
        Log.d(TAG, "Sets the adapter with: " + files.size() + " images");
        mFilenamesList = files;
        setup();
    }

    public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPageChangeListener = listener;
    }

    /**
     * Shadow from the bottom of the gallery.
     */
    public void setShadowVisibility(int visibility) {
        shadow.setVisibility(visibility);
    }

    public void setShadowDrawable(Drawable drawable) {
        ResourceUtils.setBackground(shadow, drawable);
    }

    private void setShadowColor(int color) {
        shadow.setBackgroundColor(color);
    }

    /**
     * Receives notifications about when a specific picture is clicked
     */
    public void setOnItemClickedListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    public void setArrowsAlpha(float v) {
        next.setAlpha(v);
        previous.setAlpha(v);
    }

    public void setCurrentItem(int pos) {
        mPager.setCurrentItem(pos);
    }

    /**
     * Adapter that shows the images
     */
    private static class ClariceGalleryAdapter extends PagerAdapter {

        private ArrayList<String> mFilenamesList = new ArrayList<>();
        /**
         * Every page view created, keyed by page position. Because destroyItem keeps pages, this
         * grows to one entry per page visited.
         */
        private SparseArray<View> mPageViews = new SparseArray<>();
        private Context context;
        private OnItemClickedListener onItemClickedListener;
        private String baseMultimediaUrl;

        public ClariceGalleryAdapter(ArrayList<String> fileNames, Context ctx) {
            mFilenamesList = fileNames;
            // The base URL is read once, when the adapter is built, and is used for each relative
            // file name.
            baseMultimediaUrl = Registry.getBaseMultimediaUrl();
            context = ctx;
        }

        public void setOnItemClickedListener(OnItemClickedListener onItemClickedListener) {
            this.onItemClickedListener = onItemClickedListener;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View newView;
            // destroyItem removes nothing, so pages stay as children. An already-created page is
            // found again by its page position instead of being loaded twice.
            if (mPageViews.get(position) != null) {
                Log.d(TAG, "Already have an imageView loaded");
                newView = mPageViews.get(position);
            } else {
                ImageView imageView = new ImageView(container.getContext());
                newView = imageView;
                mPageViews.put(position, imageView);
                container.addView(imageView);
                setImage(imageView, mFilenamesList.get(position));
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "Open gallery");
                        // position is the final page index captured when the page was created, so
                        // the listener reports that page.
                        if (onItemClickedListener != null)
                            onItemClickedListener.onItemClicked(position);
                    }
                });
            }

            return newView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return mFilenamesList != null ? mFilenamesList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so a page matches its key by identity.
            return view == object;
        }

        private void setImage(ImageView target, String url) {
            // A null name leaves the ImageView empty.
            if (url != null) {
                File file = new File(Utils.getFullPath(""), url);
                boolean exists = file.exists();
                RequestCreator requestCreator;
                if (exists) {
                    Log.d("FavoritesActivity", "We have an image in disk");
                    requestCreator = Picasso.with(context).load(Uri.fromFile(file));
                } else {
                    Log.d("FavoritesActivity", "We don't have an image in disk yet");
                    url = URLUtil.isNetworkUrl(url) ? url : baseMultimediaUrl + url;
                    requestCreator = Picasso.with(context).load(url);
                }
                // fit() scales the image to the ImageView's measured size and centerCrop() fills
                // it, cropping the overflow.
                requestCreator.fit().centerCrop().into(target);
            }
        }

    }

    /**
     * Used to support page changed listeners externally
     */
    private class InternalOnPageChangeListener implements ViewPager.OnPageChangeListener {

        private int totalPages;

        public InternalOnPageChangeListener(int totalPages) {
            this.totalPages = totalPages;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mPageChangeListener != null)
                mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "Page selected: " + position + " total pages: " + totalPages);
            // With 3 pages: page 0 hides previous, page 2 hides next, and page 1 shows both. With
            // 1 page both arrows are hidden. With 0 pages, the call from setup hides previous and
            // leaves next as it was, because 0 < 0 fails and 0 == -1 is false.
            boolean lastItem = position == totalPages -1;
            boolean firstItem = position == 0;

            // First makes both arrows visible, then the first/last checks below hide one or both.
            // INVISIBLE keeps their layout space.
            if (position < totalPages) {
                setNextVisibility(View.VISIBLE);
                setPreviousVisibility(View.VISIBLE);
            }
            if (lastItem) {
                setNextVisibility(View.INVISIBLE);
            }
            if (firstItem) {
                setPreviousVisibility(View.INVISIBLE);
            }
            if (mPageChangeListener != null)
                mPageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mPageChangeListener != null)
                mPageChangeListener.onPageScrollStateChanged(state);
        }

        private void setNextVisibility(int visibility) {
            next.setVisibility(visibility);
        }

        private void setPreviousVisibility(int visibility) {
            previous.setVisibility(visibility);
        }

    }

    public interface OnItemClickedListener {
        void onItemClicked(int position);
    }
}
