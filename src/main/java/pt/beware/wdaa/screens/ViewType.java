package pt.beware.wdaa.screens;

/** The kinds of view a screen can hold; the names are the server's viewContentTypeCode values. */
public enum ViewType {
    ENTITY_INFO, CONTACTS, FACILITIES, REQUESTS, NEARBY, WEBVIEW, FORM, GENERIC_CONTENT
}
