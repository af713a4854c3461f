/*
 * Holds the table and column names for the app's three SQLite tables, and the CREATE TABLE
 * statements built from them. tables names each table and its columns, with _id inherited from
 * BaseColumns. commands concatenates those names with type suffixes, so renaming a constant in
 * tables changes both the schema string and every other reference to that constant.
 */
package com.milanor.vidsitlib.helpers;

import android.provider.BaseColumns;

public class SQLHelper {

    public static class tables {
        public static class PlayList implements BaseColumns {
            public static final String TABLE_NAME = "playlist";
            public static final String COLUMN_NAME_POSITION = "position";
            public static final String COLUMN_NAME_NAME = "name";
        }

        public static class VideoDetails implements BaseColumns {
            public static final String TABLE_NAME = "Videos";
            public static final String COLUMN_NAME_PLAYLISTNAME = "playlistname";
            public static final String COLUMN_NAME_VIDEONAME = "videoname";
            public static final String COLUMN_NAME_PATH = "path";
            public static final String COLUMN_NAME_DATE = "date";
            public static final String COLUMN_NAME_DURATION = "duration";
            public static final String COLUMN_NAME_POSITION = "position";
            public static final String COLUMN_NAME_STATUS = "status";
        }

        public static class History implements BaseColumns {
            public static final String TABLE_NAME = "History";
            public static final String COLUMN_NAME_VIDEONAME = "videoname";
            public static final String COLUMN_NAME_PLAYLISTNAME = "playlistname";
        }
    }

    public static class commands {
        /**
         * The type strings start with a space so they can be appended directly after a column
         * name.
         */
        private static final String TEXT_TYPE = " TEXT";
        private static final String INT_TYPE = " INT";
        private static final String COMMA_SEP = ",";

        public class PlayList {
            /**
             * Produces "CREATE TABLE playlist ( _id TEXT PRIMARY KEY,name TEXT,position INT )".
             * Because the id is TEXT rather than INTEGER, it is not an alias for SQLite's rowid,
             * so each insert must supply it.
             */
            public static final String SQL_CREATE_ENTRIES =
                    "CREATE TABLE " + tables.PlayList.TABLE_NAME + " ( " +
                            tables.PlayList._ID + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                            tables.PlayList.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                            tables.PlayList.COLUMN_NAME_POSITION + INT_TYPE +
                            " )";
        }

        public class VideoDetails {
            /**
             * Follows the same pattern with eight columns: _id as the text key; playlistname,
             * videoname, path, date and duration as TEXT; position and status as INT. Dates and
             * durations are therefore stored as strings.
             */
            public static final String SQL_CREATE_ENTRIES =
                    "CREATE TABLE " + tables.VideoDetails.TABLE_NAME + " ( " +
                            tables.VideoDetails._ID + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                            tables.VideoDetails.COLUMN_NAME_PLAYLISTNAME + TEXT_TYPE + COMMA_SEP +
                            tables.VideoDetails.COLUMN_NAME_VIDEONAME + TEXT_TYPE + COMMA_SEP +
                            tables.VideoDetails.COLUMN_NAME_PATH + TEXT_TYPE + COMMA_SEP +
                            tables.VideoDetails.COLUMN_NAME_DATE + TEXT_TYPE + COMMA_SEP +
                            tables.VideoDetails.COLUMN_NAME_DURATION + TEXT_TYPE + COMMA_SEP +
                            tables.VideoDetails.COLUMN_NAME_POSITION + INT_TYPE + COMMA_SEP +
                            tables.VideoDetails.COLUMN_NAME_STATUS + INT_TYPE +
                            " )";
        }

        public class History {
            /**
             * Three columns: the text key _id, plus videoname and playlistname, which reuse the
             * same column names as Videos.
             */
            public static final String SQL_CREATE_ENTRIES =
                    "CREATE TABLE " + tables.History.TABLE_NAME + " ( " +
                            tables.History._ID + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                            tables.History.COLUMN_NAME_VIDEONAME + TEXT_TYPE + COMMA_SEP +
                            tables.History.COLUMN_NAME_PLAYLISTNAME + TEXT_TYPE +
                            " )";
        }

    }
}
