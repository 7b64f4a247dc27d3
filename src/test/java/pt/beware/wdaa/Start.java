/*
 * Walks the app from its launcher activity: it starts the stub server, resolves the manifest's
 * launcher activity, then repeatedly builds each activity from the intent the previous one
 * started. For each screen it prints the visible texts and saves a PNG snapshot. The walk stops
 * when a screen starts nothing within 20 seconds, or after ten screens.
 */
package pt.beware.wdaa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): starts the server stand-in, launches the manifest's launcher activity
 * under Robolectric, follows each activity it starts as the system would, and prints every screen
 * reached with its visible texts, saving a PNG of it under target/screens/.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TestServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Takes the first launcher match; if the manifest declares none, get(0) throws.
        Intent intent = launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            Intent[] next = new Intent[1];
            // The one-element array lets the lambda hand back the started intent. If the wait
            // times out, next[0] stays null and the loop ends after printing this screen.
            TestServer.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 20_000);
            print(screen, activity, dir);
            intent = next[0];
        }
    }

    private static void print(int n, Activity activity, File dir) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = TestServer.texts(root);
        System.out.println("SCREEN " + n + ": " + activity.getClass().getName() + " " + texts);
        // A view not yet laid out has zero size, which Bitmap.createBitmap rejects, so such a
        // screen is only printed as text.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
