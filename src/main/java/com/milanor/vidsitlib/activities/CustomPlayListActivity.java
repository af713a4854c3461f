/*
 * Shows the videos of one named playlist in a grid and hands a tapped video, together with the
 * whole list, to VideoPlayerActivity. onCreate reads the playlist name from the launching intent,
 * and that same name goes to the player, the editor and the share screen. onResume, not onCreate,
 * builds the adapter. The tap listener reads whichever adapter was set last, so the player gets
 * the list the grid currently shows.
 */
package com.milanor.vidsitlib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.adapters.VideoAdapterGrid;
import com.milanor.vidsitlib.helpers.VideoDetailsHelper;
import com.milanor.vidsitlib.obsoleted.CustomPlayListShareVideoActivity;
import com.milanor.vidsitlib.player.VideoPlayerActivity;
import com.milanor.vidsitlib.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One playlist's videos in a grid (extra "playlistname"); a tap plays the video within this
 * playlist, the menu opens the playlist editor or the share screen. Extra "showadmob" asks for
 * the ad banner.
 */
public class CustomPlayListActivity extends ActionBarActivity {

    /**
     * Null until the first onResume sets it; the tap listener needs it set.
     */
    VideoAdapterGrid adapter;
    GridView videolist;
    private String playlistname;

    private AdapterView.OnItemClickListener videogridlistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The player needs every name in grid order and a display-name to path map. Two videos
            // with the same display name share one map entry, with the later path winning, while
            // both names stay in the list.
            ArrayList<VideoDetailsHelper> videos = adapter.getVideoList();
            ArrayList<String> names = new ArrayList<String>();
            HashMap<String, String> map = new HashMap<String, String>();
            for (VideoDetailsHelper video : videos) {
                names.add(video.displayname);
                map.put(video.displayname, video.videopath);
            }
            // position indexes the same list the adapter shows, so it picks the tapped video.
            VideoDetailsHelper vid = videos.get(position);
            Intent intent = new Intent(CustomPlayListActivity.this, VideoPlayerActivity.class);
            // 0 marks a user playlist; SampleLessonsActivity passes 2 for its lessons.
            intent.putExtra("playlistattr", 0);
            intent.putExtra("filetoplay", vid.displayname);
            intent.putExtra("filetoplaydate", vid.dateadded);
            intent.putExtra("playlistname", playlistname);
            intent.putExtra("hashmap", map);
            intent.putStringArrayListExtra("listofnames", names);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_play_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Read once here and passed unchanged to every screen started from this one.
        playlistname = getIntent().getStringExtra("playlistname");
        getSupportActionBar().setTitle(playlistname);
        // The banner loads only when the launcher sets showadmob to true.
        if (getIntent().getBooleanExtra("showadmob", false))
            Utils.loadAdBanner(this);
        videolist = (GridView) findViewById(R.id.gridtoadd);
        videolist.setOnItemClickListener(videogridlistener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded here so videos added or deleted in the editor show on return.
        adapter = new VideoAdapterGrid(this, playlistname, false);
        videolist.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_play_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both the editor and the share screen receive the playlist name, so they work on this
        // same playlist.
        if (id == R.id.edit) {
            Intent i = new Intent(this, PlayListActivity.class);
            i.putExtra("playlistname", playlistname);
            startActivity(i);
        } else if (id == R.id.share) {
            Intent i = new Intent(this, CustomPlayListShareVideoActivity.class);
            i.putExtra("playlistname", playlistname);
            startActivity(i);
        } else if (id == android.R.id.home) {
            // The Up arrow just finishes this screen and returns to the one below it.
            finish();
        }
        // Every item reports true, so the menu event is consumed here whether or not it matched.
        return true;
    }
}
