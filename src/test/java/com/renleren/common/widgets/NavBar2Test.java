/*
 * Robolectric tests of NavBar2 built from an attribute set whose text is a translation key. With
 * the app's translator the title is translated; after setTranslator(null) it stays the raw key.
 * They also check that menu and back buttons show and hide, that the inner right button calls the
 * concierge listener, and that back and exit finish the activity.
 */
package com.renleren.common.widgets;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import com.renleren.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NavBar2Test {

    /**
     * The title goes in as android:text, and the bar becomes the activity's content view so that
     * its buttons can act on that activity.
     */
    private static NavBar2 barIn(Activity activity, String title) {
        NavBar2 bar = new NavBar2(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, title).build());
        activity.setContentView(bar);
        return bar;
    }

    @Test
    public void titleGoesThroughTheAppsTranslatorAndButtonsShowAndClose() {
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NavBar2 bar = barIn(activity, "Label_wdaa_info");
        // The translator in place by default maps the key to "Info".
        assertEquals("Info", bar.getTitleView().getText().toString());

        bar.noButtons();
        bar.setMenuButton();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.menu_bt).getVisibility());
        assertEquals(View.GONE, bar.getBackButton().getVisibility());
        bar.setBackButton();
        assertEquals(View.VISIBLE, bar.getBackButton().getVisibility());

        // A one-element array, because a lambda can only capture effectively final locals but may
        // still change an array's element.
        boolean[] concierge = {false};
        bar.setConciergeButtonClickListener(v -> concierge[0] = true);
        bar.getInnerRightButton().performClick();
        assertTrue(concierge[0]);

        // Checked before the click, so finishing can only come from the back button.
        assertFalse(activity.isFinishing());
        bar.getBackButton().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTranslatorTheTitleStaysAndExitCloses() {
        // The translator is static, so clearing it affects every bar built after this line.
        NavBar2.setTranslator(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NavBar2 bar = barIn(activity, "Label_wdaa_info");
        assertEquals("Label_wdaa_info", bar.getTitleView().getText().toString());
        ((ImageButton) bar.findViewById(R.id.exit_bt)).performClick();
        assertTrue(activity.isFinishing());
    }
}
