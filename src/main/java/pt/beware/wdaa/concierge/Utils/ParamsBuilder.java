/*
 * Builds one semicolon-separated "key=value" string of messaging request parameters. Calling
 * register, send, getNewer or getOlder appends its "…=true" flag and then four default pairs:
 * device, application, customer and hospitality id. The add* methods append more pairs, taking
 * values from Registry, Entity or their arguments, and build returns the text gathered so far.
 * Order matters: an action called first makes the string start with its flag. Pairs added before
 * that would leave a leading ';', and a second action would be joined straight onto the previous
 * value.
 */
package pt.beware.wdaa.concierge.Utils;

import android.location.Location;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Entity;

public class ParamsBuilder {

    public final static String LOCATION_ID = "locationid";
    public final static String LAST_MESSAGE = "lastmessagedate";
    public final static String ACCOMMODATION_ID = "accommodationId";
    public final static String USERNAME = "username";
    public final static String USERCODE = "usercode";
    public final static String LATITUDE = "refLatitude";
    public final static String LONGITUDE = "refLongitude";
    public final static String MESSAGE = "message";
    public final static String MESSAGING_USER_ID = "messaginguserid";
    public final static String USER_ID = "userId";
    public final static String HOSPITALITY_ID = "hospitalityid";
    public final static String TRIPPROFILE_ID = "tripprofileid";
    private static final String REGISTER = "messagingregisteruser=true";
    private static final String SEND = "messagingsendmessage=true";
    private static final String GET_NEWER = "messagingnewmessages=true";
    private static final String GET_OLDER = "messagingoldmessages=true";
    /**
     * Grows with every call and is never reset, so each request needs a new builder.
     */
    private String params = "";

    private ParamsBuilder setDefault() {
        addParam("deviceidentifier", Registry.getDeviceId());
        addParam("applicationId", Registry.getAppId());
        addParam("customerId", Registry.getCustomerId());
        // The hospitality id is the current Entity's id in B2B mode and Registry's original entity
        // id otherwise.
        addParam(HOSPITALITY_ID, Registry.isB2B() ? Entity.getEntity().getId() : Registry.getOriginalEntityId());
        return this;
    }

    public ParamsBuilder register() {
        params += REGISTER;
        return setDefault();
    }

    public ParamsBuilder send() {
        params += SEND;
        return setDefault();
    }

    public ParamsBuilder getNewer() {
        params += GET_NEWER;
        return setDefault();
    }

    public ParamsBuilder getOlder() {
        params += GET_OLDER;
        return setDefault();
    }

    public ParamsBuilder addParam(String param, @Nullable String value) {
        // A null value becomes the literal text "null", so the key is still sent:
        // addParam("username", null) appends ";username=null". Values are not encoded here; only
        // addMessage encodes its text.
        String s = StringUtils.defaultString(value, "null");
        params += ";" + param + "=" + s;
        return this;
    }

    public ParamsBuilder addParam(String param, int value) {
        // Zero and negative numbers count as missing: 0 appends ";key=null", while 42 appends
        // ";key=42".
        return addParam(param, value > 0 ? String.valueOf(value) : null);
    }

    public ParamsBuilder addTripProfileId() {
        return addParam(TRIPPROFILE_ID, Registry.getTripProfileId());
    }

    public ParamsBuilder addAccommodationId() {
        return addParam(ACCOMMODATION_ID, Entity.getEntity().getId());
    }

    public ParamsBuilder addLocationId() {
        return addParam(LOCATION_ID, Registry.getLocationId());
    }

    public ParamsBuilder addMessagingUserId() {
        return addParam(MESSAGING_USER_ID, String.valueOf(Registry.getConciergeId()));
    }

    public ParamsBuilder addUserId() {
        return addParam(USER_ID, Registry.getConciergeId());
    }

    public ParamsBuilder addUsername() {
        return addParam(USERNAME, Registry.getConciergeUserName());
    }

    public ParamsBuilder addUserCode() {
        return addParam(USERCODE, Registry.getConciergeUserCode());
    }

    public ParamsBuilder addLatitude(String latitude) {
        return addParam(LATITUDE, latitude);
    }

    public ParamsBuilder addLongitude(String longitude) {
        return addParam(LONGITUDE, longitude);
    }

    public ParamsBuilder addMessage(String message) {
        try {
            // A null or blank message appends nothing, not even the key.
            if (StringUtils.isNotBlank(message)) {
                // Encoding escapes characters that would break the format, so "a=b; c" becomes
                // "a%3Db%3B+c". UTF-8 is a charset every Java platform must support, so the catch
                // below is not expected to run.
                message = URLEncoder.encode(message, "UTF-8");
                addParam(MESSAGE, message);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return this;
    }

    public ParamsBuilder addLastDate(Date lastDate) {
        // The date is formatted by Utils.getDateAsString, which uses the UTC formatter built on
        // Constants.DATE_PATTERN.
        addParam(LAST_MESSAGE, Utils.getDateAsString(lastDate));
        return this;
    }

    public String build() {
        return params;
    }

    public ParamsBuilder addLocation(@Nullable Location location) {
        // A null location adds neither coordinate. Otherwise both doubles are written with
        // String.valueOf, for example "38.7".
        if (location != null) {
            addLatitude(String.valueOf(location.getLatitude()));
            addLongitude(String.valueOf(location.getLongitude()));
        }
        return this;
    }
}
