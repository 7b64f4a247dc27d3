/*
 * Holds one content item of a configured view: ids, display order, title, description, optional
 * URL, images and icon. Lombok adds getters, equals, hashCode and toString.
 * GenericContentFragment's list rows read the title, description, URL and images from it.
 */
package pt.beware.wdaa.screens;

import android.support.annotation.Nullable;

import java.util.ArrayList;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class ViewContent {
    private int id;
    private int viewId;
    private boolean isMainContent;
    @Nullable private String url;
    @Nullable private Integer requestTypeId;
    @Nullable private String requestURL;
    private int displayOrder;
    private String timeChange;
    private String title;
    private String description;
    private ArrayList<String> images;
    private String icon;
}
