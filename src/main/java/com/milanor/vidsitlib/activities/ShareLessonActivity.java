/*
 * Finds videos under the lessons folder on external storage through MediaStore and shows each in a
 * grid with its duration and a micro thumbnail. On a tap it hands that video to another app with
 * ACTION_SEND. init_phone_video_grid runs the query once and keeps the cursor and its row count,
 * which the adapter reports as the grid size. getView reads the cursor row at the grid position
 * and records its media id and display name in arrays indexed by that same position. The click
 * listener reads those arrays back, so a row's values are in place once it has been drawn.
 */
package com.milanor.vidsitlib.activities;

import android.content.ContentResolver;
import android.content.Context;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.helpers.VideoDetailsHelper;
import com.milanor.vidsitlib.player.VideoControllerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareLessonActivity extends ActionBarActivity {

    /**
     * Row count of videocursor, set once per query; it sizes both the grid and the per-position
     * arrays.
     */
    int count;
    String[] thumbColumns = {MediaStore.Video.Media.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};
    String[] filenames = {};
    String[] videoIds = {};
    private Cursor videocursor;
    private int video_column_index;
    GridView videolist;
    List<VideoDetailsHelper> listofvideos;
    ArrayList<String> names;
    HashMap<String, String> map;
    String playlistname;
    String selection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lessons_share);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.unified_heading_sharelesson));

        listofvideos = new ArrayList<>();
        names = new ArrayList<>();
        map = new HashMap<>();
        init_phone_video_grid();
    }

    /**
     * Lists videos whose file path contains the lessons folder up to its closing slash; the
     * leading and trailing % let the LIKE match it anywhere in DATA.
     */
    private void init_phone_video_grid() {
        System.gc();
        String[] proj = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_ADDED};
        // For storage root R and folder F the pattern becomes "%R/F/%". Both R/F/a.mp4 and
        // R/F/sub/b.mp4 match, while a sibling folder such as R/F2 does not, because of the slash
        // after F.
        String myselection = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.filepath_mylessons);
        String selectionstr = MediaStore.Video.Media.DATA + " like?";
        String[] selectionArgs = new String[]{"%" + myselection + "/%"};
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        videocursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, selectionstr, selectionArgs, null);
        count = videocursor.getCount();
        // The empty-state text is only ever made visible here, never hidden, so it shows only when
        // the query found no lesson videos.
        if (count == 0) {
            TextView tv = (TextView) findViewById(R.id.empty);
            tv.setVisibility(View.VISIBLE);
        }
        videolist = (GridView) findViewById(R.id.listtoadd);
        videolist.setAdapter(new VideoAdapter(getApplicationContext()));
        videolist.setOnItemClickListener(videogridlistener);
        // getView fills these arrays, and the grid calls it while laying out after onCreate
        // returns, so they are sized before any row is drawn.
        filenames = new String[count];
        videoIds = new String[count];
    }

    private AdapterView.OnItemClickListener videogridlistener = new AdapterView.OnItemClickListener() {
        // filenames and videoIds are indexed by grid position, matching the cursor row used in
        // getView.
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            System.gc();
            String filename = filenames[position];
            try {
                // videoIds holds the MediaStore _ID, so this builds the content URI of that video
                // row.
                Uri uri = Uri.parse("content://media/external/video/media/" + videoIds[position]);
                Intent i = new Intent(Intent.ACTION_SEND);
                // The display name becomes the share subject; the file itself travels as the
                // content URI in EXTRA_STREAM.
                i.putExtra(Intent.EXTRA_SUBJECT, filename);
                i.putExtra(Intent.EXTRA_STREAM, uri);
                // The MIME type is set to video/mp4 for every file, whatever its actual format.
                i.setType("video/mp4");
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public class VideoAdapter extends BaseAdapter {
        private Context vContext;

        public VideoAdapter(Context c) {
            vContext = c;
        }

        public int getCount() {
            // Grid size comes from the query's row count, not from the arrays.
            return count;
        }

        public Object getItem(int position) {
            // Items are identified by position alone; the position itself is returned, boxed, as
            // the item.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            System.gc();
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) vContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused, so each call also
            // loads its thumbnail again.
            View view = inflater.inflate(R.layout.recording_item_grid, parent, false);

            // set up the ViewHolder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.txtDuration = (TextView) view.findViewById(R.id.txtDuration);
            viewHolder.thumbImage = (ImageView) view.findViewById(R.id.imgIcon);

            // One cursor serves all rows, so it is moved to this row before any column is read.
            videocursor.moveToPosition(position);
            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            String name = videocursor.getString(video_column_index);
            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            String path = videocursor.getString(video_column_index);
            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            String duration = videocursor.getString(video_column_index);
            // DURATION is in milliseconds; a video without one yet shows 0.
            long milisec = duration == null ? 0 : Long.parseLong(duration);
            duration = VideoControllerView.stringForTime(milisec);
            viewHolder.txtDuration.setText(duration);
            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            videocursor.moveToPosition(position);
            String mediaID = videocursor.getString(video_column_index);
            // Stored under the same position the click listener will use. names gains an entry on
            // every call, so a row drawn again adds its name again. map keeps the path of the last
            // row seen for each display name.
            videoIds[position] = mediaID;
            filenames[position] = name;
            names.add(name);
            map.put(name, path);

            // The thumbnail is the one of this row's own video id.
            long videoId = Long.parseLong(mediaID);
            ContentResolver crThumb = getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 asks for the thumbnail without downscaling it.
            options.inSampleSize = 1;
            // getThumbnail may return null, in which case the image view shows no bitmap.
            Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, videoId, MediaStore.Video.Thumbnails.MICRO_KIND, options);
            viewHolder.thumbImage.setImageBitmap(curThumb);
            return view;
        }

    }

    /**
     * Holds the two views of one grid cell while getView fills them.
     */
    static class ViewHolder {
        TextView txtDuration;
        ImageView thumbImage;
    }
}
