/*
 * Holds the app's configuration as one ORMLite row, built from a server JSON response and kept in
 * a static instance. The response arrives as a ConfigurationData holding the configuration and its
 * translations. After Gson parses it, onFromJson copies the nested entity and mobile-application
 * objects into flat columns and links each child item back to this configuration.
 * fetchConfiguration then saves the row, deletes every other configuration row, replaces each
 * child table through store, refreshes the row, swaps the static instance, stores the translations
 * and posts the configuration on EventBus when its visible data changed. getConfiguration lazily
 * loads the first stored row, and the nested Location class builds static lookup caches from the
 * location tree.
 */
package pt.beware.wdaa.services;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.BaseDatabase;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.LocalizationUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.UnitUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.old_stuff.MultimediaDownloader;
import pt.beware.wdaa.screens.AppScreen;
import pt.beware.wdaa.screens.AppView;
import pt.beware.wdaa.screens.ScreenType;

/**
 * One row of the configuration table. BaseDaoEnabled lets an instance call update() and refresh()
 * once a dao is attached, and compareTo orders instances by id alone.
 */
@DatabaseTable(tableName = "configuration")
public class Configuration extends BaseDaoEnabled implements Comparable<Configuration> {

    public static final String FETCH_Configuration = "Fetch Configuration";
    protected static final String TABLE_NAME = "configuration";
    private static final String TAG = CodeUtils.getTag(Configuration.class);

    /**
     * Process-wide instance shared by the static getters. getConfiguration fills it from the first
     * database row, fetchConfiguration replaces it after saving a new response, and clear() resets
     * it so the next getConfiguration queries the table again.
     */
    private static Configuration configuration;
    /**
     * One-shot preloaded response. The next fetchConfiguration call uses it instead of calling the
     * API and sets it back to null, so a value passed to setFetchCache serves a single fetch.
     */
    private static ConfigurationData fetchCache;

    private static boolean offlineAllowed = true;

    //region DB Fields
    @DatabaseField(id = true)
    int id;
    /**
     * nameCode, descriptionCode and shortNameCode hold translation keys copied from the entity in
     * onFromJson; the getters resolve them through Localization rather than returning them as
     * text.
     */
    @DatabaseField
    String nameCode;
    @DatabaseField
    String descriptionCode;
    @DatabaseField
    String shortNameCode;
    /**
     * Logo URLs copied from the entity; they are queued by downloadMultimedias and are part of the
     * change fingerprint built by getConfigurationData.
     */
    @DatabaseField
    String logoBC;
    @DatabaseField
    String logoSC;
    @DatabaseField
    int entityTypeId;
    /**
     * appId comes from the mobile application object in the response, while applicationId is set
     * separately in fetchConfiguration from MySightApi2.
     */
    @DatabaseField
    int appId;
    @DatabaseField
    int applicationId;
    /**
     * Colors are stored as the ints returned by Color.parseColor, not as strings, so the static
     * color getters can hand them straight to views.
     */
    @DatabaseField
    int hexBackground;
    @DatabaseField
    int hexInactive;
    @DatabaseField
    int hexMain;
    @DatabaseField
    int hexMainText;
    @DatabaseField
    int hexSecondary;
    @DatabaseField
    int hexSubtitle;
    @DatabaseField
    public boolean isCalendar;
    @DatabaseField
    String multimediaBackground;
    @DatabaseField
    String multimediaSplashScreen;

    /**
     * The underscore JSON keys map to these ORMLite foreign collections, while the plain keys
     * (contentLevels and so on) go to the ArrayList fields further down, which the save methods
     * write. After a refresh these collections read back the child rows whose configuration column
     * points at this row.
     */
    @SerializedName("_contentLevels")
    @ForeignCollectionField
    public ForeignCollection<ContentLevels> contentLevels;

    @SerializedName("_tripProfiles")
    @ForeignCollectionField
    public ForeignCollection<TripProfile> tripProfiles;

    @SerializedName("_hospitalityTypes")
    @ForeignCollectionField
    public ForeignCollection<HospitalityType> hospitalityTypes;

    @SerializedName("_experiences")
    @ForeignCollectionField
    public ForeignCollection<Experience> experiences;

    /**
     * Persisted as one serialized column (DataType.SERIALIZABLE), so the whole list of AppScreen
     * objects is written and read back as a unit.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<AppScreen> screens;

    @Deprecated
    @DatabaseField @Nullable String label;
    /**
     * Initializers act only as defaults for a new object; onFromJson overwrites these flags
     * whenever the response has a mobile application object.
     */
    @DatabaseField boolean showMeteo = true;
    @Deprecated @DatabaseField boolean showEvents = true;
    @SerializedName("_experienceTypes")
    @ForeignCollectionField public ForeignCollection<ExperienceType> experienceTypes;
    @SerializedName("_ratingTypes")
    @ForeignCollectionField public ForeignCollection<RatingTypes> ratingTypes;
    @SerializedName("_requestTypes")
    @ForeignCollectionField public ForeignCollection<RequestType> requestTypes;
    @DatabaseField @Nullable String experiencesUrl;

    /**
     * Multimedia URLs kept as a serialized list; getMultimediaFiles maps them to local files and
     * downloadMultimedias queues them for download.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> multimedias;

    /**
     * useGetSet makes ORMLite read and write this column through getLocationsJson and
     * setLocationsJson, so the column is produced from locations when only the parsed list is
     * present, and loading a row drops any parsed list.
     */
    @DatabaseField(useGetSet = true)
    String locationsJson;

    /**
     * Holds the last set built by activeOptions or passed to setActiveOptions; it has no database
     * column.
     */
    private EnumSet<Options> mOptions;

    /**
     * Comma-separated language codes written by fetchConfiguration from the keys of the stored
     * translations; getLanguages and getLangs split this value.
     */
    @DatabaseField
    String languages;

    @Deprecated @DatabaseField boolean showFacilities = true;
    @Deprecated @DatabaseField @Nullable String facilitiesLabelCode;

    @Deprecated @DatabaseField boolean showPointsOfInterest = true;
    @Deprecated @DatabaseField @Nullable String poiLabelCode;

    @Deprecated @DatabaseField boolean showRoutes = true;
    @Deprecated @DatabaseField @Nullable String routesLabelCode;

    @DatabaseField @Nullable String bookingLabel;
    /**
     * Holds either the booking web URL or the raw booking type code, as chosen in onFromJson;
     * isBookingForm and getBookingUrl tell the two apart by value.
     */
    @DatabaseField @Nullable String bookingConfig;

    @DatabaseField @Nullable String settingsLabelCode;
    @DatabaseField boolean showSettings;
    @Deprecated @DatabaseField boolean showNearBy = true;
    @Deprecated @DatabaseField @Nullable String nearByLabelCode;

    /**
     * Passed to UnitUtils.setDefaultSystem whenever a configuration is loaded or fetched.
     */
    @DatabaseField @Nullable String measurementSystem;
    /**
     * These three flags gate location levels 0, 1 and 2 in isLevelActive and together decide
     * showLocations.
     */
    @DatabaseField boolean showContinents;
    @DatabaseField boolean showCountries;
    @DatabaseField boolean showCities;
    @Deprecated @DatabaseField @Nullable String eventLabelCode;

    /**
     * Gson-only lists with no database column that carry the child items of the response.
     * onFromJson sets each item's configuration back-reference, and the matching save method hands
     * the list to store.
     */
    @SerializedName("contentLevels")
    ArrayList<ContentLevels> contentLevelsJSON;

    @SerializedName("tripProfiles")
    ArrayList<Configuration.TripProfile> tripProfilesJSON;

    @SerializedName("hospitalityTypes")
    ArrayList<HospitalityType> hospitalityTypesJSON;

    @SerializedName("ratingTypes")
    ArrayList<RatingTypes> ratingsTypesJSON;

    @SerializedName("experiences")
    ArrayList<Experience> experiencesJSON;

    @SerializedName("experienceTypes")
    ArrayList<ExperienceType> experienceTypesJSON;

    @SerializedName("requestTypes")
    ArrayList<RequestType> requestTypesJSON;

    /**
     * Nested JSON objects read only by onFromJson. They have no columns, so on instances loaded
     * from the database they stay null and getEntity returns null.
     */
    MobileApplication mobileApplication;
    EntityApplication entity;

    /**
     * Translation key of the location the user picked. setLocationNameCode writes it to the row at
     * once, and fetchConfiguration copies it onto a freshly fetched configuration.
     */
    @DatabaseField private String locationNameCode;
    /**
     * Parsed form of locationsJson, filled lazily by getLocations and cleared by setLocationsJson.
     */
    List<Location> locations;

    /**
     * Zero means no game; canHaveGame is true only for a positive id.
     */
    @DatabaseField
    private int gameId = 0;


    @DatabaseField private boolean isShortcutBarVisible;

    @DatabaseField private boolean hasInAppRequests;
    @DatabaseField private boolean hasInAppConcierge;

    public boolean isShortcutBarVisible() {
        return isShortcutBarVisible;
    }

    /**
     * Three-way comparison on id alone: ids 3 and 7 give -1, 7 and 7 give 0, 7 and 3 give 1.
     */
    @Override public int compareTo(@NonNull Configuration another) {
        return id < another.id ? -1 : (id == another.id ? 0 : 1);
    }

    //endregion DB Fields

    public EntityApplication getEntity() {
        return entity;
    }

    /**
     * Preloads the response that the next fetchConfiguration call consumes instead of loading one.
     */
    public static void setFetchCache(final ConfigurationData data) {
        fetchCache = data;
    }

    public static ConfigurationData getFetchCache() {
        return fetchCache;
    }

    //region Actions
    public void onFromJson() {
        // Invoked through ConfigurationData.afterDeserialization once Gson has filled the object.
        // The primary key id comes from the entity's id, so a response without an entity leaves id
        // at 0 and isValid false.
        if (entity != null) {
            id = entity.id;
            nameCode = entity.nameCode;
            descriptionCode = entity.descriptionCode;
            shortNameCode = entity.shortNameCode;
            logoBC = entity.logoBC;
            logoSC = entity.logoSC;
            entityTypeId = entity.entityTypeId;
            // Each child needs its configuration back-reference set before store writes it, so
            // that ORMLite fills the foreign column and the foreign collections later find it.
            // These loops run only when entity is present.
            for (ContentLevels objContentLevels : contentLevelsJSON) {
                objContentLevels.configuration = this;
            }
            for (TripProfile objTripProfile : tripProfilesJSON) {
                objTripProfile.configuration = this;
            }
            for (HospitalityType objHospitalityType : hospitalityTypesJSON) {
                objHospitalityType.configuration = this;
            }
            for (Experience objExperience : experiencesJSON) {
                objExperience.configuration = this;
            }
            for (ExperienceType objExperiencesTypes : experienceTypesJSON) {
                objExperiencesTypes.configuration = this;
            }
            for (RatingTypes objRatingTypes : ratingsTypesJSON) {
                objRatingTypes.configuration = this;
            }
            for (RequestType objRequestType : requestTypesJSON) {
                objRequestType.configuration = this;
            }
        }

        if (mobileApplication != null) {
            appId = mobileApplication.id;
            // Each color falls back to a fixed default string when the response omits it; for
            // example a null hexMain is parsed from "#EB645B". A non-null string that
            // Color.parseColor cannot read makes it throw IllegalArgumentException.
            hexBackground = parseColor(mobileApplication.hexBackground, "#242325");
            hexInactive = parseColor(mobileApplication.hexInactive, "#FFFFFF");
            hexMain = parseColor(mobileApplication.hexMain, "#EB645B");
            hexMainText = parseColor(mobileApplication.hexMainText, "#808080");
            hexSecondary = parseColor(mobileApplication.hexSecondary, "#FFFFFF");
            hexSubtitle = parseColor(mobileApplication.hexSubtitle, "#878585");
            isCalendar = mobileApplication.isCalendar;
            multimediaBackground = mobileApplication.multimediaBackground;
            // Three outcomes: isWhiteLabel false gives null, isWhiteLabel true with a null
            // whiteLabel gives an empty string, and otherwise the whiteLabel text is kept.
            label = !mobileApplication.isWhiteLabel ? null : (mobileApplication.whiteLabel == null ? "" : mobileApplication.whiteLabel);
            showMeteo = mobileApplication.hasMeteo;
            showEvents = mobileApplication.hasEvents;
            eventLabelCode = mobileApplication.eventLabel;
            // stripToNull turns an empty or whitespace-only URL into null, so isExperiences is
            // false for "  " as well as for a missing value.
            experiencesUrl = StringUtils.stripToNull(mobileApplication.experiencesurl);
            showFacilities = mobileApplication.hasFacilities;
            facilitiesLabelCode = mobileApplication.facilitiesLabel;
            showPointsOfInterest = mobileApplication.hasPointsOfInterest;
            poiLabelCode = mobileApplication.poilabel;
            showRoutes = mobileApplication.hasRoutes;
            routesLabelCode = mobileApplication.routeslabel;
            bookingLabel = mobileApplication.bookingLabel;
            // Written only when booking is enabled. Type "web" stores the booking web URL, and any
            // other type stores the type code itself, for example "form".
            if (mobileApplication.hasBooking) {
                bookingConfig = "web".equals(mobileApplication.bookingTypeCode) ? mobileApplication.bookingWebUrl : mobileApplication.bookingTypeCode;
            }
            showSettings = mobileApplication.hasSettings;
            settingsLabelCode = mobileApplication.settingsLabel;
            showNearBy = mobileApplication.hasNearBy;
            nearByLabelCode = mobileApplication.nearByLabel;
            measurementSystem = mobileApplication.measurementSystem;
            showContinents = mobileApplication.showContinents;
            showCountries = mobileApplication.showCountries;
            showCities = mobileApplication.showCities;
            gameId = mobileApplication.idgame;
            hasInAppRequests = mobileApplication.hasInAppRequests;
            hasInAppConcierge = mobileApplication.hasInAppConcierge;
            isShortcutBarVisible = mobileApplication.hasShortcutBarVisible;
        }
    }

    /**
     * Equality covers id, the name key, five of the six colors, the background media, both logos
     * and the screens list; hexInactive, the feature flags and the child collections are left out.
     */
    @Override public boolean equals(final Object o) {
        return this == o || o instanceof Configuration &&
                id == ((Configuration) o).id &&
                CodeUtils.equals(nameCode, ((Configuration) o).nameCode) &&
                hexMain == ((Configuration) o).hexMain &&
                hexBackground == ((Configuration) o).hexBackground &&
                hexSecondary == ((Configuration) o).hexSecondary &&
                hexMainText == ((Configuration) o).hexMainText &&
                hexSubtitle == ((Configuration) o).hexSubtitle &&
                CodeUtils.equals(multimediaBackground, ((Configuration) o).multimediaBackground) &&
                CodeUtils.equals(logoBC, ((Configuration) o).logoBC) &&
                CodeUtils.equals(logoSC, ((Configuration) o).logoSC) &&
                screens.equals(((Configuration) o).screens);
    }

    /**
     * Hashes the same fields as equals except screens, which keeps equal objects hashing alike.
     */
    @Override public int hashCode() {
        return CodeUtils.hash(id, nameCode, hexMain, hexBackground, hexSecondary, hexMainText, hexSubtitle, multimediaBackground, logoBC, logoSC);
    }

    @Override
    public String toString() {
        // Produces "id/appId,name t:type"; for example id 12, appId 40 and entity type 2 give
        // "12/40," plus the translated name plus " t:GROUP". An entity type id without an
        // EntityType prints "No Type".
        return String.format("%s/%s,%s t:%s",
                String.valueOf(id),
                String.valueOf(appId),
                Localization.tf(nameCode),
                getEntityType() != null ? getEntityType().toString() : "No Type");
    }

    public void saveContentLevels() {
        // Exceptions from reflection or the dao are logged and swallowed, so one failing child
        // table does not stop the later save calls in fetchConfiguration.
        try {
            store(AppDatabaseHelper.getContentLevelsDao(), contentLevelsJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Same pattern as saveContentLevels, applied to the trip profile list; the INITIAL_FLOW debug
     * tag traces the first-run loading steps.
     */
    public void saveTripProfile() {
        try {
            Log.d("INITIAL_FLOW", "Save trip profiles");
            store(AppDatabaseHelper.getTripProfileDao(), tripProfilesJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public void saveHospitalityTypes() {
        try {
            store(AppDatabaseHelper.getHospitalityTypesDao(), hospitalityTypesJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public void saveRatingsTypes() {
        try {
            store(AppDatabaseHelper.getRatingsTypesDao(), ratingsTypesJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public void saveExperiences() {
        try {
            store(AppDatabaseHelper.getExperiencesDao(), experiencesJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public void saveExperiencesTypes() {
        try {
            store(AppDatabaseHelper.getExperiencesTypesDao(), experienceTypesJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Same log-and-continue pattern, applied to the request type list.
     */
    public void saveRequestTypes() {
        try {
            store(AppDatabaseHelper.getRequestTypesDao(),  requestTypesJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    private static int parseColor(String s) {
        return Color.parseColor(s);
    }

    private static int parseColor(String s, String defaultStr) {
        // Uses the default string only when s is null; an empty string is still handed to
        // Color.parseColor as is.
        return Color.parseColor(s == null ? defaultStr : s);
    }

    //endregion

    //region Getters
    public String getNameCode() {
        return nameCode;
    }

    public String getName() {
        // Resolves the key with Localization.t, while toString uses Localization.tf for the same
        // key.
        return Localization.t(nameCode);
    }

    public String getDescription() {
        return Localization.t(this.descriptionCode);
    }

    public String getShortNameCode() { return Localization.t(shortNameCode); }

    public String getLogoBC() {
        return logoBC;
    }

    public String getLogoSC() {
        return logoSC;
    }

    //endregion

    /**
     * Creates or updates every item through the dao and deletes the rows whose id is not in the list.
     */
    protected static <T> void store(final RuntimeExceptionDao<T, Integer> dao, final ArrayList<T> items)
            throws NoSuchFieldException, IllegalAccessException {
        // ids collects each item's primary key so that the delete afterwards keeps exactly these
        // rows. For example, items with ids 3 and 5 leave rows 3 and 5 and remove a stored row 4.
        final ArrayList<Integer> ids = new ArrayList<>();
        Field idField = null;

        for (final T item : items) {
            // The id Field is looked up reflectively once, on the first item's class, so every
            // item must be of a class that itself declares a field named id; getDeclaredField does
            // not see inherited fields, and NoSuchFieldException goes to the caller.
            if (idField == null) {
                idField = item.getClass().getDeclaredField("id");
            }
            // The item's afterDeserialization hook runs before its id is read and before the row
            // is written.
            if (item instanceof JSONDeserializable) {
                ((JSONDeserializable) item).afterDeserialization();
            }
            ids.add(idField.getInt(item));
            dao.createOrUpdate(item);
        }

        // A failed delete is only logged; the rows already created or updated in the loop stay in
        // place.
        try {
            final DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().notIn("id", ids);
            deleteBuilder.delete();
        } catch (final SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Drops the lazily built multimedia, options and language caches so getMultimediaFiles and
     * getLangs rebuild them on their next call.
     */
    private void clearCache() {
        multimediaFiles = null;
        mOptions = null;
        langsCache = null;
    }

    public ForeignCollection<ContentLevels> getContentLevels() {
        return contentLevels;
    }

    public ArrayList<TripProfile> getTripProfiles() {
        // Copies the foreign collection into a new list, so callers get a list they can change
        // without touching the database.
        return new ArrayList<>(tripProfiles);
    }

    public ForeignCollection<HospitalityType> getHospitalityTypes() {
        return hospitalityTypes;
    }

    public ForeignCollection<Experience> getExperiences() {
        return experiences;
    }

    public ForeignCollection<ExperienceType> getExperienceTypes() {
        return experienceTypes;
    }

    public ForeignCollection<RequestType> getRequestTypes() {
        return requestTypes;
    }

    @Nullable
    public RequestType getRequestTypeById(final int id) {
        // Iterates a copy of the collection and returns the first type with a matching id, or null
        // when none matches.
        for (final RequestType type : new ArrayList<>(getRequestTypes())) {
            if (type.getId() == id) return type;
        }
        return null;
    }

    public ForeignCollection<RatingTypes> getRatings() {
        return ratingTypes;
    }

    @Nullable
    public RatingTypes getRatingType(final int typeId) {
        // Matches on getRatingID, which returns the row id, and returns null when nothing matches.
        for (final RatingTypes ratingTypes : new ArrayList<>(this.ratingTypes)) {
            if (ratingTypes.getRatingID() == typeId) return ratingTypes;
        }
        return null;
    }

    public List<ExperienceType> getMainOrderTypesExperiences() {
        // Reads every row of the experience types table ordered by priority ascending, not the
        // foreign collection. A SQLException is logged and null is returned.
        List<Configuration.ExperienceType> listTypeExperiences = null;
        try {
            RuntimeExceptionDao<Configuration.ExperienceType, Integer> daoExp = AppDatabaseHelper.getExperiencesTypesDao();
            QueryBuilder<ExperienceType, Integer> qbExp = daoExp.queryBuilder();
            qbExp.orderBy("priority", true);
            listTypeExperiences = qbExp.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return listTypeExperiences;
    }

    @NonNull
    public String[] getLanguages() {
        // A null or empty column gives an empty array; "en,pt" gives the two entries "en" and
        // "pt", and a trailing comma adds no empty entry because String.split drops trailing empty
        // strings.
        if (languages == null || languages.isEmpty()) {
            return new String[]{};
        } else {
            return languages.split(",");
        }
    }

    /**
     * Built once by getLangs and kept until clearCache sets it back to null.
     */
    private ArrayList<LocalizationUtils.Lang> langsCache;

    public ArrayList<LocalizationUtils.Lang> getLangs() {

        // Each code becomes a LocalizationUtils.Lang. setShowRegions sees the whole list before it
        // is sorted by Lang's natural order.
        if (langsCache == null) {
            final String[] languages = getLanguages();
            langsCache = new ArrayList<>(languages.length);
            for (final String l : languages) {
                langsCache.add(new LocalizationUtils.Lang(l));
            }
            LocalizationUtils.Lang.setShowRegions(langsCache);

            Collections.sort(langsCache);
        }

        return langsCache;
    }

    public int getID() {
        return id;
    }

    public boolean canShowEvents() {
        // Needs both the flag and at least one valid event counted by EventFacade.
        return showEvents && EventFacade.validCount() > 0;
    }

    public boolean canShowGame() {
        return false;
    }

    public boolean canShowMeteo() {
        return showMeteo;
    }

    public int getEntityTypeID() {
        return entityTypeId;
    }

    public boolean canChangeMember() {
        // True for every GROUP entity (type 2), and for a GROUP_MEMBER (type 3) only when
        // Registry's current app id differs from the original app id; other types give false.
        return (entityTypeId == 3 && Registry.getAppId() != Registry.getOriginalAppId()) || entityTypeId == 2;
    }

    public EntityType getEntityType() {
        return EntityType.fromId(getEntityTypeID());
    }

    public boolean canShowSettings() {
        return showSettings;
    }

    public boolean canShowNearBy() {
        // Needs both the flag and at least one stored nearby point.
        return showNearBy && NearByPoint.count() > 0;
    }

    public boolean canShowRoutes() {
        return showRoutes;
    }

    public boolean canShowLocalExpert() {
        return Registry.hasLocalExpert();
    }

    public boolean canShowPointsOfInterest() {
        return showPointsOfInterest;
    }

    @Nullable
    public String getExperiencesUrl() {
        return experiencesUrl;
    }

    public boolean isExperiences() {
        // Relies on onFromJson having turned blank URLs into null.
        return experiencesUrl != null;
    }

    @Nullable
    public String getLocationsJson() {
        // Serializes locations on demand when the JSON is missing. ORMLite calls this getter to
        // obtain the column value, so a parsed list set without JSON is still saved.
        if (locationsJson == null && locations != null) {
            locationsJson = new Gson().toJson(locations);
        }

        return locationsJson;
    }

    public void setLocationsJson(final String locationsJson) {
        // Clearing locations makes getLocations reparse the new JSON instead of returning the old
        // list; ORMLite also calls this setter when it loads a row.
        this.locationsJson = locationsJson;
        this.locations = null;
    }

    @Nullable
    public List<Location> getLocations() {
        if (locations == null && locationsJson != null) {
            // The TypeToken subclass carries the generic element type, which Gson needs to build
            // Location objects rather than plain maps.
            locations = new Gson().fromJson(locationsJson, new TypeToken<ArrayList<Location>>() {}.getType());
        }

        return locations;
    }

    public boolean isLevelActive(final int level) {
        // Level numbers match Location.level: 0 is continents, 1 countries and 2 cities; any other
        // value returns false.
        switch (level) {
            case 0:
                return showContinents();
            case 1:
                return showCountries();
            case 2:
                return showCities();
            default:
                return false;
        }
    }

    public void setLocationNameCode(final String nameCode) {
        this.locationNameCode = nameCode;
        // update() writes the whole row through the attached dao straight away. A SQLException is
        // logged, and the in-memory value stays changed either way.
        try {
            update();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    @Nullable
    public String getLocationName() {
        // A null key gives null rather than a lookup of a missing key.
        return locationNameCode == null ? null : Localization.tOtherLangs(locationNameCode);
    }

    public int getGameID() {
        return gameId;
    }

    public boolean canHaveGame() {
        return gameId > 0;
    }

    /**
     * Node of the location tree parsed from locationsJson. Children sit in locations, while parent
     * and, where missing, level are filled by the static cache the first time a lookup builds it.
     */
    public static class Location implements Comparable<Location> {
        public int id;
        public String nameCode;
        /**
         * -1 marks a level the JSON did not give; addToCache then derives it from the node's
         * depth.
         */
        public int level = -1;
        @Nullable public ArrayList<Location> locations;
        private transient int entityCount;
        /**
         * transient keeps Gson from reading or writing the fields, so getLocationsJson does not
         * follow the parent back-link when it serializes the tree.
         */
        private transient Location parent;

        @Override
        public String toString() {
            return "EntityLocation:" + level + "," + getName() + "," + locations;
        }

        /**
         * Static caches built once from the current configuration's locations: levelsCache groups
         * nodes by level and locationCache maps id to node. Only getCache assigns them, so they
         * are kept for the rest of the process.
         */
        private static SparseArray<List<Location>> levelsCache;
        private static SparseArray<Location> locationCache;

        public static String dump() {
            // Builds a text listing, level by level, with one toSimpleString line per node.
            String msg = "";

            try {
                for (int i = 0; i < levelsCache.size(); i++) {
                    final int level = levelsCache.keyAt(i);
                    final List<Location> levelLocations = levelsCache.valueAt(i);
                    msg += "Level " + level + "\n";

                    for (final Location location : levelLocations) {
                        final String s = location.toSimpleString();
                        // leftPad adds leading spaces only up to a width of level*2+1, so a
                        // level-2 line shorter than 5 characters gets padded and a longer one is
                        // left as it is.
                        msg += StringUtils.leftPad(s, level * 2 + 1) + "\n";
                    }

                }
            } catch (final Exception e) {
                Log.e(TAG, "" + e.getMessage(), e);
                msg = "Error creating dump message";
            }

            return msg;
        }

        public String toSimpleString() {
            // For example level 1, id 7 and two children give "1/7:" plus the node's name, then "
            // [", then each child's name followed by a space, then "]".
            String toString = level + "/" + id + ":" + getName2() + " [";

            if (locations != null) {
                for (final Location child : locations) {
                    toString += child.getName2() + " ";
                }
            }

            return toString + "]";
        }

        public int getEntityCount() {
            return this.entityCount;
        }

        @Nullable
        public static Location getLocation(final int id) {
            // Id 0 returns null without building the cache; an id absent from the cache also
            // yields null from SparseArray.get.
            if (id == 0) return null;
            getCache();
            return locationCache.get(id);
        }

        private static void getCache() {
            if (locationCache == null) {
                locationCache = new SparseArray<>();
                levelsCache = new SparseArray<>(3);
                // Builds both caches from the current configuration's parsed locations.
                addToCache(Configuration.getConfiguration().getLocations());
            }
        }

        private static void addToCache(@Nullable final List<Location> locations) {
            if (locations != null) {
                for (final Location location : locations) {
                    addToCache(location);
                }
            }
        }

        /**
         * Depth decides the level only when the JSON gave none: a root gets 0, a child of a root
         * gets 1, and anything deeper gets 2, so a fourth-level node also gets 2. A node that
         * already has a level keeps it.
         */
        private static void addToCache(final Location location) {
            if (location.level < 0) {
                if (location.parent == null) {
                    location.level = 0;
                } else {
                    location.level = location.parent.parent == null ? 1 : 2;
                }
            }

            addToLevelsCache(location);

            // A duplicate id replaces the earlier node in locationCache, but both stay in the
            // level lists.
            locationCache.put(location.id, location);
            if (location.locations != null) {
                for (final Location location1 : location.locations) {
                    // The parent link is set before recursing, which is what lets the child's
                    // depth test above see its ancestors.
                    location1.parent = location;
                    addToCache(location1);
                }
            }
        }

        private static void addToLevelsCache(final Location location) {
            List<Location> list = levelsCache.get(location.level);
            // Creates the list for a level the first time a node of that level arrives.
            if (list == null) {
                list = new ArrayList<>();
                levelsCache.put(location.level, list);
            }
            list.add(location);
        }

        public static List<Location> getAllAtLevel(final int level) {
            getCache();
            // Returns null when no node has that level.
            return levelsCache.get(level);
        }

        public String getName() {
            return Localization.tf(nameCode);
        }

        public String getName2() {
            return Localization.tOtherLangs(nameCode);
        }

        private ArrayList<Integer> getChildrenIds() {
            ArrayList<Integer> list = ListUtils.list(id);
            getChildrenIds(locations, list);
            return list;
        }

        private void getChildrenIds(@Nullable final ArrayList<Location> locations, final ArrayList<Integer> ids) {
            if (locations != null) {
                for (final Location loc : locations) {
                    ids.add(loc.id);
                    if (loc.locations != null) {
                        getChildrenIds(loc.locations, ids);
                    }
                }
            }
        }

        @Override
        public int compareTo(@NonNull final Location another) {
            // Sorts by the name from Localization.tOtherLangs, the same name that toSimpleString
            // prints.
            return getName2().compareTo(another.getName2());
        }
    }

    //region EntityApplication
    public static class EntityApplication {
        /**
         * Gson fills these fields by name from the entity object of the response; onFromJson
         * copies them into the configuration columns.
         */
        String descriptionCode;
        int id;
        String nameCode;
        String shortNameCode;
        int entityTypeId;
        String logoBC;
        String logoSC;

        @Override
        public String toString() {
            return "EntityApplication{" +
                    "descriptionCode='" + descriptionCode + '\'' +
                    ", id=" + id +
                    ", nameCode='" + nameCode + '\'' +
                    ", shortNameCode='" + shortNameCode + '\'' +
                    ", entityTypeId=" + entityTypeId +
                    ", logoBC='" + logoBC + '\'' +
                    ", logoSC='" + logoSC + '\'' +
                    '}';
        }
    }
    //endregion

    //region MobileApplication
    private static class MobileApplication {
        /**
         * Gson target for the mobile application object. Initializers act as defaults for keys
         * absent from the JSON, because Gson creates the object with its no-arg constructor and
         * leaves unmatched fields alone; for example a missing hasNearBy stays true.
         */
        int id;
        String hexBackground;
        String hexInactive;
        String hexMain;
        String hexMainText;
        String hexSecondary;
        String hexSubtitle;
        boolean isCalendar;
        String multimediaBackground;
        String whiteLabel;
        boolean isWhiteLabel;
        boolean hasEvents;
        String eventLabel;
        boolean hasMeteo;
        /**
         * Field names must match the JSON keys exactly, including the lower-case spellings such as
         * experiencesurl, poilabel and routeslabel.
         */
        String experiencesurl;
        boolean hasFacilities = true;
        String facilitiesLabel;
        boolean hasPointsOfInterest;
        String poilabel;
        boolean hasRoutes;
        String routeslabel;
        boolean hasSurveys;
        String surveyLabel;
        boolean hasBooking;
        String bookingLabel;
        String bookingTypeCode;
        String bookingWebUrl;
        boolean hasSettings;
        String settingsLabel;
        boolean hasNearBy = true;
        String nearByLabel;
        String measurementSystem;
        boolean showContinents;
        boolean showCountries;
        boolean showCities = false;
        int idgame = 0;
        boolean hasShortcutBarVisible;

        boolean hasInAppRequests;
        boolean hasInAppConcierge;
    }
    //endregion

    //region Options
    public EnumSet<Options> activeOptions() {
        // Rebuilds the set on every call and replaces whatever setActiveOptions stored. This
        // method adds no BOOKING entry, and FACILITIES reads the raw flag because there is no
        // canShowFacilities.
        mOptions = EnumSet.noneOf(Options.class);

        if (showFacilities) {
            mOptions.add(Options.FACILITIES);
        }

        if (canShowPointsOfInterest()) {
            mOptions.add(Options.POINTS_INTEREST);
        }

        if (canShowRoutes()) {
            mOptions.add(Options.ROUTES);
        }

        if (canShowEvents()) {
            mOptions.add(Options.EVENTS);
        }

        if (canShowSettings()) {
            mOptions.add(Options.SETTINGS);
        }

        if (canShowGame()) {
            mOptions.add(Options.GAME);
        }

        return mOptions;
    }

    public void setActiveOptions(final EnumSet<Options> options) {
        mOptions = options;
    }

    public boolean isBookingForm() {
        // True only when the booking type code was "form"; a web URL or null gives false.
        return "form".equals(bookingConfig);
    }

    @Nullable
    public String getBookingUrl() {
        // Returns bookingConfig only when it starts with "http", so a stored type code such as
        // "form" yields null.
        return bookingConfig == null
                ? null
                : bookingConfig.startsWith("http") ? bookingConfig : null;
    }

    @Nullable
    public String getBookingConfig() {
        return bookingConfig;
    }


    @Deprecated @Nullable
    public String getLabel() {
        return label;
    }

    @Nullable
    public String getLabelFromScreenOr(final ScreenType places, final String labelCode) {
        // The screen's own name wins over the label code, and the screens searched are those of
        // the static instance from getConfiguration, not this object's.
        final String nameForScreen = Configuration.getConfiguration().getNameForScreen(places);
        return nameForScreen != null ? nameForScreen : labelCode == null ? null : Localization.t(labelCode);
    }

    @Nullable
    public String getPoiLabel() {
        return getLabelFromScreenOr(ScreenType.PLACES, poiLabelCode);
    }

    public String getPoiLabel(final String fallbackCode) {
        return getLabelOrFallback(getPoiLabel(), fallbackCode);
    }

    @Nullable
    public String getRoutesLabel() {
        return getLabelFromScreenOr(ScreenType.COLLECTIONS, routesLabelCode);
    }

    public String getRoutesLabel(final String fallbackCode) {
        return getLabelOrFallback(getRoutesLabel(), fallbackCode);
    }

    @Nullable
    public String getEventLabel() {
        return getLabelFromScreenOr(ScreenType.EVENTS, eventLabelCode);
    }

    @Nullable
    public String getEventLabel(final String fallbackCode) {
        return getLabelOrFallback(getEventLabel(), fallbackCode);
    }

    @Nullable
    public String getBookingLabel() {
        return bookingLabel == null ? null : Localization.t(bookingLabel);
    }

    @Nullable
    public String getBookingLabel(final String fallbackCode) {
        return getLabelOrFallback(getBookingLabel(), fallbackCode);
    }

    @Nullable
    public String getSettingsLabel() {
        return settingsLabelCode == null ? null : Localization.t(settingsLabelCode);
    }

    public String getSettingsLabel(final String fallbackCode) {
        return getLabelOrFallback(getSettingsLabel(), fallbackCode);
    }

    protected static String getLabelOrFallback(@Nullable final String translated, @NonNull final String fallbackCode) {
        // A blank translation (null, empty or only whitespace) falls back to Localization.tf of
        // the fallback code.
        return StringUtils.isNotBlank(translated) ? translated : Localization.tf(fallbackCode);
    }

    @Nullable
    public AppScreen getScreen(final int screenId) {
        // Returns the first screen with that id, or null when none has it.
        for (final AppScreen appScreen : screens) {
            if (appScreen.getId() == screenId) return appScreen;
        }

        return null;
    }

    @Nullable
    public AppView getView(final int screenId, final int viewId) {
        // Null when either the screen or its view is missing.
        final AppScreen screen = getScreen(screenId);
        return screen != null ? screen.getView(viewId) : null;
    }

    public ArrayList<AppScreen> getScreens() {
        return screens;
    }

    public enum Options {
        EVENTS, FACILITIES, POINTS_INTEREST, BOOKING, SETTINGS, GAME, ROUTES
    }

    public static Configuration getConfiguration() {
        // Lazily loads the first row of the configuration table and sets the default unit system
        // from it. A failing query is logged and treated as an empty table, so an empty table
        // returns null and the next call queries again.
        if (configuration == null) {
            List<Configuration> entities;

            try {
                entities = AppDatabaseHelper.getConfigurationDao().queryForAll();
            } catch (final Exception e) {
                entities = new ArrayList<>();
                Log.w(TAG, e);
            }

            if (entities.isEmpty()) {
                Log.w(TAG, "No entity! Looking for json file.");
            } else {
                // Only the first row is used; fetchConfiguration keeps the table to a single row
                // by deleting the others.
                configuration = entities.get(0);
                if (configuration == null) {
                    Log.w(TAG, "No entity!");
                } else {
                    UnitUtils.setDefaultSystem(configuration.measurementSystem);
                }
            }
        }

        return configuration;
    }

    @Nullable
    public static Configuration getConfigurationFirstTime() {
        Configuration configuration1;
        try {
            // An exception escaping getConfiguration makes this drop and recreate the
            // configuration table through BaseDatabase.recreateTables and return null.
            configuration1 = getConfiguration();
        } catch (final Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
            try {
                BaseDatabase.recreateTables(AppDatabaseHelper.getConfigurationDao().getConnectionSource(), Configuration.class);
            } catch (SQLException e1) {
                Log.e(TAG, "" + e1.getMessage(), e1);
            }
            configuration1 = null;
        }

        return configuration1;
    }

    public List<Experience> getMainExperiencesByRoutes(ArrayList<Integer> experiencesIds) {
        List<Experience> listExperiences = null;
        try {
            RuntimeExceptionDao<Configuration.Experience, Integer> daoExp = AppDatabaseHelper.getExperiencesDao();
            QueryBuilder<Configuration.Experience, Integer> qbExp = daoExp.queryBuilder();
            // Selects experience rows whose id appears in the given list; a SQLException is logged
            // and null is returned.
            qbExp.where().in("id", experiencesIds);

            listExperiences = qbExp.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return listExperiences;
    }

    public List<Experience> getMainExperiencesByTypes(int experienceType) {
        List<Experience> listExperiences = null;
        try {
            RuntimeExceptionDao<Configuration.Experience, Integer> daoExp = AppDatabaseHelper.getExperiencesDao();
            QueryBuilder<Configuration.Experience, Integer> qbExp = daoExp.queryBuilder();
            // Selects by the experienceTypeId column of Experience; a SQLException is logged and
            // null is returned.
            qbExp.where().eq("experienceTypeId", experienceType);

            listExperiences = qbExp.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return listExperiences;
    }

    /**
     * Child row of the trip profiles table. The foreign configuration field stores the parent's id
     * in its own column, and transient keeps Gson from reading or writing it, which is why
     * onFromJson sets it by hand.
     */
    @DatabaseTable(tableName = "tripProfiles")
    public static class TripProfile extends BaseDaoEnabled {
        @DatabaseField(id = true) int id;
        @DatabaseField String nameCode;
        @DatabaseField String imageRepositoryPath;
        @DatabaseField String imageRefCode;
        @DatabaseField String imageURL;
        @DatabaseField String descriptionCode;
        @DatabaseField String imageFileName;
        @DatabaseField boolean isActive;
        @DatabaseField(foreign = true)
        transient Configuration configuration;

        public int getId() {
            return id;
        }

        public String getImageURL() {
            return imageURL;
        }

        public String getName() {
            return Localization.tf(nameCode);

        }

        public String getDescriptionCode() {
            return Localization.t(descriptionCode);
        }
    }

    /**
     * Child row with the same foreign-configuration pattern as TripProfile; getName resolves its
     * key through Localization.t.
     */
    @DatabaseTable(tableName = "hospitalityTypes")
    public static class HospitalityType extends BaseDaoEnabled {
        @DatabaseField(id = true) int id;
        @DatabaseField String nameCode;
        @DatabaseField boolean isActive;
        @DatabaseField(foreign = true)
        transient Configuration configuration;

        public int getId() {
            return id;
        }

        public String getName() {
            return Localization.t(nameCode);
        }
    }


    /**
     * Child row with the same foreign-configuration pattern as TripProfile.
     */
    @DatabaseTable(tableName = "contentLevels")
    public static class ContentLevels extends BaseDaoEnabled {
        @DatabaseField(id = true) int id;
        @DatabaseField String nameCode;
        @DatabaseField boolean isActive;
        @DatabaseField(foreign = true)
        transient Configuration configuration;

        public int getId() {
            return id;
        }

        public boolean isActive() { return isActive;}

        public String getName() {
            return Localization.t(nameCode);
        }

        @Override public String toString() {
            // Prints the parent through Configuration.toString, so a parent without an entity type
            // shows "No Type" inside this text.
            return "ContentLevels{" +
                    "configuration=" + configuration +
                    ", id=" + id +
                    ", nameCode='" + getName() + '\'' +
                    ", isActive=" + isActive +
                    '}';
        }
    }

    /**
     * Child row with the same foreign-configuration pattern as TripProfile, linked to a type
     * through experienceTypeId.
     */
    @DatabaseTable(tableName = "experiences")
    public static class Experience extends BaseDaoEnabled {
        @DatabaseField(id = true) int id;
        @DatabaseField String nameCode;
        @DatabaseField boolean isActive;
        /**
         * The column name must stay "experienceTypeId", because getMainExperiencesByTypes filters
         * on that name.
         */
        @DatabaseField int experienceTypeId;
        @DatabaseField(foreign = true)
        transient Configuration configuration;

        public int getId() {
            return id;
        }

        public int getExperienceTypeId() {
            return experienceTypeId;
        }

        public String getName() {
            return Localization.t(nameCode); }

        @Override public String toString() {
            return "Experiences{" +
                    "experienceTypeId=" + experienceTypeId +
                    ", id=" + id +
                    ", isActive=" + isActive +
                    '}';
        }
    }

    /**
     * Child row with the same foreign-configuration pattern as TripProfile, with time window
     * fields and a priority.
     */
    @DatabaseTable(tableName = "experienceTypes")
    public static class ExperienceType extends BaseDaoEnabled {
        @DatabaseField(id = true) int id;
        @DatabaseField String nameCode;
        @DatabaseField String refCode;
        @DatabaseField boolean isActive;
        @DatabaseField String imageURL;
        @DatabaseField(foreign = true)
        transient Configuration configuration;
        @DatabaseField String beginHour;
        @DatabaseField String endHour;
        /**
         * Sort key for getMainOrderTypesExperiences, ascending.
         */
        @DatabaseField int priority;
        @DatabaseField boolean isValidOnlyWhenInDestination;

        public String getName() {
            return Localization.t(nameCode);
        }

        public String beginHour() { return beginHour; }

        public String endHour() { return endHour; }

        public String imageURL() { return imageURL; }

        public int getID() { return id; }

        @Override public String toString() {
            return "ExperienceTypes{" +
                    "beginHour='" + beginHour + '\'' +
                    ", endHour='" + endHour + '\'' +
                    ", id=" + id +
                    ", name=" + nameCode +
                    '}';
        }
    }

    /**
     * Child row with the same foreign-configuration pattern as TripProfile.
     */
    @DatabaseTable(tableName = "ratingTypes")
    public static class RatingTypes extends BaseDaoEnabled {
        @DatabaseField(id = true) int id;
        @DatabaseField String iconImagePath;
        @DatabaseField String name;
        @DatabaseField String nameCode;
        @DatabaseField int maxRatingValue;
        @DatabaseField(foreign = true) transient Configuration configuration;

        /**
         * Returns the translated text for nameCode, while getName returns the raw name column.
         */
        public String getNameCode() { return Localization.t(nameCode); }

        public String getName() {
            return name;
        }

        public String getIconImagePath() {
            return iconImagePath;
        }

        public int getMaxRatingValue() {
            return maxRatingValue;
        }

        public int getRatingID() {
            return id;
        }
    }

    /**
     * Child row with the same foreign-configuration pattern as TripProfile; getRequestTypeById
     * searches these by id.
     */
    @DatabaseTable(tableName = "requestTypes")
    public static class RequestType extends BaseDaoEnabled {
        @DatabaseField(id = true) int id;
        @DatabaseField String nameCode;
        @DatabaseField int formId;
        @DatabaseField String formCode;
        @DatabaseField String icon;
        @DatabaseField String image;
        @DatabaseField String timeChange;
        @DatabaseField String requestButtonTextCode;
        @DatabaseField(foreign = true)
        transient Configuration configuration;

        public int getId() {
            return id;
        }

        public String getIcon() {
            return icon;
        }

        public String getImage() {
            return image;
        }

        public int getFormId() {
            return formId;
        }

        public String getFormCode() {
            return formCode;
        }

        public String getName() {
            return Localization.tf(nameCode);
        }

        public String getRequestButtonText() {
            return Localization.tf(requestButtonTextCode);
        }
    }

    protected static String getConfigurationData(@Nullable final Configuration e) {
        // Builds the change fingerprint from the colors, the background media and both logos. The
        // leading "" turns every + into string concatenation, so the color ints are joined, not
        // summed. A null configuration gives "".
        return e == null ? "" : "" + e.hexMain + e.hexBackground + e.hexSecondary + e.hexMainText + e.hexSubtitle + e.hexInactive + e.multimediaBackground + e.logoBC + e.logoSC;
    }

    protected static void deleteOthers(final Configuration ent, final RuntimeExceptionDao<Configuration, Integer> configurationDao) {
        try {
            final DeleteBuilder<Configuration, Integer> deleteBuilder = configurationDao.deleteBuilder();
            // Removes every configuration row except ent, so getConfiguration's first row is the
            // one just saved.
            deleteBuilder.where().ne("id", ent.id);
            deleteBuilder.delete();
        } catch (final SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public static int getMainColor() {
        // Each static color getter goes through getConfiguration, so it depends on a stored or
        // fetched configuration being present.
        return getConfiguration().hexMain;
    }

    public static int getInactiveColor() {
        return getConfiguration().hexInactive;
    }

    public static int getBackgroundColor() {
        return getConfiguration().hexBackground;
    }

    public static int getMainTextColor() {
        return getConfiguration().hexMainText;
    }

    public static int getSecondaryColor() {
        return getConfiguration().hexSecondary;
    }

    public static int getSubtitleColor() {
        return getConfiguration().hexSubtitle;
    }

    public String getMultimediaBackground() {
        return multimediaBackground;
    }

    public int getId() {
        return id;
    }

    public boolean isValid() {
        // Zero is the default int left when no entity supplied an id.
        return id != 0;
    }

    public boolean showCities() {
        return showCities;
    }

    public boolean showContinents() {
        return showContinents;
    }

    public boolean showCountries() {
        return showCountries;
    }

    public boolean showLocations() {
        // True when at least one of the three location levels is shown.
        return showContinents || showCountries || showCities;
    }

    public static void clear() {
        // Only drops the static instance; the stored row and the location caches stay.
        configuration = null;
    }

    public static Task<Configuration> fetchConfiguration() {
        return fetchConfiguration(false);
    }

    public static Task<Configuration> tryFetchConfiguration() {
        // Without a connection, no fetch is attempted and the result is whatever getConfiguration
        // returns, possibly null.
        if (NetworkingUtils.hasInternet()) {
            return fetchConfiguration(false);
        } else {
            return Task.forResult(Configuration.getConfiguration());
        }
    }

    public static Task<Boolean> hasConfigurationUpdate() {

        // onSuccess runs the continuation only when the silent load succeeded; errors and
        // cancellation pass through to the returned task.
        return API.getConfigurationSilent().onSuccess(
                new Continuation<ConfigurationData, Boolean>() {
                    @Override
                    public Boolean then(final Task<ConfigurationData> task) throws Exception {
                        ConfigurationData result = task.getResult();

                        if (result == null) {
                            Log.w(TAG, "NO ENTITY FROM JSON");
                            CodeUtils.toast("NO ENTITY FROM JSON");
                            return false;
                        }

                        Configuration newConfig = result.configuration;
                        // Compares ids only: true when nothing is loaded yet or the server returns
                        // another id, false for changed colors under the same id.
                        return configuration == null || configuration.id != newConfig.id;
                    }
                });
    }

    public static Task<Configuration> fetchConfiguration(final boolean offline) {

        // An emptied table invalidates the static instance, so the fingerprint below is taken
        // against nothing and any fetched data counts as a change.
        if (AppDatabaseHelper.getConfigurationDao().countOf() <= 0 && configuration != null) {
            configuration = null;
        }

        // Captured before loading; compared after saving to decide whether to post the new
        // configuration on EventBus.
        final String existingData = getConfigurationData(configuration);
        Task<ConfigurationData> configurationSilent;
        if (fetchCache != null) {
            configurationSilent = Task.forResult(fetchCache);
            fetchCache = null;
        } else {
            // offline picks API.loadConfiguration, otherwise API.getConfiguration loads it.
            configurationSilent = offline ? API.loadConfiguration() : API.getConfiguration();
        }

        // The continuation runs only if the load succeeded; a faulted or cancelled load passes
        // straight through to the caller's task.
        return configurationSilent.onSuccess(
                new Continuation<ConfigurationData, Configuration>() {
                    @Override
                    public Configuration then(final Task<ConfigurationData> task) throws Exception {
                        final ConfigurationData result = task.getResult();
                        Log.d("INITIAL_FLOW", "Data: " + (result != null ? result.configuration.getEntity() : null));
                        if (result == null) {
                            Log.w(TAG, "NO ENTITY FROM JSON");
                            CodeUtils.toast("NO ENTITY FROM JSON");
                            // Throwing here faults the returned task, so the static instance and
                            // the stored data stay as they were.
                            throw new RuntimeException("NO ENTITY FROM JSON");
                        }

                        final Configuration conf = result.configuration;
                        Log.i(TAG, "" + conf);

                        // Only the translation keys left after retainLanguagesThatTranslateKey
                        // with the name key become the offered languages.
                        result.translations.retainLanguagesThatTranslateKey(conf.getNameCode());
                        conf.languages = StringUtils.join(result.translations.keySet(), ",");
                        // The empty string keeps getLanguages returning an empty array instead of
                        // reading a null column.
                        if (conf.languages == null) {
                            conf.languages = "";
                            Log.w(TAG, "Entity " + conf.id + " has no translations for name " + conf.getNameCode());
                        } else {
                            Log.i(TAG, "Languages for entity: " + conf.languages);
                        }

                        final RuntimeExceptionDao<Configuration, Integer> configurationDao = AppDatabaseHelper.getConfigurationDao();
                        conf.applicationId = MySightApi2.Get().getAppId();

                        // keep the location the user picked before the refresh
                        if (configuration != null && configuration.locationNameCode != null) {
                            // Carries the user's chosen location over to the new configuration
                            // before it is written.
                            conf.locationNameCode = configuration.locationNameCode;
                        }

                        // The row is written first and deleteOthers then makes it the only
                        // configuration row; each child table is then replaced through store using
                        // the lists linked in onFromJson.
                        configurationDao.createOrUpdate(conf);
                        Log.d("INITIAL_FLOW", "Save data in database");

                        deleteOthers(conf, configurationDao);
                        conf.saveContentLevels();
                        conf.saveTripProfile();
                        conf.saveHospitalityTypes();
                        conf.saveRatingsTypes();
                        conf.saveExperiences();
                        conf.saveExperiencesTypes();
                        conf.saveRequestTypes();

                        // The refresh reloads the row so that the foreign collections read the
                        // children just saved; without an attached dao the configuration dao's
                        // refresh is used.
                        if (conf.dao == null) {
                            AppDatabaseHelper.getConfigurationDao().refresh(conf);
                        } else {
                            conf.refresh();
                        }

                        // The static instance is swapped only after every save has run.
                        configuration = conf;
                        UnitUtils.setDefaultSystem(conf.measurementSystem);

                        // Translations stored under TAG are deleted before the new set is stored
                        // under the same tag, so languages dropped by the server do not linger.
                        Localization.deleteTranslationsForConnection(TAG);
                        result.translations.store(TAG);

                        // Subscribers are told only when the fingerprint changed; a refetch with
                        // identical colors, media and logos posts nothing.
                        if (!existingData.equals(getConfigurationData(configuration))) {
                            EventBus.getDefault().post(configuration);
                        }

                        Log.put("Configuration", configuration.toString());

                        return configuration;
                    }
                }
        );
    }

    protected static ArrayList<File> convertUrlListToPathList(final ArrayList<String> urlList) {
        // Maps each URL to the local file that ResourceUtils gives for its last path segment; for
        // example ".../img/logo.png" maps to the full path for "logo.png".
        final ArrayList<File> newList = new ArrayList<>();

        for (final String multimedia : urlList) {
            newList.add(ResourceUtils.getFullPath(NetworkingUtils.getLastSegmentOfURL(multimedia)));
        }

        return newList;
    }

    private ArrayList<File> multimediaFiles;

    public List<File> getMultimediaFiles() {
        // Built once and cached until clearCache; a null multimedia list gives an empty file list.
        if (multimediaFiles == null) {
            multimediaFiles = convertUrlListToPathList(multimedias != null ? multimedias : new ArrayList<String>());
        }

        return multimediaFiles;
    }

    public boolean hasInAppRequests() {
        return hasInAppRequests;
    }

    public boolean hasInAppConcierge() {
        return hasInAppConcierge;
    }

    void downloadMultimedias() {
        // Queues every multimedia URL plus the background and both logos, then starts a single
        // download.
        final MultimediaDownloader downloader = new MultimediaDownloader();

        if (multimedias != null) {
            for (final String url : multimedias) {
                downloader.addURL(url);
            }
        }

        downloader.addURL(multimediaBackground);

        downloader.addURL(logoBC);
        downloader.addURL(logoSC);

        downloader.download();
    }

    @Nullable
    public AppScreen getScreen(ScreenType screenType) {
        // Returns the first screen whose type equals screenType, or null when none matches.
        for (final AppScreen appScreen : screens) {
            if (appScreen.getType().equals(screenType)) {
                return appScreen;
            }
        }
        return null;
    }

    @Nullable
    public String getNameForScreen(final ScreenType screenType) {
        final AppScreen screen = getScreen(screenType);
        // Null when no screen of that type exists, which lets getLabelFromScreenOr fall back to a
        // label code.
        return screen != null ? screen.getName() : null;
    }

    /**
     * Top-level holder for a configuration response; its afterDeserialization forwards to
     * configuration.onFromJson, which flattens the nested objects and links the children.
     */
    public static class ConfigurationData implements JSONDeserializable {
        public Configuration configuration;
        public TranslationsJSON translations;

        @Override public void afterDeserialization() {
            configuration.onFromJson();
        }
    }
    //endregion

    public enum EntityType {
        ENTITY(1),
        GROUP(2),
        GROUP_MEMBER(3),
        DESTINATION(4),
        HOSPITALITY(5);

        private int type;

        EntityType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Maps ids 1 to 5 to constants; any other id, including 0 for an unset column, returns
         * null, which toString reports as "No Type".
         */
        static EntityType fromId(int type) {
            switch (type){
                case 1:
                    return  EntityType.ENTITY;
                case 2:
                    return  EntityType.GROUP;
                case 3:
                    return  EntityType.GROUP_MEMBER;
                case 4:
                    return EntityType.DESTINATION;
                case 5:
                    return EntityType.HOSPITALITY;
                default:return null;
            }
        }
    }

    public enum Types {
        /**
         * Each constant carries a fixed numeric code returned by getType.
         */
        FOURSQUARE(1), TRIPADVISOR(2), YELP(4);


        private int mType;

        Types(int number) {
            mType = number;
        }

        public int getType() {
            return mType;
        }
    }

}
