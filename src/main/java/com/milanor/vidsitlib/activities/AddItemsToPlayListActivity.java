/*
 * Lists the videos that MediaStore holds under one folder of external storage, and saves the ones
 * the user ticks as rows of a playlist in a SQLite table. onCreate reads the playlist name and
 * folder from the intent. init_phone_video_grid then runs one query, and its cursor and row count
 * are shared by the adapter and by Done. The adapter draws each cursor row and records ticks in
 * checkBoxState, indexed by cursor position. Done reads the ticked rows back from the cursor and
 * inserts all but .mov files, then either finishes or offers a converter app.
 */
package com.milanor.vidsitlib.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeIntents;
import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.helpers.MySQLiteOpenHelper;
import com.milanor.vidsitlib.helpers.VideoDetailsHelper;
import com.milanor.vidsitlib.info.InfoActivity;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adding videos to playlist
 */

public class AddItemsToPlayListActivity extends ActionBarActivity {

    //videocursor for getting details of videos
    private Cursor videocursor;
    //number of videos in the cursor
    int count = 0;

    //column index of selected video
    private int video_column_index;
    /**
     * Only assigned when the query finds at least one video.
     */
    ListView videolist;

    String playlistname, selection;
    /**
     * Built up by Done from the ticked rows before they are written to the database.
     */
    ArrayList<VideoDetailsHelper> listofvideos;

    //array to hold states of checkboxes, containing true for selected ones
    boolean[] checkBoxState;

    String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};

    //for finding if selected videos contain mov files
    boolean hasMOVVideos = false;

    /**
     * The launching intent must carry both "playlistname" and "selection" string extras; if either
     * is missing, the toString calls throw and the activity fails to start.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_items_to_play_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        //get which folder we want, and other stuff
        playlistname = getIntent().getExtras().getString("playlistname").toString();
        // selection is a folder path relative to external storage, used both as the toolbar title
        // and in the query filter.
        selection = getIntent().getExtras().getString("selection").toString();
        listofvideos = new ArrayList<VideoDetailsHelper>();
        getSupportActionBar().setTitle(selection);
        // Must run after selection is read, since the query is built from it.
        init_phone_video_grid();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.play_list_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Done takes the same path whether it is called from this menu item with a null view or
        // from a button in the layout.
        if (id == R.id.add) {
            Done(null);
        } else if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    public void Youtube(View v) {

        // Any failure to start the YouTube intent is ignored below, so the tap simply has no
        // effect.
        Intent intent = YouTubeIntents.createUserIntent(this, "Google");
        try {
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void Playlists(View v) {
        startActivity(new Intent(this, MainActivity.class));
    }

    public void Info(View v) {
        startActivity(new Intent(this, InfoActivity.class));
    }

    /**
     * The capture app is told to write to the file that MainActivity.initFile returns for the
     * lessons path, and its result comes back under MainActivity.REQUEST_VIDEO_CAPTURE.
     */
    public void Recording(View v) {
        //from video recorder
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Uri fileuri = Uri.fromFile(MainActivity.initFile(getString(R.string.filepath_mylessons)));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileuri);
        startActivityForResult(intent, MainActivity.REQUEST_VIDEO_CAPTURE);
    }

    private void init_phone_video_grid() {

        System.gc();
        // These five columns are all that getView and Done read from the cursor.
        String[] proj = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_ADDED};


        /**
         * The amount of videos we want is based on the folder selected from Folder activity
         * This is because user might want videos from only one folder
         */
        String myselection = Environment.getExternalStorageDirectory().toString() + "/" + selection;
        // The folder path is matched up to its closing slash, so videos in its subfolders are
        // listed too, but not those of other folders whose names begin with it.
        String selectionstr = MediaStore.Video.Media.DATA + " like?";

        // For example, with the storage root "/storage/emulated/0" and selection "Movies", the
        // pattern is "%/storage/emulated/0/Movies/%".
        String[] selectionArgs = {"%" + myselection + "/%"};

        // managedQuery leaves the cursor's lifecycle to the activity, which is why it is kept open
        // in a field for the adapter and Done.
        videocursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, selectionstr, selectionArgs, null);
        // count sizes both the adapter and checkBoxState, so row i of the list, tick i and cursor
        // position i always refer to the same video.
        count = videocursor.getCount();

        // With no matches no adapter is built, so checkBoxState stays null.
        if (count == 0) {
            TextView tv = (TextView) findViewById(R.id.empty);
            tv.setVisibility(View.VISIBLE);
        } else {
            videolist = (ListView) findViewById(R.id.listtoadd);
            videolist.setAdapter(new VideoAdapter(getApplicationContext()));
        }
    }

    /**
     * Turns milliseconds into h:mm:ss, or mm:ss under an hour; for example, 3725000 gives 3725
     * seconds, shown as "1:02:05", and 65000 gives "01:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        StringBuilder mFormatBuilder = new StringBuilder();
        Formatter mFormatter;
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        mFormatBuilder.setLength(0);
        // Hours are not padded and are not wrapped at 24, so long videos still show their full
        // hour count.
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * date is MediaStore's DATE_ADDED value in seconds since the epoch, so it is scaled to
     * milliseconds before formatting in the device's default time zone.
     */
    private String stringForDate(long date) {

        long millisecond = date * 1000;
        Date dt=new Date(millisecond);        
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy,hh:mm:ss zzz");
        sdf.setTimeZone(TimeZone.getDefault());
        /* string will be something like :
        * 30 Aug 2014,03:28:00 PDT  */
        String s=sdf.format(dt);
        //hence splitting it and returning 30 Aug 2014
        return s.split(",")[0];
    }


    /**
     * Saves every ticked video to the "Videos" table under playlistname, except names containing
     * ".mov", and then closes the screen or shows the converter dialog.
     */
    public void Done(View v) {

        try {

            // If the folder had no videos, checkBoxState is null here; the length check then
            // throws and the catch below finishes the activity without saving anything.
            if (checkBoxState.length > 0) {

                for (int i = 0; i < count; i++) {
                    if (checkBoxState[i]) {
                        //get current Video
                        video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                        // The cursor must be moved to the ticked index before the row's columns
                        // are read, because the adapter may have left it on any other row.
                        videocursor.moveToPosition(i);
                        VideoDetailsHelper obj = new VideoDetailsHelper();
                        //get relevant attributes of video, like path, name, duration, date added
                        video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                        String path = videocursor.getString(video_column_index);

                        video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                        String name = videocursor.getString(video_column_index);

                        video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
                        String dateadded = videocursor.getString(video_column_index);


                        video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                        // A non-numeric duration or date makes parseInt throw, which ends the loop
                        // before any insert; the catch then finishes the activity and nothing is
                        // saved.
                        String duration = videocursor.getString(video_column_index);
                        // A video that has no duration or date yet is saved without it, as the
                        // list shows it.
                        if (duration != null)
                            duration = stringForTime(Integer.parseInt(duration));
                        if (dateadded != null)
                            dateadded = stringForDate(Integer.parseInt(dateadded));

                        obj.playlistname = playlistname;
                        obj.videopath = path;
                        obj.displayname = name;
                        obj.dateadded = dateadded;
                        obj.duration = duration;

                        /**
                         * MOV files are not added; the user is offered a converter app instead
                         */
                        if (!name.toLowerCase().contains(".mov")) {
                            listofvideos.add(obj);
                        } else {
                            hasMOVVideos = true;
                        }

                    }
                }

                // The database is opened only after the whole selection has been read and
                // filtered, and it is closed once every row is inserted.
                MySQLiteOpenHelper mySQLiteOpenHelper = new MySQLiteOpenHelper(this);
                SQLiteDatabase db = mySQLiteOpenHelper.getWritableDatabase();

                // One ContentValues is reused for every row; the clear below keeps one row's keys
                // out of the next.
                ContentValues values = new ContentValues();

                int i = 0;

                //db entries for selected videos
                while (i < listofvideos.size()) {

                    values.put("playlistname", playlistname);
                    values.put("videoname", listofvideos.get(i).toString());
                    values.put("playlistname", playlistname);

                    // ContentValues keeps the last value put for a key, so the videoname stored is
                    // the display name put below.
                    VideoDetailsHelper obj = listofvideos.get(i);
                    values.put("videoname", obj.displayname);
                    values.put("path", obj.videopath);
                    values.put("date", obj.dateadded);
                    values.put("duration", obj.duration);
                    // Each new row starts with position and status 0.
                    values.put("position", 0);
                    values.put("status", 0);

                    // SQLiteDatabase.insert returns -1 rather than throwing when a row fails, and
                    // that result is not checked, so such a video is dropped silently.
                    db.insert("Videos", null, values);

                    values.clear();
                    i = i + 1;
                }

                db.close();
            }

            // The dialog, not this method, finishes the activity when .mov files were skipped; the
            // videos that were not .mov are already saved by then.
            if (hasMOVVideos) {
                showVideoConverterDialog();
            } else {
                finish();
            }

        } catch (Exception e) {
            finish();
            e.printStackTrace();
        }

    }

    /**
     * Both buttons finish this activity; OK also opens the converter app, or its store page first
     * if it is not installed.
     */
    void showVideoConverterDialog() {

        AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppThemeDark));
        adb.setIcon(android.R.drawable.ic_dialog_info);
        adb.setTitle(getString(R.string.unified_dialog_invalid_file_format));
        adb.setMessage("Convert .MOV file using Video Converter Android?");

        adb.setPositiveButton(getString(R.string.unified_dialog_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // MainActivity is opened before the converter is started, so the store page or the
                // converter shows over it and the user comes back to the playlists.
                startActivity(new Intent(AddItemsToPlayListActivity.this, MainActivity.class));

                // When the app is missing, startConverterApp right after the store page finds no
                // launch intent and returns quietly, so only the store page appears.
                if (!isAppInstalled(ImportVideoToPlaylistActivity.packageName)) {
                    installConverterApp();
                    startConverterApp();
                } else {
                    startConverterApp();
                }
                finish();
            }
        });

        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        adb.create();
        adb.show();

    }

    /**
     * Counts a package as installed only if it has a launcher activity; an installed package with
     * none reports false, and any PackageManager exception also gives false.
     */
    protected boolean isAppInstalled(String packageName) {
        boolean installed = false;
        try {
            Intent mIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (mIntent != null) {
                installed = true;
            } else {
                installed = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return installed;
    }

    void startConverterApp() {

        PackageManager manager = getPackageManager();
        Intent i = null;
        try {
            i = manager.getLaunchIntentForPackage(ImportVideoToPlaylistActivity.packageName);
            // A missing launch intent is turned into NameNotFoundException, so it falls into the
            // empty catch and nothing is started.
            if (i == null) {
                throw new PackageManager.NameNotFoundException();
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(i);

        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    void installConverterApp() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ImportVideoToPlaylistActivity.VideoConverterAndroidURL)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ImportVideoToPlaylistActivity.packageName)));
        }
    }

    /**
     * Rows are plain cursor positions, so getItem and getItemId both return the position itself.
     */
    public class VideoAdapter extends BaseAdapter {
        private Context vContext;

        public VideoAdapter(Context c) {
            vContext = c;
            // The adapter is where the tick array is allocated, one entry per cursor row, all
            // false; building a new adapter drops any earlier ticks.
            checkBoxState = new boolean[count];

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

        // builds the row for each video in the cursor
        public View getView(final int position, View convertView, ViewGroup parent) {
            System.gc();
            //ViewHolder Pattern for inflater, getting other items
            ViewHolder holder;

            // A recycled row keeps its inflated views in the tag, so findViewById runs once per
            // row view, not on every bind.
            if (convertView == null) {

                convertView = LayoutInflater.from(vContext).inflate(R.layout.listitem_addvideos, parent, false);
                holder = new ViewHolder();
                holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.txtDuration = (TextView) convertView.findViewById(R.id.txtDuration);
                holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.imgIcon);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            /*
             * Getting title, duration, date, thumnail, and checkbox
			 */

            //get current cursor
            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            // The column index is resolved first, but the cursor must be on this row before
            // getString is called.
            videocursor.moveToPosition(position);
            //getting specific attributes of the intended video indicated by cursor
            String videoName = videocursor.getString(video_column_index);

            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            String duration = videocursor.getString(video_column_index);
            // A null duration or date is left null, and setText shows it as empty text.
            if (duration != null)
                duration = stringForTime(Integer.parseInt(duration));


            video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
            String date = videocursor.getString(video_column_index);
            if (date != null)
                date = stringForDate(Long.parseLong(date));


            holder.txtTitle.setText(videoName);
            holder.txtDuration.setText(duration);
            holder.txtDate.setText(date);


            //getting thumbnail

            // The thumbnail is the one of this row's own video id.
            long videoId = videocursor.getLong(videocursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

            ContentResolver crThumb = getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, videoId, MediaStore.Video.Thumbnails.MICRO_KIND, options);

            holder.thumbImage.setImageBitmap(curThumb);

            // The checked state is restored from the array, because a recycled row would otherwise
            // show the tick of whichever video it last displayed.
            holder.checkBox.setChecked(checkBoxState[position]);
            // The listener is replaced on every bind, so its captured position is always the row
            // currently shown in this recycled view.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        Log.i("getView", "checked,position:" + position);
                        checkBoxState[position] = true;
                    } else {
                        Log.i("getView", "unchecked,position:" + position);

                        checkBoxState[position] = false;
                    }
                }
            });
            return convertView;
        }
    }

    //viewholder for listview
    static class ViewHolder {
        TextView txtTitle;
        TextView txtDuration;
        TextView txtDate;
        ImageView thumbImage;
        CheckBox checkBox;
    }
}
