/*
 * Binds download items to list rows that show a name, type icon, status, size, path, speed,
 * progress, a thumbnail and a checkbox, and lets the rows be narrowed by filename. getView reads
 * each item from itemsList, which filtering swaps between the construction-time snapshot
 * origItemsList and a freshly built filtered list. Checkbox flags live in checkBoxState, keyed by
 * each item's index in that snapshot, so they survive filtering. Completed rows hide their
 * download fields, look up a duration in MediaStore, and have their full paths recorded in the
 * static map. Checkbox clicks update the flags and ask the host activity to rebuild its options
 * menu.
 */
package com.milanor.vidsitlib.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.helpers.YoutubeListItemHelper;
import com.milanor.vidsitlib.player.VideoControllerView;
import com.milanor.vidsitlib.youtube.YTD;
import com.milanor.vidsitlib.youtube.YoutubePlaylistActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class YoutubePlayListEditAdapter extends ArrayAdapter<YoutubeListItemHelper> implements Filterable {
    /**
     * The rows currently shown. It starts as the list passed in and is replaced by publishResults
     * and resetData, so getCount, getItem and getView follow the latest filter.
     */
    private List<YoutubeListItemHelper> itemsList;
    private Context context;
    private final String BLUE = "#3674F2", RED = "#E50300", YELLOW = "#F5D900",
            ORANGE = "#F57600";
    /**
     * Static, so every instance shares it. It maps filename to full path for each row drawn while
     * completed. Each new adapter replaces it with an empty map, and entries are only ever added,
     * so a row keeps its entry after leaving the completed state.
     */
    public static HashMap<String, String> map;
    private Filter itemsFilter;
    public ArrayList<YoutubeListItemHelper> filteredList;
    /**
     * A copy of the constructor's list, so later changes to that list don't move rows in or out of
     * the snapshot. Filtering always searches it, and checkBoxState is indexed against it.
     */
    private List<YoutubeListItemHelper> origItemsList;
    /**
     * One flag per row as of construction, indexed by the row's position in origItemsList.
     */
    boolean checkBoxState[];

    public YoutubePlayListEditAdapter(List<YoutubeListItemHelper> yli, Context ctx) {
        super(ctx, R.layout.listitem_youtubeplaylist_new, yli);
        map = new HashMap<String, String>();
        this.itemsList = yli;
        context = ctx;
        origItemsList = new ArrayList<YoutubeListItemHelper>(yli);
        // All flags start unchecked, and the array's length is fixed from here on.
        checkBoxState = new boolean[yli.size()];
    }

    /**
     * Returns the live array rather than a copy, so callers see later clicks, and any writes they
     * make change what rows show on the next getView.
     */
    public boolean[] getCheckBoxStates() {
        return checkBoxState;
    }

    @Override
    public int getCount() {
        return itemsList.size();
    }

    @Override
    public YoutubeListItemHelper getItem(int position) {
        return itemsList.get(position);
    }

    /* private view holder class */
    private static class ItemHolder {
        public TextView filename, size, path, status, speed, duration;
        public ProgressBar pb;
        public CheckBox checkBox;
        public ImageView thumb;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v=convertView;
        ItemHolder holder = new ItemHolder();
        // Only a freshly inflated row looks up its child views; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listitem_youtubeplaylist_new, null);
            holder.filename = (TextView) v.findViewById(R.id.filename_L);
            holder.size = (TextView) v.findViewById(R.id.size);
            holder.path = (TextView) v.findViewById(R.id.path);
            holder.status = (TextView) v.findViewById(R.id.status);
            holder.speed = (TextView) v.findViewById(R.id.speed);
            holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            holder.pb = (ProgressBar) v.findViewById(R.id.pb);
            holder.duration = (TextView) v.findViewById(R.id.txtDuration);
            holder.thumb = (ImageView) v.findViewById(R.id.thumb);
            v.setTag(holder);
        }
        else
            holder = (ItemHolder) v.getTag();

        final YoutubeListItemHelper dli = itemsList.get(position);
        String filename = dli.getFilename();
        // Joins folder and filename with "/", e.g. "/sdcard/Video" and "a.mp4" give
        // "/sdcard/Video/a.mp4". The result is both the map value and the MediaStore search text
        // below.
        String path = dli.getPath() + "/" + filename;
        String status = dli.getStatus();

        if (status.equals(context.getString(R.string.json_status_completed))) {
            map.put(filename, path);
        }
        holder.filename.setText(dli.getFilename());
        int dr;
        // Any type other than exactly "VIDEO", including a different letter case, gets the audio
        // icon.
        if (dli.getType().equals("VIDEO")) {
            dr = R.drawable.ic_video;
        } else {
            dr = R.drawable.ic_audio;
        }


        // Recycled rows keep the previous row's check state and listener, so both are reset here
        // for this item.
        holder.checkBox.setVisibility(View.VISIBLE);
        // indexOf matches by equals, so equal items share the first match's flag. Looking the flag
        // up through the snapshot, rather than by position, keeps it attached to the right item
        // when filtering shifts positions.
        holder.checkBox.setChecked(checkBoxState[origItemsList.indexOf(dli)]);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so isChecked is the new state. position
                // only appears in the log text; the flag is written through the item's snapshot
                // index. The cast below requires the context to be an ActionBarActivity.
                if (((CheckBox) v).isChecked()) {
                    Log.i("getView", "checked,position:" + position);
                    checkBoxState[origItemsList.indexOf(dli)] = true;
                } else {
                    Log.i("getView", "unchecked,position:" + position);
                    checkBoxState[origItemsList.indexOf(dli)] = false;
                }
                ((ActionBarActivity)context).invalidateOptionsMenu();
            }

        });
        // The type icon is drawn 40 by 40 pixels to the right of the status text.
        // setCompoundDrawables uses the drawable's own bounds, so they must be set first.
        Drawable compound = context.getResources().getDrawable(dr);
        compound.setBounds(0, 0, 40, 40);
        holder.status.setCompoundDrawables(null, null, compound, null);
        holder.size.setText(dli.getSize());
        holder.path.setText(dli.getPath());

        // A zero speed leaves the speed text blank. An in-progress item with zero speed also gets
        // progress -1 written into the item itself, which the progress block below shows as an
        // indeterminate bar.
        if (dli.getSpeed() != 0)
            holder.speed.setText(String.valueOf(dli.getSpeed()) + " KB/s");
        else {
            if (dli.getStatus()
                    .equals(context.getString(R.string.json_status_in_progress))) {
                dli.setProgress(-1);
            }
            holder.speed.setText("");
        }

        holder.status.setText(dli.getStatus());

        // A recycled completed row shows its download fields again and drops its duration.
        for (View f : new View[]{holder.status, holder.size, holder.path, holder.speed})
            f.setVisibility(View.VISIBLE);
        holder.duration.setText("");
        if (dli.getStatus()
                .equals(context.getString(R.string.json_status_completed))) {

            holder.status.setVisibility(View.GONE);
            holder.size.setVisibility(View.GONE);
            holder.path.setVisibility(View.GONE);
            holder.speed.setVisibility(View.GONE);
            // The LIKE pattern wraps the full path in "%", so any MediaStore video whose DATA
            // contains it matches, and only the first row is read. Any "%" or "_" inside the path
            // also acts as a wildcard.
            String selectionstr = MediaStore.Video.Media.DATA + " like?";
            String[] selectionArgs = {"%" + path + "%"};
            String[] columns = {MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED};
            Cursor c = null;
            try {
                // Any exception here, including a non-numeric duration, is only printed, and the
                // row shows no duration.
                c = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                        selectionstr, selectionArgs, null);

                if (c.getCount() > 0) {
                    c.moveToFirst();
                    String duration = c
                            .getString(c
                                    .getColumnIndex(MediaStore.Video.Media.DURATION));
                    String date = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                    // MediaStore keeps DURATION in milliseconds, and the parsed number goes to the
                    // player's time formatter. DATE_ADDED holds seconds since the epoch, the unit
                    // stringForDate expects.
                    duration = VideoControllerView.stringForTime(Long
                            .parseLong(duration));
                    String dt = stringForDate(Long.parseLong(date));
                    holder.duration.setText(duration);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
            }

        } else if (dli.getStatus().equals(context.getString(R.string.json_status_failed))) {
            holder.status.setTextColor(Color.parseColor(RED));
        } else if (dli.getStatus().equals(context.getString(R.string.json_status_in_progress))) {
            holder.status.setTextColor(Color.parseColor(BLUE));
        } else if (dli.getStatus().equals(context.getString(R.string.json_status_imported))) {
            holder.status.setTextColor(Color.parseColor(YELLOW));
        } else if (dli.getStatus().equals(context.getString(R.string.json_status_paused))) {
            holder.status.setTextColor(Color.parseColor(ORANGE));
        }

        // Progress 100 hides the bar, -1 makes it indeterminate, and any other value is shown as a
        // determinate level.
        if (dli.getProgress() == 100) {
            holder.pb.setVisibility(View.GONE);
        } else {
            if (dli.getProgress() == -1) {
                holder.pb.setVisibility(View.VISIBLE);
                holder.pb.setIndeterminate(true);
            } else {
                holder.pb.setVisibility(View.VISIBLE);
                holder.pb.setIndeterminate(false);
                holder.pb.setProgress(dli.getProgress());
            }
        }
        // The default target is 320 by 180 in landscape and 180 by 180 in portrait. The
        // placeholder changes to a smaller drawable only when reduceFactor is exactly 1.44, 2.0 or
        // 3.0; otherwise the 320x180 or 180x180 one stays.
        int id = R.drawable.placeholder_180x180;
        int width = 320;
        int height = 180;
        if (YoutubePlaylistActivity.isLandscape) {
            id = R.drawable.placeholder_320x180;
        } else {

            width = 180;
            height = 180;
        }
        // Each placeholder matches width and height divided by the factor. For example, landscape
        // at 1.44 gives 320/1.44 ≈ 222 by 180/1.44 = 125, the 222x125 drawable, and portrait at
        // 2.0 gives 90 by 90. The branch is chosen by exact double equality.
        if (YTD.reduceFactor == 1.44) {
            if (YoutubePlaylistActivity.isLandscape) {
                id = R.drawable.placeholder_222x125;
            } else {
                id = R.drawable.placeholder_125x125;
            }
        } else if (YTD.reduceFactor == 2.0) {
            if (YoutubePlaylistActivity.isLandscape) {
                id = R.drawable.placeholder_160x90;
            } else {
                id = R.drawable.placeholder_90x90;
            }
        } else if (YTD.reduceFactor == 3.0) {
            if (YoutubePlaylistActivity.isLandscape) {
                id = R.drawable.placeholder_107x60;
            } else {
                id = R.drawable.placeholder_60x60;
            }
        }

        Drawable ph = context.getResources().getDrawable(id);

        // The thumbnail file is named from the item's YouTube id plus ".png" and lives in the
        // app's private thumbs directory, which getDir creates if it is absent.
        File thumb = new File(getContext().getDir(YTD.getThumbsFolder(false), Context.MODE_PRIVATE),
                dli.getYtId() + ".png");

        // Picasso shows the placeholder while loading and when the file can't be loaded. It
        // resizes to width and height divided by reduceFactor, truncated by the int cast (e.g. 160
        // by 90 in landscape at 2.0), and crops to fill.
        Picasso.with(getContext()).load(thumb).placeholder(ph).error(ph)
                .resize((int) (width / YTD.reduceFactor), (int) (height / YTD.reduceFactor))
                .centerCrop().into(holder.thumb);

        return v;
    }

    /**
     * Multiplies seconds by 1000 to get milliseconds for java.sql.Date and formats in the device's
     * default time zone. It returns only the text before the first comma, i.e. the day, month name
     * and year.
     */
    private String stringForDate(long seconds) {
        Date date = new Date(seconds * 1000);
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("dd MMM yyyy,hh:mm:ss zzz");

        sdf.setTimeZone(TimeZone.getDefault());

        return sdf.format(date).split(",")[0];
    }

    @Override
    public Filter getFilter() {
        // Created on first request and then reused, so every caller shares one filter.
        if (itemsFilter == null) {
            itemsFilter = new ItemsFilter();
        }

        return itemsFilter;
    }

    /**
     * performFiltering runs on the Filter's worker thread and always searches the snapshot;
     * publishResults then installs the result as the shown list on the UI thread.
     */
    @SuppressLint("DefaultLocale")
    public class ItemsFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Null or empty text restores the snapshot. Otherwise the match is a case-insensitive
            // filename prefix against the snapshot, so a shorter prefix brings its rows back.
            if (!TextUtils.isEmpty(constraint)) {
                // Each call builds a new list, which is also exposed through the public
                // filteredList field.
                filteredList = new ArrayList<YoutubeListItemHelper>();

                for (YoutubeListItemHelper item : origItemsList) {
                    if (item.getFilename().toUpperCase()
                            .startsWith(constraint.toString().toUpperCase())) {
                        filteredList.add(item);
                    }
                }

                results.values = filteredList;
                results.count = filteredList.size();
            } else {
                results.values = origItemsList;
                results.count = origItemsList.size();
            }

            return results;
        }

        @Override
        public void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // With empty filter text the result is origItemsList itself, so the shown list and the
            // snapshot become the same object.
            itemsList = (List<YoutubeListItemHelper>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Restores the full snapshot without calling notifyDataSetChanged, so the list redraws only
     * when something else notifies it.
     */
    public void resetData() {
        itemsList = origItemsList;
    }
}
