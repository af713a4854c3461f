/*
 * Shows the videos of one playlist in a single-choice grid; tapping a video sends it to another
 * app through a share intent. onCreate reads the playlist name from the launching intent and
 * builds a VideoAdapterGrid for it. The click listener then reads the adapter's video list at the
 * tapped position to find the file path.
 */
package com.milanor.vidsitlib.obsoleted;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.adapters.VideoAdapterGrid;
import com.milanor.vidsitlib.helpers.VideoDetailsHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomPlayListShareVideoActivity extends ActionBarActivity {

    VideoAdapterGrid adapter;
    ArrayList<String> listofnames;
    HashMap<String, String> listofvideos;
    GridView videolist;
    private String playlistname;

    /**
     * Finds the tapped video by using the click position as an index into the adapter's list. This
     * assumes the grid and that list are in the same order.
     */
    private AdapterView.OnItemClickListener videogridlistener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            System.gc();

            ArrayList<VideoDetailsHelper> mylist = adapter.getVideoList();
            VideoDetailsHelper vid = mylist.get(position);

            // Copies every video's display name and path into the activity's name list and
            // name-to-path map.
            for (int i = 0; i < mylist.size(); i++) {
                VideoDetailsHelper video = mylist.get(i);
                listofnames.add(video.displayname);
                listofvideos.put(video.displayname, video.videopath);
            }
            String path = vid.videopath;
            try {
                Uri uri = Uri.parse("file://" + path);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_STREAM, uri);
                i.setType("video/*");
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_list);

        /*
         * Manage the ActionBar
         */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.unified_heading_sharevideo));

        // If the "playlistname" extra is missing, calling toString on null throws. The exception
        // is caught, and playlistname stays null when it is passed to the adapter.
        try {
            playlistname = getIntent().getStringExtra("playlistname").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        listofnames = new ArrayList<String>();
        listofvideos = new HashMap<String, String>();

        adapter = new VideoAdapterGrid(this, playlistname, false);

        videolist = (GridView) findViewById(R.id.gridtoadd);
        videolist.setAdapter(adapter);
        // Single-choice mode lets the grid mark one video at a time.
        videolist.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        videolist.setOnItemClickListener(videogridlistener);

    }
}
