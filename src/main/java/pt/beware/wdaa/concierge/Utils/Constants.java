/*
 * Collects the string keys used for stored settings and intent extras, the date patterns, and a
 * few numeric limits and intervals of the concierge code.
 */
package pt.beware.wdaa.concierge.Utils;

/**
 * The concierge constants
 */
public class Constants {

    /**
     * Keys are matched exactly, so changing a string value here makes data saved under the old
     * value unreachable; renaming a constant is harmless.
     */
    public static final String DELETE_DATA = "delete_data";
    public static final String ROOM_NUMBER = "room_number";
    /**
     * ConciergeUtils checks these two keys in the registry to decide whether a user code and a
     * user name have been saved.
     */
    public static final String CUSERCODE = "cusercode";
    public static final String CUSERNAME = "cusername";
    public static final String HAS_PENDING_MESSAGES = "has_pending_messages";
    public static final String CONCIERGE_STATE = "Concierge_State";
    /**
     * The stored key is the string value, which differs from the constant name, so code must use
     * the constant rather than a spelling guessed from its name.
     */
    public static final String POPULATED = "welcome_msg_set";

    // Maximum number of messages
    public static final int MESSAGES_LIMIT = 20; // 20
    public static final String DISTANCE_THRESHOLD_KEY = "distance_threshold";
    public static final int DISTANCE_THRESHOLD_VALUE = 300; // 300
    public static final long REPEAT_TIME_SERVICE = 30000; // 30000
    // Local notification service running
    public static final String LOCAL_NOTIFICATIONS_SERVICE_ACTIVE = "local_notifications_service";
    // User seen the user onboarding yet
    public static final String SEEN_ONBOARDING = "seen_onboarding";
    public static final String CLARICE_WELCOME = "clarice_welcome";
    /**
     * In Java date-format notation this reads as a four-digit year, month and day, a literal T,
     * then 24-hour time with milliseconds and no time zone.
     */
    public static String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String URL = "url";
    public static String GALLERY_POSITION = "gallery_position";
    public static String FILENAMES_LIST = "filenames_list";

    // --- Intent Keys --- //
    public static final String MOBILE_APP_ID = "mobile_app_id";

    /**
     * Keys for values passed between screens in intent extras; the sender and the receiver must
     * use the same constant.
     */
    public static final String CID = "cid";
    public static final String ENTITY_ID = "entity_id";
    public static final String GROUP_MEMBER_ID = "group_member_id";
    public static final String SELECTED_CATEGORY = "selected_category";
    public static final String SELECTED_CATEGORY_EVENTS = "selected_category_events";
    /**
     * These values are upper case, and keys are case-sensitive, so they do not match lower-case
     * spellings.
     */
    public static final String SCREEN_ID = "SCREEN_ID";
    public static final String SCREEN_VIEW_ID = "VIEW_ID";
    public static final String TITLE = "TITLE";
    public static final String IMAGE_RES_ID = "image_res_id";
    public static final String REQUEST_TYPE_ID = "request_id";
    public static final String FORM_ID = "form_id";
    public static final String LOCATION_ID = "locationID";
    public static final String APP_ID = "app_id";
    public static final String CONTENT_TYPE = "content_type";
    public static final String CONTENT_LEVELS = "content_levels";
    public static final String UUID = "uuid";
    public static final String MESSAGING_USER_ID = "messaging_user_id";
    public static final String POINT_KEY = "point";
    // --- -------- --- //
    public static final String CONTENT_ID = "content_id";
    public static final String COUNTRY_ID = "country_id";
    public static final String ORIGINAL_APP_ID = "original_app_id";
    public static final String AREA_ID = "area_id";
    public static final String HOSPITALITY_TYPE_ID = "hospitality_type_id";
    public static final String ORIGINAL_ENTITY_ID = "original_entity_id";
    public static final String TRIP_PROFILE_ID = "trip_profile_id";
    public static final String CURRENT_SELECTED_LOCATION = "current_selected_location";
    public static final String SELECTED_LOCATION_MENU_ITEM = "selected_location_menu_item";
    public static final String SELECTED_LOCATION_MENU_POS = "selected_location_menu_pos";
    public static final String HAS_CHOOSE_CONTENT_LEVEL = "has_choose_content_level";
    public static final String HAS_CHOSE_MEMBER = "has_chose_member";
    public static final String HAS_CHOSE_ENTITY = "has_choose_entity";
    public static final String HAS_CHOSEN_LOCATION = "has_choose_location";
    public static final String EVENT_ID = "event_id";
    public static final String SKIP_CONTENT_LEVELS = "skip_content_levels";
    public static final String EXPERIENCE_NAME = "experience_name";
    public static final String EXPERIENCE_TYPE = "experience_type";
    public static final String EVENT_NAME = "event_name";

    // --- External Url --- //
    public static final String EXTERNAL_URL = "EXTERNAL_URL";
    public static final String EMAIL = "email";
    public static final String IS_PARTNER = "is_partner";
    public static final String HAS_LOCAL_EXPERT = "has_local_expert";
    public static final String BASE_MULTIMEDIA_URL = "base_multimedia_url";
    public static final String TIMEZONE_NAME = "timezone_name";
    public static final String IS_NEARBY = "is_nearby";
    public static final String IS_B2B = "is_b2b";
    /**
     * The value ends with a space, which is part of the string wherever it is compared or joined.
     */
    public static final String CONTACT_CLICK = "Contact ";
    public static final String errorPost = "errorPost";
    /**
     * Same layout as DATE_PATTERN but without the milliseconds.
     */
    public static String EXP_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    public static int REPEAT_TIME = 10000; // 10 seconds
    /**
     * Date only: year, month and day with no time part.
     */
    public static String EVENT_DATE_PATTERN = "yyyy-MM-dd";
    public static String SKIP = "skip";

    /**
     * Groups cache keys under Constants.IMAGE_CACHE_KEYS; being abstract it is never instantiated
     * and serves only as a namespace for its constants.
     */
    public abstract class IMAGE_CACHE_KEYS {
        public static final String BLURRED_CITY_IMAGE = "blurred_city_image";
        public static final String LOCATION_PIN_BLACK = "location_pin_black";
    }
}
