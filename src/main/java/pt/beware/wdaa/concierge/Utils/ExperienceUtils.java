/*
 * Builds the home screen's rows of experience content. Places, events and collections that carry
 * experience IDs are wrapped as ExperienceContent and loaded once into a static cache on a
 * single-thread executor. The cache is then filtered for validity and grouped by each configured
 * experience type whose hour window contains the requested hour. Each row draws up to ten entries
 * round-robin across that type's shuffled experiences, and a set shared across rows keeps one
 * content out of two rows. Entries resolve their image lazily and open the matching detail screen
 * by content subtype.
 */
package pt.beware.wdaa.concierge.Utils;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import junit.framework.Assert;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCore.HasExperiences;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.agenda.Views.ClariceAgendaDetailActivity;
import pt.beware.wdaa.collections.CollectionDetailActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.home.MainExpCustomAdapter.AdapterRow;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Configuration.Experience;
import pt.beware.wdaa.services.Configuration.ExperienceType;
import pt.beware.wdaa.services.EventFacade;

public final class ExperienceUtils {

    private static final String TAG = CodeUtils.getTag(ExperienceUtils.class);
    private static Map<Integer, ExperienceEntry> addedExperiences = new HashMap<>();
    /**
     * Caches the configured experiences per experience type ID. getExperiencesForTypeCached fills
     * it on first request and nothing here clears it, so later lookups return the first list
     * fetched.
     */
    private static Map<Integer, List<Experience>> experiencesList = new HashMap<>();
    /**
     * Has one worker thread, so loading contents and building rows run one at a time, in
     * submission order.
     */
    private static Executor mSerialExecutor = Executors.newSingleThreadExecutor();

    /**
     * Only the hour of day is read from the type's begin and end strings. If either is missing or
     * fails to parse, the type is treated as inactive.
     */
    public static boolean isExperienceActive(ExperienceType experienceType, int hour) {
        boolean result;
        Calendar beginHour = parseExperienceDate(experienceType.beginHour());
        Calendar endHour = parseExperienceDate(experienceType.endHour());
        if (beginHour != null && endHour != null) {
            int beginH = beginHour.get(Calendar.HOUR_OF_DAY);
            int endH = endHour.get(Calendar.HOUR_OF_DAY);

            result = isExperienceActive(hour, beginH, endH);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Treats hours after midnight as a continuation of the previous day. now and beginH in 0..4,
     * and endH in 1..5, are shifted by 24, then the window is half-open [beginH, endH[. Example:
     * begin 20, end 2 becomes 20..26; now 1 becomes 25 and is active, while now 5 stays 5 and is
     * not.
     */
    public static boolean isExperienceActive(int now, int beginH, int endH) {
        boolean result = true;
        if (now >= 0 && now <= 4) {
            now += 24;
        }
        if (beginH >= 0 && beginH <= 4) {
            beginH += 24;
        }
        if (endH >= 1 && endH <= 5) {
            endH += 24;
        }

        // Now está no intervalo [beginH, endH[, são horas no mesmo dia.
        if (beginH <= now && endH > now) {
        } else {
            // se now não está dentro do begin end, não mostra nada
            result = false;
        }
        return result;
    }

    /**
     * Holds all wrapped contents, set by the load task in getAllContentsCached; null or empty
     * means they are not loaded yet.
     */
    public static List<ExperienceContent<? extends HasExperiences>> allRoutesExp = null;
    /**
     * Parses the begin and end strings of experience types in the default time zone. It is shared
     * by every call to parseExperienceDate.
     */
    public static SimpleDateFormat df = new SimpleDateFormat(Constants.EXP_DATE_PATTERN, Locale.US);

    static {
        df.setTimeZone(TimeZone.getDefault());
    }

    // Reference date used to validate events
    public static Calendar nowCal = Calendar.getInstance();

    static {
        nowCal.setTimeZone(TimeZone.getDefault());
    }

    // Converte a data de experiências para calendar com a hora
    @Nullable
    private static Calendar parseExperienceDate(@Nullable String imisDate) {
        // Null input and unparsable strings both give null, which isExperienceActive reads as
        // inactive. The parse error is only printed.
        if (imisDate == null) return null;
        try {
            Calendar cal = Calendar.getInstance(df.getTimeZone());
            cal.setTime(df.parse(imisDate));
            return cal;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pairs one content with the experience it was chosen for, carrying that experience's ID and
     * name for display in a row.
     */
    public static class ExperienceEntry<T extends HasExperiences> {
        private int experienceID;
        private String experienceName;
        private String baseUrl;

        public int getExperienceID() {
            return experienceID;
        }

        public String getExperienceName() {
            return experienceName;
        }

        public ExperienceContent<T> getContent() {
            return content;
        }

        private ExperienceContent<T> content;

        public ExperienceEntry(int experienceID, String experienceName, ExperienceContent<T> content) {
            this.experienceID = experienceID;
            this.experienceName = experienceName;
            this.content = content;
            // The base multimedia URL is read once here, so image URIs use the value current when
            // the entry was built.
            this.baseUrl = Registry.getBaseMultimediaUrl();
        }

        /**
         * Stays null until computed, then holds either the Uri or this reference itself as the
         * marker for "computed, no image".
         */
        private final AtomicReference<Object> imageUri = new AtomicReference<>();

        /*
         * Lazily computes the image URI once.
         * A null result is cached by storing the reference itself as a marker.
         */
        public Uri getImageUri() {
            Object gs = imageUri.get();
            if (gs == null) {
                // The unlocked read is the fast path. The second read inside the lock stops two
                // threads from both computing the URI.
                synchronized (imageUri) {
                    gs = imageUri.get();
                    if (gs != null) {
                        // return the existing value of the atomic reference.
                        return gs == imageUri ? null : (Uri) gs;
                    }
                    // perform initialisation
                    Uri uri = computeImageUri();
                    // Storing the marker instead of null keeps an entry without an image from
                    // recomputing on every call.
                    gs = uri == null ? imageUri : uri;
                    imageUri.set(gs);
                }
            }
            return gs == imageUri ? null : (Uri) gs;
        }

        public ExperienceEntry(Experience experience, ExperienceContent<T> content) {
            this(experience.getId(), experience.getName(), content);
        }

        @Nullable
        private Uri computeImageUri() {
            Uri uri;
            T point = this.content.getContent();
            String imageName = point.getFirstGalleryString();

            // No gallery image means no URI, which getImageUri then caches as the marker.
            if (imageName == null) {
                return null;
            }

            if(point instanceof Event){
                uri = Uri.parse(imageName);
            } else {

                File file = new File(pt.beware.RouteCore.Utils.getFullPath(""), imageName);

                if (file.exists()) {
                    uri = Uri.fromFile(file);
                } else {
                    uri = Uri.parse(baseUrl + imageName);
                }
            }

            return uri;
        }

        /**
         * Tests the wrapper type, not the wrapped item.
         */
        public boolean isEvent() {
            return this.content instanceof EventExperience;
        }

        public boolean isCollection() {
            return this.content instanceof CollectionExperience;
        }

        /**
         * Equality and hash use only the content, so entries for the same content under different
         * experiences compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ExperienceEntry<?> that = (ExperienceEntry<?>) o;

            return content.equals(that.content);

        }

        @Override
        public int hashCode() {
            return content.hashCode();
        }
    }

    /**
     * Describes one home row: the chosen entries, the type's name, ID and image URL, and
     * allContentsCounts. That count is the number of matching contents summed over the type's
     * experiences, so a content in two experiences counts twice.
     */
    @Data
    public static class ExpRow implements AdapterRow {
        private final ArrayList<ExperienceEntry<? extends HasExperiences>> experiences;
        private final String mainExperienceName;
        private final int experienceTypeId;
        private final int allContentsCounts;
        private final String imageURL;

        public ExpRow(ExperienceType experienceType, ArrayList<ExperienceEntry<? extends HasExperiences>> experiences, int allContentsCounts) {
            this.experiences = experiences;
            this.mainExperienceName = experienceType.getName();
            this.imageURL = experienceType.imageURL();
            this.experienceTypeId = experienceType.getID();
            this.allContentsCounts = allContentsCounts;
        }

        public ArrayList<ExperienceEntry<? extends HasExperiences>> getExperiences() {
            return experiences;
        }

        public String getMainExperienceName() {
            return mainExperienceName;
        }

        public int getExperienceTypeId() {
            return experienceTypeId;
        }

        public int getAllContentsCounts() {
            return allContentsCounts;
        }

        public String getImageURL() {
            return imageURL;
        }
    }

    /**
     * Keeps only items with at least one experience ID; places come from the places and
     * collection-places sections.
     */
    public static Collection<PointExperience> getPointExperiences() {
        return CollectionUtils.collect(CollectionUtils.select(Utils.getPointsOfAppSection(Route.AppSectionCode.PLACES, Route.AppSectionCode.COLLECTIONS_PLACES), HAS_EXPERIENCES_PREDICATE), PointExperience.TRANSFORMER);
    }

    public static Collection<CollectionExperience> getCollectionExperiences() {
        // Collections are the routes valid for the current language that have experiences.
        Collection<Route> select = CollectionUtils.select(RouteCore.getValidRoutesForLanguage(), HAS_EXPERIENCES_PREDICATE);
        return CollectionUtils.collect(select, CollectionExperience.TRANSFORMER);
    }

    public static Collection<EventExperience> getEventExperiences() {
        Collection<Event> all = CollectionUtils.select(EventFacade.getAll(), HAS_EXPERIENCES_PREDICATE);
        return CollectionUtils.collect(all, EventExperience.TRANSFORMER);
    }

    /**
     * Chooses the detail screen by wrapper subtype: collection, event agenda or place. Any other
     * class, including a bare ExperienceContent, throws RuntimeException.
     */
    public static void openExperience(final Context context, final ExperienceContent<? extends HasExperiences> p) {
        HasExperiences value = p.getContent();

        if (p instanceof ExperienceUtils.CollectionExperience) {
            context.startActivity(CollectionDetailActivity.getIntent(context, (Route) value));
        } else if (p instanceof ExperienceUtils.EventExperience) {
            context.startActivity(ClariceAgendaDetailActivity.getIntent(context, ((Event) value)));
        } else if (p instanceof ExperienceUtils.PointExperience) {
            Router.getPlaceDetailIntent(context)
                  .point((Point) value)
                  .start();
        } else {
            throw new RuntimeException("Bleh");
        }
    }

    /**
     * Validity is filtered once for all types, then each type active at the hour adds one row in
     * the configured main order; inactive types add none. Because the set is shared, a content
     * placed in an earlier row is skipped in later rows, so row order decides which row gets it.
     */
    public static ArrayList<AdapterRow> initExperiences(List<ExperienceContent<? extends HasExperiences>> filteredPoints, final int hour) {

        final List<ExperienceType> experienceTypeList = Configuration.getConfiguration().getMainOrderTypesExperiences();

        Log.d("HOME", "Experiences type size: " + experienceTypeList.size());

        Log.d("HOME", "Para Hora " + hour);

        List<ExperienceContent<? extends HasExperiences>> validPoints = ExperienceContent.filterValid(filteredPoints, hour);

        ArrayList<AdapterRow> rows = new ArrayList<>();

        Set<ExperienceContent> setOfAddedPointsContents = new HashSet<>();

        for (ExperienceType experienceType : experienceTypeList) {
            if (isExperienceActive(experienceType, hour)) {
                // 10 is the maximum number of entries per row.
                final ExpRow e = processExperiences(experienceType, setOfAddedPointsContents, validPoints, 10);
                rows.add(e);
            }
        }
        return rows;
    }

    /**
     * Selects contents whose experience IDs include any ID from the type's experiences. No hour
     * window, validity filter or row limit is applied here.
     */
    public static Collection<ExperienceContent<? extends HasExperiences>> allContentsForExperienceType(List<ExperienceContent<? extends HasExperiences>> list, int experienceTypeID) {

        List<Experience> experiences = getExperiencesForTypeCached(experienceTypeID);

        final Collection<Integer> experienceIds = CollectionUtils.collect(experiences,
                new Transformer<Experience, Integer>() {
                    @Override
                    public Integer transform(Experience input) {
                        return input.getId();
                    }
                });

        return CollectionUtils.select(list, new Predicate<ExperienceContent<? extends HasExperiences>>() {
            @Override
            public boolean evaluate(ExperienceContent<? extends HasExperiences> object) {
                return CollectionUtils.containsAny(object.getContent().getExperiences(), experienceIds);

            }
        });
    }

    /**
     * Buckets valid contents per experience, counts them, then deals entries round-robin from the
     * shuffled experiences until maxRows is reached or every bucket is empty. Example with maxRows
     * 10 and buckets A=5, B=1, C=0: pass one takes A1 and B1 and drops C. Pass two takes A2 and
     * drops B. Later passes take A3 to A5 and then drop A, giving seven entries.
     */
    public static ExpRow processExperiences(ExperienceType experienceType, Set<ExperienceContent> setOfAddedPointsContents, List<ExperienceContent<? extends HasExperiences>> validContentsOfAllExperiences, int maxRows) {
        final int expTypeId = experienceType.getID();
        List<Experience> experiencesForType = getExperiencesForTypeCached(expTypeId);

        Log.d("HOME", "Experiences we have for type: " + expTypeId + " is: " + experiencesForType.size());

        SparseArray<List<ExperienceContent<? extends HasExperiences>>> mapExperienceToPoints = sortContentsForEachExperience(validContentsOfAllExperiences, experiencesForType);

        // Counted before dealing, because dealing removes contents from the buckets.
        int totalContentsToExperience = 0;
        for (int i = 0; i < mapExperienceToPoints.size(); i++) {
            totalContentsToExperience += mapExperienceToPoints.valueAt(i).size();
        }

        // Copied before shuffling so the cached list from getExperiencesForTypeCached keeps its
        // order and contents.
        List<Experience> experiencesToUse = new ArrayList<>(experiencesForType);
        Collections.shuffle(experiencesToUse);

        final ArrayList<ExperienceEntry<? extends HasExperiences>> experienceEntries = new ArrayList<>();

        // Round-robin over the shuffled experiences, taking one content from each per pass
        while (experienceEntries.size() < maxRows && !experiencesToUse.isEmpty()) {
            for (Iterator<Experience> iterator = experiencesToUse.iterator(); iterator.hasNext() && experienceEntries.size() < maxRows; ) {
                final Experience experience = iterator.next();
                final List<ExperienceContent<? extends HasExperiences>> contents = mapExperienceToPoints.get(experience.getId());

                // Every experience in the copy was given a bucket, so the list is expected here;
                // junit's Assert throws AssertionFailedError otherwise.
                Assert.assertNotNull("Point list shouldn't be null", contents);
                if (contents.isEmpty()) {
                    iterator.remove();
                    continue;
                }

                // The content is consumed even when it is skipped below, so a duplicate never
                // blocks that experience's later contents.
                ExperienceContent<? extends HasExperiences> content = contents.remove(0);

                // Checks by ExperienceContent equality, meaning equal wrapped items, across this
                // row and all earlier rows.
                if (!setOfAddedPointsContents.contains(content)) {
                    ExperienceEntry e = new ExperienceEntry(experience, content);
                    experienceEntries.add(e);
                    setOfAddedPointsContents.add(content);
                }
            }
        }

        return new ExpRow(experienceType, experienceEntries, totalContentsToExperience);
    }

    /**
     * The configuration is asked once per type ID. Later calls return the same list instance, so
     * callers copy it before reordering.
     */
    public static List<Experience> getExperiencesForTypeCached(int expTypeId) {
        List<Experience> experiencesForType = experiencesList.get(expTypeId);
        if (experiencesForType == null) {
            experiencesForType = Configuration.getConfiguration().getMainExperiencesByTypes(expTypeId);
            experiencesList.put(expTypeId, experiencesForType);
        }
        return experiencesForType;
    }

    /**
     * Builds a fresh, shuffled list of tagged contents for each experience ID. A content tagged
     * with several experiences appears in each of their lists. An experience with no content gets
     * an empty list rather than a missing key, and a repeated ID replaces the earlier list.
     */
    @NonNull
    public static SparseArray<List<ExperienceContent<? extends HasExperiences>>> sortContentsForEachExperience(List<ExperienceContent<? extends HasExperiences>> validContentsOfAllExperiences, List<Experience> experiencesForType) {
        SparseArray<List<ExperienceContent<? extends HasExperiences>>> mapExperienceToPoints = new SparseArray<>(experiencesForType.size());
        for (final Experience experience : experiencesForType) {
            final int experienceId = experience.getId();
            List<ExperienceContent<? extends HasExperiences>> select = ListUtils.select(validContentsOfAllExperiences, new Predicate<ExperienceContent<? extends HasExperiences>>() {
                @Override
                public boolean evaluate(ExperienceContent object) {
                    return object.getContent().getExperiences().contains(experienceId);
                }
            });

            // Shuffling makes each row pick randomly among an experience's contents.
            Collections.shuffle(select);

            mapExperienceToPoints.put(experienceId, select);
        }
        return mapExperienceToPoints;
    }

    /**
     * Only events can fail. An event with both dates set is rejected when Utils.daysDiff from
     * nowCal to its start is 2 or more, so a difference of 1 passes and 2 fails. Other points, and
     * events missing either date, pass.
     */
    private static boolean validatePoint(Point p) {
        boolean passed = true;
        if (p instanceof Event) {
            Event e = (Event) p;

            Log.d(TAG, "Validating content: " + p.getName());

            if (e.getStartDate() != null && e.getEndDate() != null) {
                Calendar eventStart = e.getStartDate();

                // nowCal is taken once when the class loads, not on each call.
                int daysDiff = Utils.daysDiff(nowCal, eventStart);

                Log.d(TAG, "Days diff: " + daysDiff);

                // Events with a day difference of two or more are not shown
                if (daysDiff >= 2) {
                    passed = false;
                }
            }
        }

        return passed;
    }

    /**
     * Loads or reuses the cached contents, then builds rows on the serial executor. A failed load
     * yields a failed task, because onSuccess skips the continuation.
     */
    public static Task<ArrayList<AdapterRow>> getExperienceRows(final int hour) {
        return getAllContentsCached().onSuccess(new Continuation<List<ExperienceContent<? extends HasExperiences>>, ArrayList<AdapterRow>>() {
            @Override
            public ArrayList<AdapterRow> then(Task<List<ExperienceContent<? extends HasExperiences>>> task) throws Exception {
                return initExperiences(task.getResult(), hour);
            }
        }, mSerialExecutor);
    }

    public static Task<Collection<ExperienceContent<? extends HasExperiences>>> getContentsForType(final int experienceTypeId) {
        return getAllContentsCached().onSuccess(new Continuation<List<ExperienceContent<? extends HasExperiences>>, Collection<ExperienceContent<? extends HasExperiences>>>() {
            @Override
            public Collection<ExperienceContent<? extends HasExperiences>> then(Task<List<ExperienceContent<? extends HasExperiences>>> task) throws Exception {
                // Reads the static cache, which the load task assigns before completing, so it
                // holds the same list as task.getResult().
                return allContentsForExperienceType(allRoutesExp, experienceTypeId);
            }
        }, mSerialExecutor);
    }

    /**
     * A null or empty cache starts a load on the serial executor. An empty result does not count
     * as cached, so each call reloads until some content exists. Calls made before the first load
     * finishes each queue a load; these run in turn, and the last one sets the list.
     */
    public static Task<List<ExperienceContent<? extends HasExperiences>>> getAllContentsCached() {
        Task<List<ExperienceContent<? extends HasExperiences>>> task;
        if (CollectionUtils.isEmpty(allRoutesExp)) {
            Log.d(TAG, "Don't have experiences yet, get them");
            task = Task.call(new Callable<List<ExperienceContent<? extends HasExperiences>>>() {
                @Override
                public List<ExperienceContent<? extends HasExperiences>> call() throws Exception {
                    allRoutesExp = getAllExperiences();
                    return allRoutesExp;
                }
            }, mSerialExecutor);
        } else {
            Log.d(TAG, "Already have experiences sort");
            task = Task.forResult(allRoutesExp);
        }
        return task;
    }

    /**
     * Order is places, then events, then collections.
     */
    public static List<ExperienceContent<? extends HasExperiences>> getAllExperiences() {
        List<ExperienceContent<? extends HasExperiences>> result = new ArrayList<>();
        result.addAll(getPointExperiences());
        result.addAll(getEventExperiences());
        result.addAll(getCollectionExperiences());
        return result;
    }

    /**
     * Wraps one item that has experience IDs; subclasses fix the item type and may override
     * isValid. Equality and hash use only the wrapped item, which lets the wrapper serve as a key
     * in the shared set of added contents.
     */
    @Getter
    @Setter
    public static class ExperienceContent<T extends HasExperiences> {
        T content;


        public ExperienceContent(T content) {
            this.content = content;
        }

        /**
         * Accepts every hour by default. Only EventExperience overrides it, and that override does
         * not use the hour.
         */
        public boolean isValid(int hour) {
            return true;
        }

        /**
         * Returns a new list and leaves the input unchanged.
         */
        public static List<ExperienceContent<? extends HasExperiences>> filterValid(List<ExperienceContent<? extends HasExperiences>> collection,
                                                                                    final int hour) {
            return ListUtils.select(collection, new Predicate<ExperienceContent<? extends HasExperiences>>() {
                @Override
                public boolean evaluate(ExperienceContent<? extends HasExperiences> object) {
                    return object.isValid(hour);
                }
            });
        }

        /**
         * Lets a subclass refuse equality with a wider type; none of the subclasses here override
         * it.
         */
        protected boolean canEqual(Object other) {
            return other instanceof ExperienceContent;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof ExperienceContent)) return false;
            ExperienceContent<?> other = (ExperienceContent<?>) o;
            if (!other.canEqual(this)) return false;
            final Object this$content = this.getContent();
            final Object other$content = other.getContent();
            if (this$content == null ? other$content != null : !this$content.equals(other$content)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Example: content hash h gives 59 + h, and null content gives 59 + 43 = 102.
            final int PRIME = 59;
            int result = 1;
            final Object $content = this.getContent();
            result = result * PRIME + ($content == null ? 43 : $content.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "ExperienceUtils.ExperienceContent(content=" + this.getContent() + ")";
        }
    }

    public static class PointExperience extends ExperienceContent<Point> {

        /**
         * Used with CollectionUtils.collect to wrap each selected place.
         */
        public static final Transformer<Point, PointExperience> TRANSFORMER = new Transformer<Point, PointExperience>() {
            @Override
            public PointExperience transform(Point input) {
                return new PointExperience(input);
            }
        };

        public PointExperience(Point content) {
            super(content);
        }
    }

    public static class CollectionExperience extends ExperienceContent<Route> {

        /**
         * Used with CollectionUtils.collect to wrap each selected route.
         */
        public static final Transformer<Route, CollectionExperience> TRANSFORMER = new Transformer<Route, CollectionExperience>() {
            @Override
            public CollectionExperience transform(Route input) {
                return new CollectionExperience(input);
            }
        };

        public CollectionExperience(Route content) {
            super(content);
        }
    }

    public static class EventExperience extends ExperienceContent<Event> {

        public static final Transformer<Event, EventExperience> TRANSFORMER = new Transformer<Event, EventExperience>() {
            @Override
            public EventExperience transform(Event input) {
                return new EventExperience(input);
            }
        };

        public EventExperience(Event content) {
            super(content);
        }

        @Override
        public boolean isValid(int hour) {
            // Event validity depends on how far the start date is from nowCal, not on the hour.
            return ExperienceUtils.validatePoint(this.content);
        }
    }

    /**
     * Keeps items whose experience ID list is not empty.
     */
    public static final Predicate<HasExperiences> HAS_EXPERIENCES_PREDICATE = new Predicate<HasExperiences>() {
        @Override
        public boolean evaluate(HasExperiences object) {
            return !object.getExperiences().isEmpty();
        }
    };
}
