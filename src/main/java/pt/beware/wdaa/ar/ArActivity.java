/*
 * Shows a single point in the augmented-reality fragment. onCreate reads the point from the
 * launching intent, titles the nav bar with its name and adds an ArFragment. That fragment then
 * calls back into this activity as its ARDataSourceDelegate. Because getArMode answers
 * SPECIFIC_POINTS, the fragment reads getPoints, a one-element list holding that point, and never
 * calls setupAr.
 */
package pt.beware.wdaa.ar;

import android.os.Bundle;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.ListUtils;

import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.places.PlaceIntentBuilder;

/**
 * The augmented-reality screen of the place given with the PlaceIntentBuilder extras; finishes
 * when the place cannot be found.
 */
public class ArActivity extends CFActivity implements ArFragment.ARDataSourceDelegate {

    private Point point;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        point = PlaceIntentBuilder.getPointFromIntent(getIntent());
        // Finishing and returning before setContentView keeps every later line from dereferencing
        // a null point.
        if (point == null) {
            finish();
            return;
        }
        setContentView(R.layout.arscreen);

        NavBar navBar = (NavBar) findViewById(R.id.navbarar);
        navBar.noButtons();
        navBar.setDefaultBackButton();
        navBar.setSpaceOnRight();
        navBar.setDefaultColors();
        navBar.setTitle(point.getName());

        // Only on a fresh start: after recreation the fragment manager restores the earlier
        // ArFragment, and adding another would stack a second one in realtabcontent.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.realtabcontent, new ArFragment()).commit();
        }
    }

    @Override
    public ArFragment.ARMode getArMode() {
        return ArFragment.ARMode.SPECIFIC_POINTS;
    }

    @Override
    public List<Point> getPoints() {
        return ListUtils.list(point);
    }

    @Override
    public void setupAr(ArFragment arFragment) {
    }
}
