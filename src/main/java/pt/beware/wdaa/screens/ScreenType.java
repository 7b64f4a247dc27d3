/*
 * Maps a code string to the constant with exactly that name, falling back to Unknown for null or
 * unmatched codes. For example, "PLACES" gives PLACES but "places" gives Unknown.
 */
package pt.beware.wdaa.screens;

public enum ScreenType {
    Unknown,
    ENTITY, PLACES, COLLECTIONS, EVENTS, LOCAL_EXPERT;

    public static ScreenType fromCode(String code) {
        ScreenType type;
        try {
            type = code == null ? Unknown : valueOf(code);
        } catch (IllegalArgumentException e) {
            type = Unknown;
        }
        return type;
    }
}
