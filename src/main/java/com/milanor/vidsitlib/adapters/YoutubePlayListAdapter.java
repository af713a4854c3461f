/*
 * Lists YouTube download entries, showing per row a name, a video or audio icon, size, folder,
 * status, speed, a progress bar and a cached thumbnail. A completed row hides its download fields,
 * shows its duration from MediaStore, records its full path in the static map and caches its date
 * in dates. The shown list, itemsList, starts as the list passed in and is replaced by
 * ItemsFilter, which always matches against a copy taken at construction. getCount, getItem and
 * getView all read itemsList, so a filter changes what the list shows, and resetData points it
 * back at the full copy.
 */
package com.milanor.vidsitlib.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

public class YoutubePlayListAdapter extends ArrayAdapter<YoutubeListItemHelper> implements Filterable {

    /**
     * View references for one row, kept as the row's tag so recycled rows skip findViewById.
     */
    private static class ItemHolder {
        public TextView filename;
        public TextView size;
        public TextView path;
        public TextView status;
        public TextView speed;
        public TextView duration;
        public ImageView thumb;
        public ProgressBar pb;
    }

    /**
     * itemsList is what the rows show; origItemsList is the full list the filter searches;
     * filteredList holds the latest non-empty filter result.
     */
    private List<YoutubeListItemHelper> itemsList;
    private List<YoutubeListItemHelper> origItemsList;
    public ArrayList<YoutubeListItemHelper> filteredList;

    private Context context;
    /**
     * Status text colors for failed, in-progress, imported and paused entries.
     */
    private final String BLUE = "#3674F2";
    private final String RED = "#E50300";
    private final String YELLOW = "#F5D900";
    private final String ORANGE = "#F57600";
    /**
     * Shared by every instance and replaced by each constructor; maps a completed entry's filename
     * to its path plus filename, filled only as rows are drawn.
     */
    public static HashMap<String, String> map;

    /**
     * Dates are cached by entry when completed rows are drawn, so a filtered list still finds them.
     */
    public HashMap<YoutubeListItemHelper, String> dates;

    public YoutubePlayListAdapter(List<YoutubeListItemHelper> itemsList, Context ctx) {
        super(ctx, R.layout.listitem_youtubeplaylist_new, itemsList);
        map = new HashMap<String, String>();
        this.itemsList = itemsList;
        this.context = ctx;
        // A separate list, so later changes to the caller's list do not reach the filter's source,
        // though the entries themselves are shared.
        this.origItemsList = new ArrayList<YoutubeListItemHelper>(itemsList);

        dates = new HashMap<YoutubeListItemHelper, String>();
    }

    /**
     * Overridden to read itemsList, so counts and items follow the filter rather than the list
     * ArrayAdapter was given.
     */
    public int getCount() {
        return itemsList.size();
    }

    public YoutubeListItemHelper getItem(int position) {
        return itemsList.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ItemHolder holder = new ItemHolder();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = inflater.inflate(R.layout.listitem_youtubeplaylist_new, null);

            YTD.settings.getString("choose_theme", "L");
            holder.filename = (TextView) v.findViewById(R.id.filename_L);

            holder.size = (TextView) v.findViewById(R.id.size);
            holder.path = (TextView) v.findViewById(R.id.path);
            holder.status = (TextView) v.findViewById(R.id.status);
            holder.speed = (TextView) v.findViewById(R.id.speed);
            holder.pb = (ProgressBar) v.findViewById(R.id.pb);
            holder.duration = (TextView) v.findViewById(R.id.txtDuration);
            holder.thumb = (ImageView) v.findViewById(R.id.thumb);

            v.setTag(holder);
        } else {
            holder = (ItemHolder) v.getTag();
        }

        YoutubeListItemHelper dli = itemsList.get(position);

        String filename = dli.getFilename();
        // Full file path, used both as the map value and as the MediaStore match below.
        String path = dli.getPath()+"/"+filename;
        String status = dli.getStatus();
        if(status.equals(context.getString(R.string.json_status_completed)))
            map.put(filename,path);

        holder.filename.setText(dli.getFilename());

        int dr;
        if(dli.getType().equals("VIDEO"))
            dr = R.drawable.ic_video;
        else
            dr = R.drawable.ic_audio;

        Drawable d = context.getResources().getDrawable(dr);
        // Bounds are set because setCompoundDrawables draws a drawable at its own bounds, here 40
        // by 40 pixels.
        d.setBounds(0, 0, 40, 40);
        holder.status.setCompoundDrawables(null, null, d, null);

        holder.size.setText(dli.getSize());
        holder.path.setText(dli.getPath());

        // An in-progress entry with speed 0 gets progress -1, which the bar code below shows as
        // indeterminate.
        if (dli.getSpeed() != 0) {
            holder.speed.setText(String.valueOf(dli.getSpeed()) + " KB/s");
        }else{
            if (dli.getStatus().equals(context.getString(R.string.json_status_in_progress))) {
                dli.setProgress(-1);
            }
            holder.speed.setText("");
        }

        holder.status.setText(dli.getStatus());

        // Completed rows hide their download fields and take duration and date from MediaStore by
        // path; a recycled cell shows them again and drops its previous duration.
        for (View f : new View[]{holder.status, holder.size, holder.path, holder.speed})
            f.setVisibility(View.VISIBLE);
        holder.duration.setText("");
        if (dli.getStatus().equals(context.getString(R.string.json_status_completed))) {
            holder.status.setVisibility(View.GONE);
            holder.size.setVisibility(View.GONE);
            holder.path.setVisibility(View.GONE);
            holder.speed.setVisibility(View.GONE);

            String selectionstr = MediaStore.Video.Media.DATA + " like?";
            // With % on both sides, any MediaStore path containing this one matches; only the
            // first matching row is read.
            String[] selectionArgs = new String[] {"%" + path + "%"};
            String[] columns = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_ADDED,
            };
            Cursor c = null;
            try {

                c = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        columns, selectionstr, selectionArgs, null);

                if(c.getCount()>0){
                    c.moveToFirst();
                    String duration = c.getString(c.getColumnIndex(
                            MediaStore.Video.Media.DURATION));
                    String date = c.getString(c.getColumnIndex(
                            MediaStore.Video.Media.DATE_ADDED));
                    // A null duration or date makes parseLong throw; the catch then leaves the
                    // duration blank and stores no date for this entry.
                    duration = VideoControllerView.stringForTime(Long.parseLong(duration));
                    date = stringForDate(Long.parseLong(date));
                    holder.duration.setText(duration);
                    // Keyed by the entry itself, so getDate still finds it after filtering shifts
                    // positions.
                    dates.put(dli, date);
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

        // 100 hides the bar, -1 makes it indeterminate, and any other value is drawn as
        // determinate progress.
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





        // Target size is scaled down by reduceFactor; e.g. in landscape a factor of 1.44 gives 222
        // by 125, matching the placeholder chosen below.
        double hint_width = YoutubePlaylistActivity.isLandscape ? 320 : 180;
        double hint_height = 180;
        int phRes = YoutubePlaylistActivity.isLandscape ?
                R.drawable.placeholder_320x180 :
                R.drawable.placeholder_180x180;



        // Only factors 1.44, 2 and 3 pick a smaller placeholder; any other factor keeps the
        // full-size one.
        if(YTD.reduceFactor==1.44){
            phRes = YoutubePlaylistActivity.isLandscape ?
                    R.drawable.placeholder_222x125 :
                    R.drawable.placeholder_125x125;
        }else if(YTD.reduceFactor==2){
            phRes = YoutubePlaylistActivity.isLandscape ?
                    R.drawable.placeholder_160x90 :
                    R.drawable.placeholder_90x90;
        }else if(YTD.reduceFactor==3){
            phRes = YoutubePlaylistActivity.isLandscape ?
                    R.drawable.placeholder_107x60 :
                    R.drawable.placeholder_60x60;
        }

        Drawable ph = context.getResources().getDrawable(phRes);

        // Thumbnails are read from the app's private folder named by YTD.getThumbsFolder, as the
        // YouTube id plus .png.
        File thumb = new File(getContext().getDir(YTD.getThumbsFolder(false), Context.MODE_PRIVATE), dli.getYtId()+".png");
        // The placeholder is shown while loading and also when the file is missing or unreadable.
        Picasso.with(this.getContext())
                .load(thumb)
                .placeholder(ph)
                .error(ph)
                .resize((int)(hint_width / YTD.reduceFactor), (int)(hint_height / YTD.reduceFactor))
                .centerCrop()
                .into(holder.thumb);



        return v;
    }

    // argument is a MediaStore timestamp in seconds
    @SuppressLint("SimpleDateFormat")
    private String stringForDate(long seconds) {
        // Same conversion as in the grid adapter: seconds scaled to milliseconds, then only the
        // text before the first comma kept.
        Date date = new Date(seconds*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy,hh:mm:ss zzz");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date).split(",")[0];
    }

    /**
     * Returns "" for positions outside the list; entries never filled return null.
     */
    public final String getDate(int position){
        String result = "";
        try{
            result = dates.get(itemsList.get(position));
        }catch(Exception e) {
            result = "";
        }
        return result;
    }

    private Filter itemsFilter;
    @Override
    public Filter getFilter() {
        // One filter instance is created lazily and reused for every later call.
        if (itemsFilter == null){
            itemsFilter = new ItemsFilter();
        }
        return itemsFilter;
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so
     * itemsList is only replaced on the UI thread.
     */
    public class ItemsFilter extends Filter {

        @SuppressLint("DefaultLocale")
        @Override
        public FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // A non-empty constraint matches case-insensitively on filename prefix against the
            // full list, so a shorter prefix brings back the entries it matches.
            if(!TextUtils.isEmpty(constraint)){
                filteredList = new ArrayList<YoutubeListItemHelper>();
                for(YoutubeListItemHelper p : origItemsList){
                    // Example: constraint ab matches Abc.mp4 but not xab.mp4.
                    if(p.getFilename().toUpperCase().startsWith(constraint.toString().toUpperCase()))
                        filteredList.add(p);
                }
                results.values = filteredList;
                results.count = filteredList.size();
            }else{
                results.values = origItemsList;
                results.count = origItemsList.size();
            }

            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // results.values is either a new filtered list or origItemsList itself, so an empty
            // constraint makes the shown list the full copy again.
            itemsList = (List<YoutubeListItemHelper>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Restores the full list but does not call notifyDataSetChanged, so the caller must refresh
     * the view.
     */
    public void resetData() {
        itemsList = origItemsList;
    }
}
