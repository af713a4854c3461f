/*
 * Lists stored playlists so the user can tick rows for deletion and drag them into a new order.
 * Ticks are tracked twice: as "checked"/"unchecked" tags on each row's checkbox image, and as
 * names in listtodelete. mDisableDeleteButton mirrors whether that list is empty, so
 * onCreateOptionsMenu can grey the delete action after invalidateOptionsMenu. Delete removes the
 * ticked playlists and their videos and reloads the list. The up button instead asks the adapter
 * for changed rows, writes their positions back and finishes, so LoadPlayListsFromDb must have run
 * first to create that adapter.
 */
package com.milanor.vidsitlib.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.adapters.DynamicPlayListAdapter;
import com.milanor.vidsitlib.helpers.MySQLiteOpenHelper;
import com.milanor.vidsitlib.helpers.PlayListHelper;
import com.milanor.visditlib.views.DynamicPlayListListView;

import java.util.ArrayList;
import java.util.List;

public class PlayListEditActivity extends ActionBarActivity {
    List<String> listofplaylists;
    /**
     * Display names of the ticked rows; a tick adds the name once and an untick removes one
     * matching entry.
     */
    List<String> listtodelete;
    static String msg = null;
    DynamicPlayListAdapter adapter;
    DynamicPlayListListView mylistview;
    private ArrayList<PlayListHelper> mylisttoupdate;
    /**
     * Starts true so the delete action stays disabled until the first row is ticked.
     */
    boolean mDisableDeleteButton = true;

    private AdapterView.OnItemClickListener onitemclicklistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            TextView tv = (TextView) v.findViewById(R.id.name);
            String selectedFromList = tv.getText().toString();
            ImageView checkbox = (ImageView) v.findViewById(R.id.checkbox);
            // The checkbox must carry a tag, or toString throws NullPointerException; a tag other
            // than the two known values changes neither the row nor the list.
            String tag = checkbox.getTag().toString();
            if (tag.equals("unchecked")) {
                checkbox.setImageResource(android.R.drawable.checkbox_on_background);
                checkbox.setTag("checked");
                listtodelete.add(selectedFromList);
                mDisableDeleteButton = false;
                invalidateOptionsMenu();
            } else if (tag.equals("checked")) {
                checkbox.setImageResource(android.R.drawable.checkbox_off_background);
                checkbox.setTag("unchecked");
                listtodelete.remove(selectedFromList);
            }
            // Runs after either branch, so unticking the last row disables delete again; right
            // after a tick the list is never empty.
            if (listtodelete.isEmpty()) {
                mDisableDeleteButton = true;
                invalidateOptionsMenu();
            }
        }
    };

    static AlertDialog.Builder adb;
    static EditText et;
    boolean error = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_play_lists);
        Toolbar toolbar = (Toolbar) findViewById(R.id.edit_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.unified_heading_edit_playlists));

        listofplaylists = new ArrayList<>();
        listtodelete = new ArrayList<>();

        LoadPlayListsFromDb();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_play_lists, menu);
        // Runs again after every invalidateOptionsMenu, so the icon and enabled state follow the
        // flag: grey and disabled while nothing is ticked.
        if (mDisableDeleteButton) {
            menu.findItem(R.id.del).setIcon(R.drawable.ic_delete_grey600_24dp);
            menu.findItem(R.id.del).setEnabled(false);
        } else {
            menu.findItem(R.id.del).setIcon(R.drawable.ic_delete_white_24dp);
            menu.findItem(R.id.del).setEnabled(true);
        }
        return true;
    }

    /**
     * Also reached from the up button with a null view. The adapter's changed rows are read first,
     * because updateintoDb works only from mylisttoupdate.
     */
    public void Closed(View v) {
        mylisttoupdate = adapter.getListToUpdate();
        updateintoDb();
        finish();
    }

    private void updateintoDb() {
        if (mylisttoupdate != null && mylisttoupdate.size() > 0) {
            SQLiteDatabase db = new MySQLiteOpenHelper(this).getWritableDatabase();
            String table = "playlist";
            ContentValues values = new ContentValues();
            String whereClause = "name=? ";
            for (int i = 0; i < mylisttoupdate.size(); i++) {
                // Each row is matched by its title and given its new position, and the name column
                // is rewritten with the same title. For rows A at 0 and B at 1 this runs two
                // updates: name=A gets position 0 and name=B gets position 1.
                PlayListHelper obj = new PlayListHelper(mylisttoupdate.get(i));
                String[] whereArgs = {obj.getTitle()};
                values.put("name", obj.getTitle());
                values.put("position", obj.position);
                db.update(table, values, whereClause, whereArgs);
                // Clearing lets the single ContentValues be reused without carrying the previous
                // row's values.
                values.clear();
            }
            db.close();
        }
    }

    public void Delete(View v) {
        if (!listtodelete.isEmpty()) {
            SQLiteDatabase db = new MySQLiteOpenHelper(this).getWritableDatabase();
            for (int i = 0; i < listtodelete.size(); i++) {
                String del = listtodelete.get(i);
                String where = "playlistname=?";
                String[] whereArgs = {del};
                // Video rows are removed by playlistname before the playlist row itself, both with
                // the same name argument; a name with no rows deletes nothing.
                db.delete("Videos", where, whereArgs);
                where = "name=?";
                db.delete("playlist", where, whereArgs);
            }
            db.close();
            // Rebuilds the adapter and list from the database so deleted rows disappear; nothing is
            // checked any more.
            LoadPlayListsFromDb();
            listtodelete.clear();
            // Nothing is ticked after the reload, so the delete action is greyed again.
            mDisableDeleteButton = true;
            invalidateOptionsMenu();
        }
    }

    private void LoadPlayListsFromDb() {
        // A new adapter is built on every call, so the list shows the database as it is now. The
        // local list below shadows the field of the same name, which keeps the empty list from
        // onCreate.
        adapter = new DynamicPlayListAdapter(this);
        mylistview = (DynamicPlayListListView) findViewById(R.id.playlisteditlistview);
        mylistview.setAdapter(adapter);
        ArrayList<PlayListHelper> listofplaylists = adapter.getPlayLists();
        mylistview.setList(listofplaylists);
        mylistview.setOnItemClickListener(onitemclicklistener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both items reuse the view callbacks with a null view, since neither reads it; true is
        // returned for every item, handled or not.
        if (id == R.id.del) {
            Delete(null);
        } else if (id == android.R.id.home) {
            Closed(null);
        }
        return true;
    }
}
