/*
 * A fragment that shows a gallery, a title and a text with clickable links, all taken from an
 * Arguments object. Callers set up Arguments with its chained setters and pass build() as the
 * fragment's argument bundle. onCreateView finds the views, applies the theme and then setupArgs
 * applies the arguments. getArgs reads the Arguments from the bundle on first use and caches it.
 */
package pt.beware.wdaa.old_stuff;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UrlUtils;
import com.renleren.common.widgets.GalleryPlus;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.services.Entity;

public class ImageTitleDescription extends Fragment {
    private static final String TAG = CodeUtils.getTag(ImageTitleDescription.class);
    /**
     * Read only in onCreateView, so a change affects only fragments created afterwards.
     */
    public static Enum TITLE_FONT = EntityTheme.TYPEFACE_LIGHT;
    public static Enum BODY_FONT = EntityTheme.TYPEFACE_MEDIUM;
    @Nullable
    Arguments args;
    private GalleryPlus galleryPlus;
    private TextView titleView;
    private TextView textView;
    private String screenTitle = "ImageTitleDescription";

    @Override
    @Nullable protected String getScreenName() {
        // Needs the argument bundle, because getArgs reads from getArguments().
        return getArgs().screenTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View p = inflater.inflate(R.layout.hotel_fragment, container, false);
        galleryPlus = (GalleryPlus) p.findViewById(R.id.gallery_plus);
        galleryPlus.setAspectRatio(0.6);
        galleryPlus.getGalleryView().scaleUp();
        galleryPlus.setHideIfEmpty(true);
        titleView = (TextView) p.findViewById(R.id.title);
        // This is the default title color; setupArgs runs later and replaces it when args.color is
        // set.
        titleView.setTextColor(Entity.getMainColor());
        TypeFaceManager.setTypeFace(TITLE_FONT, titleView);
        textView = (TextView) p.findViewById(R.id.text);
        textView.setTextColor(Entity.getMainTextColor());
        if (BaseApp.useCustomTypeFaceOnBody()) TypeFaceManager.setTypeFace(BODY_FONT, textView);
        // Must come after the views are found, since setupArgs writes into them.
        setupArgs();
        return p;
    }

    public void addViewToEndOfTitle(View view) {
        ((ViewGroup) titleView.getParent()).addView(view);
    }

    private void setupArgs() {
        // Any failure is logged and swallowed, which can leave the views only partly filled. The
        // "" + prefix turns a null message into "null".
        try {
            Arguments args = getArgs();
            titleView.setText(args.title);

            if (args.color != null) {
                titleView.setTextColor(args.color);
            }

            UrlUtils.clickableLinksOnTextView(textView, args.text);

            // Local files take priority over URLs. Zoom is enabled only when the gallery has
            // content; with neither the gallery is hidden and zoom is cleared.
            if (CollectionUtils.isNotEmpty(args.contents)) {
                galleryPlus.setupWithImageList(args.contents);
                if (args.zoom) galleryPlus.setBasicZoom(getActivity());

            } else if (CollectionUtils.isNotEmpty(args.contentUrls)) {
                galleryPlus.setupWithUrlList(args.contentUrls);
                if (args.zoom) galleryPlus.setBasicZoom(getActivity());

            } else {
                galleryPlus.setVisibility(View.GONE);
                galleryPlus.setBasicZoom(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    private Arguments getArgs() {
        // The "args" key matches Arguments.ARGS, which is what build() writes.
        if (args == null) args = (Arguments) getArguments().getSerializable("args");
        return args;
    }

    /**
     * Stored whole as a Serializable in the bundle, so every field must serialize. A null color
     * keeps the theme's main color.
     */
    public static class Arguments implements Serializable {
        public static final String ARGS = "args";
        Collection<File> contents;
        Collection<String> contentUrls;
        String title;
        String text;
        String screenTitle;
        @Nullable Integer color;
        boolean zoom;

        public Arguments contents(Collection<File> contents) {
            this.contents = contents;
            return this;
        }

        public Arguments contentUrls(Collection<String> contentUrls) {
            this.contentUrls = contentUrls;
            return this;
        }

        public Arguments title(String title) {
            this.title = title;
            return this;
        }

        public Arguments text(String text) {
            this.text = text;
            return this;
        }

        public Arguments screen(String title) {
            screenTitle = title;
            return this;
        }

        public Arguments color(int color) {
            this.color = color;
            return this;
        }

        public Arguments zoom() {
            zoom = true;
            return this;
        }

        public Bundle build() {
            // A new Bundle is created on each call, holding this object under ARGS.
            Bundle args = new Bundle();
            args.putSerializable(ARGS, this);
            return args;
        }
    }
}
