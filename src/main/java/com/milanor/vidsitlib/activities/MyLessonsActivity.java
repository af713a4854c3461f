/*
 * Lists the lesson videos that MediaStore has indexed under the lessons folder on external
 * storage, shows them in a grid, and opens the player, the edit grid, sharing or a delete-all from
 * the action bar. onCreate runs one MediaStore query and keeps its cursor in a field. The grid
 * adapter reads rows from that same cursor by position, while the title list and title-to-path map
 * built from it go to the player when a cell is tapped. The query result also sets three flags
 * that onCreateOptionsMenu reads to enable or disable the menu items, so the flags are set before
 * the menu is rebuilt.
 */
package com.milanor.vidsitlib.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.helpers.VideoDetailsHelper;
import com.milanor.vidsitlib.player.VideoControllerView;
import com.milanor.vidsitlib.player.VideoPlayerActivity;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class MyLessonsActivity extends ActionBarActivity {

    GridView videolist;
    List<VideoDetailsHelper> listofvideos;
    /**
     * Keeps every display name in query order, duplicates included.
     */
    ArrayList<String> names;
    /**
     * Keyed by display name, so two lessons with the same name keep only the later path while
     * names still holds both.
     */
    HashMap<String, String> map;
    private Cursor videocursor;
    private int video_column_index;
    /**
     * Row count of the lessons query; the adapter reports it as its size, so the grid shows
     * exactly the queried rows.
     */
    int count;
    String playlistname;
    String selection;
    String[] thumbColumns = new String[] { MediaStore.Video.Thumbnails.DATA,
            MediaStore.Video.Thumbnails.VIDEO_ID };
    /**
     * Set in init_phone_video_grid and read by onCreateOptionsMenu; all three are false together
     * when the lessons query returns no rows.
     */
    private boolean share;
    private boolean edit;
    private boolean clear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_vidsit_lessons);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.unified_heading_mylessons));
        // A missing showadmob extra counts as false, so no banner request is made unless the
        // starting intent asks for one.
        boolean loadAd = getIntent().getBooleanExtra("showadmob",false);
        if(loadAd)
            loadAdBanner();
        playlistname = "My Recordings";
        // The containers are created before the query because init_phone_video_grid appends to
        // them.
        listofvideos = new ArrayList<VideoDetailsHelper>();
        names = new ArrayList<String>();
        map = new HashMap<String, String>();
        init_phone_video_grid();
    }

    private void init_phone_video_grid() {
        System.gc();
        String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION,MediaStore.Video.Media.DATE_ADDED };
        String myselection = Environment.getExternalStorageDirectory().toString()+"/"+ getString(R.string.filepath_mylessons);
        String selectionstr = MediaStore.Video.Media.DATA + " like?";
        // The surrounding % signs let the folder appear anywhere in the stored path, as long as a
        // slash follows it.
        String[] selectionArgs = new String[]{"%"+myselection+"/%"};
        // The lessons folder is matched up to its closing slash, so a folder whose name only
        // begins with it is not listed.
        videocursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                proj, selectionstr, selectionArgs, null);
        // The count is read before the loop moves the cursor, and the adapter later relies on it
        // instead of the cursor's position.
        count = videocursor.getCount();
        // The player gets the title list and title-to-path map of all the lessons, in grid order.
        while (videocursor.moveToNext()) {
            String name = videocursor.getString(videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
            names.add(name);
            map.put(name, videocursor.getString(videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
        }
        // All three menu flags start enabled and are switched off together only when the query is
        // empty, which also reveals the empty-state text.
        share = true;
        edit = true;
        clear = true;
        if(count == 0){
            TextView tv = (TextView) findViewById(R.id.empty);
            tv.setVisibility(View.VISIBLE);
            share = false;
            edit = false;
            clear = false;
        }
        // Rebuilds the options menu so onCreateOptionsMenu sees the flags just set.
        invalidateOptionsMenu();
        videolist = (GridView) findViewById(R.id.gridtoadd);
        // The adapter reads the same videocursor that the loop above left past its last row;
        // getView moves it to each row itself, so the loop's final position does not matter.
        videolist.setAdapter(new VideoAdapter(getApplicationContext()));
        videolist.setOnItemClickListener(videogridlistener);
    }

    /**
     * Holds the four views of one grid cell; getView fills a fresh one per call and does not
     * attach it to the row.
     */
    static class ViewHolder {
        TextView txtTitle;
        TextView txtDuration;
        TextView txtDate;
        ImageView thumbImage;
    }

    /**
     * Maps grid position n to row n of videocursor; getItem and getItemId both return the position
     * itself.
     */
    public class VideoAdapter extends BaseAdapter {
        private Context vContext;

        public VideoAdapter(Context c) {
            vContext = c;
        }

        public int getCount() {
            return count;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new cell on every call without reusing convertView, then reads name, duration
         * and date added from the cursor row at this position. Duration is in milliseconds and a
         * null duration shows as zero time; date added is in seconds and goes through
         * stringForDate.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            System.gc();
            LayoutInflater inflater=LayoutInflater.from(vContext);
            View row=inflater.inflate(R.layout.recording_item_grid, parent, false);
            ViewHolder holder=new ViewHolder();
            holder.txtTitle=(TextView)row.findViewById(R.id.txtTitle);
            holder.txtDuration = (TextView)row.findViewById(R.id.txtDuration);
            holder.txtDate = (TextView)row.findViewById(R.id.txtDate);
            holder.thumbImage = (ImageView)row.findViewById(R.id.imgIcon);

            videocursor.moveToPosition(position);
            video_column_index = videocursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            String name = videocursor.getString(video_column_index);
            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            String duration = videocursor.getString(video_column_index);
            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
            String date = videocursor.getString(video_column_index);
            long milisec = duration == null ? 0 : Long.parseLong(duration);
            duration = VideoControllerView.stringForTime(milisec);
            date = stringForDate(Long.parseLong(date));
            holder.txtTitle.setText(name);
            holder.txtDate.setText(date);
            holder.txtDuration.setText(duration);
            // The thumbnail is the one of this row's own video id.
            long videoId = videocursor.getLong(videocursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            ContentResolver crThumb = getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes the micro thumbnail without downscaling.
            options.inSampleSize = 1;
            Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb,
                    videoId, MediaStore.Video.Thumbnails.MICRO_KIND, options);
            holder.thumbImage.setImageBitmap(curThumb);
            return row;
        }
    }

    /**
     * The tapped title is read from the cell's text view, so it is the same string the player can
     * look up in map.
     */
    private AdapterView.OnItemClickListener videogridlistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            System.gc();
            TextView tv = (TextView)v.findViewById(R.id.txtTitle);
            String filename = tv.getText().toString();
            TextView tv2 = (TextView)v.findViewById(R.id.txtDate);
            String date = tv2.getText().toString();
            playlistname = "My Recordings";
            Intent intent = new Intent(MyLessonsActivity.this,
                    VideoPlayerActivity.class);
            // The player receives the tapped title and date as shown on screen, along with the
            // title list and the title-to-path map of all the lessons.
            intent.putExtra("playlistattr", 2);
            intent.putExtra("filetoplay",filename);
            intent.putExtra("filetoplaydate",date);
            intent.putExtra("playlistname",playlistname);
            intent.putExtra("hashmap", map);
            intent.putStringArrayListExtra("listofnames", names);
            startActivity(intent);
        }
    };

    /**
     * The caller value VidSitLessonsActivity makes the edit grid fall through to the lessons
     * folder and reopen this screen after deleting.
     */
    public void EditPlayList(View v){
        playlistname = "My Recordings";
        Intent i = new Intent(this,MyLessonsPlayListGridActivity.class);
        i.putExtra("playlistname",playlistname);
        i.putExtra("caller","VidSitLessonsActivity");
        startActivity(i);
    }
    /**
     * After confirmation, deletes through the content resolver each MediaStore video row whose
     * path matches the same pattern as the listing query, one row at a time by id, then returns to
     * MainActivity.
     */
    public void Clear(View v){
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.warning);
        adb.setMessage("Do you want to delete all videos from this My Lessons?");
        adb.setPositiveButton("Delete",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String myselection = Environment.getExternalStorageDirectory().toString()+"/"+ getString(R.string.filepath_mylessons);
                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] columns = new String[]{MediaStore.Video.Media._ID};
                String selection = MediaStore.Video.Media.DATA + " like?";
                String[] selectionArgs = new String[]{"%"+myselection+"/%"};
                Cursor cur = getContentResolver().query(uri, columns, selection,
                        selectionArgs, null);
                // The first row is deleted before the loop and moveToNext continues from it, so
                // each matched row is deleted once.
                cur.moveToFirst();
                int id = cur.getInt(cur
                        .getColumnIndex(MediaStore.Video.Media._ID));
                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                getContentResolver().delete(uri, null, null);
                while(cur.moveToNext()){
                    id = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID));
                    uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    getContentResolver().delete(uri, null, null);
                }
                cur.close();
                // Finishing before starting MainActivity keeps this list, whose rows were just
                // deleted, off the back stack.
                finish();
                startActivity(new Intent(MyLessonsActivity.this, MainActivity.class));
            }
        });
        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adb.create();
        adb.show();
    }

    /**
     * Converts seconds to milliseconds, formats in the device's default time zone and keeps only
     * the text before the comma. For example, 86400 seconds gives 86400000 ms, which in UTC
     * formats as 02 Jan 1970,12:00:00 UTC and is cut to 02 Jan 1970.
     */
    private String stringForDate(long totalSeconds) {
        long millis = totalSeconds*1000;
        Date date = new Date(millis);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy,hh:mm:ss zzz");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date).split(",")[0];
    }

    public void Share(View v){
        Intent i = new Intent(this, ShareLessonActivity.class);
        startActivity(i);
    }

    /**
     * Each of the three items follows its flag, so an empty lessons folder leaves share, edit and
     * clear disabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.play_list, menu);
        if(!share) {
            menu.findItem(R.id.playlist_share).setEnabled(false);
        }
        else {
            menu.findItem(R.id.playlist_share).setEnabled(true);
        }
        if(!edit) {
            menu.findItem(R.id.playlist_button1).setEnabled(false);
        }
        else {
            menu.findItem(R.id.playlist_button1).setEnabled(true);
        }
        if(!clear) {
            menu.findItem(R.id.playlist_button2).setEnabled(false);
        }
        else {
            menu.findItem(R.id.playlist_button2).setEnabled(true);
        }
        return true;
    }

    /**
     * Routes the three items and the Up arrow to the same handlers the layout buttons call; null
     * is passed as the view because none of them reads it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.playlist_share)
            Share(null);
        else if(id == R.id.playlist_button1)
            EditPlayList(null);
        else if(id == R.id.playlist_button2)
            Clear(null);
        else if(id == android.R.id.home)
            Done(null);
        return true;
    }

    /**
     * Up finishes this screen and starts MainActivity rather than relying on the back stack.
     */
    public void Done(View v){
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }


    /**
     * The show_ad resource decides whether a request is made at all. When it is made, the close
     * label is hidden first, and the ad bar is shown only after a successful load and hidden on
     * failure. When no request is made, the ad bar is hidden at once.
     */
    private void loadAdBanner() {
        if (getResources().getBoolean(R.bool.show_ad)) {
            AdView adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            TextView closeAdView =(TextView) findViewById(R.id.closeAdView);
            closeAdView.setVisibility(View.GONE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    findViewById(R.id.adBar).setVisibility(View.VISIBLE);
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    findViewById(R.id.adBar).setVisibility(View.GONE);
                }
            });
            adView.loadAd(adRequest);
        } else {
            View adBar = findViewById(R.id.adBar);
            adBar.setVisibility(View.GONE);
        }
    }
}
