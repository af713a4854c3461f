/*
 * Shows the YouTube download list and keeps it live. On each resume, showList reloads the list
 * file, drops completed entries whose video is gone, builds a fresh adapter and reapplies the
 * search. The refresher reloads the file every second while any row is in progress. It copies
 * status fields onto the shown items, or rebuilds the list when the entries changed. Pausing the
 * activity cancels the refresher. Tapping a completed row fills the adapter's static map and opens
 * the player.
 */
package com.milanor.vidsitlib.youtube;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.activities.MyLessonsPlayListGridActivity;
import com.milanor.vidsitlib.adapters.YoutubePlayListAdapter;
import com.milanor.vidsitlib.helpers.YoutubeListItemHelper;
import com.milanor.vidsitlib.player.VideoPlayerActivity;
import com.milanor.vidsitlib.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The YouTube downloads dashboard: the YouTube download list with status and progress, a search
 * field that narrows it by name prefix, a tap on a completed download plays it, and edit opens the
 * YouTube caches in MyLessonsPlayListGridActivity.
 */
public class YoutubePlaylistActivity extends ActionBarActivity {

    /** Read by the list adapters to size the thumbnails. */
    public static boolean isLandscape = false;

    ListView list;
    EditText search;
    YoutubePlayListAdapter adapter;
    List<YoutubeListItemHelper> items;
    /**
     * Created on the main thread, so the refresher runs on the UI thread and can touch the adapter
     * directly.
     */
    private final Handler handler = new Handler();

    // While a download is in progress the rows are refreshed from the list file each second.
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            // Compares ytIds position by position. The refresher patches items in place only when
            // the same entries appear in the same order.
            List<YoutubeListItemHelper> fresh = YTD.getList(YoutubePlaylistActivity.this, false);
            boolean same = fresh.size() == items.size();
            for (int i = 0; same && i < fresh.size(); i++) {
                same = fresh.get(i).getYtId().equals(items.get(i).getYtId());
            }
            // A new import at the top or a removed entry shifts the rows, so the list is rebuilt.
            // showList also restarts the refresh chain.
            if (!same) {
                showList();
                return;
            }
            for (int i = 0; i < fresh.size(); i++) {
                items.get(i).setStatus(fresh.get(i).getStatus());
                items.get(i).setSize(fresh.get(i).getSize());
                items.get(i).setSpeed(fresh.get(i).getSpeed());
                items.get(i).setProgress(fresh.get(i).getProgress());
            }
            adapter.notifyDataSetChanged();
            // Reschedules only while some row is still in progress, so the chain ends by itself
            // when the last download stops.
            scheduleRefresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_playlist);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.unified_heading_youtube));
        // Set before onResume builds the adapter, which reads this static flag.
        isLandscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // The ad banner is shown only when the starting intent asks for it; otherwise its bar is
        // removed from the layout.
        if (getIntent().getBooleanExtra("showadmob", false)) {
            Utils.loadAdBanner(this);
        } else {
            findViewById(R.id.adBar).setVisibility(View.GONE);
        }
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(itemListener);
        search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter's filter narrows the rows it shows, so a shorter text starts again
                // from all rows.
                adapter.resetData();
                adapter.notifyDataSetChanged();
                adapter.getFilter().filter(s.toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so changes made in the edit screen or by running downloads are
        // shown on return.
        showList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The refresher must not keep reading the file while the screen is hidden.
        handler.removeCallbacks(refresher);
    }

    /**
     * Builds the rows from the YouTube download list. A completed download whose file is gone
     * (deleted from the edit grid) leaves the list with its thumbnail.
     */
    void showList() {
        // Cancelling first keeps two refresh chains from running at once when showList is called
        // from the refresher.
        handler.removeCallbacks(refresher);
        items = YTD.getList(this, false);
        // Walks backwards, so removing index i never shifts an index not yet visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            YoutubeListItemHelper item = items.get(i);
            // Only completed entries are checked; in-progress or failed entries stay even without
            // a file.
            if (item.getStatus().equals(getString(R.string.json_status_completed))
                    && !new File(item.getPath(), item.getFilename()).exists()) {
                YTD.removeListItem(this, false, item.getYtId());
                new File(getDir(YTD.getThumbsFolder(false), MODE_PRIVATE), item.getYtId() + ".png").delete();
                items.remove(i);
            }
        }
        adapter = new YoutubePlayListAdapter(items, this);
        list.setAdapter(adapter);
        // The new adapter starts unfiltered, so any text already in the search field is applied
        // again.
        if (search.getText().length() > 0) {
            adapter.getFilter().filter(search.getText().toString());
        }
        scheduleRefresh();
    }

    /**
     * Posts at most one refresh, and only when some row's status equals the in-progress string.
     */
    private void scheduleRefresh() {
        for (YoutubeListItemHelper item : items) {
            if (item.getStatus().equals(getString(R.string.json_status_in_progress))) {
                handler.postDelayed(refresher, 1000);
                return;
            }
        }
    }

    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The position is in the adapter's rows as currently filtered.
            YoutubeListItemHelper item = adapter.getItem(position);
            String completed = getString(R.string.json_status_completed);
            // Taps on rows that are in progress or failed do nothing.
            if (!item.getStatus().equals(completed)) {
                return;
            }
            // The player looks each name up in the map, so every completed row shown goes in it.
            ArrayList<String> names = new ArrayList<String>();
            // Collects names in the order shown, limited to completed rows. The static map maps
            // each filename to path/filename.
            for (int i = 0; i < adapter.getCount(); i++) {
                YoutubeListItemHelper row = adapter.getItem(i);
                if (row.getStatus().equals(completed)) {
                    names.add(row.getFilename());
                    YoutubePlayListAdapter.map.put(row.getFilename(),
                            row.getPath() + "/" + row.getFilename());
                }
            }
            Intent intent = new Intent(YoutubePlaylistActivity.this, VideoPlayerActivity.class);
            intent.putExtra("filetoplay", item.getFilename());
            intent.putExtra("filetoplaydate", adapter.getDate(position));
            intent.putExtra("playlistname", getString(R.string.unified_heading_youtube));
            intent.putExtra("hashmap", YoutubePlayListAdapter.map);
            intent.putStringArrayListExtra("listofnames", names);
            startActivity(intent);
        }
    };

    /**
     * Takes a View so a layout's android:onClick can bind it; the menu calls it with null.
     */
    public void EditPlayList(View v) {
        Intent i = new Intent(this, MyLessonsPlayListGridActivity.class);
        i.putExtra("playlistname", getString(R.string.unified_heading_youtube));
        i.putExtra("caller", "DashboardActivity");
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_playlist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.youtube_edit)
            EditPlayList(null);
        else if (id == android.R.id.home)
            finish();
        // Returns true for every item, handled or not.
        return true;
    }
}
