/*
 * Turns a shared YouTube link into a background download. onCreate extracts the video id on the
 * main thread. A worker thread then fetches the watch page, uses parseWatchPage to get the title,
 * thumbnail and webm stream, saves the thumbnail, writes an in-progress entry with YTD.putListItem
 * and hands the stream url to a DownloadTask. ImportListener rewrites that same entry on every
 * download callback, so the list file is the state the playlist screens poll. The activity shows a
 * spinner meanwhile and finishes with one toast.
 */
package com.milanor.vidsitlib.youtube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenlevo.android.download.DownloadException;
import com.fenlevo.android.download.DownloadTask;
import com.fenlevo.android.download.DownloadTaskListener;
import com.fenlevo.android.download.InvalidYoutubeLinkException;
import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.helpers.YoutubeListItemHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imports a YouTube video from the link in EXTRA_TEXT (shared by another app, or a sample lesson
 * with the extra SAMPLELESSON): reads the watch page for the title, the thumbnail and a webm
 * stream, saves the thumbnail, adds the entry to the download list and starts the download, then
 * closes. A link without a video id only shows the invalid-link message.
 */
public class YoutubeImportActivity extends Activity {

    /**
     * The id is the 11 word or dash characters after a v= query parameter, a short-link host,
     * /embed/ or /v/. Since nothing follows the group, "?x=1&v=abcdefghijklm" yields
     * "abcdefghijk", the first 11 only.
     */
    private static final Pattern VIDEO_ID =
            Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/|/v/)([\\w-]{11})");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String link = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        final boolean sampleLesson = getIntent().getBooleanExtra("SAMPLELESSON", false);
        final String ytId;
        // The id is checked before any UI is set, so an unusable link finishes at once without
        // showing the spinner.
        try {
            ytId = getVideoId(link);
        } catch (InvalidYoutubeLinkException e) {
            Toast.makeText(this, R.string.youtube_invalid_link, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(new ProgressBar(this));
        // The worker thread and the listener use the application context because they keep running
        // after this activity finishes.
        final Context app = getApplicationContext();
        // Sample lessons go to a subfolder of the public Downloads folder, other videos to a
        // subfolder of external storage. This becomes the entry's path, which the playlist screens
        // join with the filename to find the file.
        final String folder = sampleLesson
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + "/" + getString(R.string.filepath_samplelessons)
                : Environment.getExternalStorageDirectory() + "/"
                + getString(R.string.filepath_youtubecaches);
        // Network and file work run off the main thread. Every outcome, success or any exception,
        // ends in exactly one toast and finish on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays "started" unless something throws, for example a non-200 response, a page
                // without a webm stream, or a failed write.
                int message = R.string.youtube_download_started;
                try {
                    String[] video = parseWatchPage(new String(
                            get("http://www.youtube.com/watch?v=" + ytId), "UTF-8"));
                    // The thumbnail is optional. It is saved as <ytId>.png in the private folder
                    // of this list, which is the name the playlist and edit screens delete.
                    if (video[1] != null) {
                        File thumbs = app.getDir(YTD.getThumbsFolder(sampleLesson), Context.MODE_PRIVATE);
                        FileOutputStream out = new FileOutputStream(new File(thumbs, ytId + ".png"));
                        out.write(get(video[1]));
                        out.close();
                    }
                    // Without a title the id is used, so the file becomes "<ytId>.webm".
                    String title = video[0] != null ? video[0] : ytId;
                    YoutubeListItemHelper item = new YoutubeListItemHelper(ytId,
                            getFilename(title), folder, "VIDEO",
                            app.getString(R.string.json_status_in_progress), "", 0, 0);
                    // The entry is written before the download starts, so it already exists when
                    // the first callback arrives. Re-importing the same ytId replaces the old
                    // entry instead of adding a second one.
                    YTD.putListItem(app, sampleLesson, item);
                    // The listener gets this same item object, so every update rewrites this
                    // entry, keyed by its ytId.
                    new DownloadTask(video[2], folder, item.getFilename(),
                            new ImportListener(app, sampleLesson, item)).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    message = R.string.youtube_import_failed;
                }
                final int shown = message;
                // Toasts and finish must run on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(app, shown, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
        }).start();
    }

    /** The 11-character video id of a watch, short, embed or /v/ link. */
    public static String getVideoId(String link) throws InvalidYoutubeLinkException {
        // A null link is matched as an empty string, so it throws like any link without an id.
        Matcher m = VIDEO_ID.matcher(link == null ? "" : link);
        if (!m.find()) {
            throw new InvalidYoutubeLinkException("No YouTube video id in: " + link);
        }
        return m.group(1);
    }

    /** The file a video is saved as: its title with each non-word character made "_", + ".webm". */
    public static String getFilename(String title) {
        // \W matches every character except letters, digits and underscore, so "My Song: Live!"
        // becomes "My_Song__Live_.webm". Different titles can map to the same filename.
        return title.replaceAll("\\W", "_") + ".webm";
    }

    /**
     * Title, thumbnail url and webm stream url from the player response in a watch page; title and
     * thumbnail are null when missing.
     */
    public static String[] parseWatchPage(String page) throws DownloadException, JSONException {
        // The JSON starts at the first '{' after the marker. If either the marker or the brace is
        // missing, start is -1.
        int start = page.indexOf("ytInitialPlayerResponse");
        start = start < 0 ? -1 : page.indexOf('{', start);
        if (start < 0) {
            throw new DownloadException("No player response in the watch page");
        }
        // JSONTokener reads exactly one value from the '{' onward, so the page's text after the
        // closing brace is ignored.
        JSONObject response = (JSONObject) new JSONTokener(page.substring(start)).nextValue();
        JSONObject details = response.optJSONObject("videoDetails");
        String[] video = new String[3];
        if (details != null) {
            video[0] = details.optString("title", null);
            JSONArray thumbs = details.optJSONObject("thumbnail") == null ? null
                    : details.optJSONObject("thumbnail").optJSONArray("thumbnails");
            if (thumbs != null && thumbs.length() > 0) {
                // The last entry of the thumbnails array is used.
                video[1] = thumbs.getJSONObject(thumbs.length() - 1).optString("url", null);
            }
        }
        JSONObject streaming = response.optJSONObject("streamingData");
        // Progressive formats are searched before adaptive ones. The loop condition stops at the
        // first webm entry that has a direct url, so a match in formats also skips
        // adaptiveFormats.
        for (String key : new String[]{"formats", "adaptiveFormats"}) {
            JSONArray formats = streaming == null ? null : streaming.optJSONArray(key);
            for (int i = 0; formats != null && i < formats.length() && video[2] == null; i++) {
                JSONObject format = formats.getJSONObject(i);
                if (format.optString("mimeType").startsWith("video/webm") && format.has("url")) {
                    video[2] = format.getString("url");
                }
            }
        }
        // Only the stream url is required; title and thumbnail may stay null.
        if (video[2] == null) {
            throw new DownloadException("No webm stream in the watch page");
        }
        return video;
    }

    /**
     * Reads the whole response body into memory. Any status other than 200 becomes a
     * DownloadException, and finally disconnects even on failure.
     */
    private static byte[] get(String url) throws IOException, DownloadException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new DownloadException("HTTP " + connection.getResponseCode() + ": " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** Keeps the download's list entry up to date; the finished file goes to the media store. */
    private static class ImportListener implements DownloadTaskListener {
        private final Context context;
        private final boolean sampleLesson;
        private final YoutubeListItemHelper item;

        ImportListener(Context context, boolean sampleLesson, YoutubeListItemHelper item) {
            this.context = context;
            this.sampleLesson = sampleLesson;
            this.item = item;
        }

        /**
         * Speed is reported only while the download is in progress and is 0 otherwise. Each call
         * rewrites the whole list file through putListItem, which replaces the entry with the same
         * ytId.
         */
        private void update(DownloadTask task, int status, int progress) {
            item.setStatus(context.getString(status));
            item.setProgress(progress);
            item.setSpeed(status == R.string.json_status_in_progress ? task.getDownloadSpeed() : 0);
            item.setSize(Formatter.formatFileSize(context, task.getDownloadSize()));
            YTD.putListItem(context, sampleLesson, item);
        }

        @Override
        public void preDownload(DownloadTask task) {
            update(task, R.string.json_status_in_progress, 0);
        }

        @Override
        public void updateProcess(DownloadTask task) {
            // Progress comes from the task's own percentage on every update.
            update(task, R.string.json_status_in_progress, task.getDownloadPercent());
        }

        @Override
        public void errorDownload(DownloadTask task, Throwable error) {
            error.printStackTrace();
            // A failure keeps the last percentage reached, so the row shows how far the download
            // got.
            update(task, R.string.json_status_failed, task.getDownloadPercent());
        }

        @Override
        public void finishDownload(DownloadTask task) {
            update(task, R.string.json_status_completed, 100);
            // Asks the media scanner to index the finished file. The edit screen later removes
            // that media store row by the file's absolute path.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(task.getFile())));
        }
    }
}
