/*
 * Pins down the building blocks the sample lessons use: reading RSS and Atom feeds, pulling a
 * video id out of a link, naming a download's file and showing that name back, binding list rows,
 * reading a watch page, keeping the stored download lists, and failing a download cleanly. Most
 * tests call one piece directly with small inputs. The last test downloads through a local stub
 * host that is set as the HTTP proxy.
 */
package com.milanor.vidsitlib.samplelesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlevo.android.download.DownloadException;
import com.fenlevo.android.download.DownloadTask;
import com.fenlevo.android.download.DownloadTaskListener;
import com.fenlevo.android.download.InvalidYoutubeLinkException;
import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.adapters.SampleLessonsArrayAdapter;
import com.milanor.vidsitlib.helpers.YoutubeListItemHelper;
import com.milanor.vidsitlib.rssreader.RssFeed;
import com.milanor.vidsitlib.rssreader.RssItem;
import com.milanor.vidsitlib.rssreader.RssReader;
import com.milanor.vidsitlib.youtube.YTD;
import com.milanor.vidsitlib.youtube.YoutubeImportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.SAXException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import mediastore.MediaStoreProvider;
import youtubehost.YoutubeHost;

/** The rules the sample lessons rest on. */
@RunWith(RobolectricTestRunner.class)
public class SampleLessonRulesTest {

    @Test
    public void readsRssItemsAndAtomEntries() throws Exception {
        // In RSS, each item gives its title, link and media:thumbnail url, and the entity in "A
        // &amp; B" comes back decoded.
        RssFeed rss = RssReader.read("<rss xmlns:media='http://search.yahoo.com/mrss/'><channel>"
                + "<title>Channel</title><item><title>A &amp; B</title><link>http://l/1</link>"
                + "<media:thumbnail url='http://t/1.jpg'/></item><item><title>C</title></item>"
                + "</channel></rss>");
        assertEquals(2, rss.getRssItems().size());
        RssItem a = rss.getRssItems().get(0);
        assertEquals("A & B|http://l/1|http://t/1.jpg", a.getTitle() + "|" + a.getLink() + "|" + a.getThumbnail());
        // An item with no link element yields a null link rather than an error.
        assertEquals(null, rss.getRssItems().get(1).getLink());

        // In Atom, the link comes from the href of the rel='alternate' link and the thumbnail from
        // inside media:group. The title is the entry's own, not media:title.
        RssItem entry = RssReader.read("<feed xmlns='http://www.w3.org/2005/Atom' "
                + "xmlns:media='http://search.yahoo.com/mrss/'><title>Channel</title><entry>"
                + "<title>E</title><link rel='alternate' href='http://l/e'/><media:group>"
                + "<media:title>Other</media:title><media:thumbnail url='http://t/e.jpg'/>"
                + "</media:group></entry></feed>").getRssItems().get(0);
        assertEquals("E|http://l/e|http://t/e.jpg", entry.getTitle() + "|" + entry.getLink() + "|" + entry.getThumbnail());
        try {
            // An unclosed document fails with SAXException.
            RssReader.read("<rss><channel>");
            fail();
        } catch (SAXException expected) {
        }
    }

    @Test
    public void findsTheVideoIdOfEachLinkFormOrRefusesTheLink() throws Exception {
        // Each accepted id is eleven characters made of letters, digits, '-' and '_'.
        assertEquals("lessonOne01", YoutubeImportActivity.getVideoId("http://www.youtube.com/watch?v=lessonOne01"));
        // The link may sit inside other text and may carry a query after the id.
        assertEquals("a-b_c123456", YoutubeImportActivity.getVideoId("Watch this https://youtu.be/a-b_c123456?t=3"));
        // v need not be the first query parameter.
        assertEquals("abcdefghijk", YoutubeImportActivity.getVideoId("https://m.youtube.com/watch?feature=share&v=abcdefghijk"));
        // null, a five-character id, and a link with no video id are all refused with
        // InvalidYoutubeLinkException.
        for (String link : new String[]{null, "http://www.youtube.com/watch?v=short", "https://youtube.com/user/x"}) {
            try {
                YoutubeImportActivity.getVideoId(link);
                fail(link);
            } catch (InvalidYoutubeLinkException expected) {
            }
        }
    }

    @Test
    public void namesTheFileAsTheDownloadScreenChecksItAndTheListShowsItBack() {
        // The space, colon, space and exclamation mark each become '_', and ".webm" is appended.
        assertEquals("Lesson_1__Intro_.webm", YoutubeImportActivity.getFilename("Lesson 1: Intro!"));
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The name has "webm" inside "Cobwebmix", so showing it back must strip only the trailing
        // extension.
        String file = YoutubeImportActivity.getFilename("Cobwebmix Vocal Run");
        SampleLessonsArrayAdapter adapter = new SampleLessonsArrayAdapter(a, new String[0], new String[0],
                List.of(new YoutubeListItemHelper("cobwebmix01", file, "/d", "VIDEO", "in_progress", "", 5, 10)));
        View row = adapter.getView(0, null, new ListView(a));
        // The row shows the name as first given, with its spaces back and no extension.
        assertEquals("Cobwebmix Vocal Run", ((TextView) row.findViewById(R.id.filename_L)).getText().toString());
    }

    @Test
    public void aRecycledCompletedRowShowsTheNextDownloadsFieldsAndLeavesNoCursorOpen() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SampleLessonsArrayAdapter adapter = new SampleLessonsArrayAdapter(a, new String[0], new String[0], List.of(
                new YoutubeListItemHelper("id1", "a.webm", "/d", "VIDEO", "completed", "1 kB", 0, 100),
                new YoutubeListItemHelper("id2", "b.webm", "/d", "VIDEO", "in_progress", "2 kB", 5, 10)));
        ListView lv = new ListView(a);
        // The row built for the completed item is passed back as convertView for the in-progress
        // one, so whatever binding the completed state did must be undone.
        View row = adapter.getView(1, adapter.getView(0, null, lv), lv);
        for (int id : new int[]{R.id.status, R.id.size, R.id.path, R.id.speed})
            assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
        // No cursor may stay managed by the activity after binding.
        assertEquals(0, shadowOf(a).getManagedCursors().size());
    }

    @Test
    public void readsTheWatchPageAndRefusesOneWithoutAWebmStream() throws Exception {
        String page = new String(Files.readAllBytes(
                new File("stubs/youtubehost/files/www.youtube.com/watch_v_lessonTwo02").toPath()), "UTF-8");
        // Index 0 is the title, 1 the thumbnail URL and 2 the stream URL.
        String[] video = YoutubeImportActivity.parseWatchPage(page);
        assertEquals("Lesson 2: Scales", video[0]);
        assertEquals("http://i.ytimg.com/vi/lessonTwo02/hqdefault.jpg", video[1]);
        assertEquals("http://rr1.googlevideo.com/videoplayback?id=lessonTwo02", video[2]);
        try {
            // With no video/webm stream left on the page, parsing fails with DownloadException.
            YoutubeImportActivity.parseWatchPage(page.replace("video/webm", "video/mp4"));
            fail();
        } catch (DownloadException expected) {
        }
    }

    @Test
    public void keepsOneEntryPerVideoInEachList() {
        Context c = RuntimeEnvironment.getApplication();
        YTD.putListItem(c, true, new YoutubeListItemHelper("id1", "a.webm", "/d", "VIDEO", "in_progress", "", 5, 10));
        YTD.putListItem(c, true, new YoutubeListItemHelper("id2", "b.webm", "/d", "VIDEO", "in_progress", "", 5, 10));
        // A second put for id1 replaces its entry instead of adding one, and the updated entry
        // moves to the end, so id2 comes first.
        YTD.putListItem(c, true, new YoutubeListItemHelper("id1", "a.webm", "/d", "VIDEO", "completed", "1 kB", 0, 100));
        List<YoutubeListItemHelper> list = YTD.getList(c, true);
        assertEquals(2, list.size());
        assertEquals("id2", list.get(0).getYtId());
        assertEquals("completed", list.get(1).getStatus());
        assertEquals(100, list.get(1).getProgress());
        // The false list is kept apart and stays empty after puts to the true list.
        assertTrue(YTD.getList(c, false).isEmpty());
        // Removal is by video id.
        YTD.removeListItem(c, true, "id2");
        assertEquals(1, YTD.getList(c, true).size());
    }

    @Test
    public void aMissingFileFailsTheDownloadAndLeavesNoFile() throws Exception {
        // Starts the stub host over the stub files and routes HTTP through it as a proxy; the
        // finally block below clears the proxy settings again.
        YoutubeHost host = YoutubeHost.start(new File("stubs/youtubehost/files")).useAsProxy();
        // A one-slot array that the anonymous listener can write to, since the locals it captures
        // must be effectively final.
        final Throwable[] error = new Throwable[1];
        File folder = Files.createTempDirectory("dl").toFile();
        DownloadTask task = new DownloadTask("http://rr1.googlevideo.com/videoplayback?id=missing0000",
                folder.getPath(), "x.webm", new DownloadTaskListener() {
            public void preDownload(DownloadTask t) {}
            public void updateProcess(DownloadTask t) {}
            public void errorDownload(DownloadTask t, Throwable e) { error[0] = e; }
            // Finishing would fail the test, because only an error is expected.
            public void finishDownload(DownloadTask t) { fail(); }
        });
        task.execute();
        try {
            // Waits until the listener has stored an error.
            SampleLessonsTest.waitFor(() -> error[0] != null);
        } finally {
            host.stop();
            System.clearProperty("http.proxyHost");
            // Clearing these keeps later tests in the same JVM from going through the stopped
            // proxy.
            System.clearProperty("http.proxyPort");
        }
        assertTrue(error[0] instanceof DownloadException);
        // The failed download must leave the temporary folder empty, with no partial file.
        assertEquals(0, folder.list().length);
    }
}
