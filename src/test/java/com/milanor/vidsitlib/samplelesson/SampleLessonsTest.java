/*
 * Robolectric tests that run the sample lesson screens against a local YouTube host serving the
 * files under stubs/youtubehost/files. Each test gets a fresh host in setUp. tearDown stops it and
 * clears the HTTP proxy properties so no later test routes through a stopped proxy. Screens are
 * chained as the app chains them: each activity's next started intent is read and used to build
 * the next activity. Downloads run on background threads, so tests poll the shared download list
 * through YTD.getList while waitFor lets the main looper deliver posted results.
 */
package com.milanor.vidsitlib.samplelesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.activities.MainActivity;
import com.milanor.vidsitlib.activities.SampleLessonsActivity;
import com.milanor.vidsitlib.helpers.YoutubeListItemHelper;
import com.milanor.vidsitlib.player.VideoPlayerActivity;
import com.milanor.vidsitlib.samplelesson.download.SampleLessonDownloadActivity;
import com.milanor.vidsitlib.youtube.YTD;
import com.milanor.vidsitlib.youtube.YoutubeImportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediastore.MediaStoreProvider;
import youtubehost.YoutubeHost;

/** The sample lessons against the YouTube host stand-in serving its two lessons. */
@RunWith(RobolectricTestRunner.class)
public class SampleLessonsTest {

    /**
     * Reassigned by the failing-feed test, so tearDown always stops whichever host was started
     * last.
     */
    private YoutubeHost host;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Registers the media store provider under the "media" authority so media queries and
        // inserts made by downloads reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        host = YoutubeHost.start(new File("stubs/youtubehost/files")).useAsProxy();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        // Cleared because the proxy settings are JVM-wide system properties and would outlive this
        // test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 20 ms of looper time plus 10 ms of real sleep, about 4 s of wall
        // time at most: idleFor runs posted and delayed main-thread work, and the sleep lets
        // background threads progress.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Evaluates the condition once more, so a test fails here if the condition never held
        // within the 400 rounds.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Looks only at the head of the list chosen by the flag true, which the sample lesson checks
     * use: if lessonTwo02 is first, entry(c, "lessonOne01") is null even when lessonOne01 appears
     * further down.
     */
    private static YoutubeListItemHelper entry(Context c, String ytId) {
        List<YoutubeListItemHelper> list = YTD.getList(c, true);
        return list.isEmpty() || !list.get(0).getYtId().equals(ytId) ? null : list.get(0);
    }

    /** The next activity that a started, of the given class. */
    private static Intent started(Activity a, Class<?> c) {
        // Each call consumes one recorded intent, so intents for other activity classes are
        // skipped and dropped.
        Intent next = shadowOf(a).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(c.getName())) {
            next = shadowOf(a).getNextStartedActivity();
        }
        assertNotNull(next);
        return next;
    }

    /** As a push message's "lesson" extra opens it: main screen, sample lessons, download screen. */
    private ActivityController<SampleLessonDownloadActivity> openDownloadScreen() {
        // The "lesson" extra set to true is what makes MainActivity start SampleLessonsActivity
        // during setup.
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("lesson", true)).setup().get();
        Activity lessons = Robolectric.buildActivity(SampleLessonsActivity.class,
                started(main, SampleLessonsActivity.class)).setup().get();
        // Returns the controller rather than the activity so a test can later drive pause and
        // resume.
        return Robolectric.buildActivity(SampleLessonDownloadActivity.class,
                started(lessons, SampleLessonDownloadActivity.class)).setup();
    }

    @Test
    public void listsTheFeedAndDownloadsATappedLessonOnce() throws Exception {
        ActivityController<SampleLessonDownloadActivity> controller = openDownloadScreen();
        Activity screen = controller.get();
        final ListView list = screen.findViewById(R.id.lv_sampleLessons);
        // Two rows plus a drawable on the second row's icon means the feed has loaded and the
        // thumbnails for both rows have arrived.
        waitFor(() -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(1).findViewById(R.id.icon)).getDrawable() != null);
        assertEquals("Lesson 1: Breathing",
                ((TextView) list.getChildAt(0).findViewById(R.id.firstLine)).getText().toString());
        assertEquals("Lesson 2: Scales",
                ((TextView) list.getChildAt(1).findViewById(R.id.firstLine)).getText().toString());

        // Tapping an undownloaded lesson starts an import carrying the lesson's watch URL as
        // EXTRA_TEXT.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent importIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals("http://www.youtube.com/watch?v=lessonOne01",
                importIntent.getStringExtra(Intent.EXTRA_TEXT));
        // Holding the lists' lock keeps the import from writing its entry while setup() runs the
        // main looper, so the entry is seen before the download's reports reach the main thread.
        synchronized (YTD.class) {
            Robolectric.buildActivity(YoutubeImportActivity.class, importIntent).setup();
        }
        // Polls with real sleeps only, up to 400 times 10 ms, without idling the looper, so
        // main-thread status reports stay queued.
        for (int i = 0; i < 400 && entry(app, "lessonOne01") == null; i++) Thread.sleep(10);
        assertEquals(app.getString(R.string.json_status_in_progress),
                entry(app, "lessonOne01").getStatus());
        // Now the looper is idled, letting the download's reports move the entry from in progress
        // to completed.
        waitFor(() -> entry(app, "lessonOne01").getStatus()
                .equals(app.getString(R.string.json_status_completed)));
        // The expected name is the title with its space, colon and second space each turned into
        // an underscore: "Lesson 1: Breathing" becomes Lesson_1__Breathing.webm.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "RecordKaraoke/SampleLessons/Lesson_1__Breathing.webm");
        // The saved file must have exactly as many bytes as the file the host served.
        assertEquals(Files.size(new File(
                "stubs/youtubehost/files/rr1.googlevideo.com/videoplayback_id_lessonOne01").toPath()),
                file.length());
        // The thumbnail is stored as the video id plus .png in the private folder named by
        // getThumbsFolder(true).
        assertTrue(new File(app.getDir(YTD.getThumbsFolder(true), Context.MODE_PRIVATE), "lessonOne01.png").isFile());

        // Back on the download screen: marked downloaded, and a tap starts nothing.
        controller.pause().resume();
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.downloaded).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.downloaded).getVisibility());
        // A lesson already downloaded starts no import when tapped.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void showsBundledAndDownloadedLessonsAndPlaysBoth() throws Exception {
        // ACTION_INSERT with the SAMPLELESSON extra imports lessonTwo02 directly, with no download
        // screen.
        Robolectric.buildActivity(YoutubeImportActivity.class, new Intent(Intent.ACTION_INSERT)
                .setType("text/plain").putExtra("SAMPLELESSON", true)
                .putExtra(Intent.EXTRA_TEXT, "http://www.youtube.com/watch?v=lessonTwo02")).setup();
        // The null check comes first so getStatus is never called before the import has written
        // its entry.
        waitFor(() -> entry(app, "lessonTwo02") != null && entry(app, "lessonTwo02").getStatus()
                .equals(app.getString(R.string.json_status_completed)));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Calls the click handler directly; a null View is enough to start SampleLessonsActivity.
        main.SampleLessons(null);
        Activity screen = Robolectric.buildActivity(SampleLessonsActivity.class,
                started(main, SampleLessonsActivity.class)).setup().get();
        final ListView list = screen.findViewById(R.id.lv_samplelessons);
        waitFor(() -> list.getChildCount() == 2);
        // The downloaded lesson's file name is shown with underscores as spaces: Lesson_2__Scales
        // gives "Lesson 2  Scales", with two spaces.
        assertEquals("Lesson 2  Scales",
                ((TextView) list.getChildAt(0).findViewById(R.id.filename_L)).getText().toString());
        assertEquals(120, ((ImageView) list.getChildAt(0).findViewById(R.id.thumb)).getDrawable()
                .getIntrinsicWidth());
        // The second row is a bundled lesson; its title sits in firstLine, not filename_L.
        assertEquals("Warm-up Lesson",
                ((TextView) list.getChildAt(1).findViewById(R.id.firstLine)).getText().toString());

        for (int i = 0; i < 2; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            Intent play = shadowOf(screen).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            HashMap<String, String> map = (HashMap<String, String>) play.getSerializableExtra("hashmap");
            // filetoplay is a key into the hashmap extra, whose value is the video location as a
            // path or URI string.
            Uri video = Uri.parse(map.get(play.getStringExtra("filetoplay")));
            assertEquals(2, play.getStringArrayListExtra("listofnames").size());
            // A value without a scheme is a file path that must exist; one with a scheme must open
            // through the content resolver.
            if (video.getScheme() == null) {
                assertTrue(new File(video.getPath()).isFile());
            } else {
                assertNotNull(app.getContentResolver().openInputStream(video));
            }
        }
    }

    @Test
    public void aLinkWithoutAVideoIdEndsInTheInvalidLinkMessage() {
        // A channel URL has no v= parameter, so no video id can be taken from the shared text.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look: http://www.youtube.com/channel/UCrecordkaraoke");
        Activity activity = Robolectric.buildActivity(YoutubeImportActivity.class, share).setup().get();
        assertEquals(app.getString(R.string.youtube_invalid_link), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailingFeedShowsTheErrorViewAndAnEmptyOneTheEmptyView() throws Exception {
        // Swaps in a host serving an empty temporary folder, so the feed request finds nothing and
        // fails.
        host.stop();
        File folder = Files.createTempDirectory("host").toFile();
        host = YoutubeHost.start(folder).useAsProxy();
        final Activity screen = openDownloadScreen().get();
        waitFor(() -> screen.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        // The list is hidden while the error view is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.lv_sampleLessons).getVisibility());

        // The host looks files up as host name then path, as the stubs layout with
        // rr1.googlevideo.com shows.
        File feed = new File(folder, "www.youtube.com/feeds/videos.xml");
        feed.getParentFile().mkdirs();
        // Well-formed XML with a channel but no items must give the empty view rather than the
        // error view.
        Files.write(feed.toPath(), "<rss><channel><title>None</title></channel></rss>".getBytes());
        // Refresh reloads the feed from the host, so the rewritten file is fetched.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitFor(() -> screen.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.error).getVisibility());

        // A feed that is no XML fails as a download does.
        Files.write(feed.toPath(), "<rss><channel>".getBytes());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitFor(() -> screen.findViewById(R.id.error).getVisibility() == View.VISIBLE);
    }
}
