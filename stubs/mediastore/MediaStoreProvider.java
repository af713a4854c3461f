package mediastore;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for Android's media store (the MediaProvider behind authority "media"), which
 * Robolectric lacks: the video table (_id, _data, _display_name, title, duration, date_added)
 * in a SQLite file of the app, queried with the caller's own selection. An insert without a
 * display name takes the file name from _data, without a date takes now (seconds), without a
 * duration reads it from the file (0 when it can't); a delete removes the rows and their files,
 * as the media store does. call("scan_file", path), what MediaStore.scanFile and a file:// output
 * of a capture intent go through, adds that file unless known and answers its content URI in
 * EXTRA_STREAM; an ACTION_MEDIA_SCANNER_SCAN_FILE broadcast of a file:// URI does the same, as the
 * media scanner receives it. No frame decoder: thumbnails are refused (getThumbnail gives null).
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "video";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only these columns exist, so projecting other media store columns, such as
                // mime_type or _size, fails here.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT, _display_name TEXT, title TEXT, duration INTEGER,"
                        + " date_added INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        IntentFilter scans = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scans.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                call("scan_file", intent.getData().getPath(), null);
            }
        }, scans, Context.RECEIVER_EXPORTED);
        return true;
    }

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if (!"scan_file".equals(method)) return null;
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor c = query(videos, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null);
        Uri uri = c.moveToFirst() ? ContentUris.withAppendedId(videos, c.getLong(0)) : null;
        c.close();
        if (uri == null && new File(path).isFile()) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, path);
            uri = insert(videos, row);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    /** Adds "_id = ?" for a .../media/<id> URI to the caller's selection. */
    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) return selection;
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] whereArgs(Uri uri, String[] args) {
        if (!isItem(uri)) return args;
        int n = args == null ? 0 : args.length;
        String[] all = new String[n + 1];
        if (n > 0) System.arraycopy(args, 0, all, 0, n);
        all[n] = uri.getLastPathSegment();
        return all;
    }

    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Every URI reads this one table, so the internal and external volumes are not kept apart.
        return helper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String path = row.getAsString(MediaStore.MediaColumns.DATA);
        if (!row.containsKey(MediaStore.MediaColumns.DISPLAY_NAME) && path != null) {
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        if (!row.containsKey(MediaStore.MediaColumns.DURATION)) {
            row.put(MediaStore.MediaColumns.DURATION, durationOf(path));
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    private static long durationOf(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String w = where(uri, selection);
        String[] a = whereArgs(uri, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query(TABLE, new String[]{MediaStore.MediaColumns.DATA}, w, a,
                null, null, null);
        while (c.moveToNext()) {
            if (c.getString(0) != null) new File(c.getString(0)).delete();
        }
        c.close();
        return db.delete(TABLE, w, a);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, unlike the media store, which updates the matching rows.
        throw new UnsupportedOperationException("No caller of the app updates media rows");
    }

    @Override
    public String getType(Uri uri) {
        return isItem(uri) ? "video/*" : "vnd.android.cursor.dir/video";
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        throw new FileNotFoundException("No thumbnail for " + uri + ": no frame decoder here");
    }
}
