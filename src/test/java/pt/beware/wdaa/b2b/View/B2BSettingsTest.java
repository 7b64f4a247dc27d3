/*
 * Drives the B2B settings screen reached from the home screen, after one sync against the test
 * server. It checks the two option rows and the version label, then opens the language picker and
 * the units picker in turn. It then picks imperial units and expects that choice to hold through a
 * second sync and to turn the home screen's weather to Fahrenheit.
 */
package pt.beware.wdaa.b2b.View;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.UnitUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pt.beware.wdaa.R;
import pt.beware.wdaa.TestServer;
import pt.beware.wdaa.services.Sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class B2BSettingsTest {

    /**
     * Joins the two standard texts of child row i with ": ", giving for example "Units: Metric";
     * child i is taken as option i, as the asserts below expect.
     */
    private static String row(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText() + ": "
                + ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText();
    }

    @Test
    public void listsTheOptionsAndTheVersionAndChangesTheUnits() {
        TestServer.start();
        TestServer.await(Sync.syncV2());
        B2BHomeActivity home = B2BHomeActivityTest.openHome();
        // The click only records the start of the settings screen; the next line builds that
        // screen from the recorded intent.
        home.findViewById(R.id.leftdown_bt).performClick();
        B2BSettingsActivity settings = Robolectric.buildActivity(B2BSettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().visible().get();

        ListView list = settings.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Language: English", row(list, 0));
        assertEquals("Units: Metric", row(list, 1));
        assertEquals("2.0.0", ((TextView) settings.findViewById(R.id.versionNumber)).getText().toString());

        list.getChildAt(0).performClick();
        // The latest dialog is the picker the language row just opened.
        ListView languages = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        // A single language is offered, and the checked position is the current one, English.
        assertEquals(1, languages.getCount());
        assertEquals("English", languages.getAdapter().getItem(languages.getCheckedItemPosition()).toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        list.getChildAt(1).performClick();
        // Item 1 of the units picker is the imperial system, as the next asserts check.
        shadowOf(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView()).performItemClick(1);
        // The condition never holds, so this idles for the whole timeout of 200 and lets the
        // choice's background work finish.
        TestServer.idleUntil(() -> false, 200);
        assertEquals(UnitUtils.System.IMPERIAL, UnitUtils.getSystem());
        // The list is looked up again so the row text is read from the view now on show.
        list = settings.findViewById(R.id.list);
        assertEquals("Units: Imperial", row(list, 1));

        // The choice wins over the entity's metric default, at the next sync too, and the weather follows it.
        TestServer.await(Sync.syncV2());
        // After the new sync the stored system is still imperial, not the entity's metric default.
        assertEquals(UnitUtils.System.IMPERIAL, UnitUtils.getSystem());
        TextView weather = B2BHomeActivityTest.openHome().findViewById(R.id.weather);
        // Waits for the freshly opened home's weather text to end in the Fahrenheit sign.
        TestServer.waitUntil(() -> weather.getText().toString().endsWith("ºF"));
    }
}
