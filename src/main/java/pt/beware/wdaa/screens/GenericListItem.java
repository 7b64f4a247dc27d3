/*
 * A vertical list row that inflates generic_list_item into itself and shows an image gallery,
 * title, body text, URL and a booking button. Every constructor runs init, which binds the child
 * views and applies theme styling and a white background. GenericContentFragment's adapter then
 * calls the setters once per item, and setImages hides the gallery when there is nothing to show.
 */
package pt.beware.wdaa.screens;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.ViewUtils;
import com.renleren.common.widgets.GalleryPlus;

import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.BookingUiHelper;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Colorizer;

public class GenericListItem extends LinearLayout {
    @BindView(R.id.image) GalleryPlus gallery;
    @BindView(R.id.title) TextView titleView;
    @BindView(R.id.text) TextView textView;
    @BindView(R.id.url) TextView urlView;
    @BindView(R.id.bookBtn) Button bookBtn;

    public GenericListItem(Context context) {
        super(context);
        init();
    }

    public GenericListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GenericListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GenericListItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // attachToRoot is true, so the inflated children become children of this row, where
        // ButterKnife.bind(this) then searches for them.
        LayoutInflater.from(getContext()).inflate(R.layout.generic_list_item, this, true);
        setOrientation(VERTICAL);

        // Must follow inflation, because the bound views only exist once the layout has been added
        // to this row.
        ButterKnife.bind(this);

        BaseApp.theme().setupTitle(titleView);
        BaseApp.theme().setupBody(textView);
        urlView.setTextColor(BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT));

        setBackgroundColor(Color.WHITE);

        gallery.getGalleryView().scaleUp();
    }

    public void setTitle(@Nullable String title) {
        ViewUtils.setTextOrHideView(title, titleView);
    }

    public void setText(@Nullable String text) {
        ViewUtils.setTextOrHideView(text, textView);
    }

    public void setUrl(@Nullable String url) {
        ViewUtils.setUrlOrHideView(url, urlView);
    }

    public void setImage(@Nullable String image) {
        // A null image becomes a null list, which setImages hides. Any other value becomes a
        // one-element list.
        setImages(image == null ? null : ListUtils.list(image));
    }

    public void setImages(@Nullable ArrayList<String> images) {
        // Null or empty lists hide the gallery; e.g. an empty list from ViewContent.getImages
        // gives GONE.
        if (CollectionUtils.isNotEmpty(images)) {
            // The cast requires the row to be built with an Activity context, as
            // GenericContentFragment does with getActivity().
            gallery.setupWithZoomForUrls(images, (Activity) getContext());
            gallery.setVisibility(VISIBLE);
        } else {
            gallery.setVisibility(GONE);
        }
    }

    public void setBookable(ViewContent viewContent) {
        // The button is made visible for every item, and BookingUiHelper then sets it up for the
        // given content.
        BaseApp.theme().setColorsOnButtonOverWhite(bookBtn);

        bookBtn.setVisibility(VISIBLE);

        new BookingUiHelper(getContext()).initBookingButton(bookBtn, viewContent);
    }
}
