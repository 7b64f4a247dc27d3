/*
 * Builds the ordered set of tabs for the current entity and gives the pager each tab's fragment,
 * title and statistics event by position. The constructor picks the tabs once, from the shared
 * Entity and the app configuration. getCount, getItem, getPageTitle and analytics all index into
 * that same list, so a position names the same tab in each of them. The order is requests, info,
 * contacts, facilities, nearby, and info is the only tab that is always present.
 */
package pt.beware.wdaa.entity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import pt.beware.common.Localization;
import pt.beware.wdaa.b2b.View.B2BNearbyListFragment;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.screens.AppScreen;
import pt.beware.wdaa.screens.AppView;
import pt.beware.wdaa.screens.ViewType;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class EntityPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Read once when the adapter is built, so the tab choice does not follow later changes to the
     * entity.
     */
    private final Entity entity = Entity.getEntity();

    /**
     * Filled only by the constructor. Every position the pager passes in is an index into this
     * list.
     */
    ArrayList<Tab> tabs = new ArrayList<>();

    public EntityPagerAdapter(FragmentManager fm) {
        super(fm);
        if(entity.canShowRequests()) {
            tabs.add(Tab.REQUESTS);
        }
        tabs.add(Tab.INFO);
        // Contacts gets a tab only when no configured screen already shows contacts and at least
        // one contact exists. For example, any screen holding a CONTACTS view suppresses this tab
        // even when contacts exist.
        if(!isContactOnScreens() && !ContactsFragment.getContacts().isEmpty()) {
            tabs.add(Tab.CONTACTS);
        }
        if(entity.canFacilities()) {
            tabs.add(Tab.INSTALLATIONS);
        }
        // Nearby is skipped when it already appears on home, or when the entity does not allow it.
        if(!entity.isNearbyInHome() && entity.canShowNearBy()) {
            tabs.add(Tab.NEARBY);
        }
    }

    /**
     * Walks every view of every configured screen and returns true at the first CONTACTS view. It
     * returns false when there are no screens or views.
     */
    public boolean isContactOnScreens() {
        for (AppScreen s : Configuration.getConfiguration().getScreens()) {
            for (AppView v : s.getViews()) {
                if (v.getType() == ViewType.CONTACTS) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment f = null;

        // A fresh fragment is built on each call. A position outside the list makes tabs.get
        // throw.
        switch (tabs.get(position)) {
            case INFO:
                f = new InfoFragment();
                break;
            case CONTACTS:
                f = new ContactsFragment();
                break;
            case INSTALLATIONS:
                f = new FacilitiesFragment();
                break;
            case REQUESTS:
                f = new RequestsEntityFragment();
                break;
            case NEARBY:
                // The nearby list is given an empty Bundle as its arguments.
                Bundle b = new Bundle();
                f = B2BNearbyListFragment.newInstance(b);
                break;
        }
        return f;
    }

    /**
     * The caller passes the same pager position, so the event logged matches the tab shown there.
     */
    public void analytics(int position) {
        switch (tabs.get(position)) {
            case INFO:
                StatisticConstants.Accommodation.info(entity);
                break;
            case CONTACTS:
                StatisticConstants.Accommodation.contacts(entity);
                break;
            case INSTALLATIONS:
                StatisticConstants.Accommodation.facilities(entity);
                break;
            case REQUESTS:
                StatisticConstants.Accommodation.requests(entity);
                break;
            case NEARBY:
                StatisticConstants.Accommodation.listNearBy(entity);
                break;

        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getTitle();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    enum Tab {
        INFO, CONTACTS, INSTALLATIONS, REQUESTS, NEARBY;

        /**
         * The initializer runs once per constant when the enum first loads, so titles use the
         * entity that getEntity returned at that time.
         */
        Entity entity = Entity.getEntity();

        /**
         * Info, contacts and requests titles come from localization keys. Facilities and nearby
         * labels are asked of the entity, with a default key.
         */
        String getTitle() {
            String title = null;
            switch (this) {
                case INFO:
                    title = Localization.tf("Label_wdaa_info");
                    break;
                case CONTACTS:
                    title = Localization.tf("Label_wdaa_contacts");
                    break;
                case INSTALLATIONS:
                    title = entity.getFacilitiesLabel("Label_wdaa_instalations");
                    break;
                case REQUESTS:
                    title = Localization.tf("Label_wdaa_requests_tab");
                    break;
                case NEARBY:
                    title = entity.getNearByLabel("Label_wdaa_nearby");
                    break;
            }

            return title;

        }
    }
}
