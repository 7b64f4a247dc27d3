/*
 * Lets the user pick a trip profile before the app starts. The profiles from Configuration fill a
 * TripTypeAdapter list, and picking one stores its id and turns the Next button to the main color.
 * Next then saves the app id and the chosen profile, opens SplashScreen and finishes. The
 * background is a blurred image: taken from the image cache when present, otherwise loaded from
 * defaultBackgroundImage, blurred off the UI thread and cached under the same key.
 */
package pt.beware.wdaa.tripType;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;
import com.renleren.common.utils.ResourceUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.common.BlurBuilder;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.old_stuff.Config;
import pt.beware.wdaa.services.Configuration;

public class ChooseTripTypeActivity extends Activity {


    ListView list;
    protected NavBar navBarTrip;
    private static final String TAG = "ChooseTripTypeActivity";
    private List<Configuration.TripProfile> mTripProfiles;
    /**
     * Static, so one value serves every instance; it must be set through
     * setDefaultBackgroundImage() before onCreate runs for it to be loaded.
     */
    private static String defaultBackgroundImage;
    /**
     * -1 means no profile picked yet; the Next button ignores clicks while it holds that value.
     */
    private int mSelectedTripProfileID = -1;

    /**
     * Called by the adapter with the clicked row's position. It records that profile's id and
     * sends a statistic for it.
     */
    private TripTypeAdapter.OnTripSelectedListener listener = new TripTypeAdapter.OnTripSelectedListener() {
        @Override
        public void onTripSelected(int pos) {
            // Shows the button as active once any profile is chosen.
            setButtonBack(btnNext, Configuration.getMainColor());
            mSelectedTripProfileID = mTripProfiles.get(pos).getId();
            StatisticConstants.TripConfig.selectTripProfile(mSelectedTripProfileID);
            Log.d(TAG, "ID: " + mSelectedTripProfileID);
        }
    };
    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_trip_type);

        // Hides every nav bar element except the back button and the title.
        navBarTrip = (NavBar) findViewById(R.id.navbarchoosetrip);
        navBarTrip.noInnerRightButton();
        navBarTrip.noConciergeView();
        navBarTrip.noMenuButton();
        navBarTrip.noExitButton();
        navBarTrip.noSearchNav();
        navBarTrip.noOuterRightButton();
        navBarTrip.noFilterNav();
        navBarTrip.noLeftDownButton();
        navBarTrip.noCenterBtNav();

        navBarTrip.getOuterRightButton().setVisibility(View.INVISIBLE);

        navBarTrip.setBackgroundColor(Configuration.getMainColor());
        navBarTrip.setBackButtonDrawable(ImageCache.getInstance().getIcon(ImageCache.Icon.BACK));
        navBarTrip.setTitle("CHOOSE YOUR TRIP TYPE");
        navBarTrip.setTextColor(Configuration.getSubtitleColor());
        navBarTrip.getTitleView().setGravity(Gravity.CENTER);
        navBarTrip.bringToFront();

        ImageView imgBackTrip = (ImageView) findViewById(R.id.imgBackTrip);
        imgBackTrip.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Kept in a field because Picasso holds targets only by weak reference; a local target
        // could be collected before the image arrives.
        target = new BlurredImageTarget(this, imgBackTrip, 0, 0);
        Log.d(TAG, "Load background image: " + defaultBackgroundImage);
        // A blurred bitmap cached by an earlier load is shown at once, skipping the download and
        // the blur.
        Bitmap b = ImageCache.getInstance().getBitmapIfExists("blurred_city_image");
        if (b == null) {
            Picasso.with(this).load(defaultBackgroundImage).into(target);
        } else {
            imgBackTrip.setImageBitmap(b);
        }
        mTripProfiles = new ArrayList<>(Configuration.getConfiguration().getTripProfiles());
        btnNext = (Button) findViewById(R.id.btnNext);
        // Starts in the inactive color until onTripSelected switches it.
        setButtonBack(btnNext, Configuration.getInactiveColor());
        btnNext.setTextColor(Configuration.getSubtitleColor());
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedTripProfileID != -1) {
                    PreferencesManager.setParameter(null, "firstAPPID", Config.AppId);
                    Registry.get().setChoseLocation().setTripProfile(mSelectedTripProfileID);
                    Intent intent = new Intent(ChooseTripTypeActivity.this, SplashScreen.class);
                    // SplashScreen reads NO_BACK. finish() also removes this screen from the back
                    // stack.
                    intent.putExtra("NO_BACK", true);
                    startActivity(intent);
                    finish();
                }
            }
        });
        TripTypeAdapter adapter = new TripTypeAdapter(this, mTripProfiles, listener);

        list = (ListView) findViewById(R.id.listTrip);
        list.setAdapter(adapter);

        BaseApp.analyticsScreen("TRIP_PROFILE_SCREEN");

    }

    /**
     * Strong reference to the Picasso target created in onCreate.
     */
    private BlurredImageTarget target;

    public static void setDefaultBackgroundImage(String backgroundImage) {
        defaultBackgroundImage = backgroundImage;
    }

    /**
     * Casts the shared button background to GradientDrawable, so that resource must be a shape
     * drawable; the color is set on it before it is applied.
     */
    public void setButtonBack(Button btn, int color) {
        GradientDrawable back = (GradientDrawable) getResources().getDrawable(R.drawable.booking_btn_back);
        if (back != null) {
            back.setColor(color);
            ResourceUtils.setBackground(btn, back);
        }
    }


    /**
     * Blurs the loaded bitmap in the background, caches it and shows it in the target view.
     */
    public static class BlurredImageTarget implements Target {
        ImageView target;
        Context context;
        int height, width;

        public BlurredImageTarget(Context context, ImageView target, int height, int width) {
            this.context = context;
            this.height = height;
            this.target = target;
            this.width = width;
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            Log.d(TAG, "Bitmap loaded");
            // The blur runs on a background thread. The continuation then runs on the UI thread
            // whether or not the blur succeeded.
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    Bitmap blurred = BlurBuilder.blur(context, bitmap);
                    ImageCache.getInstance().put("blurred_city_image", blurred);
                    Log.d(TAG, "Image blurred");
                    return null;
                }
            }).continueWith(new Continuation<Object, Object>() {
                @Override
                public Object then(Task<Object> task) throws Exception {
                    // If the blur failed and nothing was cached, the unblurred bitmap is shown
                    // instead.
                    Bitmap b = ImageCache.getInstance().getBitmapIfExists("blurred_city_image");
                    if (b == null) {
                        b = bitmap;
                    }
                    Log.d(TAG, "Set bitmap to image");
                    target.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    target.setImageBitmap(b);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);

        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // On failure the image view keeps whatever it already shows.
            Log.d(TAG, "Bitmap load failed");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }


}
