/*
 * A vertical compound view with a title that can show a leading icon, and a gallery of images
 * below it. Every setter returns the view itself so calls can be chained. The inflated layout must
 * contain the auto_title and gallery_plus ids.
 */
package pt.beware.wdaa.old_stuff;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.widgets.AutoResizeTextView;
import com.renleren.common.widgets.GalleryPlus;

import java.util.Collection;
import java.util.Collections;

import pt.beware.wdaa.R;
import pt.beware.wdaa.Utils;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.services.Entity;

public class IconTitleImage extends LinearLayout {
    /**
     * Both typefaces are static and read only in init, so a change affects only views created
     * afterwards.
     */
    public static Enum TITLE_TYPEFACE = EntityTheme.TYPEFACE_LIGHT;
    public static Enum TYPEFACE = EntityTheme.TYPEFACE_MEDIUM;
    private GalleryPlus galleryPlusView;
    private AutoResizeTextView titleView;

    public IconTitleImage(Context context) {
        super(context);
        init(R.layout.icon_title_gallery);
    }

    /**
     * Lets subclasses supply their own layout, which must use the same view ids.
     */
    public IconTitleImage(Context context, int resourceId) {
        super(context);
        init(resourceId);
    }

    private void init(int resourceId) {
        inflate(getContext(), resourceId, this);
        setOrientation(VERTICAL);
        titleView = (AutoResizeTextView) findViewById(R.id.auto_title);
        // The auto-resizing title may shrink to half its initial size, for example from 32 px to
        // 16 px.
        titleView.setMinTextSize(titleView.getTextSize() / 2);
        galleryPlusView = (GalleryPlus) findViewById(R.id.gallery_plus);
        titleView.setTextColor(Entity.getMainTextColor());
        TypeFaceManager.setTypeFace(TITLE_TYPEFACE, titleView);
        galleryPlusView.setAspectRatio(0.6);
        galleryPlusView.getGalleryView().scaleUp();
        galleryPlusView.setHideIfEmpty(true);
        // Only the pages next to the current one are kept off screen.
        galleryPlusView.getGalleryView().setOffscreenPageLimit(1);

    }

    public IconTitleImage title(String title) {
        titleView.setText(title);
        return this;
    }

    public IconTitleImage icon(String url) {
        return icon(Utils.iconInCircle(url, 40));
    }

    public IconTitleImage icon(@Nullable Drawable drawable) {
        // The icon goes to the left of the title text; null removes it.
        titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        return this;
    }

    public IconTitleImage icon(@Nullable Bitmap bitmap) {
        return icon(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap));
    }

    public IconTitleImage multimedia(@Nullable String url) {
        // A null URL is turned into an empty list rather than passed to the gallery.
        return url != null ? multimedia(ListUtils.list(url)) : multimedia(Collections.<String>emptyList());
    }

    public IconTitleImage multimedia(@Nullable Collection<String> url) {
        galleryPlusView.setupWithUrlList(url);
        return this;
    }

    @Override public void setOnClickListener(@Nullable View.OnClickListener l) {
        super.setOnClickListener(l);
        // The gallery gets the same listener, so taps on the images trigger it too.
        galleryPlusView.setOnClickListener(l);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The gallery adapter is emptied whenever the view leaves the window.
        galleryPlusView.getGalleryView().getAdapter().clear();
    }
}
