/*
 * Edits the YouTube download list through a checkbox adapter. Delete walks the checkbox states
 * and, for each checked entry, removes the list entry, the media store row, the video file and the
 * thumbnail, then rebuilds the list. The delete menu item is enabled only while some box is
 * checked. Its state is recomputed whenever the menu is rebuilt, which showList requests.
 */
package com.milanor.vidsitlib.youtube;

import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.adapters.YoutubePlayListEditAdapter;
import com.milanor.vidsitlib.helpers.YoutubeListItemHelper;

import java.io.File;

/**
 * Edits the YouTube downloads: the download list with a checkbox on each row; delete, enabled
 * while a box is checked, removes the checked downloads (list entry, file and thumbnail).
 */
public class YoutubeVideoViewActivity extends ActionBarActivity {

    ListView list;
    YoutubePlayListEditAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_video_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.unified_heading_youtube));
        // Sets the playlist screen's static flag here because the list adapters read it from
        // there.
        YoutubePlaylistActivity.isLandscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        list = (ListView) findViewById(R.id.list);
        showList();
    }

    void showList() {
        adapter = new YoutubePlayListEditAdapter(YTD.getList(this, false), this);
        list.setAdapter(adapter);
        // Rebuilding the menu re-evaluates whether delete is enabled for the new adapter.
        invalidateOptionsMenu();
    }

    public void Delete(View v) {
        // The states are indexed by adapter position. Items are read from the adapter, not the
        // file, so removing entries during the loop does not shift later indices.
        boolean[] checked = adapter.getCheckBoxStates();
        for (int i = 0; i < checked.length; i++) {
            if (!checked[i]) {
                continue;
            }
            YoutubeListItemHelper item = adapter.getItem(i);
            File file = new File(item.getPath(), item.getFilename());
            YTD.removeListItem(this, false, item.getYtId());
            // The media store row is matched by the file's absolute path in the DATA column.
            getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
            file.delete();
            new File(getDir(YTD.getThumbsFolder(false), MODE_PRIVATE), item.getYtId() + ".png").delete();
        }
        // Rebuilds from the list file, so the deleted entries disappear.
        showList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_video_view, menu);
        boolean any = false;
        for (boolean b : adapter.getCheckBoxStates()) {
            any |= b;
        }
        // Delete is enabled only when at least one state is true.
        menu.findItem(R.id.youtube_delete).setEnabled(any);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.youtube_delete)
            Delete(null);
        else if (id == android.R.id.home)
            finish();
        return true;
    }
}
