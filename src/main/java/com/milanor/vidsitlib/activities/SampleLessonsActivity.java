/*
 * Lists the downloaded sample lessons from YTD's list and the lessons bundled in the app's
 * resources through one SampleLessonsArrayAdapter, and plays a tapped one in VideoPlayerActivity.
 * load rebuilds the adapter from a fresh list on each resume. While any entry is in progress, load
 * reschedules itself through the refresh Runnable once a second, and onPause removes that
 * callback. The tap listener builds the player's list from the completed downloads followed by
 * every bundled title.
 */
package com.milanor.vidsitlib.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.adapters.SampleLessonsArrayAdapter;
import com.milanor.vidsitlib.helpers.YoutubeListItemHelper;
import com.milanor.vidsitlib.player.VideoPlayerActivity;
import com.milanor.vidsitlib.samplelesson.download.SampleLessonDownloadActivity;
import com.milanor.vidsitlib.utils.Utils;
import com.milanor.vidsitlib.youtube.YTD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The sample lessons: the downloaded ones (the sample-lesson download list, with their progress
 * while downloading) above the bundled ones (config arrays). A tap plays a bundled lesson or a
 * completed download; Download opens the download screen, at once when started with "lesson".
 */
public class SampleLessonsActivity extends ActionBarActivity {

    private ListView list;
    private SampleLessonsArrayAdapter adapter;
    private List<YoutubeListItemHelper> downloads;
    private String[] titles;
    private String[] durations;
    /**
     * Created on the main thread, so refresh, and load through it, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Kept as one shared instance so that removeCallbacks can cancel whichever refresh is pending.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_lessons);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.unified_heading_samplelessons));
        if (getIntent().getBooleanExtra("showadmob", false))
            Utils.loadAdBanner(this);
        // These two arrays and the videoIds array are matched by index. The length of titles
        // decides how many bundled lessons the player is offered.
        titles = getResources().getStringArray(R.array.titles);
        durations = getResources().getStringArray(R.array.durations);
        list = (ListView) findViewById(R.id.lv_samplelessons);
        list.setOnItemClickListener(lessonlistener);
        // Download ignores its view argument, so null works here.
        if (getIntent().getBooleanExtra("lesson", false))
            Download(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the once-a-second polling while the screen is hidden. onResume restarts it through
        // load.
        handler.removeCallbacks(refresh);
    }

    /** Shows the lists again, and again each second while a download is in progress. */
    private void load() {
        downloads = YTD.getList(this, true);
        adapter = new SampleLessonsArrayAdapter(this, durations, titles, downloads);
        list.setAdapter(adapter);
        // Clearing any pending refresh first keeps at most one queued, even when onResume calls
        // load while a poll is still scheduled.
        handler.removeCallbacks(refresh);
        for (YoutubeListItemHelper item : downloads) {
            // Statuses are compared as strings with the json_status_* resources. One in-progress
            // entry is enough to schedule the next poll.
            if (item.getStatus().equals(getString(R.string.json_status_in_progress))) {
                handler.postDelayed(refresh, 1000);
                break;
            }
        }
    }

    private AdapterView.OnItemClickListener lessonlistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The player takes the tapped name, the names in order and a name -> path map.
            HashMap<String, String> map = new HashMap<String, String>();
            ArrayList<String> names = new ArrayList<String>();
            String completed = getString(R.string.json_status_completed);
            // Only completed downloads are playable, with folder + "/" + file name as their path.
            // They are added before the bundled titles, so the player's order matches the
            // screen's.
            for (YoutubeListItemHelper item : downloads) {
                if (item.getStatus().equals(completed)) {
                    map.put(item.getFilename(), item.getPath() + "/" + item.getFilename());
                    names.add(item.getFilename());
                }
            }
            // Title i maps to an android.resource uri built from entry i of videoIds; a missing
            // entry gives id 0. The TypedArray is recycled right after the loop.
            TypedArray videos = getResources().obtainTypedArray(R.array.videoIds);
            for (int i = 0; i < titles.length; i++) {
                map.put(titles[i], "android.resource://" + getPackageName() + "/"
                        + videos.getResourceId(i, 0));
                names.add(titles[i]);
            }
            videos.recycle();
            // For a download row, position indexes downloads directly. For a bundled row, the
            // adapter converts position to its index in titles.
            String name = adapter.isYoutubeList(position)
                    ? downloads.get(position).getFilename()
                    : titles[adapter.getBundledPosition(position)];
            // A download that is not completed is missing from the map, so tapping it does
            // nothing.
            if (!map.containsKey(name))
                return;
            Intent intent = new Intent(SampleLessonsActivity.this, VideoPlayerActivity.class);
            // 2 marks the sample lessons list; CustomPlayListActivity passes 0.
            intent.putExtra("playlistattr", 2);
            intent.putExtra("filetoplay", name);
            // Bundled lessons get an empty date.
            intent.putExtra("filetoplaydate", adapter.isYoutubeList(position)
                    ? adapter.getDate(position) : "");
            intent.putExtra("playlistname", getString(R.string.unified_heading_samplelessons));
            intent.putExtra("hashmap", map);
            intent.putStringArrayListExtra("listofnames", names);
            startActivity(intent);
        }
    };

    /**
     * Takes a View as a click handler does. The view is never read, so onCreate can pass null.
     */
    public void Download(View v) {
        startActivity(new Intent(this, SampleLessonDownloadActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
