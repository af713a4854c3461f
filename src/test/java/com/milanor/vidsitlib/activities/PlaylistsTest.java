/*
 * Tests the main playlists list, a single playlist's grid, adding videos to a playlist and
 * deleting them, and reordering and deleting playlists. Each test starts from a Karaoke folder in
 * external storage that holds four 65-second videos registered with the media provider. Playlist
 * contents are read and written directly in the app's Videos table through MySQLiteOpenHelper,
 * while the helpers drive the screens as a user would: answering text dialogs, ticking row
 * checkboxes, long-pressing and dragging rows, and following each started intent into the next
 * screen after checking its class.
 */
package com.milanor.vidsitlib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.helpers.MySQLiteOpenHelper;
import com.milanor.vidsitlib.obsoleted.CustomPlayListShareVideoActivity;
import com.milanor.vidsitlib.player.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import mediastore.MediaStoreProvider;

/** The playlists screen, one playlist, editing its videos, editing the playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * The Karaoke folder under external storage, rebuilt before every test and used by videoRow
     * and the player assertions.
     */
    private File folder;

    @Before
    public void videosInAStorageFolder() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        folder = new File(Environment.getExternalStorageDirectory(), "Karaoke");
        folder.mkdirs();
        // Two .mov files with different case let movFileIsNotAddedButLeadsToTheConverterDialog
        // check that the extension is matched without regard to case.
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mov", "d.MOV"})
            media(new File(folder, name), 65000L);
    }

    private static void media(File f, Long duration) throws Exception {
        f.getParentFile().mkdirs();
        f.createNewFile();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DATA, f.getPath());
        v.put(MediaStore.Video.Media.DURATION, duration);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Test
    public void mainScreenListsAddsAndOpensPlaylists() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView lv = main.findViewById(R.id.listView);
        // A fresh database shows one playlist, My First Playlist.
        assertEquals(Arrays.asList("My First Playlist"), shown(lv));
        add(main, "Rock");
        assertEquals(Arrays.asList("My First Playlist", "Rock"), shown(lv));

        // Row 1 is the newly added Rock; position and id are both passed as 1.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomPlayListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Rock", open.getStringExtra("playlistname"));
    }

    @Test
    public void namesMustBeNewAndNotEmptyAndRenameCarriesVideos() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView lv = main.findViewById(R.id.listView);
        add(main, "");
        // An empty name is rejected with att_msg, and a duplicate is rejected with its own
        // message; neither adds a row, so the count stays at 1.
        assertEquals(main.getString(R.string.att_msg), message());
        add(main, "My First Playlist");
        assertEquals("Duplicate playlist's name. Rename it please.", message());
        assertEquals(1, lv.getAdapter().getCount());

        add(main, "Rock");
        // Rock gets a video so that the rename can be shown to move its rows to the new name.
        videoRow("Rock", "a.mp4");
        rename(main, 1, "");
        assertEquals(main.getString(R.string.att_msg), message());
        rename(main, 1, "Rock");
        assertEquals("Name not changed", message());
        rename(main, 1, "My First Playlist");
        assertEquals("This name already exist. Please select a different name", message());
        rename(main, 1, "Pop");
        assertEquals(Arrays.asList("My First Playlist", "Pop"), shown((ListView) main.findViewById(R.id.listView)));
        assertEquals(Arrays.asList("a.mp4"), videos("Pop"));
        // After the rename, no rows remain under the old name Rock.
        assertEquals(0, videos("Rock").size());
    }

    @Test
    public void surveyPromptComesOnLaunchThreeAndThirteen() {
        // With UsageCount stored as 1, the first launch shows no prompt and the second does; with
        // 12 stored, the next launch prompts again, matching the launches three and thirteen in
        // the test's name.
        RuntimeEnvironment.getApplication().getSharedPreferences("USER_ID", Context.MODE_PRIVATE).edit().putInt("UsageCount", 1).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("New Feature Requests? Ask Now.", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // reset() clears the latest dialog, so the final assertion cannot pass on the prompt
        // already shown.
        ShadowAlertDialog.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("USER_ID", Context.MODE_PRIVATE).edit().putInt("UsageCount", 12).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("New Feature Requests? Ask Now.", message());
    }

    @Test
    public void recordedLessonIsHandedToTheMediaScanner() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.Recording(null);
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        Uri lesson = Uri.fromFile(new File(folder, "a.mp4"));
        // Hands back a file URI as the capture result, which the screen must broadcast to the
        // media scanner.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(lesson));
        boolean scanned = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction()) && lesson.equals(sent.getData());
        assertTrue(scanned);
    }

    @Test
    public void playlistShowsItsVideosPlaysThemAndOpensEditAndShare() {
        videoRow("My First Playlist", "a.mp4");
        videoRow("My First Playlist", "b.mp4");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView lv = main.findViewById(R.id.listView);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        CustomPlayListActivity playlist = next(main, CustomPlayListActivity.class);
        AbsListView grid = playlist.findViewById(R.id.gridtoadd);
        assertEquals(2, grid.getAdapter().getCount());

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent play = shadowOf(playlist).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("b.mp4", play.getStringExtra("filetoplay"));
        // The player gets every name in the playlist in order, together with the tapped name and
        // its full path.
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), play.getStringArrayListExtra("listofnames"));
        assertEquals(new File(folder, "b.mp4").getPath(), ((HashMap<?, ?>) play.getSerializableExtra("hashmap")).get("b.mp4"));
        assertEquals("My First Playlist", play.getStringExtra("playlistname"));

        shadowOf(playlist).clickMenuItem(R.id.edit);
        assertEquals("My First Playlist", next(playlist, PlayListActivity.class).getIntent().getStringExtra("playlistname"));
        shadowOf(playlist).clickMenuItem(R.id.share);
        CustomPlayListShareVideoActivity share = next(playlist, CustomPlayListShareVideoActivity.class);
        assertEquals(2, ((AbsListView) share.findViewById(R.id.gridtoadd)).getAdapter().getCount());
    }

    @Test
    public void videosOfAFolderAreAddedAndCheckedOnesDeleted() throws Exception {
        // A video with a null duration must still be listed and addable.
        media(new File(folder, "n.mp4"), null);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView lv = main.findViewById(R.id.listView);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        CustomPlayListActivity playlist = next(main, CustomPlayListActivity.class);
        shadowOf(playlist).clickMenuItem(R.id.edit);
        PlayListActivity edit = next(playlist, PlayListActivity.class);

        shadowOf(edit).clickMenuItem(R.id.dummy_play_add);
        PopupMenu folders = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem karaoke = null;
        // Looks for the Karaoke entry by title among the folders offered in the popup menu.
        for (int i = 0; i < folders.getMenu().size(); i++)
            if (folders.getMenu().getItem(i).getTitle().equals("Karaoke")) karaoke = folders.getMenu().getItem(i);
        shadowOf(folders).getOnMenuItemClickListener().onMenuItemClick(karaoke);
        AddItemsToPlayListActivity pick = next(edit, AddItemsToPlayListActivity.class);
        AbsListView list = pick.findViewById(R.id.listtoadd);
        check(list, "a.mp4", "b.mp4", "n.mp4");
        // With no names given, every row is drawn once more without being ticked, so the
        // one-cursor check shows that redrawing does not query again.
        check(list); // every row drawn once more
        assertEquals(1, shadowOf(pick).getManagedCursors().size());
        shadowOf(pick).clickMenuItem(R.id.add);
        assertTrue(pick.isFinishing());
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "n.mp4"), videos("My First Playlist"));
        // A second playlist holds a.mp4 too, so the delete below must remove it only from My First
        // Playlist.
        videoRow("Rock", "a.mp4");

        // The playlist screen is rebuilt from its own intent so it reads the rows added above.
        playlist = Robolectric.buildActivity(CustomPlayListActivity.class, playlist.getIntent()).setup().get();
        shadowOf(playlist).clickMenuItem(R.id.edit);
        edit = next(playlist, PlayListActivity.class);
        check(edit.findViewById(R.id.mylist), "a.mp4");
        shadowOf(edit).clickMenuItem(R.id.dummy_play_delete);
        assertEquals(Arrays.asList("b.mp4", "n.mp4"), videos("My First Playlist"));
        assertEquals(Arrays.asList("a.mp4"), videos("Rock"));
        // The delete returns to the playlist screen, which now lists the 2 remaining videos.
        assertEquals(2, ((AbsListView) next(edit, CustomPlayListActivity.class).findViewById(R.id.gridtoadd)).getAdapter().getCount());
    }

    @Test
    public void movFileIsNotAddedButLeadsToTheConverterDialog() {
        // Built directly with the playlist and folder extras, without going through the folder
        // menu.
        Intent i = new Intent().putExtra("playlistname", "My First Playlist").putExtra("selection", "Karaoke");
        AddItemsToPlayListActivity pick = Robolectric.buildActivity(AddItemsToPlayListActivity.class, i).setup().get();
        check(pick.findViewById(R.id.listtoadd), "a.mp4", "c.mov", "d.MOV");
        shadowOf(pick).clickMenuItem(R.id.add);
        assertEquals(pick.getString(R.string.unified_dialog_invalid_file_format),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(pick.isFinishing());
        // Although a.mp4 was ticked too, a.mp4 is added and the two .mov files are not, and the
        // screen stays open with the dialog.
        assertEquals(Arrays.asList("a.mp4"), videos("My First Playlist"));

        // OK: the store page opens over the playlists, by its market link where no app takes the web one.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ImportVideoToPlaylistActivity.packageName));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        // Only the market URI resolves to an activity; with checkActivities on, starting an intent
        // that nothing resolves throws instead of being recorded.
        shadowOf(pick.getPackageManager()).addResolveInfoForIntent(market, store);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first call returns the store intent and the second returns the MainActivity one, so
        // both starts happened.
        assertEquals(market.getData(), shadowOf(pick).getNextStartedActivity().getData()); // the latest
        assertEquals(MainActivity.class.getName(), shadowOf(pick).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pick.isFinishing());
    }

    @Test
    public void playlistsReorderedByDragKeepTheOrderAndCheckedOnesAreDeleted() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        add(main, "B");
        add(main, "C");
        videoRow("C", "a.mp4");
        shadowOf(main).clickMenuItem(R.id.edit);
        PlayListEditActivity edit = next(main, PlayListEditActivity.class);
        ListView lv = edit.findViewById(R.id.playlisteditlistview);
        // Moves the first row, My First Playlist, down past B and C to the last place.
        drag(lv, 0, 2);
        // Leaving by the home button finishes the screen, and a new MainActivity must show the
        // order that was saved.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        assertTrue(edit.isFinishing());
        main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Arrays.asList("B", "C", "My First Playlist"), shown((ListView) main.findViewById(R.id.listView)));

        edit = Robolectric.setupActivity(PlayListEditActivity.class);
        lv = edit.findViewById(R.id.playlisteditlistview);
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        shadowOf(edit).clickMenuItem(R.id.del);
        // The edit list labels its rows in R.id.name, unlike the main list, which uses R.id.text.
        assertEquals(Arrays.asList("B", "My First Playlist"), shownNames(lv));
        assertEquals(0, videos("C").size());
    }

    // --- the user's steps ---

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the intent that the given screen started, checks its target class, then builds and
        // sets up that screen from it.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void add(MainActivity main, String name) {
        main.AddPlayList(null);
        answer(name);
    }

    private static void rename(MainActivity main, int row, String name) {
        ListView lv = main.findViewById(R.id.listView);
        // Calls the long-click listener directly on a freshly drawn row, which opens the rename
        // dialog that answer() then fills in.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(row, null, lv), row, row);
        answer(name);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static List<String> shown(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.text)).getText().toString());
        return names;
    }

    private static List<String> shownNames(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.name)).getText().toString());
        return names;
    }

    /** Ticks the row checkboxes of the named videos, as a user taps them. */
    private static void check(AbsListView list, String... names) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String title = ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
            if (Arrays.asList(names).contains(title)) ((CheckBox) row.findViewById(R.id.checkBox)).performClick();
        }
    }

    /** Long press on one row, move over the rows below to another, lift. */
    private static void drag(ListView lv, int from, int to) {
        // Idling first makes sure the rows are laid out, so getChildAt and getTop return real
        // positions.
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        View row = lv.getChildAt(from);
        float x = row.getWidth() / 2f;
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f, 0));
        // Waits past both the long-press and tap timeouts plus 50 ms, so the press counts as a
        // long press before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50));
        // Moves through the middle of each row from the one after the start row up to the target
        // row, one event per row; every event carries the same time t.
        for (int i = from + 1; i <= to; i++) {
            View over = lv.getChildAt(i);
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, over.getTop() + over.getHeight() / 2f, 0));
        }
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 0, 0));
    }

    // --- the database ---

    private static void videoRow(String playlist, String video) {
        SQLiteDatabase db = new MySQLiteOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("playlistname", playlist);
        v.put("videoname", video);
        // Every row points into the Karaoke folder with position 0, so playlist order is not set
        // by these rows.
        v.put("path", new File(Environment.getExternalStorageDirectory(), "Karaoke/" + video).getPath());
        v.put("position", 0);
        db.insert("Videos", null, v);
        db.close();
    }

    private static List<String> videos(String playlist) {
        SQLiteDatabase db = new MySQLiteOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Results are sorted by videoname, so assertions compare alphabetical order, not order in
        // the playlist.
        Cursor c = db.query("Videos", new String[]{"videoname"}, "playlistname=?", new String[]{playlist}, null, null, "videoname");
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        db.close();
        return names;
    }
}
