/*
 * Backs a grid with one cell per video, each showing title, date, duration and a micro thumbnail.
 * One constructor loads every MediaStore video under a folder path. The other loads one playlist's
 * rows from the local Videos table, ordered by stored position. Both skip a video whose thumbnail
 * lookup throws, and keep only the first video of each display name. Each constructor then builds
 * a name-to-index map for ids, a copy of every entry for spotting moved positions, and a checkbox
 * flag array of the same length. In edit mode cells carry checkboxes, and getView writes each
 * entry's drawn index into its position, which getListToUpdate later compares.
 */
package com.milanor.vidsitlib.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.activities.MyLessonsPlayListGridActivity;
import com.milanor.vidsitlib.helpers.MySQLiteOpenHelper;
import com.milanor.vidsitlib.helpers.VideoDetailsHelper;
import com.milanor.vidsitlib.player.VideoControllerView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class VideoAdapterGrid extends BaseAdapter {

    /**
     * Child views of one cell, stored as the cell's tag so a recycled cell skips findViewById;
     * checkBox is assigned only for the edit-mode layout.
     */
    static class ViewHolder {
        TextView txtTitle,txtDuration,txtDate;
        ImageView thumbImage;
        CheckBox checkBox;
        Bitmap image;
        int position;
    }

    /**
     * listfromdb is what the grid shows; oldpositionlist holds copies of its entries as they were
     * loaded, index for index; listtoupdate is refilled by getListToUpdate.
     */
    ArrayList<VideoDetailsHelper> listfromdb,oldpositionlist,listtoupdate;
    private Context vContext;
    /**
     * Display names already added, used to drop any later row that has the same name.
     */
    ArrayList<String> dblist;
    String playlistname;
    boolean edit;
    /**
     * One flag per loaded entry, indexed by grid position and set by checkbox clicks in edit mode;
     * its length is fixed when a constructor finishes.
     */
    boolean[] checkBoxState;

    String[] thumbColumns = { MediaStore.Video.Media.DATA,MediaStore.Video.Thumbnails.VIDEO_ID };

    /**
     * Returns the array the click listeners write into, so the caller sees later clicks too.
     */
    public boolean[] getCheckBoxStates() {
        return checkBoxState;
    }

    /**
     * Loads every external MediaStore video whose path lies under videos_path; cntxt must be a
     * MyLessonsPlayListGridActivity, since a failed cast is caught below and leaves the grid
     * empty.
     */
    public VideoAdapterGrid(Context cntxt,String playlist,boolean editmode,String videos_path){
        System.gc();
        edit = editmode;
        vContext = cntxt;
        dblist = new ArrayList<String>();
        playlistname = playlist;
        listfromdb = new ArrayList<VideoDetailsHelper>();
        oldpositionlist = new ArrayList<VideoDetailsHelper>();
        listtoupdate = new ArrayList<VideoDetailsHelper>();

        String[] columns =
                {   MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_ADDED
        };

        try{
            String selectionstr = MediaStore.Video.Media.DATA + " like?";
            // The path is wrapped in % wildcards up to the folder's closing slash, so files in its
            // subfolders match but not those of a folder whose name only begins with it.
            String[] selectionArgs = new String[] {"%" + videos_path + "/%"};
            // A managed query ties the cursor to the activity's lifecycle, so it is not closed
            // here.
            Cursor c = ((MyLessonsPlayListGridActivity)cntxt).managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, selectionstr, selectionArgs, null);

            if(c.getCount()>0){
                boolean video_deleted_from_sd_card;
                VideoDetailsHelper video = new VideoDetailsHelper();
                // The first row is handled before the loop; the while loop below repeats the same
                // steps for each later row.
                c.moveToFirst();

                String videoname = c.getString(c.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                String path = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA));
                String duration = c.getString(c.getColumnIndex(MediaStore.Video.Media.DURATION));
                String date = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                // MediaStore DURATION is in milliseconds and DATE_ADDED in seconds; a video
                // without a duration yet shows 0, one without a date shows none.
                long milisec = duration == null ? 0 : Long.parseLong(duration);
                duration = VideoControllerView.stringForTime(milisec);
                if (date != null)
                    date = stringForDate(Long.parseLong(date));


                video.playlistname =  playlistname;
                video.displayname =  videoname;
                video.videopath =  path;
                video.dateadded = date;
                video.duration = duration;

                video_deleted_from_sd_card = false;
                // getImage throws when no MediaStore row has this display name, so the video
                // counts as gone from storage and is left out.
                try{video.image = getImage(videoname);}catch (Exception e){video_deleted_from_sd_card = true;}

                if(!video_deleted_from_sd_card)
                    if(!dblist.contains(videoname)){//dont repeat videos
                        dblist.add(videoname);
                        // A copy is stored because video is cleared and reused for the next row.
                        listfromdb.add(new VideoDetailsHelper(video));
                    }
                video.clear();

                while(c.moveToNext()){
                    int pos = c.getPosition();
                    c.moveToPosition(pos);
                    videoname = c.getString(c.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    path = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA));
                    duration = c.getString(c.getColumnIndex(MediaStore.Video.Media.DURATION));
                    date = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                    duration = VideoControllerView.stringForTime(duration == null ? 0 : Long.parseLong(duration));
                    if (date != null)
                        date = stringForDate(Long.parseLong(date));

                    video.playlistname =  playlistname;
                    video.displayname =  videoname;
                    video.videopath =  path;
                    video.dateadded = date;
                    video.duration = duration;

                    video_deleted_from_sd_card = false;
                    try{video.image = getImage(videoname);}catch (Exception e){video_deleted_from_sd_card = true;}

                    if(!video_deleted_from_sd_card)
                        if(!dblist.contains(videoname)){
                            dblist.add(videoname);
                            listfromdb.add(new VideoDetailsHelper(video));
                        }
                    video.clear();
                }
            }
        }catch(Exception e){Log.d("Exception",String.valueOf(e));}

        // Runs even when loading failed, giving empty structures; names are unique in listfromdb
        // because of the dblist check, so each name maps to exactly one load index.
        for(int i=0; i<listfromdb.size(); i++){
            mIdMap.put(listfromdb.get(i).displayname, i);
            oldpositionlist.add(new VideoDetailsHelper(listfromdb.get(i)));
        }
        // Sized to the loaded count, so every position drawn from the loaded list has a flag.
        checkBoxState = new boolean[listfromdb.size()];
    }

    /**
     * Loads one playlist from the local Videos table sorted by stored position; duration and date
     * are shown as stored, not reformatted as in the MediaStore constructor.
     */
    public VideoAdapterGrid(Context cntxt,String playlist,boolean editmode){

        edit = editmode;
        vContext = cntxt;
        dblist = new ArrayList<String>();
        playlistname = playlist;
        listfromdb = new ArrayList<VideoDetailsHelper>();
        oldpositionlist = new ArrayList<VideoDetailsHelper>();
        listtoupdate = new ArrayList<VideoDetailsHelper>();

        // The database and cursor opened here are closed at the end of the try block.
        SQLiteDatabase db = new MySQLiteOpenHelper(vContext).getReadableDatabase();
        String table = "Videos";
        String[] columns = {    "_id",
                "videoname",
                "path",
                "duration",
                "date",
                "position" };

        try {
            String selection = "playlistname=?";
            String[] selectionArgs = {playlistname};
            String groupBy = null;
            String having = null;
            String orderBy = "position";
            final Cursor c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            int count = c.getCount();

            if(count>0){
                boolean video_deleted_from_sd_card;
                VideoDetailsHelper video = new VideoDetailsHelper();
                c.moveToFirst();

                String videoname = c.getString(
                        c.getColumnIndex("videoname"));
                c.moveToFirst();
                String path = c.getString(
                        c.getColumnIndex("path"));
                c.moveToFirst();
                String date = c.getString(
                        c.getColumnIndex("date"));
                c.moveToFirst();
                String duration = c.getString(
                        c.getColumnIndex("duration"));

                c.moveToFirst();
                // The stored position is kept so getListToUpdate can compare it with the index the
                // entry is later drawn at.
                video.position = c.getInt(c.getColumnIndex("position"));
                video.playlistname =  playlistname;
                video.displayname =  videoname;
                video.videopath =  path;
                video.dateadded = date;
                video.duration = duration;



                video_deleted_from_sd_card = false;
                try{video.image = getImage(videoname);}catch (Exception e){video_deleted_from_sd_card = true;}

                if(!video_deleted_from_sd_card)
                    if(!dblist.contains(videoname)){
                        dblist.add(videoname);
                        listfromdb.add(new VideoDetailsHelper(video));
                    }
                video.clear();

                // Same steps as the first row, for each remaining row in position order.
                while(c.moveToNext()){
                    int pos = c.getPosition();
                    videoname = c.getString(
                            c.getColumnIndex("videoname"));
                    c.moveToPosition(pos);
                    path = c.getString(
                            c.getColumnIndex("path"));
                    c.moveToPosition(pos);
                    date = c.getString(
                            c.getColumnIndex("date"));
                    c.moveToPosition(pos);
                    duration = c.getString(
                            c.getColumnIndex("duration"));
                    video.position = c.getInt(c.getColumnIndex("position"));

                    video.playlistname =  playlistname;
                    video.displayname =  videoname;
                    video.videopath =  path;
                    video.dateadded = date;
                    video.duration = duration;

                    video_deleted_from_sd_card = false;
                    try{video.image = getImage(videoname);}catch (Exception e){video_deleted_from_sd_card = true;}

                    if(!video_deleted_from_sd_card)
                        if(!dblist.contains(videoname)){
                            dblist.add(videoname);
                            listfromdb.add(new VideoDetailsHelper(video));
                        }
                    video.clear();
                }
            }
            c.close();
            db.close();

        }catch(Exception e){Log.d("Exception",String.valueOf(e));}

        // Built only after all rows are read, so ids and copies follow the final, de-duplicated
        // order.
        for(int i=0; i<listfromdb.size(); i++){
            mIdMap.put(listfromdb.get(i).displayname, i);
            oldpositionlist.add(new VideoDetailsHelper(listfromdb.get(i)));
        }
        checkBoxState = new boolean[listfromdb.size()];
    }



    // argument is a MediaStore timestamp in seconds
    @SuppressLint("SimpleDateFormat")
    private String stringForDate(long seconds) {
        // MediaStore dates are in seconds, so they are scaled to milliseconds; for example 86400
        // in UTC with an English locale formats as 02 Jan 1970,12:00:00 UTC.
        Date date = new Date(seconds*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy,hh:mm:ss zzz");
        sdf.setTimeZone(TimeZone.getDefault());
        // Splitting at the first comma keeps only the day, month and year, e.g. 02 Jan 1970.
        return sdf.format(date).split(",")[0];
    }

    @Override
    public int getCount() {
        return listfromdb.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    final int INVALID_ID = -1;
    /**
     * Field initializers run before constructor bodies, so this map already exists when the
     * constructors fill it.
     */
    HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
    @Override
    public long getItemId(int position) {
        // In edit mode the id comes from the name map, so an entry keeps the id of its load index
        // after the list is reordered; e.g. A and B load as 0 and 1, and after setList with B
        // first, position 0 returns 1. Outside edit mode the id is the position.
        if(edit){
            // Positions outside the loaded count get -1 instead of an id.
            if (position < 0 || position >= mIdMap.size()) {
                return INVALID_ID;
            }
            String item = listfromdb.get(position).displayname;
            return mIdMap.get(item);
        }
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Reported as stable because edit-mode ids follow names rather than positions.
        return true;
    }

    public ArrayList<VideoDetailsHelper> getListToUpdate(){
        // Collects entries whose position differs from the load-time copy at the same index.
        // Positions are only set in getView, so entries never drawn since a reorder keep their old
        // value. Each call starts a new collection.
        listtoupdate.clear();
        for(int i =0; i<listfromdb.size(); i++){
            // Example: stored positions 0 and 2 load at indices 0 and 1; once the second entry is
            // drawn its position becomes 1, unlike the copy's 2, so it is returned.
            if(listfromdb.get(i).position!=oldpositionlist.get(i).position){
                listtoupdate.add(new VideoDetailsHelper(listfromdb.get(i)));
            }
        }
        return listtoupdate;
    }

    public ArrayList<VideoDetailsHelper> getVideoList(){
        return listfromdb;
    }

    /**
     * Swaps the shown list only; oldpositionlist, mIdMap and checkBoxState keep their load-time
     * contents, and the new list is compared against them index for index.
     */
    public void setList(ArrayList<VideoDetailsHelper> list){
        listfromdb = list;
    }




    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        System.gc();
        // edit is fixed at construction, so every cell from one adapter uses the same layout and a
        // recycled tag always holds the matching holder.
        if(edit){
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(vContext)
                        .inflate(R.layout.recording_item_grid_checkbox, parent, false);

                holder = new ViewHolder();

                holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.txtDuration = (TextView) convertView.findViewById(R.id.txtDuration);
                holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.imgIcon);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            VideoDetailsHelper video = listfromdb.get(position);
            holder.txtTitle.setText(video.displayname);
            holder.txtDate.setText(video.dateadded);
            holder.txtDuration.setText(video.duration);
            holder.thumbImage.setImageBitmap(video.image);

            // Records the drawn index as the entry's position; this is how a reorder made through
            // setList reaches getListToUpdate.
            listfromdb.get(position).position = position;

            // A click listener rather than a change listener is used, so this setChecked on a
            // recycled cell does not write into the flag of the cell's former position.
            holder.checkBox.setChecked(checkBoxState[position]);
            // The new listener captures this call's position and replaces the one left from the
            // cell's previous position.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                // Each click also rebuilds the options menu so it can match the new selection,
                // which needs vContext to be an ActionBarActivity.
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    if(cb.isChecked()){
                        Log.i("getView", "checked,position:" + position);
                        checkBoxState[position] = true;
                    }
                    else{
                        Log.i("getView", "unchecked,position:" + position);
                        checkBoxState[position] = false;
                    }
                    ((ActionBarActivity)vContext).invalidateOptionsMenu();
                }
            });
        }else{
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(vContext)
                        .inflate(R.layout.recording_item_grid, parent, false);
                holder = new ViewHolder();

                holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.txtDuration = (TextView) convertView.findViewById(R.id.txtDuration);
                holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.imgIcon);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            VideoDetailsHelper video = listfromdb.get(position);
            holder.txtTitle.setText(video.displayname);
            holder.txtDate.setText(video.dateadded);
            holder.txtDuration.setText(video.duration);
            holder.thumbImage.setImageBitmap(video.image);

            // Same position bookkeeping as in edit mode, so reorders are tracked without
            // checkboxes too.
            listfromdb.get(position).position = position;
        }
        return convertView;
    }




    /**
     * Looks up the MediaStore id of the first video with this display name and returns its
     * micro-kind thumbnail at full sample size; with no match, moveToFirst fails and getLong
     * throws, which the constructors treat as a missing video.
     */
    private Bitmap getImage(String videoname){
        String[] proj =
                {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DISPLAY_NAME
                };
        Cursor cursor = ((Activity)vContext).managedQuery(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                proj,
                MediaStore.Video.Media.DISPLAY_NAME + "=?",
                new String[] { videoname },
                null);
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
        ContentResolver crThumb = vContext.getContentResolver();
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inSampleSize = 1;
        return MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, MediaStore.Video.Thumbnails.MICRO_KIND, options);
    }
}
