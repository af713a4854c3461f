/*
 * Walks the info screens reached from MainActivity: a hub of tiles, each of which opens a text
 * page, a mail page or a four-page tutorial. hub() starts the hub the way the main screen's Info
 * action does, and open() taps a tile and builds whatever activity the tap asked for. The assert
 * helpers then check each page's text, its hidden ad bar, its back button and its mail intent.
 * Pages are built from the captured intent, so any extras the hub set reach them.
 */
package com.milanor.vidsitlib.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    /** Taps the view and sets up the activity that the tap started. */
    private static Activity open(Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // The target class is read from the intent's component, so one helper serves every tile;
        // asSubclass throws if that class is not an Activity.
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity page = Robolectric.buildActivity(cls, next).setup().get();
        // Lets work posted during setup run before the page is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static Activity hub() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.Info(null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(InfoActivity.class, next).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertPage(Activity page, int textId, String text) {
        assertEquals(text, text(page, textId));
        assertEquals(View.GONE, page.findViewById(R.id.adBar).getVisibility());
        page.findViewById(R.id.info_back).performClick();
        assertTrue(page.isFinishing());
    }

    private static void assertMail(Activity page, String address, String subject) {
        page.findViewById(R.id.info_send).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real mail intent in EXTRA_INTENT, so the checks below are made on
        // that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // Exactly one recipient is expected.
        assertArrayEquals(new String[] {address}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void hubOpensEachPageWithItsTextMailAndNoAdBar() throws Exception {
        Activity hub = hub();
        Activity about = open(hub, R.id.info_about);
        // The about text is justified word by word.
        assertEquals(Layout.JUSTIFICATION_MODE_INTER_WORD, ((TextView) about.findViewById(R.id.tvAbout)).getJustificationMode());
        assertPage(about, R.id.tvAbout,
                hub.getString(R.string.about) + "\n\nVersion: " + hub.getString(R.string.VersionName));
        assertPage(open(hub, R.id.info_terms), R.id.tvterms, hub.getString(R.string.terms));
        assertPage(open(hub, R.id.info_privacy), R.id.tvprivacy, hub.getString(R.string.privacypolicy));

        Activity contact = open(hub, R.id.info_contact);
        // Mail is checked before assertPage, since assertPage presses back and leaves the page
        // finishing.
        assertMail(contact, hub.getString(R.string.info_email), hub.getString(R.string.info_subject));
        assertPage(contact, R.id.textView2, hub.getString(R.string.info_email));
        Activity report = open(hub, R.id.info_report);
        assertMail(report, hub.getString(R.string.report_email), hub.getString(R.string.report_subject));
        assertPage(report, R.id.textView2, hub.getString(R.string.report_email));
    }

    private static boolean filled(Activity a, int dotId) {
        ImageView dot = (ImageView) a.findViewById(dotId);
        // A dot counts as filled only if its drawable was created from dot_filled.
        return shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.dot_filled;
    }

    private static void assertPageState(Activity t, int page) {
        int[] dots = {R.id.tutorial_dot1, R.id.tutorial_dot2, R.id.tutorial_dot3, R.id.tutorial_dot4};
        for (int i = 0; i < dots.length; i++) {
            // Exactly one dot, the one at the current page's index, is filled; for example, on
            // page 2 dots 1, 2 and 4 are empty and dot 3 is filled.
            assertEquals("dot " + (i + 1) + " on page " + page, i == page, filled(t, dots[i]));
        }
        // Index 3 is the last of the four pages: there the swipe hint is gone and the close button
        // is shown, while every other page shows the reverse.
        boolean last = page == 3;
        assertEquals(last ? View.GONE : View.VISIBLE, t.findViewById(R.id.tutorial_swipe).getVisibility());
        assertEquals(last ? View.VISIBLE : View.GONE, t.findViewById(R.id.tutorial_close).getVisibility());
        assertEquals(page, ((android.support.v4.view.ViewPager) t.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void tutorialSwipesWithDotsFollowingAndClosesOnLastPage() throws Exception {
        Activity t = open(hub(), R.id.info_instr);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) t.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertPageState(t, 0);
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            // Drains the looper so that page-change callbacks update the dots and buttons before
            // they are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertPageState(t, page);
        }
        // After the loop the pager sits on index 3, the page holding tutorial_page4.
        assertTrue(pager.findViewById(R.id.tutorial_page4).isShown());
        // A dot is a link to its page: back to the first one.
        t.findViewById(R.id.tutorial_dot1).performClick();
        assertPageState(t, 0);
        t.findViewById(R.id.tutorial_dot4).performClick();
        // dot4 brings back the last page, the only one where close is visible, before close is
        // pressed.
        t.findViewById(R.id.tutorial_close).performClick();
        assertTrue(t.isFinishing());
    }
}
