/*
 * Robolectric tests for the downloads dashboard, its search filter, the two edit screens, playback
 * from the dashboard and the YouTube button on the main screen. The @Before method shares both
 * host lessons through YoutubeImportActivity, one after the other, waiting after each for the
 * media table to gain a row. It then stops the host and adds two entries straight into the list
 * chosen by the flag false. So every test begins with four entries: two completed lessons, Beta in
 * progress and Lemon failed. Adapter filters publish from a background thread, so the helpers poll
 * while idling the main looper.
 */
package com.milanor.vidsitlib.youtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.activities.MainActivity;
import com.milanor.vidsitlib.activities.MyLessonsPlayListGridActivity;
import com.milanor.vidsitlib.adapters.YoutubePlayListAdapter;
import com.milanor.vidsitlib.helpers.YoutubeListItemHelper;
import com.milanor.vidsitlib.player.VideoPlayerActivity;
import com.milanor.vidsitlib.samplelesson.SampleLessonsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mediastore.MediaStoreProvider;
import youtubehost.YoutubeHost;

/**
 * The YouTube downloads dashboard, its edit screen and the YouTube app button. The two
 * completed downloads are the host stand-in's lessons, shared with the app as another app shares a
 * link; their media rows come from the app's own scan broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {

    private Context ctx;
    /**
     * The caches folder under external storage named by filepath_youtubecaches; downloads land
     * here and put() records it as each entry's path.
     */
    private File folder;

    @Before
    public void downloads() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        folder = new File(Environment.getExternalStorageDirectory(), ctx.getString(R.string.filepath_youtubecaches));
        // Registered before the downloads so the saved Lesson 1 file reports a 61000 ms duration,
        // which the dashboard shows as 01:01.
        ShadowMediaMetadataRetriever.addMetadata(new File(folder, "Lesson_1__Breathing.webm").getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        YoutubeHost host = YoutubeHost.start(new File("stubs/youtubehost/files")).useAsProxy();
        try {
            String[] ids = {"lessonOne01", "lessonTwo02"};
            // Imports run strictly one at a time: the next share starts only after the previous
            // download has produced its media row.
            for (int i = 0; i < ids.length; i++) {
                Robolectric.buildActivity(YoutubeImportActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "Look: https://www.youtube.com/watch?v=" + ids[i])).setup();
                // Copied into a final local because the lambda can only capture effectively final
                // values.
                final int rows = i + 1;
                SampleLessonsTest.waitFor(() -> mediaRows() == rows);
            }
        } finally {
            // Done in finally so the host and proxy settings are cleared even when an import times
            // out.
            host.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // Beta is in progress at speed 12 and 40 percent; Lemon is failed with zero speed and
        // progress. Both get the fixed size "2.0 MB".
        put("b1", "Beta.webm", R.string.json_status_in_progress, 12, 40);
        put("a2", "Lemon.webm", R.string.json_status_failed, 0, 0);
    }

    private void put(String ytId, String name, int status, long speed, int progress) {
        YTD.putListItem(ctx, false, new YoutubeListItemHelper(ytId, name, folder.getPath(), "VIDEO",
                ctx.getString(status), "2.0 MB", speed, progress));
    }

    private int mediaRows() {
        // Counts every row in the external video table; each completed download adds one.
        Cursor c = ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Searches only the rows currently laid out, so callers run shown() first; returns null when
     * no row has that name.
     */
    private static View row(ListView lv, String name) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.filename_L);
            if (t.getText().toString().equals(name)) return lv.getChildAt(i);
        }
        return null;
    }

    private static List<String> shown(ListView lv) {
        // A zero measure spec is UNSPECIFIED; the layout at 1080 by 1920 makes the ListView create
        // child views for the current adapter data, without which getChildCount stays stale.
        lv.measure(0, 0);
        lv.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            names.add(((TextView) lv.getChildAt(i).findViewById(R.id.filename_L)).getText().toString());
        }
        return names;
    }

    /** Types into the search field and waits for the adapter's filter thread to publish. */
    private static void search(EditText field, String text, YoutubePlayListAdapter adapter, int rows) throws Exception {
        // Setting the text goes through the search field's listener; the loop waits up to 200
        // rounds of 10 ms and simply ends if the count never matches, leaving the assertion to the
        // caller.
        field.setText(text);
        for (int i = 0; i < 200 && adapter.getCount() != rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Filters the adapter itself, without the dashboard's reset, and waits for the rows. */
    private static void filter(ArrayAdapter<?> adapter, String text, int rows) throws Exception {
        adapter.getFilter().filter(text);
        for (int i = 0; i < 200 && adapter.getCount() != rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private YoutubePlaylistActivity dashboard() {
        // The caller extra names MainActivity and showadmob asks for ads; the dashboard test
        // expects the ad bar hidden regardless.
        Intent i = new Intent(ctx, YoutubePlaylistActivity.class).putExtra("caller", "MainActivity").putExtra("showadmob", true);
        return Robolectric.buildActivity(YoutubePlaylistActivity.class, i).setup().get();
    }

    @Test
    public void dashboardListsDownloadsWithStatusAndProgressAndOpensTheEditGrid() {
        YoutubePlaylistActivity a = dashboard();
        ListView lv = a.findViewById(R.id.list);
        // Rows come out in reverse order of insertion: Lemon, added last, is first.
        assertEquals(List.of("Lemon.webm", "Beta.webm", "Lesson_2__Scales.webm", "Lesson_1__Breathing.webm"), shown(lv));
        View beta = row(lv, "Beta.webm");
        TextView status = beta.findViewById(R.id.status);
        assertEquals("in_progress", status.getText().toString());
        // In-progress and failed statuses each get their own text color, checked against fixed
        // values.
        assertEquals(Color.parseColor("#3674F2"), status.getCurrentTextColor());
        // Speed 12 is shown as "12 KB/s".
        assertEquals("12 KB/s", ((TextView) beta.findViewById(R.id.speed)).getText().toString());
        assertEquals(40, ((ProgressBar) beta.findViewById(R.id.pb)).getProgress());
        assertEquals(Color.parseColor("#E50300"),
                ((TextView) row(lv, "Lemon.webm").findViewById(R.id.status)).getCurrentTextColor());
        // Updating Beta to 80 percent must reach the visible row within one second of looper time
        // without reopening the dashboard.
        YTD.putListItem(ctx, false, new YoutubeListItemHelper("b1", "Beta.webm", folder.getPath(), "VIDEO",
                "in_progress", "2.0 MB", 30, 80));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shown(lv);
        assertEquals(80, ((ProgressBar) row(lv, "Beta.webm").findViewById(R.id.pb)).getProgress());
        // An in-progress row starts no player when tapped.
        lv.performItemClick(beta, 1, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        View done = row(lv, "Lesson_1__Breathing.webm");
        // Completed rows hide status and progress bar and show the duration: 61000 ms gives 01:01.
        assertEquals(View.GONE, done.findViewById(R.id.status).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.pb).getVisibility());
        assertEquals("01:01", ((TextView) done.findViewById(R.id.txtDuration)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.adBar).getVisibility());

        shadowOf(a).clickMenuItem(R.id.youtube_edit);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(MyLessonsPlayListGridActivity.class.getName(), edit.getComponent().getClassName());
        // The edit grid is told it was opened from the dashboard, and it opens the dashboard again
        // after deleting.
        assertEquals("DashboardActivity", edit.getStringExtra("caller"));
        // A video deleted in the edit grid leaves the dashboard it returns to.
        MyLessonsPlayListGridActivity grid = Robolectric.buildActivity(MyLessonsPlayListGridActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView videos = grid.findViewById(R.id.mylist);
        // Only the two completed downloads appear in the grid.
        assertEquals(2, videos.getAdapter().getCount());
        // Which lesson occupies the first cell is not fixed, so the line after next works out the
        // deleted one from which file still exists.
        videos.getChildAt(0).findViewById(R.id.checkBox).performClick();
        shadowOf(grid).clickMenuItem(R.id.del);
        String gone = new File(folder, "Lesson_1__Breathing.webm").exists() ? "Lesson_2__Scales.webm" : "Lesson_1__Breathing.webm";
        // Builds the dashboard from the intent the grid started after deleting.
        YoutubePlaylistActivity back = Robolectric.buildActivity(YoutubePlaylistActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        List<String> left = shown((ListView) back.findViewById(R.id.list));
        assertEquals(3, left.size());
        assertFalse(left.contains(gone));
        // The stored list loses the entry too, not just the screen.
        assertEquals(3, YTD.getList(ctx, false).size());
    }

    @Test
    public void searchNarrowsByNamePrefixAndWidensAgain() throws Exception {
        YoutubePlaylistActivity a = dashboard();
        ListView lv = a.findViewById(R.id.list);
        EditText field = a.findViewById(R.id.search);
        // Matching is a case-insensitive name prefix: "LES" keeps both lessons, "lesson_1" only
        // Lesson 1, "le" adds Lemon, and "es" matches nothing because it only occurs inside names.
        search(field, "LES", a.adapter, 2);
        assertEquals(List.of("Lesson_2__Scales.webm", "Lesson_1__Breathing.webm"), shown(lv));
        search(field, "lesson_1", a.adapter, 1);
        assertEquals(List.of("Lesson_1__Breathing.webm"), shown(lv));
        search(field, "le", a.adapter, 3);
        assertEquals(List.of("Lemon.webm", "Lesson_2__Scales.webm", "Lesson_1__Breathing.webm"), shown(lv));
        search(field, "es", a.adapter, 0);
        assertEquals(0, a.adapter.getCount());
        // An empty query restores all four rows.
        search(field, "", a.adapter, 4);
        shown(lv);
        assertEquals(View.VISIBLE, row(lv, "Beta.webm").findViewById(R.id.status).getVisibility());
        // The failed Lemon row has no duration text.
        assertEquals("", ((TextView) row(lv, "Lemon.webm").findViewById(R.id.txtDuration)).getText().toString());
        assertEquals(4, a.adapter.getCount());
    }

    @Test
    public void aShorterPrefixBringsRowsBackEachRowKeepsItsOwnDateAndNoCursorStaysOpen() throws Exception {
        YoutubePlaylistActivity a = dashboard();
        ListView lv = a.findViewById(R.id.list);
        // Narrowing to one row and then widening to "le" must refilter the full list, so rows
        // dropped by the first filter return.
        filter(a.adapter, "lesson_1", 1);
        shown(lv);
        filter(a.adapter, "le", 3);
        assertEquals(List.of("Lemon.webm", "Lesson_2__Scales.webm", "Lesson_1__Breathing.webm"), shown(lv));
        // Row 0 is now Lemon, which has no file; its date must be null rather than a date taken
        // from another row.
        assertNull(a.adapter.getDate(0));
        // Any cursor the adapter used must not be left managed by the activity.
        assertEquals(0, shadowOf(a).getManagedCursors().size());
    }

    @Test
    public void aDownloadFromASharedLinkPlaysAmongTheCompletedOnes() throws Exception {
        YoutubePlaylistActivity a = dashboard();
        ListView lv = a.findViewById(R.id.list);
        shown(lv);
        String lesson = "Lesson_1__Breathing.webm";
        // Position 3 is Lesson 1 in the full order Lemon, Beta, Lesson 2, Lesson 1.
        lv.performItemClick(row(lv, lesson), 3, 0);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // filetoplay is the bare name; the hashmap extra maps each name to its file path.
        assertEquals(lesson, play.getStringExtra("filetoplay"));
        assertNotNull(play.getStringExtra("filetoplaydate"));
        // The play list holds only the completed downloads, in dashboard order.
        assertEquals(List.of("Lesson_2__Scales.webm", lesson), play.getStringArrayListExtra("listofnames"));
        File file = new File(((HashMap<?, ?>) play.getSerializableExtra("hashmap")).get(lesson).toString());
        assertEquals(Files.size(new File("stubs/youtubehost/files/rr1.googlevideo.com/videoplayback_id_lessonOne01").toPath()),
                file.length());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        assertEquals(lesson, ((TextView) player.findViewById(R.id.ll_filename)).getText().toString());
    }

    @Test
    public void editScreenDeletesTheCheckedDownloads() throws Exception {
        // The thumbnail saved by the setup import, in the private folder named by
        // getThumbsFolder(false).
        File thumb = new File(ctx.getDir(YTD.getThumbsFolder(false), Context.MODE_PRIVATE), "lessonOne01.png");
        assertTrue(thumb.isFile());
        YoutubeVideoViewActivity a = Robolectric.setupActivity(YoutubeVideoViewActivity.class);
        ListView lv = a.findViewById(R.id.list);
        shown(lv);
        // Delete stays disabled until at least one row is checked.
        assertFalse(deleteEnabled(a));
        row(lv, "Lesson_1__Breathing.webm").findViewById(R.id.checkBox).performClick();
        assertTrue(deleteEnabled(a));

        // Deleting removes the row, the stored entry, the file, its thumbnail and its media row,
        // and leaves the other lesson alone.
        shadowOf(a).clickMenuItem(R.id.youtube_delete);
        assertEquals(List.of("Lemon.webm", "Beta.webm", "Lesson_2__Scales.webm"), shown(lv));
        assertEquals(3, YTD.getList(ctx, false).size());
        assertFalse(new File(folder, "Lesson_1__Breathing.webm").exists());
        assertFalse(thumb.exists());
        assertTrue(new File(folder, "Lesson_2__Scales.webm").exists());
        assertEquals(1, mediaRows());
        // With the checked row gone nothing is checked, so delete is disabled again.
        assertFalse(deleteEnabled(a));
    }

    @Test
    public void editScreenFilterWidensChecksTheRowShownAndRecycledRowsShowTheirFields() throws Exception {
        YoutubeVideoViewActivity a = Robolectric.setupActivity(YoutubeVideoViewActivity.class);
        ListView lv = a.findViewById(R.id.list);
        filter(a.adapter, "lesson", 2);
        filter(a.adapter, "le", 3);
        assertEquals(3, shown(lv).size());
        // The row is checked while only three rows are shown.
        row(lv, "Lesson_1__Breathing.webm").findViewById(R.id.checkBox).performClick();
        // Check states are indexed by position in the full list, so Lesson 1 sits at index 3 even
        // though it was checked in a filtered view.
        assertArrayEquals(new boolean[]{false, false, false, true}, a.adapter.getCheckBoxStates());
        filter(a.adapter, "", 4);
        // The view made for Lesson 1 at position 3 is passed back as the recycled view for Beta at
        // position 1; Beta's status, size, path and speed must all become visible in it.
        View beta = a.adapter.getView(1, a.adapter.getView(3, null, lv), lv);
        for (int id : new int[]{R.id.status, R.id.size, R.id.path, R.id.speed})
            assertEquals(View.VISIBLE, beta.findViewById(id).getVisibility());
        assertEquals(0, shadowOf(a).getManagedCursors().size());
    }

    private static boolean deleteEnabled(YoutubeVideoViewActivity a) {
        // A fresh menu run through onCreateOptionsMenu reads the delete item's current enabled
        // state.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.youtube_delete).isEnabled();
    }

    @Test
    public void youtubeButtonOpensTheAppWhenInstalledElseItsStorePage() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.ivYoutube).performClick();
        // With no YouTube package installed, the button opens the app's store page.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id=com.google.android.youtube"));

        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Once the package is known to the package manager, the same button targets the app
        // directly.
        shadowOf(ctx.getPackageManager()).installPackage(youtube);
        main.findViewById(R.id.ivYoutube).performClick();
        Intent app = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.android.youtube", app.getPackage());
        assertEquals("http://www.youtube.com/user/Google", app.getDataString());
    }
}
