/*
 * Backs one list with two kinds of rows: downloaded YouTube items come first, then bundled sample
 * lessons. The bundled rows take their durations, titles and thumbnails from parallel arrays and a
 * resource array. getCount adds the two counts, and getBundledPosition shifts a row index past the
 * YouTube items to index the bundled arrays. YouTube rows show download status, speed, size and
 * progress. Completed rows are looked up in the device's video media store to show their duration,
 * and drawing them fills map with filename to full path and dates with the added date, which
 * getDate reads back by row.
 */
package com.milanor.vidsitlib.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.helpers.YoutubeListItemHelper;
import com.milanor.vidsitlib.player.VideoControllerView;
import com.milanor.vidsitlib.youtube.YTD;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class SampleLessonsArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;
	private final String[] titles;

	/**
	 * Filled during getView with the filename and full path of each completed YouTube item, so it
	 * holds only rows that have already been drawn.
	 */
	public HashMap<String, String> map;
	private List<YoutubeListItemHelper> mYoutubeList;
	/**
	 * Added-date text per YouTube row, sized from the list at construction and set when a
	 * completed row is drawn; entries stay null until then.
	 */
	public String[] dates;

	/**
	 * Status text colours: blue for in progress, red for failed, yellow for imported, orange for
	 * paused; completed rows hide the status instead.
	 */
	private final String BLUE = "#3674F2";
	private final String RED = "#E50300";
	private final String YELLOW = "#F5D900";
	private final String ORANGE = "#F57600";

	public SampleLessonsArrayAdapter(Context c,
			String[] values,
			String[] titles,
			List<YoutubeListItemHelper> list
			) {
		// values is passed to the base adapter, but getCount is overridden, so the row count comes
		// from titles plus the YouTube list.
		super(c, R.layout.listitem_sample_lessons, values);
		this.context = c;
		this.values = values;
		this.titles = titles;
		map = new HashMap<String, String>();
		mYoutubeList = list;
		dates= new String[list == null ? 0 : list.size()];

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		 LayoutInflater  inflater;
		 inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Example: with 3 YouTube items, row 5 is a bundled row and uses index 5 - 3 = 2 in
		// values, titles and thumbnailIds.
		if(!isYoutubeList(position)) {
		 rowView = inflater.inflate(R.layout.listitem_sample_lessons, parent,
				false);
		TextView firstline = (TextView) rowView.findViewById(R.id.firstLine);
		TextView textView = (TextView) rowView.findViewById(R.id.txtDuration);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		textView.setText(values[getBundledPosition(position)]);
		TypedArray thumbnails = context.getResources().obtainTypedArray(
				R.array.thumbnailIds);
		// The -1 fallback applies when that entry of thumbnailIds is not a resource.
		imageView.setImageResource(thumbnails
				.getResourceId(getBundledPosition(position), -1));

		firstline.setText(titles[getBundledPosition(position)]);

		// The TypedArray is obtained anew for each row and is recycled before the row is returned.
		thumbnails.recycle();
		return rowView;
		}
		
		else {
			View vi=convertView;
			ItemHolder holder = new ItemHolder();

			 // Bundled rows are inflated fresh and never tagged, so a recycled bundled row has no
			 // tag and is replaced rather than reused here.
			 if(convertView==null || vi.getTag() ==null){

			vi = inflater.inflate(R.layout.listitem_sample_lessons_youtube, null);

			YTD.settings.getString("choose_theme", "L");
			holder.filename = (TextView) vi.findViewById(R.id.filename_L);

			holder.size = (TextView) vi.findViewById(R.id.size);
			holder.path = (TextView) vi.findViewById(R.id.path);
			holder.status = (TextView) vi.findViewById(R.id.status);
			holder.speed = (TextView) vi.findViewById(R.id.speed);
			holder.pb = (ProgressBar) vi.findViewById(R.id.pb);
            holder.duration=((TextView) vi.findViewById(R.id.txtDuration));
            holder.thumb = (ImageView) vi.findViewById(R.id.thumb);


			vi.setTag(holder);

		}
		else {

			holder = (ItemHolder) convertView.getTag();
		}

			YoutubeListItemHelper dli = mYoutubeList.get(position);
			String filename = dli.getFilename();
			// The item's folder plus its filename; this path is used both as the map value and
			// inside the LIKE pattern of the media query.
			String path = dli.getPath() + "/" + filename;
			String status = dli.getStatus();
			if (status.equals(context.getString(R.string.json_status_completed))) {
				map.put(filename, path);

			}

			// Example: my_clip.webm is shown as my clip.
			holder.filename.setText(dli.getFilename().replace(".webm", "")
					.replaceAll("_", " "));

			int dr = R.drawable.ic_video;
			if (!dli.getType().equals("VIDEO")) {
				dr = R.drawable.ic_audio;
			}
			// The icon is bounded to 40 by 40 pixels and drawn to the right of the status text;
			// any type other than VIDEO gets the audio icon.
			Drawable img = context.getResources().getDrawable(dr);
			img.setBounds(0, 0, 40, 40);
			holder.status.setCompoundDrawables(null, null, img, null);

			holder.size.setText(dli.getSize());

			holder.path.setText(dli.getPath());

			// A zero speed on an in-progress item sets its progress to -1, which the progress bar
			// further down draws as indeterminate.
			if (dli.getSpeed() != 0) {

				holder.speed.setText(String.valueOf(dli.getSpeed()) + " KB/s");

			} else {

				if (dli.getStatus().equals(
						context.getString(R.string.json_status_in_progress))) {

					dli.setProgress(-1);

				}
				holder.speed.setText("");
			}

			holder.status.setText(dli.getStatus());
			// A recycled completed row shows its download fields again and drops its duration.
			for (View f : new View[] { holder.status, holder.size, holder.path, holder.speed })
				f.setVisibility(View.VISIBLE);
			holder.duration.setText("");
			if (dli.getStatus().equals(
					context.getString(R.string.json_status_completed))) {

				holder.status.setVisibility(View.GONE);

				holder.size.setVisibility(View.GONE);
				holder.path.setVisibility(View.GONE);
				holder.speed.setVisibility(View.GONE);


                // Matches any media-store video whose file path contains path; only the first
                // match is read.
                String selectionstr = MediaStore.MediaColumns.DATA + " like?";
                String[] selectionArgs = new String[] { "%"+path+"%"};
                String []columns={BaseColumns._ID, MediaStore.Video.Media.DURATION,MediaStore.Video.Media.DATE_ADDED};
                Cursor c = null;
                try {
                    c = context.getContentResolver().query(

                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            columns,

                            selectionstr,
                            selectionArgs,
                            null);



                if (c.getCount() > 0) {
                    c.moveToFirst();
                    String duration = c
                            .getString(c.getColumnIndex(MediaStore.Video.Media.DURATION));
                    String date = c
                            .getString(c.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));

                    // DURATION is in milliseconds and is formatted by
                    // VideoControllerView.stringForTime; DATE_ADDED is in seconds, which
                    // stringForDate scales.
                    duration = VideoControllerView.stringForTime(Long
                            .parseLong(duration));
                    date=stringForDate(Long.parseLong(date));
                    holder.duration.setText(duration);
                    dates[position]=date;

                }}
                catch(Exception e){
                    e.printStackTrace();
                }
                finally {
                    if (c != null) c.close();
                }
			} else if (dli.getStatus().equals(
					context.getString(R.string.json_status_failed))) {
				holder.status.setTextColor(Color.parseColor(RED));
			} else if (dli.getStatus().equals(
					context.getString(R.string.json_status_in_progress))) {
				holder.status.setTextColor(Color.parseColor(BLUE));
			} else if (dli.getStatus().equals(
					context.getString(R.string.json_status_imported))) {
				holder.status.setTextColor(Color.parseColor(YELLOW));
			} else if (dli.getStatus().equals(
					context.getString(R.string.json_status_paused))) {
				holder.status.setTextColor(Color.parseColor(ORANGE));
			}
			// Progress 100 hides the bar, -1 shows an indeterminate bar, and any other value is
			// shown as determinate progress.
			if (dli.getProgress() == 100) {

				holder.pb.setVisibility(View.GONE);
			} else if (dli.getProgress() == -1) {
				holder.pb.setVisibility(View.VISIBLE);
				holder.pb.setIndeterminate(true);
			} else {
				holder.pb.setVisibility(View.VISIBLE);
				holder.pb.setIndeterminate(false);
				holder.pb.setProgress(dli.getProgress());
			}

			// Thumbnails are read from a file named with the item's ytId plus .png, in the
			// app-private directory named by YTD.getThumbsFolder(true).
			File thumb = new File(getContext().getDir(YTD.getThumbsFolder(true), Context.MODE_PRIVATE), dli.getYtId()+ ".png");
		          holder.thumb.setImageURI(Uri.fromFile(thumb));

			return vi;
		}
	}


	private static class ItemHolder {
		public TextView duration;
		public TextView filename, size, path, status, speed;
		public ProgressBar pb;
		public ImageView thumb;
	}
	/**
	 * Takes a row index, which is valid only below getYouTubeCount.
	 */
	public YoutubeListItemHelper getYouTubeItem(int i) {
		return mYoutubeList.get(i);
	}
	/**
	 * Clears only the YouTube items; bundled rows from titles are still counted afterwards.
	 */
	public final void clear() {
		if(mYoutubeList!=null)
			mYoutubeList.clear();
		super.notifyDataSetChanged();
	}
	/**
	 * Reports empty when there are no YouTube items, even if bundled rows exist.
	 */
	public final boolean isEmpty() {
		if(mYoutubeList==null || mYoutubeList.size()==0)
			return true;
		return false;
	}
	public final int getCount() {
		int youtubeCount = 0;
		if (mYoutubeList == null)
			youtubeCount = 0;
		else
			youtubeCount = mYoutubeList.size();
		return youtubeCount+titles.length;
	}


	public final int getYouTubeCount() {
		if (mYoutubeList == null)
			return 0;
		return mYoutubeList.size();
	}
	/**
	 * Returns -1 for a YouTube row and otherwise the index into the bundled arrays; with no
	 * YouTube list the row index is returned unchanged.
	 */
	public final int getBundledPosition(int position) {
		if (mYoutubeList != null) {
			if (position < mYoutubeList.size()) {
				return -1;
			} else {
				position -= mYoutubeList.size();
			}
		}
		return position;
	}
	public final boolean isYoutubeList(int index) {
		if (mYoutubeList == null || mYoutubeList.size() == 0) {
			return false;
		} else {
			if (index < mYoutubeList.size()) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Converts media-store seconds to milliseconds (86400 becomes 86400000), formats the result in
	 * the default time zone, and keeps only the day, month and year before the comma.
	 */
	private String stringForDate(long pTime) {


	        long millis = pTime * 1000;
			Date date = new Date(millis);
			SimpleDateFormat sdf = new SimpleDateFormat(
					"dd MMM yyyy,hh:mm:ss zzz");
			sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(date).split(",")[0];
	}
	/**
	 * Returns empty text when pos is outside dates, and null for a row whose date has not yet been
	 * filled.
	 */
	public final String getDate(int pos) {

		String date ="";
		try {
			date = dates[pos];
		} catch (Exception e) {

		}
		return date;
	}

}
