/*
 * Binds feed entries to list rows, with a title, a remote preview image and a downloaded marker in
 * each row. The row count and getItem come from the URL array, and the title and preview arrays
 * are indexed by the same position. While getView binds a row, it checks whether a .webm file
 * named after the title exists in the lessons download folder, and it records the answer for
 * isDownloaded.
 */
package com.milanor.vidsitlib.samplelesson.download;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.milanor.vidsitlib.R;
import com.milanor.volleyaddons.VolleySingleton;

import java.io.File;

public class SampleLessonDownloadAdapter extends ArrayAdapter<String> {

	private final Context mContext;
	private final String[] mPreview;
	private final String[] mURL;
	private final String[] mTitle;
	private boolean[] mExist;
	private ImageLoader mImageLoader;
	private final String mDownloadFolder;
	             
    public SampleLessonDownloadAdapter(Context context, String[] previews, String[] urls,
    		String[] titles) {
        super(context, R.layout.listitem_sample_lessons, urls);
        mContext = context;
        mPreview = previews;
        mURL = urls;
        mTitle = titles;
        // There is one flag per title, and each stays false until getView binds that row.
        mExist = new boolean[mTitle.length];
        // Downloaded lessons are looked up in a subfolder of the public Downloads directory, and a
        // string resource gives the subfolder's name.
        mDownloadFolder = Environment
				.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS).toString()
				+ "/" + mContext.getString(R.string.filepath_samplelessons);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater 
        View v = convertView;
        ItemHolder holder = new ItemHolder();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
            		Context.LAYOUT_INFLATER_SERVICE);
            // 2. Get rowView from inflater
            // 3. Get thumbnail, title & downloaded views from the rowView
            v = inflater.inflate(R.layout.listitem_download_sample_lessons, null);

            holder.title = (TextView) v.findViewById(R.id.firstLine);
            holder.downloaded = (TextView) v.findViewById(R.id.downloaded);
            holder.thumb = (NetworkImageView) v.findViewById(R.id.icon);
            v.setTag(holder);
        } else {
        	holder = (ItemHolder) v.getTag();
        }
        
        mImageLoader = VolleySingleton.getInstance(mContext.getApplicationContext())
                .getImageLoader();
       
        holder.title.setText(mTitle[position]);
        
        // Setting an empty URL first makes the NetworkImageView of a reused row drop its earlier
        // image before this row's own preview is requested.
        holder.thumb.setImageUrl("", mImageLoader);
  
        holder.thumb.setImageUrl(mPreview[position], mImageLoader);
        
        // Check to see if we have already downloaded this video
        String filename = findVideoFilenameBase(mTitle[position])  + ".webm";
		File f = new File(mDownloadFolder + "/" + filename);
		if (f.exists()) {
			holder.downloaded.setVisibility(View.VISIBLE);
			mExist[position] = true;
		} else {
			holder.downloaded.setVisibility(View.GONE);
			mExist[position] = false;
		}
        
        // 5. return rowView
        return v;
    }
    
	public final boolean isDownloaded(int position) {
		return mExist[position];
	}
	
	/**
	 * This returns the feed link rather than the title, and the activity's click listener passes
	 * that link on.
	 */
	@Override
	public final String getItem(int position) {
		return mURL[position];
	}
	
	private final String extractFilename(String url) {
		String[] result = url.split("=");
		return (result == null ? null : result[result.length - 1]);
	}
	
	private final String findVideoFilenameBase(String content) {
		return content.replaceAll("\\W", "_");
	}
	
	private static class ItemHolder {
		public NetworkImageView thumb;
		public TextView downloaded;
		public TextView title;
	}
}
