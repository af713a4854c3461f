/*
 * Tests the My Lessons and My Recordings screens, their share screens and the
 * MyLessonsPlayListGridActivity edit screen against the media provider registered before each
 * test. Helpers create empty files and insert a media row for each one, count the rows under a
 * folder, and open screens either directly or by following the intent that MainActivity starts,
 * checking its target class first. Folder paths come from string resources placed under the
 * external storage directory. Each test then checks the grid contents, the started intents, and
 * which rows and files remain after a delete or a clear.
 */
package com.milanor.vidsitlib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.player.VideoControllerView;
import com.milanor.vidsitlib.player.VideoPlayerActivity;
import com.milanor.vidsitlib.youtube.YoutubePlaylistActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MyLessonsAndRecordingsTest {

    @Before
    public void mediaStore() {
        // The provider is registered under the "media" authority before every test, so
        // EXTERNAL_CONTENT_URI inserts and queries from both the helpers and the screens reach the
        // same rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private static String folder(int res) {
        return new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(res)).getPath();
    }

    private static File video(String dir, String name) throws Exception {
        // The default duration of 61000 ms is the value that listPlayShare expects to see
        // formatted as stringForTime(61000).
        return video(dir, name, 61000L);
    }

    /**
     * Duration is a boxed Long so that a null DURATION can be stored, as
     * aVideoWithoutDurationYetIsListed does; calling this twice with the same name inserts two
     * rows for a single file.
     */
    private static File video(String dir, String name, Long duration) throws Exception {
        File f = new File(dir, name);
        // Parent folders are created first, because createNewFile throws IOException when the
        // parent directory is missing.
        f.getParentFile().mkdirs();
        f.createNewFile();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DATA, f.getPath());
        v.put(MediaStore.Video.Media.DURATION, duration);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        return f;
    }

    /**
     * Matches rows whose DATA contains dir anywhere, using LIKE %dir%, so a path such as dir +
     * "Old/o.mp4" is counted too; the cursor is closed before the count is returned.
     */
    private static int count(String dir) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DATA + " like?", new String[]{"%" + dir + "%"}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // The expected class is checked before the screen is built, so wrong navigation fails
        // here; the intent must be explicit, since getComponent() returns null otherwise.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens a screen with the MainActivity button that the user taps. */
    private static <T extends Activity> T fromMain(Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The buttons are invoked with a null view; every class other than MyLessonsActivity goes
        // through Recordings.
        if (screen == MyLessonsActivity.class) main.MyVidSitLessons(null);
        else main.Recordings(null);
        return start(screen, shadowOf(main).getNextStartedActivity());
    }

    private static View tapCell(Activity a, int gridId, int position) {
        // Idling the main looper lets the grid lay out its children; before that, getChildAt can
        // return null.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = a.findViewById(gridId);
        View cell = grid.getChildAt(position);
        // The position doubles as the row id passed to the click listener.
        grid.performItemClick(cell, position, position);
        return cell;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Draws the grid's first row once more: the screen keeps its one media cursor. */
    private static void redrawKeepsOneCursor(Activity a, int gridId) {
        GridView grid = a.findViewById(gridId);
        grid.getAdapter().getView(0, null, grid);
        // Managed cursors are those the activity registered for lifecycle handling, so a count of
        // one shows that rebinding a row did not add a query.
        assertEquals(1, shadowOf(a).getManagedCursors().size());
    }

    /** Lists the folder's videos only, plays the tapped one, shares the one tapped there. */
    private void listPlayShare(Class<? extends Activity> screen, int path,
                               Class<? extends Activity> shareScreen, int shareGrid)
            throws Exception {
        File mine = video(folder(path), "mine.mp4");
        // A video in another folder that must not be listed, so an adapter count of 1 proves that
        // the screen filters by folder.
        video(folder(R.string.filepath_samplelessons), "other.mp4");
        Activity a = fromMain(screen);
        assertEquals(1, ((GridView) a.findViewById(R.id.gridtoadd)).getAdapter().getCount());

        View cell = tapCell(a, R.id.gridtoadd, 0);
        redrawKeepsOneCursor(a, R.id.gridtoadd);
        assertEquals("mine.mp4", text(cell, R.id.txtTitle));
        // Cell and player share one time format, so 61000 ms must show as stringForTime(61000).
        assertEquals(VideoControllerView.stringForTime(61000), text(cell, R.id.txtDuration));
        assertFalse(text(cell, R.id.txtDate).isEmpty());
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("mine.mp4", play.getStringExtra("filetoplay"));
        // The player receives the names of every listed video plus a map from each name to its
        // file path.
        assertEquals(Arrays.asList("mine.mp4"), play.getStringArrayListExtra("listofnames"));
        assertEquals(mine.getPath(), ((Map<?, ?>) play.getSerializableExtra("hashmap"))
                .get("mine.mp4"));

        shadowOf(a).clickMenuItem(R.id.playlist_share);
        Activity share = start(shareScreen, shadowOf(a).getNextStartedActivity());
        tapCell(share, shareGrid, 0);
        redrawKeepsOneCursor(share, shareGrid);
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // mine.mp4 was the first row inserted in this test, so the shared stream is expected at
        // row id 1.
        assertEquals(Uri.parse("content://media/external/video/media/1"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void myLessonsListsPlaysAndShares() throws Exception {
        // The lessons share screen keeps its videos in listtoadd, while the recordings share
        // screen uses gridtoadd.
        listPlayShare(MyLessonsActivity.class, R.string.filepath_mylessons,
                ShareLessonActivity.class, R.id.listtoadd);
    }

    @Test
    public void myRecordingsListsPlaysAndShares() throws Exception {
        listPlayShare(MyRecordingsActivity.class, R.string.filepath_myrecordings,
                ShareVideoActivity.class, R.id.gridtoadd);
    }

    @Test
    public void editDeletesTheCheckedVideosAndReturnsToTheCaller() throws Exception {
        String lessons = folder(R.string.filepath_mylessons);
        File a = video(lessons, "a.mp4");
        video(lessons, "b.mp4");
        MyLessonsActivity list = fromMain(MyLessonsActivity.class);
        // playlist_button1 opens the edit grid for the lessons folder.
        shadowOf(list).clickMenuItem(R.id.playlist_button1);
        Activity edit = start(MyLessonsPlayListGridActivity.class,
                shadowOf(list).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = edit.findViewById(R.id.mylist);
        assertEquals(2, grid.getAdapter().getCount());
        Menu menu = ((Toolbar) edit.findViewById(R.id.toolbar)).getMenu();
        // Delete stays disabled until at least one checkbox is ticked, and it turns on only after
        // the looper has been idled.
        assertFalse(menu.findItem(R.id.del).isEnabled());
        grid.getChildAt(0).findViewById(R.id.checkBox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.del).isEnabled());
        shadowOf(edit).clickMenuItem(R.id.del);
        assertEquals(1, count(lessons));
        assertFalse(a.exists());
        assertEquals(MyLessonsActivity.class.getName(),
                shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        // The other callers: recordings, and the YouTube dashboard.
        String[][] callers = {{"VidSitRecordings", folder(R.string.filepath_myrecordings),
                MyRecordingsActivity.class.getName(), null}, {"DashboardActivity",
                folder(R.string.filepath_youtubecaches), YoutubePlaylistActivity.class.getName(),
                "DummyPlayListActivity"}};
        // Each caller row holds the caller extra, the folder that caller edits, the class expected
        // on the return intent and the caller extra expected on it; the recordings caller expects
        // no extra, so the expected value is null.
        for (String[] c : callers) {
            video(c[1], "v.mp4");
            Intent i = new Intent(RuntimeEnvironment.getApplication(),
                    MyLessonsPlayListGridActivity.class).putExtra("caller", c[0]);
            // The edit screen is built straight from an intent that carries the caller, without
            // going through the list screen.
            edit = start(MyLessonsPlayListGridActivity.class, i);
            shadowOf(Looper.getMainLooper()).idle();
            ((GridView) edit.findViewById(R.id.mylist)).getChildAt(0)
                    .findViewById(R.id.checkBox).performClick();
            shadowOf(edit).clickMenuItem(R.id.del);
            // Zero rows remain because the folder held only the single v.mp4 inserted just above.
            assertEquals(0, count(c[1]));
            Intent back = shadowOf(edit).getNextStartedActivity();
            assertEquals(c[2], back.getComponent().getClassName());
            assertEquals(c[3], back.getStringExtra("caller"));
        }
    }

    @Test
    public void editOpenedWithoutCallerDeletesAndGoesToRecordings() throws Exception {
        File v = video(folder(R.string.filepath_myrecordings), "v.mp4");
        // With no caller extra the edit screen lists the recordings folder, and after a delete it
        // returns to MyRecordingsActivity.
        Activity edit = start(MyLessonsPlayListGridActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), MyLessonsPlayListGridActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        ((GridView) edit.findViewById(R.id.mylist)).getChildAt(0).findViewById(R.id.checkBox).performClick();
        shadowOf(edit).clickMenuItem(R.id.del);
        assertFalse(v.exists());
        assertEquals(MyRecordingsActivity.class.getName(),
                shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVideoWithoutDurationYetIsListed() throws Exception {
        video(folder(R.string.filepath_mylessons), "n.mp4", null);
        video(folder(R.string.filepath_myrecordings), "n.mp4", null);
        List<Class<? extends Activity>> screens = Arrays.asList(MyLessonsActivity.class,
                ShareLessonActivity.class, MyRecordingsActivity.class, ShareVideoActivity.class);
        // Grid ids line up by index with the screens list, and the lesson share screen is the only
        // one that uses listtoadd.
        int[] grids = {R.id.gridtoadd, R.id.listtoadd, R.id.gridtoadd, R.id.gridtoadd};
        for (int i = 0; i < grids.length; i++) {
            // These screens are built directly, without an intent from MainActivity.
            Activity a = Robolectric.buildActivity(screens.get(i)).setup().get();
            GridView grid = a.findViewById(grids[i]);
            // A row with a null DURATION shows 00:00 instead of being dropped.
            assertEquals("00:00", text(grid.getAdapter().getView(0, null, grid), R.id.txtDuration));
        }
        Activity edit = start(MyLessonsPlayListGridActivity.class, new Intent(RuntimeEnvironment
                .getApplication(), MyLessonsPlayListGridActivity.class).putExtra("caller", "VidSitRecordings"));
        // Only the recordings n.mp4 is counted, because the lessons n.mp4 is in another folder.
        assertEquals(1, ((GridView) edit.findViewById(R.id.mylist)).getAdapter().getCount());
    }

    @Test
    public void clearDeletesAllOfTheFolderAfterTheDialog() throws Exception {
        String lessons = folder(R.string.filepath_mylessons);
        video(lessons, "a.mp4");
        video(lessons, "b.mp4");
        File kept = video(folder(R.string.filepath_myrecordings), "r.mp4");
        MyLessonsActivity list = fromMain(MyLessonsActivity.class);
        shadowOf(list).clickMenuItem(R.id.playlist_button2);
        // Clearing waits for the dialog, so both rows are still present before the positive button
        // is pressed.
        assertEquals(2, count(lessons));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(lessons));
        assertTrue(kept.exists());
        assertEquals(MainActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // My Recordings clears its own folder, not one whose name begins with it.
        File other = video(folder(R.string.filepath_myrecordings) + "Old", "o.mp4");
        MyRecordingsActivity recordings = fromMain(MyRecordingsActivity.class);
        shadowOf(recordings).clickMenuItem(R.id.playlist_button2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The recordings clear removes r.mp4, which the lessons clear above left in place.
        assertFalse(kept.exists());
        assertTrue(other.exists());
    }

    @Test
    public void anEmptyFolderShowsTheEmptyTextAndDisablesShareEditClear() {
        MyRecordingsActivity list = fromMain(MyRecordingsActivity.class);
        // With no videos inserted, idling lets the screen apply its empty state before the view
        // and menu are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
        Menu menu = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.playlist_share).isEnabled());
        assertFalse(menu.findItem(R.id.playlist_button1).isEnabled());
        assertFalse(menu.findItem(R.id.playlist_button2).isEnabled());
    }

    /** The broadcast to the scanner after the capture is PlaylistsTest's (MainActivity). */
    @Test
    public void aLessonCapturedWithTheCameraLandsInMyLessons() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.Recording(null);
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // The platform hands the file:// output to the media store, which answers its row.
        assertEquals(1, count(folder(R.string.filepath_mylessons)));
        assertEquals(0, count(folder(R.string.filepath_myrecordings)));
    }
}
