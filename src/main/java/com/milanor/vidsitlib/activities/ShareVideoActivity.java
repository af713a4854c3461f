/*
 * Finds videos under the recordings folder on external storage through MediaStore and shows each
 * in a grid with its duration and a micro thumbnail. On a tap it shares that video through
 * ACTION_SEND. init_phone_video_grid runs the query once, keeps the cursor and its row count, and
 * sizes four per-position arrays before setting the adapter. getView reads the cursor row at each
 * grid position and records that row's display name, media id, raw duration and date added under
 * the same position. The click listener then reads the name and id back for the tapped position,
 * so a row's values are in place once it has been drawn.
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

public class ShareVideoActivity extends ActionBarActivity {

    /**
     * Row count of videocursor; it is both the grid size and the length of each per-position
     * array.
     */
    int count;
    String[] filenames = {};
    private Cursor videocursor;
    private int video_column_index;
    GridView videolist;
    List<VideoDetailsHelper> listofvideos;
    ArrayList<String> names;
    HashMap<String, String> map;
    String[] dateadded = {};
    String[] videoIds = {};
    String[] durations = {};
    String playlistname;
    String selection;
    String[] thumbColumns = {MediaStore.Video.Media.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_recordings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.unified_heading_sharevideo));

        listofvideos = new ArrayList<>();
        names = new ArrayList<>();
        map = new HashMap<>();
        init_phone_video_grid();
    }

    private void init_phone_video_grid() {
        System.gc();
        String[] proj = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_ADDED};
        // Matches any video whose DATA path contains the recordings folder up to its closing
        // slash, using % wildcards on both sides.
        String myselection = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.filepath_myrecordings);
        String selectionstr = MediaStore.Video.Media.DATA + " like?";
        // For storage root R and folder F the argument is "%R/F/%". It matches R/F/a.mp4 and also
        // R/F/sub/b.mp4, but not files in a sibling folder such as R/F2, because of the slash
        // after F.
        String[] selectionArgs = new String[]{"%" + myselection + "/%"};
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        videocursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, selectionstr, selectionArgs, null);
        count = videocursor.getCount();
        // The empty-state text is only shown, never hidden, so it appears only when no recordings
        // were found.
        if (count == 0) {
            TextView tv = (TextView) findViewById(R.id.empty);
            tv.setVisibility(View.VISIBLE);
        }
        // All four arrays are sized to the row count before the adapter is attached, ahead of any
        // getView call that writes into them.
        filenames = new String[count];
        dateadded = new String[count];
        videoIds = new String[count];
        durations = new String[count];
        videolist = (GridView) findViewById(R.id.gridtoadd);
        videolist.setAdapter(new VideoAdapter(getApplicationContext()));
        videolist.setOnItemClickListener(videogridlistener);
    }

    private AdapterView.OnItemClickListener videogridlistener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            System.gc();
            String filename = filenames[position];
            try {
                // videoIds holds the MediaStore _ID, so this addresses that video's content row.
                Uri uri = Uri.parse("content://media/external/video/media/" + videoIds[position]);
                Intent i = new Intent(Intent.ACTION_SEND);
                // The display name becomes the share subject; the video itself is passed as the
                // content URI in EXTRA_STREAM.
                i.putExtra(Intent.EXTRA_SUBJECT, filename);
                i.putExtra(Intent.EXTRA_STREAM, uri);
                // Every file is offered as video/mp4, whatever its actual format.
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
            // Grid size comes from the query's row count, not from any of the arrays.
            return count;
        }

        public Object getItem(int position) {
            // Items are identified only by position; the position itself is returned, boxed, as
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
            // A fresh row is inflated on every call and convertView is not reused, so each call
            // also loads its thumbnail again.
            View view = inflater.inflate(R.layout.recording_item_grid, parent, false);

            // set up the ViewHolder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.txtDuration = (TextView) view.findViewById(R.id.txtDuration);
            viewHolder.thumbImage = (ImageView) view.findViewById(R.id.imgIcon);

            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            // The cursor is shared by all rows, so it is moved to this row before each read; the
            // column index itself does not depend on the row.
            videocursor.moveToPosition(position);
            String name = videocursor.getString(video_column_index);
            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            videocursor.moveToPosition(position);
            String path = videocursor.getString(video_column_index);
            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            videocursor.moveToPosition(position);
            String mediaID = videocursor.getString(video_column_index);
            // Stored under the grid position the click listener uses. names grows on every call,
            // so a row drawn again adds its name again. map keeps the path of the last row read
            // for each display name.
            videoIds[position] = mediaID;
            filenames[position] = name;
            names.add(name);
            map.put(name, path);
            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            videocursor.moveToPosition(position);
            String duration = videocursor.getString(video_column_index);
            // DURATION is parsed as milliseconds; a video without one yet shows 0.
            long milisec = duration == null ? 0 : Long.parseLong(duration);
            // durations keeps the raw millisecond string, which may be null, before duration is
            // replaced by its formatted text.
            durations[position] = duration;
            duration = VideoControllerView.stringForTime(milisec);
            videocursor.moveToPosition(position);

            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
            // DATE_ADDED is kept as MediaStore returns it: seconds since the epoch, as a string.
            dateadded[position] = videocursor.getString(video_column_index);

            // The thumbnail is the one of this row's own video id.
            long videoId = Long.parseLong(mediaID);
            ContentResolver crThumb = getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 asks for the thumbnail at full size, without downscaling.
            options.inSampleSize = 1;
            // getThumbnail may return null, in which case the image view shows no bitmap.
            Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, videoId, MediaStore.Video.Thumbnails.MICRO_KIND, options);
            viewHolder.thumbImage.setImageBitmap(curThumb);
            // The formatted duration, not the raw value kept in durations, is what the cell
            // displays.
            viewHolder.txtDuration.setText(duration);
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
