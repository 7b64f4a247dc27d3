/*
 * Runs at launch. It sets the B2B flag and starts the content sync in parallel with, for B2C only,
 * the configuration and city list fetches. Once all have finished, it picks the first screen on
 * the UI thread from registry and preference flags.
 */
package pt.beware.wdaa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import bolts.Task;
import pt.beware.wdaa.b2b.View.B2BHomeActivity;
import pt.beware.wdaa.b2b.View.ChooseDestinationActivity;
import pt.beware.wdaa.city.ChooseLocationActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.home.HomeActivity;
import pt.beware.wdaa.onBoarding.OnBoardingActivity;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.LocationsB2C;
import pt.beware.wdaa.services.Sync;

/**
 * The launcher: syncs the content, then opens the first screen. B2B opens the member choice of a
 * group entity whose member is not chosen yet, else the home. B2C goes through the onboarding and the
 * city choice until each is done, then the home. Started with NO_BACK, it leaves no screen behind.
 */
public class SplashScreen extends Activity {
    private static final String TAG = CodeUtils.getTag(SplashScreen.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Must come first, because both the fetch list below and openFirstScreen read
        // Registry.isB2B().
        Registry.get().setIsB2B(BuildConfig.IS_B2B);
        SetupHelpers.setupLogoView((ImageView) findViewById(R.id.main_logo));

        List<Task<?>> syncs = new ArrayList<>();
        syncs.add(Sync.syncV2());
        if (!Registry.isB2B()) {
            syncs.add(Configuration.fetchConfiguration());
            syncs.add(LocationsB2C.fetch());
        }
        // whenAll finishes only after every task has ended, and is faulted if any one failed.
        // continueWith runs either way, so a failed fetch is only logged and the first screen
        // still opens.
        Task.whenAll(syncs).continueWith(task -> {
            if (task.isFaulted()) Log.w(TAG, task.getError());
            openFirstScreen();
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void openFirstScreen() {
        // The fetches may end after this activity began closing, and then no screen is started.
        if (isFinishing()) return;
        Class<? extends Activity> next;
        if (Registry.isB2B()) {
            Entity entity = Entity.getEntity();
            // With no entity loaded, or one that is not a group, the B2B home opens directly.
            next = entity != null && entity.isGroup() && !Registry.hasChoseMember()
                    ? ChooseDestinationActivity.class : B2BHomeActivity.class;
        } else if (!PreferencesManager.getSharedPreferences().getBoolean(Constants.SEEN_ONBOARDING, false)) {
            next = OnBoardingActivity.class;
        } else if (!Registry.hasChoseLocation()) {
            next = ChooseLocationActivity.class;
        } else {
            next = HomeActivity.class;
        }
        Intent intent = new Intent(this, next).putExtra("NO_BACK", true);
        // NO_BACK is always passed on to the next screen. When this screen got it too, the flags
        // start a fresh task that clears every screen behind it.
        if (getIntent().getBooleanExtra("NO_BACK", false))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
