package pt.beware.wdaa.screens;

/** The kinds of view a screen can hold; the names are the server's viewContentTypeCode values. */
public enum ViewType {
    Unknown,
    ENTITY_INFO, CONTACTS, FACILITIES, REQUESTS, NEARBY, WEBVIEW, FORM, GENERIC_CONTENT;

    /** Like ScreenType.fromCode: null, or a code that is no constant name, maps to Unknown. */
    public static ViewType fromCode(String code) {
        ViewType type;
        try {
            type = code == null ? Unknown : valueOf(code);
        } catch (IllegalArgumentException e) {
            type = Unknown;
        }
        return type;
    }
}
