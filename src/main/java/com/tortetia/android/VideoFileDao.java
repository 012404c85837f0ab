/*
 * Reads and writes rows of the VedioFileBean table, one VideoFileBean per row. Each operation
 * takes the database from the DatabaseManager singleton, runs one insert, delete or query and then
 * calls closeDatabase(). Failures are caught and logged at debug level, so callers see a sentinel
 * instead of an exception: -1 from insert and deleteByName, false from exists, and null from the
 * single-row lookups and from selectAll. The query methods request the same six columns and turn
 * each row into a bean through fromCursor().
 */
package com.tortetia.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class VideoFileDao extends DatabaseInitializer {
    public VideoFileDao(Context context) {
        super(context);
    }

    /**
     * 插入单条记录
     */
    public final long insert(final VideoFileBean item) {
        // Stays -1 when an exception occurs; SQLiteDatabase.insert itself also returns -1 on
        // failure and otherwise the new row id.
        long id = -1;
        try {
            DatabaseManager dm = DatabaseManager.getInstance();
            SQLiteDatabase db = dm.openDatabase();
            ContentValues values = new ContentValues();
            values.put("NAME", item.getName());
            values.put("CREATE_TIME", item.getCreateTime());
            values.put("LAST_MODIFY_TIME", item.getLastModifyTime());
            values.put("CREATE_GPS_TIME", item.getCreateGpsTime());
            values.put("LAST_MODIFY_GPS_TIME", item.getLastModifyGpsTime());
            id = db.insert("VedioFileBean", null, values);
            dm.closeDatabase();
        } catch (Exception ex) {
            AppLog.debug("VedioFileDao", "VedioFileDao insert() called with: " + ex);
        }
        return id;
    }

    /**
     * 根据文件名称删除文件记录
     */
    public static long deleteByName(final String vFileName) {
        // Returns the number of deleted rows, 0 when no NAME matches, and -1 only when an
        // exception is thrown; it is static, so it needs no instance.
        long count = -1;
        try {
            DatabaseManager dm = DatabaseManager.getInstance();
            SQLiteDatabase db = dm.openDatabase();
            String where = "NAME=?";
            String[] id = {vFileName};
            count = db.delete("VedioFileBean", where, id);
            dm.closeDatabase();
        } catch (Exception ex) {
            AppLog.debug("VedioFileDao", "VedioFileDao deleteByName() called with: " + ex);
        }
        return count;
    }

    /**
     * 根据文件名称查询是否存在于数据库文件信息
     */
    public final boolean exists(String fileName) {
        List<VideoFileBean> list = new ArrayList<>();
        try {
            DatabaseManager dm = DatabaseManager.getInstance();
            SQLiteDatabase db = dm.openDatabase();
            Cursor cursor = db.query("VedioFileBean",
                    new String[]{"ID", "NAME", "CREATE_TIME", "LAST_MODIFY_TIME", "CREATE_GPS_TIME", "LAST_MODIFY_GPS_TIME"},
                    "NAME=?",
                    new String[]{fileName},
                    null, null, null);
            // Every matching row is built into a bean although only whether the list is empty is
            // used; an exception leaves the list empty, so a database error reads as not found.
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
            dm.closeDatabase();
            cursor.close();
        } catch (Exception ex) {
            AppLog.debug("VedioFileDao", "VedioFileDao exists() called with: " + ex);
        }
        return !list.isEmpty();
    }

    /**
     * 根据文件名称查询文件信息
     */
    public final VideoFileBean queryByName(String vFileName) {
        List<VideoFileBean> list = new ArrayList<>();
        try {
            DatabaseManager dm = DatabaseManager.getInstance();
            SQLiteDatabase db = dm.openDatabase();
            Cursor cursor = db.query("VedioFileBean",
                    new String[]{"ID", "NAME", "CREATE_TIME", "LAST_MODIFY_TIME", "CREATE_GPS_TIME", "LAST_MODIFY_GPS_TIME"},
                    "NAME=?",
                    new String[]{vFileName},
                    null, null, null);
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
            dm.closeDatabase();
            cursor.close();
        } catch (Exception ex) {
            AppLog.debug("VedioFileDao", "VedioFileDao queryByName() called with: " + ex);
        }
        // When several rows share the name, the first one the cursor returns is chosen, as no
        // ordering is requested.
        if (!list.isEmpty())
            return list.get(0);
        return null;
    }

    /**
     * 查询表中所有记录
     */
    public final List<VideoFileBean> selectAll() {
        List<VideoFileBean> list = new ArrayList<>();
        try {
            DatabaseManager dm = DatabaseManager.getInstance();
            SQLiteDatabase db = dm.openDatabase();
            Cursor cursor = db.query("VedioFileBean",
                    new String[]{"ID", "NAME", "CREATE_TIME", "LAST_MODIFY_TIME", "CREATE_GPS_TIME", "LAST_MODIFY_GPS_TIME"},
                    null,
                    null,
                    null, null, "CREATE_TIME");
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
            dm.closeDatabase();
            cursor.close();
        } catch (Exception ex) {
            AppLog.debug("VedioFileDao", "VedioFileDao selectAll() called with: " + ex);
        }
        // An empty table yields null rather than an empty list, so callers must check for null.
        if (!list.isEmpty())
            return list;
        return null;
    }

    /**
     * Columns are found by name, so the cursor must include all six, and every query here projects
     * exactly those.
     */
    private static VideoFileBean fromCursor(Cursor cursor) {
        VideoFileBean item = new VideoFileBean();
        item.setId(cursor.getLong(cursor.getColumnIndex("ID")));
        item.setName(cursor.getString(cursor.getColumnIndex("NAME")));
        item.setCreateTime(cursor.getLong(cursor.getColumnIndex("CREATE_TIME")));
        item.setLastModifyTime(cursor.getLong(cursor.getColumnIndex("LAST_MODIFY_TIME")));
        item.setCreateGpsTime(cursor.getLong(cursor.getColumnIndex("CREATE_GPS_TIME")));
        item.setLastModifyGpsTime(cursor.getLong(cursor.getColumnIndex("LAST_MODIFY_GPS_TIME")));
        return item;
    }

    /**
     * 查询表中最老的一条记录
     */
    public final VideoFileBean selectEarliest() {
        VideoFileBean item = null;
        try {
            DatabaseManager dm = DatabaseManager.getInstance();
            SQLiteDatabase db = dm.openDatabase();
            // All rows are queried in ascending CREATE_TIME order with no limit and only the first
            // is read, giving the row with the smallest CREATE_TIME.
            Cursor cursor = db.query("VedioFileBean",
                    new String[]{"ID", "NAME", "CREATE_TIME", "LAST_MODIFY_TIME", "CREATE_GPS_TIME", "LAST_MODIFY_GPS_TIME"},
                    null,
                    null,
                    null, null, "CREATE_TIME ASC",
                    null);
            // An empty table leaves item null.
            if (cursor.moveToFirst()) {
                item = fromCursor(cursor);
            }
            cursor.close();
            dm.closeDatabase();
        } catch (Exception ex) {
            AppLog.debug("VedioFileDao", "VedioFileDao selectVideoByCreateTimeEarliest() called with: " + ex);
        }
        return item;
    }

}
