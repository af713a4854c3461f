/*
 * Shows the videos whose paths lie under the recordings folder on external storage, read from the
 * MediaStore video table, as a grid. onCreate sets up the toolbar and optional ad banner, then
 * init_phone_video_grid runs one query, collects the name list and name-to-path map for the
 * player, and sets the share, edit and clear flags before calling invalidateOptionsMenu so
 * onCreateOptionsMenu can read them. VideoAdapter then reads each cell back from that same cursor
 * by position. Tapping a cell opens the player, and the menu routes to Share, EditPlayList, Clear
 * and Done; Clear removes every matched MediaStore entry and returns to MainActivity.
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
import android.widget.Toast;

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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class MyRecordingsActivity extends ActionBarActivity {

    /**
     * Shared by init_phone_video_grid and VideoAdapter; getView moves it to each cell's position,
     * and managedQuery ties its lifetime to the activity.
     */
    private Cursor videocursor;
    /**
     * Scratch column index that getView overwrites for each column it reads.
     */
    private int video_column_index;
    /**
     * Row count at query time; VideoAdapter.getCount returns it, so the grid size stays fixed
     * until the query runs again.
     */
    int count;
    GridView videolist;
    String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA,
            MediaStore.Video.Thumbnails.VIDEO_ID};
    /**
     * Read by onCreateOptionsMenu to enable or disable the three menu items; all are true unless
     * the query found no videos.
     */
    private boolean share;
    private boolean edit;
    private boolean clear;
    List<VideoDetailsHelper> listofvideos;
    String selection;
    ArrayList<String> names;
    HashMap<String, String> map;
    /**
     * Passed both to the player and to the playlist editor.
     */
    String playlistname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myrecordings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.unified_heading_myrecordings));

        // The banner is loaded only when the caller sets the "showadmob" extra; without it the
        // default is false.
        if(getIntent().getBooleanExtra("showadmob", false)){
            loadAdBanner();
        }

        playlistname="My Recordings";

        listofvideos=new ArrayList<VideoDetailsHelper>();
        names = new ArrayList<String>();
        map = new HashMap<String, String>();
        init_phone_video_grid();
    }


    /**
     * Runs the recordings query once and fills every piece of state that the adapter, the click
     * listener and the menu depend on.
     */
    private void init_phone_video_grid() {
        System.gc();
        String[] proj = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_ADDED
        };
        // The match is a LIKE on the full file path up to the folder's closing slash, so files in
        // its subfolders match but not those of a folder whose name only begins with it.
        String myselection = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.filepath_myrecordings);
        String selectionstr = MediaStore.Video.Media.DATA + " like?";
        String[] selectionArgs = new String[]{"%" + myselection + "/%"};
        // A null sort order leaves row order to the provider; the grid and the names list both
        // follow it. Two recordings with the same display name appear twice in names but share one
        // map entry, and the later path wins.
        videocursor = managedQuery(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, selectionstr, selectionArgs,
                null);
        count = videocursor.getCount();
        // The player gets the name list and name-to-path map of all the recordings, in grid order.
        while (videocursor.moveToNext()) {
            String name = videocursor.getString(videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
            names.add(name);
            map.put(name, videocursor.getString(videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
        }
        share = true;
        edit = true;
        clear = true;
        // With no rows the empty-state text is shown and all three menu items are disabled.
        if (count == 0) {
            TextView tv = (TextView) findViewById(R.id.empty);
            tv.setVisibility(View.VISIBLE);
            share = false;
            edit = false;
            clear = false;
        }
        // Rebuilds the menu so onCreateOptionsMenu sees the flags just set.
        invalidateOptionsMenu();
        videolist = (GridView) findViewById(R.id.gridtoadd);
        videolist.setAdapter(new VideoAdapter(getApplicationContext()));
        videolist.setOnItemClickListener(videogridlistener);
    }

    /**
     * The player receives the tapped title and its date as shown on screen. It also receives the
     * name-to-path map and the name list of all the recordings.
     */
    private AdapterView.OnItemClickListener videogridlistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            System.gc();
            TextView tv = (TextView) v.findViewById(R.id.txtTitle);
            String filename = tv.getText().toString();
            TextView tv2 = (TextView) v.findViewById(R.id.txtDate);
            String date = tv2.getText().toString();
            // Reset on each tap, so the player always gets this fixed playlist name.
            playlistname="My Recordings";
            Intent intent = new Intent(MyRecordingsActivity.this,
                    VideoPlayerActivity.class);
            intent.putExtra("playlistattr",1);
            intent.putExtra("filetoplay", filename);
            intent.putExtra("filetoplaydate", date);
            intent.putExtra("playlistname", playlistname);
            intent.putExtra("hashmap",map);
            intent.putStringArrayListExtra("listofnames",names);
            startActivity(intent);
        }
    };

    /**
     * Has no data of its own: its count is the activity's count field, and each row comes from
     * videocursor. getItem and getItemId both return the position itself.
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

        // inflates a fresh grid item for every position and fills it from the cursor
        public View getView(int position, View convertView, ViewGroup parent) {
            System.gc();
            View view = LayoutInflater.from(vContext).inflate(R.layout.recording_item_grid, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            holder.txtDuration =(TextView) view.findViewById(R.id.txtDuration);
            holder.thumbImage = (ImageView) view.findViewById(R.id.imgIcon);
            holder.txtDate=(TextView) view.findViewById(R.id.txtDate);
            // Puts the cursor on the row with this cell's index, so cell n shows row n of the
            // query.
            videocursor.moveToPosition(position);
            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            String name = videocursor.getString(video_column_index);
            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            String duration = videocursor.getString(video_column_index);
            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
            String date = videocursor.getString(video_column_index);
            // A null duration is shown as zero. A value in milliseconds, such as 65000, is handed
            // to stringForTime for display.
            long milisec = duration == null ? 0 : Long.parseLong(duration);
            duration = VideoControllerView.stringForTime(milisec);
            // DATE_ADDED holds seconds since the epoch, and stringForDate converts them to a
            // day-month-year label.
            date=stringForDate(Long.parseLong(date));
            holder.txtTitle.setText(name);
            holder.txtDuration.setText(duration);
            holder.txtDate.setText(date);
            // The thumbnail is the one of this row's own video id. Any failure in this block only
            // shows a toast, and the row is still returned.
            try {
                long videoId = videocursor.getLong(videocursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                ContentResolver crThumb = getContentResolver();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 1 decodes the micro thumbnail without downscaling.
                options.inSampleSize = 1;
                Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, videoId, MediaStore.Video.Thumbnails.MICRO_KIND, options);
                holder.thumbImage.setImageBitmap(curThumb);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getApplicationContext(), "Exception: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            return view;
        }
    }

    /**
     * Opens the playlist grid editor for this playlist, tagging the caller as "VidSitRecordings".
     */
    public void EditPlayList(View v) {
        Intent i = new Intent(this, MyLessonsPlayListGridActivity.class);
        i.putExtra("playlistname", playlistname);
        i.putExtra("caller","VidSitRecordings");
        startActivity(i);
    }

    /**
     * Asks for confirmation; only the Delete button acts, and Cancel just closes the dialog.
     */
    public void Clear(View v) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.warning);
        adb.setMessage("Do you want to delete all videos from this My Recordings?");
        adb.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Repeats the folder match of init_phone_video_grid with a fresh cursor, so it
                // removes the same set of videos the grid shows.
                String myselection = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.filepath_myrecordings);
                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String selection = MediaStore.Video.Media.DATA + " like?";
                String[] selectionArgs = new String[]{"%" + myselection + "/%"};
                String[] projections = {MediaStore.Video.Media._ID};
                Cursor cur = getContentResolver().query(uri, projections, selection, selectionArgs, null);
                // The first row is deleted before the loop, which then deletes the rest one by one
                // through the id-specific content URI.
                cur.moveToFirst();
                int id = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID));
                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                getContentResolver().delete(uri, null, null);
                while (cur.moveToNext()) {
                    id = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID));
                    uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    getContentResolver().delete(uri, null, null);
                }
                cur.close();
                // Closes this screen and opens the main screen rather than showing the now-empty
                // grid.
                finish();
                startActivity(new Intent(MyRecordingsActivity.this,MainActivity.class));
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
     * Groups the four views of one grid item while getView fills them.
     */
    static class ViewHolder {
        ImageView thumbImage;
        TextView txtTitle,txtDuration,txtDate ;
    }

    /**
     * Formats an epoch time in milliseconds with the given pattern in the default time zone; for
     * example getDate(0, "yyyy") gives "1970" on a device set to UTC.
     */
    public static String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.play_list, menu);
        // Each item's enabled state mirrors its flag from init_phone_video_grid.
        if (!share)
            menu.findItem(R.id.playlist_share).setEnabled(false);
        else
            menu.findItem(R.id.playlist_share).setEnabled(true);

        if (!edit)
            menu.findItem(R.id.playlist_button1).setEnabled(false);
        else
            menu.findItem(R.id.playlist_button1).setEnabled(true);

        if (!clear)
            menu.findItem(R.id.playlist_button2).setEnabled(false);
        else
            menu.findItem(R.id.playlist_button2).setEnabled(true);

        return true;
    }

    /**
     * Every item, matched or not, is reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId==R.id.playlist_share) {
            Share(null);
        }
        else if(itemId==R.id.playlist_button1) {
            EditPlayList(null);
        }
        else if(itemId==R.id.playlist_button2) {
            Clear(null);
        }
        else if(itemId==android.R.id.home) {
            Done(null);
        }
        return true;
    }

    /**
     * Takes seconds, not milliseconds. Example: 86400 becomes 86400000 ms, which in UTC formats as
     * "02 Jan 1970,12:00:00 UTC", and the split returns "02 Jan 1970". The clock part uses the
     * 12-hour hh, so midnight prints as 12.
     */
    private String stringForDate(long totalSeconds) {
        long millisecond = totalSeconds * 1000;

        Date date = new Date(millisecond);

        // day month(text) year,hh:mm:ss timezone; only the part before the comma is kept
        SimpleDateFormat sdf = new SimpleDateFormat(
                "dd MMM yyyy,hh:mm:ss zzz");
        sdf.setTimeZone(TimeZone.getDefault());

        return sdf.format(date).split(",")[0];
    }

    /**
     * Opens the share screen without passing any data.
     */
    public void Share(View v) {
        Intent i = new Intent(this, ShareVideoActivity.class);
        startActivity(i);
    }

    /**
     * Used for the up button: finishes this screen and starts MainActivity.
     */
    public void Done(View v) {
        finish();
        startActivity(new Intent(this,MainActivity.class));
    }

    /**
     * The show_ad resource decides whether a request is made at all. If it is, the close text is
     * hidden and the ad bar is shown when an ad loads and hidden when loading fails; otherwise the
     * bar is hidden at once.
     */
    private void loadAdBanner() {
        if (getResources().getBoolean(R.bool.show_ad)) {
            AdView adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            TextView closeAdView = (TextView) findViewById(R.id.closeAdView);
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
