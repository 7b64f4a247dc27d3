package pt.beware.wdaa.screens;

import java.io.Serializable;

/** The "_links" of a view: where its contents are fetched from. */
public class AppViewLink implements Serializable {
    /** A relative URL, handed to API.getContents. */
    String contents;
}
