/*
 * Shows the details of one event. The static getIntent builders put an event id into the extras
 * through ClariceAgendaDetailFragment.getBundle. onCreate hands those extras to the detail
 * fragment in the container, then sets up a nav bar with only a back button over a shadow
 * gradient.
 */
package pt.beware.wdaa.agenda.Views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;

import pt.beware.RouteCore.Event;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;

public class ClariceAgendaDetailActivity extends CFActivity {

    /**
     * Returns null until onCreate has run initNavbar.
     */
    public NavBar getNavBar() {
        return navBar;
    }

    private static final String TAG = "AgendaDetailActivity";

    private NavBar navBar;
    private final int color = BaseApp.theme().colorOverImage();


    /**
     * Used where only an id is at hand, such as a map point on the agenda screen; the Event
     * overload passes event.getId() the same way.
     */
    public static Intent getIntent(final Context context, final int id) {
        final Intent intent = new Intent(context, ClariceAgendaDetailActivity.class);
        intent.putExtras(ClariceAgendaDetailFragment.getBundle(id));
        return intent;
    }

    public static Intent getIntent(final Context context, final Event event) {
        final Intent intent = new Intent(context, ClariceAgendaDetailActivity.class);
        intent.putExtras(ClariceAgendaDetailFragment.getBundle(event.getId()));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agenda_detail);

        // Only on a fresh start; after recreation the fragment manager restores the fragment with
        // its arguments.
        if (savedInstanceState == null) {
            setupFragment();
        }

        initNavbar();

        BaseApp.analyticsScreen("EVENT_DETAIL_SCREEN");
    }


    private void initNavbar() {
        navBar = (NavBar) findViewById(R.id.navbar);
        navBar.noLeftDownButton();
        navBar.noInnerRightButton();
        navBar.noSearchNav();
        navBar.noFilterNav();
        navBar.noCenterBtNav();
        navBar.noMenuButton();
        navBar.noExitButton();
        // Every other control is hidden first, leaving the back button as the only one over the
        // gradient.
        ResourceUtils.setBackground(navBar, getResources().getDrawable(R.drawable.inverted_shadow_gradient));
        navBar.setDefaultBackButton();
    }

    private void setupFragment() {
        String tag = ClariceAgendaDetailFragment.class.getName();
        FragmentManager fm = this.getSupportFragmentManager();
        ClariceAgendaDetailFragment frag = (ClariceAgendaDetailFragment) fm.findFragmentByTag(tag);

        Bundle extras = getIntent().getExtras();

        // A tagged fragment that already exists is kept and given the current intent's extras
        // instead of being rebuilt.
        if (frag == null) {
            Log.d(TAG, "We don't have a fragment yet, create");
            frag = ClariceAgendaDetailFragment.newInstance(extras);
        } else {
            frag.setArguments(extras);
        }

        fm.beginTransaction().replace(R.id.container, frag, tag).commit();
        Log.d(TAG, "Added fragment");
    }

    @Override
    public void setTitle(CharSequence title) {
        // navBar is assigned in initNavbar, and a call before that has run would hit the null
        // field.
        super.setTitle(title);
        navBar.setTitle(title);
    }
}
