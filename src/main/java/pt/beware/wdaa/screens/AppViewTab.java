/*
 * Wraps an AppView as a tab item, taking its localized name once at construction so the tab text
 * does not follow later language changes.
 */
package pt.beware.wdaa.screens;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import pt.beware.wdaa.customViews.tabs.HorizontalTabView;

@Getter
@EqualsAndHashCode
public class AppViewTab implements HorizontalTabView.TabItem {

    private String name;
    private AppView appView;

    public AppViewTab(AppView appView) {
        name = appView.getName();
        this.appView = appView;
    }
}
