/*
 * Models a dated event as a Point subtype that is stored in the events table and filled from JSON.
 * Gson sets the JSON-only fields (the three code fields, latitude, longitude, eventType and
 * multimedias). afterDeserialization then copies them into the inherited Point fields and the
 * multimedia map, and EventsData runs that step for a whole response. The date getters combine the
 * persisted date and time strings into a Calendar through the one static SimpleDateFormat df,
 * setting its pattern before each parse.
 */
package pt.beware.RouteCore;

import android.support.annotation.Nullable;

import com.renleren.common.utils.CFCalendar;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;

@SuppressWarnings("unused")
@DatabaseTable(tableName = "events")
public class Event extends Point implements JSONDeserializable {

    private static final String TAG = CodeUtils.getTag(Event.class);

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String HOUR_FORMAT = "HH:mm";

    /**
     * Not a database column. Only afterDeserialization reads it, copying it to code_name, just as
     * summaryCode and descriptionCode are copied to code_summary and code_description.
     */
    String nameCode;

    String summaryCode;

    String descriptionCode;

    @DatabaseField boolean isFree; //true or false
    @DatabaseField String startDate; //YYYY-MM-DD
    @DatabaseField String endDate; //YYYY-MM-DD
    @DatabaseField String StartTime; //00:00 or null
    @DatabaseField String EndTime; //00:00 or null
    /**
     * Not persisted; afterDeserialization copies them into the inherited lat and lng.
     */
    private double longitude;
    private double latitude;

    /**
     * Persisted copy of eventType.nameCode. eventType is not a column and is null on an event
     * loaded from the table, so this field is what keeps the type name available there.
     */
    @DatabaseField String eventNameCode;

    EventType eventType;

    @SerializedName("multimedias")
    ArrayList<String> simpleMultimedias;

    public boolean isFree() { return isFree; }

    @Nullable
    public static Event getById(Integer id) {
        // Returns null when no row has that id, as ORMLite's queryForId does.
        return DatabaseHelper.getEventsDao().queryForId(id);
    }


    // region -------- AFTER DESERIALIZATION --------

    /**
     Called after deserialization.
     */
    @Override
    public void afterDeserialization() {
        this.code_name = nameCode; // Set the name so that the right Localization lookups can be made

        this.code_summary = summaryCode;

        this.code_description = descriptionCode;

        transformMultimedias();

        this.lat = latitude;
        this.lng = longitude;

        // Without an eventType, eventNameCode stays as deserialized and no icon entry is added.
        // With one, icon_link keeps the full icon value, and only its last URL segment, the file
        // name, goes into the multimedia map under "icon".
        if (eventType != null) {
            eventNameCode = eventType.nameCode;
            if (eventType.icon != null) {
                icon_link = eventType.icon;
                getMultimedia().put("icon", ListUtils.list(NetworkingUtils.getLastSegmentOfURL(icon_link)));
            }
        }

        Log.d(TAG, "Event experiences");

        prepareUpdate();

        setPointType(PointType.event);

    }

    public void transformMultimedias() {
        // This replaces any existing gallery list with the JSON "multimedias" list, or with an
        // empty list when it is absent.
        getMultimedia().put(Multimedia.kGALLERY, simpleMultimedias != null ? simpleMultimedias : new ArrayList<String>());
    }

    // endregion

    public String getEventNameCode() {
        return eventNameCode;
    }

    public String getEventName() {
        // Uses eventNameCode as a localization key; afterDeserialization is where it gets set from
        // JSON.
        return Localization.t(eventNameCode);
    }

    @Nullable
    public Calendar getStartDate() {
        // A date that fails to parse is printed and the calendar stays at the current moment, so a
        // bad start date falls back to now. A missing date with a time gives today at that time.
        Calendar cal = null;

        if (startDate != null) {
            cal = Calendar.getInstance();
            try {
                df.applyPattern(DATE_FORMAT);
                cal.setTime(df.parse(startDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // If there is time, adjust the calendar
        if (getStartTime() != null) {
            if ( cal == null) cal = Calendar.getInstance();
            df.applyPattern(HOUR_FORMAT);
            try {
                Date d = df.parse(getStartTime());

                // Only hour and minute are replaced. Seconds stay from the date part: zero after a
                // parsed date, the current ones when only a time is set. For example, "09:30"
                // gives 09:30.
                cal.set(Calendar.HOUR_OF_DAY, d.getHours());
                cal.set(Calendar.MINUTE, d.getMinutes());

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return cal;
    }

    @Nullable
    public Calendar getEndDate() {
        // Unlike getStartDate, a failed parse of either the date or the time makes the result
        // null.
        Calendar cal = null;

        if (endDate != null) {
            cal = Calendar.getInstance();
            try {
                df.applyPattern(DATE_FORMAT);
                cal.setTime(df.parse(endDate));
            } catch (ParseException e) {
                Log.w(TAG, e);
                cal = null;
            }
        }

        // The time is applied only when there is no date or the date parsed, so a bad endDate
        // stays null instead of becoming today at EndTime.
        if (getEndTime() != null && (endDate == null || cal != null)) {
            if ( cal == null) cal = Calendar.getInstance();
            df.applyPattern(HOUR_FORMAT);
            try {
                // Hour and minute are read from a CFCalendar built from the parsed time and then
                // copied onto the date.
                CFCalendar gregorianCalendar = new CFCalendar(df.parse(getEndTime()));
                cal.set(Calendar.HOUR_OF_DAY, gregorianCalendar.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, gregorianCalendar.get(Calendar.MINUTE));
            } catch (ParseException e) {
                Log.w(TAG, e);
                cal = null;
            }
        }
        return cal;
    }



    public String getStartTime() {
        // Blank or whitespace-only values count as no time: " " gives null and " 18:00 " gives
        // "18:00".
        return StringUtils.stripToNull(StartTime);
    }



    public String getEndTime() {
        return StringUtils.stripToNull(EndTime);
    }


    /**
     * Nested JSON-only type; afterDeserialization reads its nameCode and icon.
     */
    private static class EventType {
        String nameCode;
        int id;
        String icon;
    }

    /**
     * Wraps a JSON response holding a list of events and their translations. Its
     * afterDeserialization runs each event's own step and skips a null list.
     */
    public static class EventsData implements JSONDeserializable {

        public List<Event> events;
        public TranslationsJSON translations;

        @Override
        public void afterDeserialization() {
            if (events != null) {
                for (Event event : events) {
                    event.afterDeserialization();
                }
            }
        }
    }



    /**
     * Shared by every Event and by both date getters, which is why each parse first sets the
     * pattern it needs. Locale.US keeps parsing independent of the device locale.
     */
    static SimpleDateFormat df = new SimpleDateFormat(Event.DATE_FORMAT, Locale.US);


    // DEBUG PRINTINGS

    public static void printEvents(List<Event> events) {
        for (Event e: events){
            // Logs each event's name and experiences under the EVENTS tag.
            Log.d("EVENTS","Event " + e.getName() + " exps: " + e.getExperiences());
        }
    }

    public static void printEvent(Event e) {
        if (e != null){
            Log.d(TAG, "Event nameCode: " + e.getEventName());
            Log.d(TAG, "Event nameCode: " + e.getEventNameCode());
            Log.d(TAG, "Event desc: " + e.getDescription());
            Log.d(TAG, "Event requestType: " + e.getRequestTypeId());
            Log.d(TAG, "Event requestUrl: " + e.getRequestURL());
            Log.d(TAG, "Event startime: " + e.getStartTime());
            Log.d(TAG, "Event endtime: " + e.getEndTime());
            Log.d(TAG, "Event startDate: " + e.getStartDate());
            Log.d(TAG, "Event endtDate: " + e.getEndDate());
            // Logs only the first image name, or null when there is none.
            Log.d(TAG, "Event image: " + (e.getMultimedia().getAllImages().isEmpty() ? null : e.getMultimedia().getAllImages().get(0)));
            Log.d(TAG, "Event experiences: " + e.getExperiences());
        }
    }
}
