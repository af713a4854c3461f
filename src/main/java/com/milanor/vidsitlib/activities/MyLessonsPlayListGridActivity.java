/*
 * Shows the videos of one folder in a selectable grid and deletes the ticked ones from MediaStore.
 * The caller extra sets the folder and title: VidSitRecordings picks the recordings folder,
 * DashboardActivity the cached YouTube folder, and any other value the lessons folder.
 * VideoAdapterGrid is built with that folder and the playlist name and supplies the video list and
 * checkbox states. Delete walks both by index, deletes each ticked path, then reopens a list
 * screen chosen by the same caller. changeLocations writes adapter-reported entries back into the
 * local Videos table.
 */
package com.milanor.vidsitlib.activities;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.adapters.VideoAdapterGrid;
import com.milanor.vidsitlib.helpers.MySQLiteOpenHelper;
import com.milanor.vidsitlib.helpers.VideoDetailsHelper;
import com.milanor.vidsitlib.youtube.YoutubePlaylistActivity;

import java.util.ArrayList;

public class MyLessonsPlayListGridActivity extends ActionBarActivity {

    GridView videolist;
    String caller_activity_name = "";
    /**
     * Stays empty if reading the extras throws, and is what the adapter is given as the folder to
     * list.
     */
    String myselection = "";
    VideoAdapterGrid adapter;
    /**
     * Taken from the adapter once in onCreate; Delete indexes it in step with the adapter's
     * checkbox states.
     */
    ArrayList<VideoDetailsHelper> myvidlist;
    private String playlistname;
    private ArrayList<String> listtodelete;
    ProgressDialog progress;
    /**
     * Recomputed from the checkbox states each time the menu is built.
     */
    boolean mShowDelete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings_lessons_playlist_grid);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.unified_heading_playlists));
        // A missing caller extra makes equals throw; that is caught and logged, leaving the
        // playlists title and an empty myselection.
        try {
            playlistname = getIntent().getStringExtra("playlistname");
            caller_activity_name = getIntent().getStringExtra("caller");
            if(caller_activity_name.equals("VidSitRecordings")){
                getSupportActionBar().setTitle(getString(R.string.unified_heading_myrecordings));
                myselection = Environment
                        .getExternalStorageDirectory().toString()
                        + "/"
                        + getString(R.string.filepath_myrecordings);
            }
            else if(caller_activity_name.equals("DashboardActivity")){
                getSupportActionBar().setTitle(getString(R.string.unified_heading_youtube));
                myselection = Environment
                        .getExternalStorageDirectory().toString()
                        + "/"
                        + getString(R.string.filepath_youtubecaches);
            }
            else{
                getSupportActionBar().setTitle(getString(R.string.unified_heading_mylessons));
                myselection = Environment
                        .getExternalStorageDirectory().toString()
                        + "/"
                        + getString(R.string.filepath_mylessons);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        listtodelete = new ArrayList<String>();
        adapter = new VideoAdapterGrid(MyLessonsPlayListGridActivity.this,playlistname,true,myselection);
        videolist = (GridView) findViewById(R.id.mylist);
        videolist.setAdapter(adapter);
        myvidlist=adapter.getVideoList();
        videolist.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
    }

    public void Done(View v){
        finish();
    }

    public void Delete(View v){
        // Checkbox index i is taken to match myvidlist index i, and the ticked videos' paths are
        // gathered into listtodelete.
        boolean[] checkedBoxes = adapter.getCheckBoxStates();
        if(checkedBoxes.length > 0){
            for(int i =0;i < myvidlist.size();i++){
                if (checkedBoxes[i]){
                    listtodelete.add(myvidlist.get(i).videopath);
                }
            }
            // The dialog is shown and dismissed on this same thread, before and after all the
            // deletes.
            progress = ProgressDialog.show(this,"Deleting...","deleting selected videos",true);
            // Each ticked video is looked up by its file path, so only that file's row is deleted.
            for (int i = 0; i < listtodelete.size(); i++){
                String[] retCol = { MediaStore.Video.Media._ID };
                Cursor cur = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        retCol, MediaStore.Video.Media.DATA+" = ?", new String[]{listtodelete.get(i)}, null);
                try{
                    cur.moveToFirst();
                    int id = cur.getInt(cur
                            .getColumnIndex(MediaStore.Video.Media._ID));
                    Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    getContentResolver().delete(uri, null, null);
                }catch(Exception e){
                    Log.d("Exception",String.valueOf(e));
                }finally{
                    cur.close();
                }
            }
            progress.dismiss();
            Intent intent;
            // VidSitLessonsActivity returns to the lessons list, DashboardActivity to the YouTube
            // playlist with caller DummyPlayListActivity, and any other caller to the recordings
            // list; each gets the same playlist name.
            if("VidSitLessonsActivity".equals(caller_activity_name)){
                intent = new Intent(MyLessonsPlayListGridActivity.this,MyLessonsActivity.class);
            }
            else if("DashboardActivity".equals(caller_activity_name)){
                intent = new Intent(MyLessonsPlayListGridActivity.this,YoutubePlaylistActivity.class);
                intent.putExtra("caller", "DummyPlayListActivity");
            }
            else{
                intent = new Intent(MyLessonsPlayListGridActivity.this,MyRecordingsActivity.class);
            }
            intent.putExtra("playlistname", playlistname);
            finish();
            startActivity(intent);
        }
        else{
            // With no checkbox states at all, nothing is deleted and the screen just closes.
            Toast.makeText(this, "No item selected!!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void changeLocations(){
        // Nothing opens the database when the adapter reports a null or empty list.
        ArrayList<VideoDetailsHelper> update = adapter.getListToUpdate();
        if(update!=null && update.size() > 0){
            SQLiteDatabase db = new MySQLiteOpenHelper(this).getWritableDatabase();
            String table = "Videos";
            // One ContentValues is reused and cleared after each update so no column carries over
            // to the next row.
            ContentValues values = new ContentValues();
            String whereClause = "videoname=?" + " AND " + "playlistname=?" + " ";
            for (int i = 0; i < update.size(); i++) {
                VideoDetailsHelper obj = new VideoDetailsHelper(update.get(i));
                // Matches the Videos row by video name and playlist name, then overwrites its
                // path, date, duration and position and resets status to 0.
                String[] whereArgs = new String[]{obj.displayname,obj.playlistname};
                values.put("videoname", obj.displayname);
                values.put("path", obj.videopath);
                values.put("date",obj.dateadded);
                values.put("duration", obj.duration);
                values.put("position", obj.position);
                values.put("status", 0);
                db.update(table, values, whereClause, whereArgs);
                values.clear();
            }
            db.close();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_play_lists, menu);

        // The delete item is enabled with the white icon only when at least one checkbox is
        // ticked; any exception from the adapter leaves it disabled with the grey icon.
        try {
            mShowDelete = false;
            boolean[] checkboxStates = adapter.getCheckBoxStates();
            if (checkboxStates.length > 0) {
                for (int i = 0; i < checkboxStates.length; i++) {
                    if (checkboxStates[i]) {
                        mShowDelete = true;
                    }
                }
            }
        } catch (Exception e) {
            mShowDelete = false;
        }
        if (mShowDelete) {
            menu.findItem(R.id.del).setEnabled(true);
            menu.findItem(R.id.del).setIcon(R.drawable.ic_delete_white_24dp);
        } else {
            menu.findItem(R.id.del).setEnabled(false);
            menu.findItem(R.id.del).setIcon(R.drawable.ic_delete_grey600_24dp);
        }
        return true;
    }


    /**
     * Routes the delete item to Delete and Up to Done, passing null because neither reads the
     * view.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.del)
            Delete(null);
        else if (id == android.R.id.home)
            Done(null);
        return true;
    }
}
