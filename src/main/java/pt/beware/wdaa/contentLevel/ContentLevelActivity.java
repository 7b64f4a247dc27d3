/*
 * Activity whose only content is a ContentLevelFragment placed in R.id.container, built from the
 * launching intent's extras.
 */
package pt.beware.wdaa.contentLevel;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import pt.beware.wdaa.R;

/**
 * Hosts ContentLevelFragment, handing it the intent's extras.
 */
public class ContentLevelActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_level);

        // After recreation the fragment manager restores the fragment itself; replacing it here
        // again would rebuild it and lose its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, ContentLevelFragment.newInstance(getIntent().getExtras()))
                    .commit();
        }
    }
}
