/*
 * Checks that the tests run against the app's own YTD application and its resources. It then
 * checks that opening MySQLiteOpenHelper's database yields the playlist, Videos and History
 * tables.
 */
package com.milanor.vidsitlib.helpers;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.youtube.YTD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySQLiteOpenHelperTest {

    @Test
    public void createsTheAppTablesAndLoadsTheAppResources() {
        YTD app = (YTD) RuntimeEnvironment.getApplication();
        assertEquals("Record Karaoke", app.getString(R.string.app_name));
        SQLiteDatabase db = new MySQLiteOpenHelper(app).getReadableDatabase();
        // sqlite_master holds one row per table, so a count of 3 means all three named tables
        // exist.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('playlist', 'Videos', 'History') ORDER BY name", null);
        assertEquals(3, c.getCount());
        c.close();
        db.close();
    }
}
