package pt.beware.wdaa.screens;

/** A host activity with a header above its fragment's scrolling content. */
public interface ActivityWithHeader {
    /** Height in pixels of the space the content leaves above itself for the header. */
    int headerHeight();

    void onScrollChanged(int scrollY);
}
