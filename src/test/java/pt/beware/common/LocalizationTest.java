package pt.beware.common;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import pt.beware.wdaa.TestServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {
    private static final String RATE = "Label_wdaa_RateUsOnTheAppStore";

    /** Before the app starts, so that its first online refresh reaches the stand-in. */
    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @After
    public void language() {
        Localization.clearCurrentLanguage();
    }

    @Test
    public void offlineLabelsLoadAtFirstStartThenTheServersReplaceThem() throws Exception {
        // None stored: BaseApp loads the offline labels ("Rate us on the store"), then the server's.
        TestServer.waitUntil(() -> "Rate us".equals(Localization.t(RATE)));
        // A label only the offline file has stays.
        assertEquals("You are not connected to the Internet.", Localization.t("no_internet"));

        assertEquals("Rate us", Localization.tf(RATE, "-"));
        Localization.setLanguage("pt"); // no Portuguese text stored
        assertEquals("", Localization.t(RATE));
        assertEquals("Avalie-nos", Localization.tf(RATE, "Avalie-nos"));

        // A restarted app has no language in memory: the chosen one is still the current one.
        Field current = Localization.class.getDeclaredField("currentLanguage");
        current.setAccessible(true);
        current.set(null, null);
        Localization.init();
        assertEquals("pt", Localization.getCurrentLanguage());
    }
}
