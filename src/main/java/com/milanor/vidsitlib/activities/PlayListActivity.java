/*
 * Shows the videos of one named playlist in a grid through VideoAdapterGrid and edits that
 * playlist's rows in the SQLite "Videos" table. The name arrives in the "playlistname" extra.
 * onCreate builds the adapter and keeps its video list, which Delete indexes in step with the
 * adapter's checkbox states. The delete item is enabled only while a box is ticked. Delete first
 * saves reordered positions through changeLocations, then removes the ticked videos from this
 * playlist and restarts CustomPlayListActivity. AddVideos offers the top-level folders of external
 * storage to pick new videos from.
 */
package com.milanor.vidsitlib.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.adapters.VideoAdapterGrid;
import com.milanor.vidsitlib.helpers.MySQLiteOpenHelper;
import com.milanor.vidsitlib.helpers.VideoDetailsHelper;
import com.milanor.vidsitlib.youtube.YoutubeVideoViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class PlayListActivity extends ActionBarActivity {
    VideoAdapterGrid adapter;
    ArrayList<VideoDetailsHelper> myvidlist;
    private String playlistname;
    GridView videolist;
    /**
     * Collects the display names of ticked videos for Delete to remove.
     */
    private ArrayList<String>listtodelete;
    String caller="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dummy_playlist_new_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.unified_heading_playlists));

        // If the "playlistname" extra is missing, toString throws, the stack trace is printed,
        // playlistname stays null and the default heading remains.
        try {
            playlistname = getIntent().getStringExtra("playlistname").toString();
            caller=getIntent().getStringExtra("caller");
            getSupportActionBar().setTitle(playlistname);
        } catch (Exception e) {
            e.printStackTrace();
        }

        listtodelete=new ArrayList<String>();
        adapter = new VideoAdapterGrid(this, playlistname, true);
        videolist = (GridView) findViewById(R.id.mylist);
        videolist.setAdapter(adapter);
        // Delete reads entry i of this list with checkbox state i, so both must come from the same
        // adapter.
        myvidlist=adapter.getVideoList();
    }

    boolean mShowDelete=false;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.dummy_play_list, menu);
        try {
            mShowDelete=false;
            // Any ticked box enables delete; if the adapter throws, delete stays disabled.
            boolean[] checkboxStates = adapter.getCheckBoxStates();
            if (checkboxStates.length > 0) {
                for (int i = 0; i < checkboxStates.length; i++) {
                    if (checkboxStates[i] == true) {
                        mShowDelete = true;
                        continue;
                    } else {
                        continue;
                    }
                }
            }
        }catch (Exception e){
            mShowDelete=false;
        }
        // The icon switches between white and grey to match the enabled state.
        if (mShowDelete) {
            menu.findItem(R.id.dummy_play_delete).setEnabled(true);
            menu.findItem(R.id.dummy_play_delete).setIcon(R.drawable.ic_delete_white_24dp);
        } else {
            menu.findItem(R.id.dummy_play_delete).setEnabled(false);
            menu.findItem(R.id.dummy_play_delete).setIcon(R.drawable.ic_delete_grey600_24dp);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId=item.getItemId();
        if(itemId==R.id.dummy_play_add) {
            AddVideos(item.getActionView());
        }
        else if(itemId==R.id.dummy_play_delete) {
            Delete(null);
        }
        else if(itemId==android.R.id.home) {
            Done(null);
        }
        else{
            return true;
        }
        return true;
    }

    /**
     * Fills a popup with the entries in the external storage root, sorted by name ignoring case,
     * so "music" comes before "Pictures".
     */
    public void AddVideos(View v){
        PopupMenu menu=new PopupMenu(this,findViewById(R.id.toolbar));
        String root_sd = Environment.getExternalStorageDirectory().toString();
        File file = new File( root_sd );
        File list[] = file.listFiles();
        if(list!=null && list.length>1) {
            Arrays.sort(list, new Comparator<File>() {
                public int compare(File object1, File object2) {
                    return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
                }
            });
        }
        if (list != null) {
            for( int i=0; i< list.length; i++)
            {
                menu.getMenu().add(list[i].getName());
            }
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String selection = item.getTitle().toString();
                // The title "Youtube Videos" opens the YouTube list. Any other title is passed as
                // the "selection" folder to AddItemsToPlayListActivity, together with this
                // playlist's name.
                if(selection.equals("Youtube Videos")){
                    startActivity(new Intent(PlayListActivity.this, YoutubeVideoViewActivity.class));
                    finish();
                }
                else{
                    Intent i = new Intent(PlayListActivity.this, AddItemsToPlayListActivity.class);
                    i.putExtra("playlistname",playlistname);
                    i.putExtra("selection",selection);
                    finish();
                    startActivity(i);
                }
                return true;
            }
        });
        menu.show();
    }

    public void Done(View v){
        finish();
    }

    /**
     * changeLocations runs first, so position changes reach the database before any rows are
     * deleted.
     */
    public void Delete(View v){
        changeLocations();
        boolean[] checkedBoxes = adapter.getCheckBoxStates();
        if (checkedBoxes.length > 0) {
            // Walks the video list by index and checks the checkbox state at the same index.
            for (int i = 0; i < myvidlist.size(); i++) {
                if (checkedBoxes[i] == true) {
                    String filename = myvidlist.get(i).displayname;
                    listtodelete.add(filename);
                }
            }
            SQLiteDatabase db = new MySQLiteOpenHelper(this).getWritableDatabase();
            for (int i = 0; i < listtodelete.size(); i++) {
                String del = listtodelete.get(i);
                // Matches on video name and this playlist, so the video stays in other playlists.
                String where = "videoname=? AND playlistname=?";
                String[] whereArgs = {del, playlistname};
                db.delete("Videos", where, whereArgs);
            }
            db.close();
            // Restarts the playlist screen with the same name so the remaining videos are shown.
            Intent intent = new Intent(this, CustomPlayListActivity.class);
            intent.putExtra("playlistname", playlistname);
            finish();
            startActivity(intent);
        }
        else{
            finish();
        }
    }

    /**
     * Writes back each entry that the adapter reports as changed. The row is matched on video name
     * and playlist, its path, date, duration and position are set, and its status is set to 0. One
     * ContentValues is reused and cleared after each row.
     */
    public void changeLocations(){
        ArrayList<VideoDetailsHelper> update=adapter.getListToUpdate();
        if(update!=null && update.size()>0) {
            SQLiteDatabase db = new MySQLiteOpenHelper(this).getWritableDatabase();
            String table = "Videos";
            ContentValues values=new ContentValues();
            String whereClause = "videoname=? AND playlistname=? ";

            for(int i=0;i<update.size();i++){
                // Works on a copy made with the copy constructor, so the values come from that
                // copy rather than from the list entry itself.
                VideoDetailsHelper obj=new VideoDetailsHelper(update.get(i));
                String[] whereArgs={obj.displayname,obj.playlistname};
                values.put("videoname",obj.displayname);
                values.put("path", obj.videopath);
                values.put("date",obj.dateadded);
                values.put("duration",obj.duration);
                values.put("position", obj.position);
                values.put("status",0);
                db.update(table,values,whereClause,whereArgs);
                values.clear();
            }
            db.close();
        }
    }
}
