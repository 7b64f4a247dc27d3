/*
 * Configures booking buttons for route points and view content: it looks up the request type in
 * the loaded Configuration, picks a button title and builds an intent that opens
 * RequestFormActivity with the request data as extras. A button is shown and wired only when a
 * request type or a request URL is available.
 */
package pt.beware.wdaa;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import junit.framework.Assert;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Point;
import pt.beware.common.Localization;
import pt.beware.wdaa.common.Requests.RequestFormActivity;
import pt.beware.wdaa.common.Requests.RequestsFormFragment;
import pt.beware.wdaa.screens.ViewContent;
import pt.beware.wdaa.services.Configuration;

public class BookingUiHelper {

    /**
     * Used both to build the intents and to start the request activity on click.
     */
    private final Context context;

    public BookingUiHelper(Context context) {
        this.context = context;
    }

    /**
     * Falls back from the request type's button text to the "Label_wdaa_booking" translation and
     * then to "Book Now" when the translation is null, so the result is never null.
     */
    @NonNull
    public String getTitle(Configuration.RequestType requestType) {
        String title = null;
        if (requestType != null) title = requestType.getRequestButtonText();
        if (title == null) {
            title = StringUtils.defaultString(Localization.tf("Label_wdaa_booking"), "Book Now");
        }
        return title;
    }

    public void initBookingButton(Button bookingBtn, Point point) {
        // A point that is not requestable hides the button; a request URL takes priority and is
        // sent with no request type, and with neither a URL nor a known type the button is left as
        // it was.
        if (!point.isRequestable()) {
            bookingBtn.setVisibility(View.GONE);
        } else {
            Configuration.RequestType requestType = getRequestType(point.getRequestTypeId());
            String title = getTitle(requestType);

            if (point.getRequestURL() != null) {
                setupButton(bookingBtn, title, getRequestIntent(null, point, title));
            } else if (requestType != null) {
                setupButton(bookingBtn, title, getRequestIntent(requestType, point, title));
            }
        }
    }

    public void initBookingButton(Button bookingBtn, ViewContent viewContent) {
        // The button is hidden when the content has no request type id or the id does not resolve
        // to a configured type.
        Integer requestTypeId = viewContent.getRequestTypeId();
        if (requestTypeId != null) {
            Configuration.RequestType requestType = getRequestType(requestTypeId);
            if (requestType != null) {
                String title = getTitle(requestType);
                setupButton(bookingBtn, title, getRequestIntent(requestType, title, viewContent));
                return;
            }
        }
        bookingBtn.setVisibility(View.GONE);
    }

    @Nullable
    public Configuration.RequestType getRequestType(int requestTypeId) {
        Configuration.RequestType requestType = null;
        // Ids of zero or below return null without reading the configuration.
        if (requestTypeId > 0) {
            Configuration configuration = Configuration.getConfiguration();
            requestType = configuration.getRequestTypeById(requestTypeId);
        }
        return requestType;
    }

    public void setupButton(Button bookingBtn, String string, final Intent intent) {
        bookingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(intent);
            }
        });
        bookingBtn.setText(string);
        bookingBtn.setAllCaps(true);
        bookingBtn.setVisibility(View.VISIBLE);

        // Theme colors are applied after the button is made visible; every click starts the same
        // prepared intent.
        BaseApp.theme().setColorsOnButtonOverWhite(bookingBtn);
    }

    @NonNull
    public Intent getRequestIntent(@Nullable Configuration.RequestType requestType, Point point, @Nullable String title) {
        // The original id is preferred, so a point with original id 7 and id 12 sends 7; events
        // are marked EVENT and all other points PLACE.
        Integer pointId = point.getOriginalId();
        if (pointId == null) pointId = point.getId();
        return getRequestIntent(requestType, point instanceof Event ? RequestsFormFragment.RequestContentType.EVENT : RequestsFormFragment.RequestContentType.PLACE, pointId, title, point.getRequestURL());
    }

    @NonNull
    public Intent getRequestIntent(@Nullable Configuration.RequestType requestType, String title, ViewContent viewContent) {
        return getRequestIntent(requestType, RequestsFormFragment.RequestContentType.GENERIC, viewContent.getId(), title, viewContent.getRequestURL());
    }

    @NonNull
    public Intent getRequestIntent(@Nullable Configuration.RequestType requestType, RequestsFormFragment.RequestContentType contentType, Integer originalId, @Nullable String title, @Nullable String requestURL) {
        // Throws an AssertionFailedError when neither a request type nor a request URL is given.
        Assert.assertFalse("Both request type and request url are null!", requestType == null && requestURL == null);
        Intent intent = new Intent(context, RequestFormActivity.class);
        intent.putExtras(RequestsFormFragment.builder()
                .requestTypeId(requestType)
                .requestURL(requestURL)
                .content(contentType, originalId)
                .title(title)
                .build());

        return intent;
    }

}
