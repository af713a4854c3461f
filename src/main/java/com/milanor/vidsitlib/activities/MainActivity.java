/*
 * Main playlist screen, which lists the user's playlists from the local SQLite "playlist" table
 * and routes the icons and buttons to the other screens. onCreate opens a long-lived read
 * connection in mydb, shows or hides the YouTube and record-lesson rows from resource flags, loads
 * the list and counts the launch. onResume reloads the interstitial ad and the list, so the
 * adapter's cursor is rebuilt on every return. Creating and renaming go through dialogs that
 * validate against the static name list. That list is rebuilt by LoadToList after every reload, so
 * it stays in step with the table. Several launch methods show a loaded interstitial or pass a
 * "showadmob" extra instead.
 */
package com.milanor.vidsitlib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.youtube.player.YouTubeIntents;
import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.helpers.MySQLiteOpenHelper;
import com.milanor.vidsitlib.info.InfoActivity;
import com.milanor.vidsitlib.utils.Utils;
import com.milanor.vidsitlib.youtube.YoutubePlaylistActivity;
import com.milanor.vidsitlib.youtube.YoutubeVideoViewActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class MainActivity extends ActionBarActivity {

    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    /**
     * Passed to startActivityForResult in Recording and matched in onActivityResult to recognise
     * the camera app's reply.
     */
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    /**
     * Read connection owned by this activity; the adapter's cursor comes from it. It is reopened
     * in onResume if found closed and closed in onDestroy.
     */
    SQLiteDatabase mydb;
    /**
     * Static holders for the text field and builder of the dialog being built; each AddPlayList
     * call or long press replaces them, and button handlers read et at the moment they are tapped.
     */
    static EditText et = null;
    static AlertDialog.Builder adb = null;
    SimpleCursorAdapter sca;
    static ListView lv;
    static int turn = 0;
    long starttime = 0,endtime = 0;
    /**
     * Every playlist name, rebuilt by LoadToList; used only for duplicate-name checks and, through
     * its size, as the position of a new playlist.
     */
    static List<String> list = new ArrayList<>();
    /**
     * Public static switch read in onCreate; the YouTube rows are shown only when it and the
     * show_youtube resource are both true.
     */
    public static boolean Youtube_Available = true;
    LinearLayout ll_youtube = null;
    boolean ffmpeg_starting_downloading = false;
    @SuppressWarnings("FieldCanBeLocal")
    private String YoutubePlayStoreURL = "https://play.google.com/store/apps/details?id=com.google.android.youtube&hl=en";
    private LinearLayout main;

    /* Startup Survey Methods**************************************/
    SharedPreferences sharedPreferences;

    RelativeLayout youtubePlaylist;
    View line_youtube;
    /**
     * Message of the last caught database exception, set together with error and shown as a toast
     * at the end of AddPlayList.
     */
    static String msg = null;
    /**
     * Stays null until loadInterstitalAd runs with show_ad true; every use tests show_ad first, so
     * && stops before isLoaded when ads are off.
     */
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start Language, Including Strings and Locale
        Utils.langInit(this);
        /* Startup Survey Methods**************************************/
        sharedPreferences = getSharedPreferences("USER_ID", MODE_PRIVATE);

        setContentView(R.layout.activity_main);

        Toolbar toolbarTop = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbarTop);
        getSupportActionBar().setTitle(getString(R.string.unified_heading_playlists));

        main = (LinearLayout) findViewById(R.id.main);
        youtubePlaylist = (RelativeLayout) findViewById(R.id.youtubePlaylist);
        line_youtube = findViewById(R.id.line_under_youtube_playlist);
        ll_youtube = (LinearLayout) findViewById(R.id.ivYoutube);

        //Show Youtube Buttons only if configuration setting is true and youtube is present
        if (Youtube_Available == true && getResources().getBoolean(R.bool.show_youtube) == true) {
            // GONE, unlike INVISIBLE, removes the icon, divider and row from layout, so no empty
            // gap is left when YouTube is off.
            ll_youtube.setVisibility(View.VISIBLE);
            line_youtube.setVisibility(View.VISIBLE);
            youtubePlaylist.setVisibility(View.VISIBLE);
        } else {
            ll_youtube.setVisibility(View.GONE);
            line_youtube.setVisibility(View.GONE);
            youtubePlaylist.setVisibility(View.GONE);
        }

        /*Show RecordLesson Button only if configuration setting is true*/
        RelativeLayout recordLessonPlaylist = (RelativeLayout) findViewById(R.id.mylessonsPlaylist);
        View line_recordLesson = findViewById(R.id.line_under_mylesson);
        LinearLayout ll_recordLesson = (LinearLayout) findViewById(R.id.ivLesson); //Recordlesson

        // Same three-part show/hide as the YouTube block, driven only by the show_recordlesson
        // resource.
        if (getResources().getBoolean(R.bool.show_recordlesson) == true) {
            ll_recordLesson.setVisibility(View.VISIBLE);
            line_recordLesson.setVisibility(View.VISIBLE);
            recordLessonPlaylist.setVisibility(View.VISIBLE);
        } else {
            ll_recordLesson.setVisibility(View.GONE);
            line_recordLesson.setVisibility(View.GONE);
            recordLessonPlaylist.setVisibility(View.GONE);
        }
        // mydb and lv must both be set before LoadPlaylistFromDb, which queries one and attaches
        // the adapter to the other.
        mydb = new MySQLiteOpenHelper(this).getReadableDatabase();
        lv = (ListView) findViewById(R.id.listView);
        LoadPlaylistFromDb();
        // Counts this launch and may pop the survey dialog over the freshly loaded list.
        increaseUsageCount();
    }

    public Activity getActivity() {
        return MainActivity.this;
    }

    //will tell us if a device is connected to the internet
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no active network, which yields false; connecting
        // counts as online.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static void copyFfmpegToAppDataDir(Context context, File ffmpegExternal, File ffmpegInternal) {
        try {
            // Copies the external file onto the internal path through Utils.copyFile; the context
            // argument is not used.
            Utils.copyFile(ffmpegExternal, ffmpegInternal);
        } catch (IOException ex) {
        }
    }

    //OnClick for  youtube icon
    public void YoutubeVideos(View v) {
        Intent dashboardIntent = new Intent(this, YoutubePlaylistActivity.class); //Youtube Playlist Activity
        // CLEAR_TOP brings an existing YoutubePlaylistActivity forward and drops activities above
        // it instead of stacking a second copy.
        dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dashboardIntent.putExtra("caller", "MainActivity");
        dashboardIntent.putExtra("showadmob", true);
        startActivity(dashboardIntent);
    }

    //OnClick for Playlist Youtube icon
    public void Youtube(View v) {
        // Intent for the YouTube user page named by the literal; it is only started when the
        // YouTube app is installed.
        Intent intent = YouTubeIntents.createUserIntent(this, "Google");
        try {
            if (YouTubeIntents.isYouTubeInstalled(this))
                startActivity(intent);
            else {
                try {
                    //open play store
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(YoutubePlayStoreURL)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(YoutubePlayStoreURL)));
                }
            }
        } catch (Exception ex) {
            // Any exception from either branch, such as no activity able to open the store page,
            // ends in this short toast.
            Toast.makeText(this, "Some Problem!!", Toast.LENGTH_SHORT).show();
        }
    }

    //OnClick for Playlist icon
    public void Playlists(View v) {
        // Restarts this screen and finishes the current copy, so back does not return to the old
        // instance; onCreate and onResume then reload everything.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void Info(View v) {
        // Same replace-and-finish pattern as Playlists, so this screen leaves the back stack.
        startActivity(new Intent(this, InfoActivity.class));
        finish();
    }

    public void Recording(View v) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // create a file to save the video in specific folder (this works for video only)
        Uri fileuri = Uri.fromFile(initFile(getString(R.string.filepath_mylessons)));
        // set the video file name
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileuri);
        // With EXTRA_OUTPUT the camera writes to the path from initFile; a quality of 1 asks for
        // high quality, 0 would ask for low.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
    }
    static final int REQUEST_VIDEO_CAPTURE = 1;

    /**
     * Rebuilds the static name list from the table for validation, not for display.
     */
    private void LoadToList(){
        //Add all from db to List
        list.clear();
        // Uses its own connection, closed after the loop, so mydb and the adapter's cursor are
        // left open.
        SQLiteDatabase db = new MySQLiteOpenHelper(this).getReadableDatabase();
        // new query
        String table = "playlist";
        String[] columns = {
                "_id",
                "name"
        };
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        // No ordering is needed here because the list only answers contains and size.
        String orderBy = null;

        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        int count=cursor.getCount();
        // With zero rows the list stays empty; otherwise the first row is read, then moveToNext
        // walks the rest until it returns false.
        if(count>0) {

            cursor.moveToFirst();
            String pname = cursor.getString(cursor.getColumnIndex("name")).toString();
            list.add(pname);

            while ( cursor.moveToNext() ) {
                pname = cursor.getString(cursor.getColumnIndex("name")).toString();
                list.add(pname);
            }
        }
        cursor.close();
        db.close();   //Close the Connection
    }

    /**
     * Load Existing Playlists as ListView
     */
    private void LoadPlaylistFromDb() {

        // Display query on mydb, ordered by the position column; the cursor goes to the adapter,
        // which holds it until the next reload replaces and closes it.
        String table = "playlist";
        String[] columns = {
                "_id",
                "name"
        };
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "position";

        Cursor cursor = mydb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

        // First-run seeding: an empty table gets one default playlist at position 0 through a
        // separate writable connection. requery re-runs the query so the same cursor now shows
        // that row; on failure, msg and error record it.
        if (cursor.getCount() == 0) {
            try {
                SQLiteDatabase db = new MySQLiteOpenHelper(this).getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("name","My First Playlist");
                values.put("position", 0);
                db.insert("playlist", null, values);

                db.close();
                cursor.requery();
            } catch (Exception ex) {
                msg = ex.getMessage().toString();
                error = true;
            }
        }

        int[] to = new int[]{R.id.text};
        String[] from = new String[]{"name"};
        // The previous adapter's cursor is closed, as the new one replaces it.
        if (sca != null)
            sca.getCursor().close();
        // The from and to arrays bind the name column to R.id.text in each row; the observer flag
        // lets the adapter react when the cursor's data changes.
        sca = new SimpleCursorAdapter(this, R.layout.listitem_activity_main, cursor, from, to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        lv.setAdapter(sca);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // The playlist is passed by its displayed name, not the row id. With ads enabled
                // and loaded, the interstitial is shown over the started screen; otherwise that
                // screen gets showadmob=true.
                if(getResources().getBoolean(R.bool.show_ad) && interstitialAd.isLoaded()) {
                    TextView tv = (TextView) v.findViewById(R.id.text);
                    String selectedFromList = tv.getText().toString();
                    Intent i = new Intent(MainActivity.this, CustomPlayListActivity.class);
                    i.putExtra("playlistname", selectedFromList);
                    startActivity(i);
                    interstitialAd.show();
                } else {
                    TextView tv = (TextView) v.findViewById(R.id.text);
                    String selectedFromList = tv.getText().toString();
                    Intent i = new Intent(MainActivity.this, CustomPlayListActivity.class);
                    i.putExtra("playlistname", selectedFromList);
                    i.putExtra("showadmob", true);
                    startActivity(i);
                }
            }

        });

        // Long press opens the rename dialog defined below.
        lv.setOnItemLongClickListener(longclicklistener);
        // Called last so the validation list matches the table after seeding or any rename that
        // triggered this reload.
        LoadToList();
    }

    /**
     * Rename flow: pre-fills a text field with the pressed row's name and validates the new name
     * before touching the database.
     */
    private AdapterView.OnItemLongClickListener longclicklistener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent,
                                       View v, int position, long id) {

            TextView tv = (TextView) v.findViewById(R.id.text);
            final String selectedFromList = tv.getText().toString();

            //Rename Playlist
            et = new EditText(MainActivity.this);
            et.setId(0);
            et.setText(selectedFromList);
            et.setFocusable(true);
            // Input is single-line text with each word's first letter capitalised.
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            adb = new AlertDialog.Builder(MainActivity.this);
            adb.setTitle(R.string.rename);
            adb.setMessage(null);
            adb.setView(et);

            adb.setPositiveButton(getString(R.string.unified_dialog_ok), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final String name = et.getText().toString();
                    // Checks run in order: empty name, unchanged name, then a name already in the
                    // list; only a name passing all three reaches the database.
                    if (name.isEmpty()) {
                        //Show Alert
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                        alert.setTitle(R.string.att);
                        alert.setMessage(R.string.att_msg);
                        alert.setPositiveButton(getString(R.string.unified_dialog_ok), new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alert.create();
                        alert.show();
                    } else {

                        if(name.equals(selectedFromList)) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                            alert.setTitle(R.string.att);
                            alert.setMessage("Name not changed");
                            alert.setPositiveButton(getString(R.string.unified_dialog_ok), new OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alert.create();
                            alert.show();
                            return;
                        }

                        // contains is an exact, case-sensitive match, so renaming "Rock" to "rock"
                        // passes this check.
                        if (list.contains(name)) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                            alert.setTitle(R.string.att);
                            alert.setMessage("This name already exist. Please select a different name");
                            alert.setPositiveButton(getString(R.string.unified_dialog_ok), new OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alert.create();
                            alert.show();
                        } else {
                            try {
                                SQLiteDatabase db = new MySQLiteOpenHelper(MainActivity.this).getWritableDatabase();
                                ContentValues values = new ContentValues();
                                values.put("name", name);
                                String whereClause = "name = ?";
                                String[] whereArgs = {selectedFromList};
                                // Rows are matched by the old name; the Videos update then moves
                                // that playlist's videos to the new name so they stay attached.
                                db.update("playlist", values, whereClause, whereArgs);

                                ContentValues values1 = new ContentValues();
                                values1.put("playlistname", name);
                                String whereClause1 = "playlistname = ?";
                                String[] whereArgs1 = {selectedFromList};
                                db.update("Videos", values1, whereClause1, whereArgs1);
                                db.close();
                                // Rebuilds the adapter with a fresh cursor and refreshes the name
                                // list, so the renamed row and later duplicate checks both see the
                                // new name.
                                LoadPlaylistFromDb();

                            } catch (Exception ex) {
                                msg = ex.getMessage().toString();
                                error = true;
                            }
                        }
                    }
                }
            });

            adb.setNegativeButton("Cancel", new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            adb.create();
            adb.show();
            // Returning true consumes the long press, so onItemClick does not also fire for the
            // same touch.
            return true;
        }
    };

    /**
     * Set by any caught database exception in the dialogs; cleared only after AddPlayList shows
     * msg.
     */
    boolean error = false;

    /**
     * to create new Playlist
     */
    public void AddPlayList(View v) {

        // Forces the soft keyboard up for the new dialog; every button path below hides it again
        // with et's window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        et = new EditText(MainActivity.this);
        et.setId(0);
        et.setText("");
        et.setFocusable(true);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); //Capitalize the first letter of each word

        adb = new AlertDialog.Builder(MainActivity.this);
        adb.setTitle(R.string.msg);
        adb.setMessage(null);
        adb.setView(et);

        adb.setPositiveButton(getString(R.string.unified_dialog_ok), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String name = et.getText().toString();

                if (name.isEmpty()) {
                    //Show Alert
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                    alert.setTitle(R.string.att);
                    alert.setMessage(R.string.att_msg);
                    alert.setPositiveButton(getString(R.string.unified_dialog_ok), new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                        }
                    });
                    alert.create();
                    alert.show();
                } else {

                    // Same exact-match duplicate rule as renaming; the alert's OK also hides the
                    // keyboard.
                    if (list.contains(name)) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                        alert.setTitle(R.string.att);
                        alert.setMessage("Duplicate playlist's name. Rename it please.");
                        alert.setPositiveButton(getString(R.string.unified_dialog_ok), new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                            }
                        });
                        alert.create();
                        alert.show();
                    } else {
                        try {
                            SQLiteDatabase db = new MySQLiteOpenHelper(MainActivity.this).getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("name", name);
                            // New rows go last: with three playlists the list size is 3, so the
                            // row gets position 3 and sorts after positions 0 to 2.
                            values.put("position", list.size());
                            db.insert("playlist", null, values);
                            db.close();

                            // Unlike renaming, the adapter is kept; its cursor is re-run and
                            // observers notified so the new row appears.
                            sca.getCursor().requery();
                            sca.notifyDataSetChanged();

                            // Adds the new name to the validation list so a second identical entry
                            // is caught.
                            LoadToList();
                        } catch (Exception ex) {
                            msg = ex.getMessage().toString();
                            error = true;
                        }
                    }
                }
                // Runs after every OK path, including after an alert has been shown, so the
                // keyboard never stays up.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }
        });

        adb.setNegativeButton("Cancel", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }
        });
        adb.create();
        // The focus listener does nothing; focus handling is left to setFocusable.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        adb.show();
        et.setFocusable(true);

        // show returns without waiting for a button, so this sees error as left by handlers of
        // earlier dialogs and reports that older failure now.
        if (error) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            error = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    //OnClick resume
    public void Resume(View v) {
        startActivity(new Intent(this, YoutubeVideoViewActivity.class));
    }

    public void EditPlayLists(View v) {
        startActivity(new Intent(this, PlayListEditActivity.class));
    }

    public void SampleLessons(View v) {

        // Same ad pattern as a playlist tap; CLEAR_TOP reuses an existing SampleLessonsActivity in
        // the back stack.
        if(getResources().getBoolean(R.bool.show_ad) && interstitialAd.isLoaded()) {
            Intent startBannerActivity = new Intent(this, SampleLessonsActivity.class);
            startBannerActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startBannerActivity.putExtra("caller", "MainActivity");
            startActivity(startBannerActivity);
            interstitialAd.show();
        } else {
            Intent startBannerActivity = new Intent(this, SampleLessonsActivity.class);
            startBannerActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startBannerActivity.putExtra("caller", "MainActivity");
            startBannerActivity.putExtra("showadmob", true);
            startActivity(startBannerActivity);
        }
    }

    public void MyVidSitLessons(View v) {

        // Ad shown over MyLessonsActivity when enabled and loaded, else the showadmob extra is
        // passed instead.
        if(getResources().getBoolean(R.bool.show_ad) && interstitialAd.isLoaded()) {
            Intent i = new Intent(this, MyLessonsActivity.class);
            startActivity(i);
            interstitialAd.show();
        } else {
            Intent startBannerActivity = new Intent(this, MyLessonsActivity.class);
            startBannerActivity.putExtra("showadmob", true);
            startActivity(startBannerActivity);
        }
    }
    public void Recordings(View v) {

        // Same ad-or-extra choice, for MyRecordingsActivity.
        if(getResources().getBoolean(R.bool.show_ad) && interstitialAd.isLoaded()) {
            Intent i = new Intent(this, MyRecordingsActivity.class);
            startActivity(i);
            interstitialAd.show();
        } else {
            Intent startBannerActivity = new Intent(this, MyRecordingsActivity.class);
            startBannerActivity.putExtra("showadmob", true);
            startActivity(startBannerActivity);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Passing null works because EditPlayLists and Resume never use their view argument.
        if (id == R.id.edit) {
            EditPlayLists(null);
        } else if (id == R.id.textView2) {
            Resume(null);
        }
        // Returns true for every item, including ids matched by neither branch.
        return true;
    }

    /** Create a File for saving a video */
    public static File initFile(String mylessonspath) {

        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        //Created My Lessons Folder
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(),
                mylessonspath);
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        File mediaFile=null;
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // If the directory cannot be created, a log entry is written and the method falls
            // through to return null.
            if (! mediaStorageDir.mkdirs()){
                final String TAG = "initFile";
                Log.wtf(TAG, "Failed to create storage directory: "
                                + mediaStorageDir.getAbsolutePath());
            }
            else {
                //Creating File .mp4 file with timestamp
                String timeStamp = new SimpleDateFormat("'LES_VID_'yyyyMMddHHmmss'.mp4'").format(new Date());
                // Quoted parts of the pattern are literal, giving LES_VID_ plus a 14-digit
                // timestamp plus .mp4; two calls within the same second get the same name. Only
                // the path is built; the camera creates the file.
                mediaFile = new File(mediaStorageDir.getAbsolutePath(),timeStamp);

                return mediaFile;
            }
        }
        else
        {
            //Creating File .mp4 file with timestamp
            String timeStamp = new SimpleDateFormat("'LES_VID_'yyyyMMddHHmmss'.mp4'").format(new Date());
            mediaFile = new File(mediaStorageDir.getAbsolutePath(),timeStamp);

            return mediaFile;
        }
        // Reached only when the directory was missing and mkdirs failed.
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the video request is handled; cancelled captures and other request codes are
        // ignored.
        if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                try {
                    // data or its Uri can be null when the camera wrote to EXTRA_OUTPUT; the
                    // resulting NullPointerException is caught and logged below.
                    Uri file=data.getData();
                    // Let the media scanner pick up the recorded video
                    sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file));
                } catch (NullPointerException e) {
                    Log.d("MainActivity", "onActivityResult");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Start again loading of admob,just incase previous user load it from back stack
        loadInterstitalAd();

        // Replaces mydb with a new read connection when it is no longer open, since the reload
        // below queries it.
        if (!mydb.isOpen()){
            mydb.close();
            mydb =null;
            mydb = new MySQLiteOpenHelper(this).getReadableDatabase();  //Default Read Database
        }

        // Reloading on every resume picks up changes written while this screen was in the
        // background.
        LoadPlaylistFromDb();
        main.invalidate();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            boolean isLesson = bundle.getBoolean("lesson", false);
            if(isLesson) {
                try {
                    // Rewriting the stored intent with lesson=false makes the redirect one-shot,
                    // so later resumes do not open the lessons screen again.
                    setIntent(getIntent().putExtra("lesson", false));
                    Intent startBannerActivity = new Intent(this, SampleLessonsActivity.class);
                    startBannerActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startBannerActivity.putExtra("caller", "MainActivity");
                    startBannerActivity.putExtra("lesson", true);
                    startActivity(startBannerActivity);
                } catch (Exception ex){ex.printStackTrace();}
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy(){
        // Closed before super.onDestroy; the adapter's cursor came from this connection.
        mydb.close();
        super.onDestroy();
    }
    private void loadInterstitalAd() {
        // Builds and starts loading a new interstitial on each call; nothing is created when ads
        // are disabled.
        if(getResources().getBoolean(R.bool.show_ad)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.adunit_interstital));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Counts launches in the USER_ID preferences and decides whether to show the feature-request
     * survey.
     */
    private final void increaseUsageCount() {

        int usageCount = sharedPreferences.getInt("UsageCount", 0);
        boolean stopSurvey = sharedPreferences.getBoolean("StopSurvey", false);
        usageCount++;

        // The count is saved before the stop check, so it keeps growing even after the survey is
        // turned off.
        sharedPreferences.edit().putInt("UsageCount", usageCount).commit();
        if (stopSurvey)
            return;

        // Shows only on launches 3, 13, 23 and so on: launch 13 gives (13 - 3) % 10 = 0, while
        // launch 12 gives 9 and returns.
        if (usageCount != 3 && (usageCount - 3) % 10 != 0)
            return;
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage("New Feature Requests? Ask Now.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(getString(R.string.survey_url)));
                            startActivity(i);
                            // Opening the survey page stops all further prompts.
                            sharedPreferences.edit().putBoolean("StopSurvey", true).commit();
                            dialog.dismiss();
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining also stops further prompts.
                            sharedPreferences.edit().putBoolean("StopSurvey", true).commit();
                            dialog.dismiss();
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Later",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Later keeps the survey enabled, so the prompt returns at the next
                            // launch that matches the 3, 13, 23 pattern.
                            sharedPreferences.edit().putBoolean("StopSurvey", false).commit();
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
