/*
 * A variant of IconTitleImage whose layout adds a label under the id label, shown in the medium
 * typeface. Each setter is overridden only to narrow its return type, so chained calls keep access
 * to label(). The casts hold because every superclass setter returns this.
 */
package pt.beware.wdaa.old_stuff;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.renleren.common.utils.TypeFaceManager;

import java.util.Collection;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;

public class IconTitleLabelImage extends IconTitleImage {
    private TextView label;

    public IconTitleLabelImage(Context context) {
        super(context, R.layout.icon_title_lbl_gallery);
        // Runs after the superclass has inflated the layout, so findViewById can already find the
        // label.
        setBackgroundColor(Color.TRANSPARENT);
        label = (TextView) findViewById(R.id.label);
        TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, label);
    }

    public IconTitleLabelImage label(String s) {
        label.setText(s);
        return this;
    }

    @Override public IconTitleLabelImage title(String title) {
        return (IconTitleLabelImage) super.title(title);
    }

    @Override public IconTitleLabelImage icon(String url) {
        return (IconTitleLabelImage) super.icon(url);
    }

    @Override public IconTitleLabelImage icon(Drawable drawable) {
        return (IconTitleLabelImage) super.icon(drawable);
    }

    @Override public IconTitleLabelImage icon(@Nullable Bitmap bitmap) {
        return (IconTitleLabelImage) super.icon(bitmap);
    }

    @Override public IconTitleLabelImage multimedia(String url) {
        return (IconTitleLabelImage) super.multimedia(url);
    }

    @Override public IconTitleLabelImage multimedia(@Nullable Collection<String> url) {
        return (IconTitleLabelImage) super.multimedia(url);
    }
}
