/*
 * Collects the string keys the app uses for its labels and messages as constants. Through spread
 * it also copies a few of them into static fields of the shared RouteCore classes SyncUI,
 * RouteCoreHelper and Utils. The class holds only constants and that one static method, and its
 * private constructor stops it from being instantiated.
 */
package pt.beware.wdaa.common.keys;

import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.UI.SyncUI;
import pt.beware.RouteCore.Utils;

public final class AppTranslationKeys {

	/**
	 * Each value is the literal key text, and the constant name is only the Java handle, so a name
	 * and its key may differ in wording, as with DOWNLOAD holding the update_now key below.
	 */
	public static final String LATER = "Label_wdaa_later";
	public static final String WEATHER = "Label_wdaa_weather";
	public static final String NO_INTERNET = "Label_wdaa_no_internet";
	/**
	 * YES and NO are also handed to RouteCoreHelper by spread, and NO_INTERNET above goes to
	 * Utils.
	 */
	public static final String YES = "Label_wdaa_yes";
	public static final String NO = "Label_wdaa_no";
	public static final String CONTENT_ALL ="Label_wdaa_contents_all";
	public static final String CONTENT_TOP = "Label_wdaa_contents_top";
	/**
	 * This value and ROUTE lack the Label_wdaa_ prefix that most other keys carry; they stay
	 * exactly as written.
	 */
	public static final String AR_HI = "ar_hi";
	public static final String ROUTES = "Label_wdaa_routes";
	public static final String ROUTES_HI = "Label_wdaa_routes_screen";
	public static final String ROUTE ="route";
	public static final String INFO = "Label_wdaa_info";
	public static final String INFORMATIONS = "Label_wdaa_informations";
	/**
	 * The value, not the constant name, is what callers pass on, so the spelling of the value is
	 * the one that counts.
	 */
	public static final String INSTALLATIONS = "Label_wdaa_instalations";
	public static final String CONTENTS="Label_wdaa_content";
	public static final String CONTACTS = "Label_wdaa_contacts";
	public static final String MAP = "Label_wdaa_map";
	public static final String LIST = "Label_wdaa_list";
	public static final String NEARBY = "Label_wdaa_nearby";
	public static final String SETTINGS = "Label_wdaa_settings";
	public static final String LANGUAGE = "Label_wdaa_language";
	public static final String SELECT_LANGUAGE = "Label_wdaa_select_language";
	public static final String CHANGE = "Label_wdaa_settings_change";
	public static final String UNIT = "Label_wdaa_units";
	public static final String IMPERIAL = "Label_wdaa_imperial";
	public static final String METRIC = "Label_wdaa_metric";
	public static final String CHOOSE_A_MEMBER = "Label_wdaa_settings_chooseamember";
	public static final String SELECT_MEMBER ="Label_wdaa_select_member";
	public static final String UPDATE_CONTENT = "Label_wdaa_update_content";
	public static final String UPDATE = "Label_wdaa_update";
	public static final String LOCATING = "Label_wdaa_locating";
	public static final String NEW_POINT = "Label_wdaa_new_point_of_interest";
	public static final String NO_POINTS = "Label_wdaa_no_points";
	public static final String LOADING = "Label_wdaa_loading";
	/**
	 * Mixed case in keys such as this one and GO is kept exactly as written.
	 */
	public static final String RATE_ON_APP_STORE = "Label_wdaa_RateUsOnTheAppStore";
	public static final String ABOUT_US = "Label_wdaa_about_us";
	public static final String FREE = "Label_wdaa_free";
	public static final String EXPERIENCES = "Label_wdaa_experiences";
	public static final String GAMES = "Label_wdaa_games";
	/**
	 * spread also hands this key to RouteCoreHelper; MUST_UPDATE further down is a separate key.
	 */
	public static final String SHOULD_UPDATE = "Label_wdaa_content_update";
	/**
	 * Another value without the Label_wdaa_ prefix; spread copies it into SyncUI.
	 */
	public static final String UPDATE_NOT_COMPLETED = "update_uncompleted";
	public static final String DOWNLOADING_PICTURES = "Label_wdaa_downloading_pictures";
	public static final String DOWNLOADING_ROUTE_AUDIOS = "Label_wdaa_downloading_audios";
	public static final String UPDATING_CONTENTS = "Label_wdaa_updating_contents";
	public static final String NO_CONTENTS_AVAILABLE = "Label_wdaa_no_contents_available";
	public static final String FILTER = "Label_wdaa_filter";
	public static final String NEW_PIN = "Label_wdaa_settings_insertnewpin";
	public static final String PROJECTS = "Label_wdaa_projects";
	public static final String CANCEL = "Label_wdaa_cancel";
	public static final String MORE_ENTITY_INFORMATION = "Label_wdaa_more_entity_information";
	public static final String AGENDA = "Label_wdaa_agenda";
	public static final String POI = "Label_wdaa_poi";
	public static final String USER_POINT = "Label_wdaa_user_point";
	public static final String SAVE_POINT = "Label_wdaa_save_point";
	public static final String SELECT_POINT = "Label_wdaa_change_route_point";
	public static final String HOTEL = "Label_wdaa_hotel";
	public static final String EVENT_LOCATION = "Label_wdaa_event_location";
	public static final String FAVORITES = "Label_wdaa_favorites";
	public static final String CURRENT_PLACE = "Label_wdaa_current_place";
	public static final String BOOKING = "Label_wdaa_booking";
	public static final String REQUESTS_TAB = "Label_wdaa_requests_tab";
	public static final String GO = "Label_wdaa_Go";
	public static final String GET_DIRECTIONS = "Label_wdaa_get_directions";
	public static final String NO_FAVORITES = "Label_wdaa_no_favorites";
	public static final String LINKS_CRITICS = "Label_wdaa_links_critics";
	public static final String SELECT_LOCATION = "Label_wdaa_select_location";
	public static final String SUBMIT = "Label_wdaa_submit";
	public static final String CONCIERGE_TITLE = "Label_wdaa_concierge_screen_title";
	public static final String CONCIERGE_SEND = "Label_wdaa_concierge_screen_sendbutton";
    public static final String MUST_UPDATE = "Label_wdaa_must_update_contents";
	public static final String DOWNLOAD_ROUTE_AUDIOS = "Label_wdaa_download_route_audios";
	public static final String UPDATE_ALL = "Label_wdaa_update_all";
	public static final String INQUIRY_UNAVAILABLE = "Label_wdaa_inquiry_unavailable";
	/**
	 * The FORM_ keys share a Label_wdaa_form_ prefix and the BOOKING_ keys further down do not;
	 * e.g. BOOKING_START_DATE is Label_wdaa_start_date, a different key from FORM_START_DATE.
	 */
	public static final String FORM_NAME = "Label_wdaa_form_name";
	public static final String FORM_ROOM_NUMBER = "Label_wdaa_form_room_number";
	public static final String FORM_DESCRIPTION = "Label_wdaa_form_description";
	public static final String FORM_PHONE_NUMBER = "Label_wdaa_form_phone_number";
	public static final String FORM_EMAIL = "Label_wdaa_form_email";
	public static final String FORM_HOUR = "Label_wdaa_form_hour";
	public static final String FORM_NUMBER_PERSONS = "Label_wdaa_form_number_persons";
	public static final String FORM_CIVIL_ID = "Label_wdaa_form_civil_id";
	public static final String FORM_LUGGAGE = "Label_wdaa_form_luggage";
	public static final String FORM_AIRLINE = "Label_wdaa_form_airline";
	public static final String FORM_DATE = "Label_wdaa_form_date";
	public static final String FORM_START_DATE = "Label_wdaa_form_start_date";
	public static final String FORM_END_DATE = "Label_wdaa_form_end_date";
	public static final String RESPOND_INQUIRY = "Label_wdaa_respond_inquiry";
	public static final String CANCELED = "Label_wdaa_canceled";
	public static final String COMPLETED = "Label_wdaa_completed";
	public static final String REQUEST_FAILED = "Label_wdaa_request_failed";
	public static final String REQUEST_ACCOMPLISHED = "Label_wdaa_request_accomplished";
	/**
	 * DOWNLOAD holds the update_now key, not a key with "download" in it.
	 */
	public static final String DOWNLOAD = "Label_wdaa_update_now";
	public static final String NEW_POINT_NEEDS_NAME = "Label_wdaa_new_point_needs_name";
	public static final String INSERT_TITLE = "Label_wdaa_insert_title";
    /**
     * Only BOOKING_HEADER's value contains "booking"; the other BOOKING_ values are short keys
     * such as Label_wdaa_pax and Label_wdaa_tel.
     */
    public static final String BOOKING_PAX = "Label_wdaa_pax";
    public static final String BOOKING_START_DATE = "Label_wdaa_start_date";
    public static final String BOOKING_END_DATE = "Label_wdaa_end_date";
    public static final String BOOKING_REQUEST = "Label_wdaa_request";
    public static final String BOOKING_HEADER = "Label_wdaa_booking_header";
    public static final String BOOKING_TEL = "Label_wdaa_tel";

    /**
     * Concierge messages use the concierge_msg_ part, and the input hint uses
     * concierge_input_placeholder_text, unlike CONCIERGE_TITLE and CONCIERGE_SEND above, which use
     * concierge_screen_.
     */
    public static final String CONCIERGE_WELCOME = "Label_wdaa_concierge_msg_welcome";
    public static final String CONCIERGE_ASK_FOR_NAME = "Label_wdaa_concierge_msg_askforname";
    public static final String CONCIERGE_ASK_FOR_PHONE = "Label_wdaa_concierge_msg_askforphone";
    public static final String CONCIERGE_INVALID_NAME = "Label_wdaa_concierge_msg_invalidname";
    public static final String CONCIERGE_INVALID_PHONE = "Label_wdaa_concierge_msg_invalidphone";
    public static final String CONCIERGE_EDIT_HINT = "Label_wdaa_concierge_input_placeholder_text";


	/** Hands the app's translation keys to the shared library classes. */
	public static void spread() {
		// Each assignment overwrites a static field in another class, so those classes get these
		// keys only for reads made after this call; calling it again writes the same values.
		SyncUI.UPDATING_CONTENTS = UPDATING_CONTENTS;
		SyncUI.UPDATE_NOT_COMPLETED = UPDATE_NOT_COMPLETED;
		SyncUI.DOWNLOADING_PICTURES = DOWNLOADING_PICTURES;
		// Names differ across the boundary: SyncUI's UPDATE_COMPLETED receives the UPDATE_ALL key
		// and DOWNLOADS_CANCELED receives CANCELED.
		SyncUI.UPDATE_COMPLETED = UPDATE_ALL;
		SyncUI.DOWNLOADS_CANCELED = CANCELED;
		RouteCoreHelper.SHOULD_UPDATE = SHOULD_UPDATE;
		RouteCoreHelper.YES = YES;
		RouteCoreHelper.NO = NO;
		Utils.NO_INTERNET = NO_INTERNET;
	}

	/**
	 * Private and empty so the class cannot be instantiated; all access goes through the static
	 * members.
	 */
	private AppTranslationKeys(){}
}
