/*
 * Loads the rows of the playlist table, ordered by their position column, into an in-memory list
 * and shows them as editable list rows. Only the first row for each name is kept. At load time
 * each title is mapped to its index, which serves as its stable id, and a copy of every item is
 * kept as a snapshot. Drawing a row writes its current index into that item's position. So after
 * the list is reordered and redrawn, getListToUpdate reports which items now differ from the
 * snapshot.
 */
package com.milanor.vidsitlib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.helpers.MySQLiteOpenHelper;
import com.milanor.vidsitlib.helpers.PlayListHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicPlayListAdapter extends BaseAdapter {

	private Context vContext;
	/**
	 * Names already loaded; used only to drop later rows that repeat a name.
	 */
	private ArrayList<String> dblist;
	ArrayList<PlayListHelper> listfromdb, listtoupdate;
	/**
	 * Load-time copies, index for index with listfromdb, that getListToUpdate compares against.
	 */
	ArrayList<PlayListHelper> oldpositionlist;
	final int INVALID_ID = -1;
	/**
	 * Maps each title to its load-time index, so an item's id follows its title rather than its
	 * current row.
	 */
	HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

	public DynamicPlayListAdapter(Context ctx) {
		vContext = ctx;

		dblist = new ArrayList<String>();
		listfromdb = new ArrayList<PlayListHelper>();
		oldpositionlist = new ArrayList<PlayListHelper>();
		listtoupdate = new ArrayList<PlayListHelper>();

		// The database is closed once the cursor has been read, below.
		SQLiteDatabase db = new MySQLiteOpenHelper(vContext).getReadableDatabase();
		Cursor c = db.query("playlist", new String[] { "_id", "name", "position" }, null, null, null, null, "position");
		int count = c.getCount();

		if (count > 0) {
			c.moveToFirst();
			String playlistname = c.getString(c.getColumnIndex("name"));
			c.moveToFirst();
			// The position column is read as text and parsed, so a non-numeric value throws
			// NumberFormatException.
			int position = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("position")));
			if (!dblist.contains(playlistname)) {

				dblist.add(playlistname);
				listfromdb.add(new PlayListHelper(playlistname, position));

			}
			// Rows arrive sorted by position, so for a repeated name the row with the lowest
			// position is the one kept.
			while (c.moveToNext()) {

				int pos = c.getPosition();
				String playlistname1 = c.getString(c.getColumnIndex("name"));

				c.moveToPosition(pos);
				int position1 = Integer.parseInt(c.getString(
						c.getColumnIndexOrThrow("position")));
				if (!dblist.contains(playlistname1)) {

					dblist.add(playlistname1);
					listfromdb.add(new PlayListHelper(playlistname1, position1));

				}
			}
		}
		c.close();
		db.close();

		for (int i = 0; i < listfromdb.size(); i++) {
			mIdMap.put(listfromdb.get(i).getTitle(), i);
			oldpositionlist.add(new PlayListHelper(listfromdb.get(i)));
		}

	}

	@Override
	public int getCount() {
		return listfromdb.size();
	}

	@Override
	public Object getItem(int item) {
		// Returns the row index itself, not the PlayListHelper at that row.
		return item;
	}

	@Override
	public long getItemId(int position) {

		if (position < 0 || position >= mIdMap.size()) {
			return INVALID_ID;
		}
		// Example: B loaded at index 1 and dragged to index 0 still gets id 1, because its title
		// maps to 1.
		String item = listfromdb.get(position).getTitle();
		return mIdMap.get(item);

	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Returns items whose title or position differs from the load-time snapshot at the same index.
	 * Each call starts a new list of results.
	 */
	public ArrayList<PlayListHelper> getListToUpdate() {
		listtoupdate.clear();
		for (int i = 0; i < listfromdb.size(); i++) {
			// Example: the snapshot is [A@0, B@1]; after a swap and redraw the list holds [B@0,
			// A@1], the titles differ at both indexes, so both items are returned with their new
			// positions.
			if (!compare(listfromdb.get(i), oldpositionlist.get(i))) {

				listtoupdate.add(new PlayListHelper(listfromdb.get(i)));
			}
		}
		return listtoupdate;
	}

	/**
	 * Two items match only when both title and position are equal; position is the field that
	 * getView overwrites.
	 */
	boolean compare(PlayListHelper item1, PlayListHelper item2) {
		return item1.getTitle().equals(item2.getTitle())
				&& item1.position == item2.position;
	}

	public ArrayList<PlayListHelper> getPlayLists() {

		return listfromdb;
	}

	/**
	 * Replaces the list without touching mIdMap or the snapshot, so ids and getListToUpdate still
	 * refer to load-time titles and indexes.
	 */
	public void setList(ArrayList<PlayListHelper> list) {
		listfromdb = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		System.gc();
		ViewHolder holder = new ViewHolder();
		View v = convertView;

		if (v == null) {
			LayoutInflater li = LayoutInflater.from(vContext);
			v = li.inflate(R.layout.listitem_editplaylist, parent, false);
			holder.txtTitle = (TextView) v.findViewById(R.id.name);
			PlayListHelper playlistitem = listfromdb.get(0);
			holder.txtTitle.setText(playlistitem.getTitle());
			listfromdb.get(position).position = position;
			v.setTag(holder);
		}

		holder = (ViewHolder) v.getTag();
		PlayListHelper playlistitem = listfromdb.get(position);
		holder.txtTitle.setText(playlistitem.getTitle());
		// Records the on-screen index as the item's position; this is what lets getListToUpdate
		// see that an item has moved.
		listfromdb.get(position).position = position;
		return v;

	}

	static class ViewHolder {
		TextView txtTitle;
	}

}
