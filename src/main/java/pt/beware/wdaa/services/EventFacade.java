/*
 * Downloads events for the saved location, trip profile and content levels, upserts them into the
 * local events table and answers read queries on it. fetch hands a successful response to
 * processNewEvents. That method queues icon and multimedia URLs, writes all events in one batch,
 * stores translations and starts the download. Unlike the location syncs, it deletes no stale
 * rows, so events missing from a later response stay stored.
 */
package pt.beware.wdaa.services;

import android.support.annotation.NonNull;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;
import com.renleren.common.utils.TaskUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Event;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.old_stuff.MultimediaDownloader;

public class EventFacade {
    private static final String TAG = CodeUtils.getTag(EventFacade.class);

    /**
     * Formats yyyy-MM-dd in the default time zone; the fields are zero-padded, so for values in
     * the same format string order matches date order.
     */
    static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Both preferences default to 0 when unset, and the content levels are copied into a new list
     * before the request.
     */
    public static Task<List<Event>> fetch() {
        ArrayList<Integer> contentLevels = new ArrayList<>(Registry.getContentLevels());
        int locationID = PreferencesManager.getParameter(null, "locationID", 0);
        int tripProfile = PreferencesManager.getParameter(null, "trip_profile_id", 0);

        return API.getEvents(locationID, contentLevels, tripProfile).onSuccess(new Continuation<Event.EventsData, List<Event>>() {
            @Override
            public List<Event> then(Task<Event.EventsData> task) throws Exception {
                return processNewEvents(task.getResult());
            }
        }).continueWith(TaskUtils.<List<Event>>getPassThruLogErrorContinuation(TAG, "Error fetching Events"));
    }

    /**
     * callBatchTasks lets ORMLite run all the upserts as one batch instead of one write per event.
     * The returned list is the response list, not a reread of the table.
     */
    protected static List<Event> processNewEvents(Event.EventsData data) {
        MultimediaDownloader downloader = new MultimediaDownloader();

        ArrayList<Integer> ids = new ArrayList<>();
        final RuntimeExceptionDao<Event, Integer> dao = AppDatabaseHelper.getEventsDao();
        final List<Event> events = new ArrayList<>();

        for (final Event event : data.events) {
            events.add(event);

            downloader.addURL(event.icon_link);
            downloader.addURLsFromMultimedia(event.getMultimedia());
        }

        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (Event event : events) {
                    dao.createOrUpdate(event);
                }
                return null;
            }
        });

        data.translations.store();

        downloader.download();

        Log.d("INITIAL_FLOW", "Events processed");

        return data.events;
    }


    /**
     * Reads through the DAO from RouteCore's DatabaseHelper, while count and processNewEvents use
     * AppDatabaseHelper. Rows are ordered by startDate, then StartTime, both ascending.
     */
    @NonNull
    public static List<Event> getAll() {
        try {
            return DatabaseHelper.getEventsDao().queryBuilder().orderBy("startDate", true).orderBy("StartTime", true).query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    @NonNull
    public static List<Event> getAllValid() {
        try {
            return getEventIntegerQueryBuilder().orderBy("startDate", true).orderBy("StartTime", true).query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    public static long count() {
        return AppDatabaseHelper.getEventsDao().countOf();
    }

    public static long validCount() {
        try {
            return getEventIntegerQueryBuilder().countOf();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return 0;
    }

    private static QueryBuilder<Event, Integer> getEventIntegerQueryBuilder() throws SQLException {
        // Today's date as text, compared against the date columns below.
        final String now = df.format(new Date());

        QueryBuilder<Event, Integer> qb = AppDatabaseHelper.getEventsDao().queryBuilder();
        // Clauses stack, and and(2)/or(2) combine the last two, giving (startDate >= today AND
        // endDate IS NULL) OR endDate >= today OR startDate IS NULL. For example, an event that
        // started yesterday and ends tomorrow is kept by its endDate, while one that started
        // yesterday with no endDate is dropped.
        qb.where().ge("startDate", now).isNull("endDate").and(2).ge("endDate", now).or(2).isNull("startDate").or(2);

        return qb;
    }

    /**
     * Counts all rows, including those validCount would leave out.
     */
    public static boolean isNotEmpty() {
        return count() > 0;
    }
}
