/*
 * Records which news items were read and the page reached in each, in the readNews table. The
 * constructor opens one writable connection that every method shares until close is called; the
 * two query methods run raw SQL supplied by the caller.
 */
package com.lanrezo.ppread.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.live.utils.LogUtil;
import com.lanrezo.ppread.entity.ReadNews;

import java.util.List;

/**
 * Description : SQLite 数据库管理器
 * Table Name ： readNews
 * Attr :
 * _id INTEGER PRIMARY KEY AUTOINCREMENT, 自增加id
 * newsid INTEGER, 新闻id
 * createtime VARCHAR, 创建时间
 * createdate VARCHAR, 创建日期
 * current_page INTEGER DEFAULT 1  记录当前新闻已读文章页数

 */

public class ReadNewsDao {

    private NewsDbHelper dbHelper;
    private SQLiteDatabase database;

    public ReadNewsDao(Context context) {
        dbHelper = new NewsDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    public Cursor query(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    /**
     * After close, the shared database can no longer be used; create a new dao instead.
     */
    public void close() {
        database.close();
    }

    public void deleteByNewsId(int id) {
        database.delete("readNews", "newsid = ?", new String[]{ id + ""});
    }

    public void insert(ReadNews readnews) {
        // Values fill columns by position: null lets _id autoincrement, then newsid, createtime,
        // createdate, and current_page set to 1.
        database.beginTransaction();
        try {
            database.execSQL("INSERT INTO readNews VALUES(null, ?, ?, ?, ?)",
                    new Object[] {readnews.getId(), readnews.getCreateTime(), readnews.getCreateDate(),1});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * createdate is VARCHAR, so the comparison is textual; only a date format that sorts as text
     * gives date order.
     */
    public void deleteOlderThan(String value) {
        database.delete("readNews", "createdate < ?", new String[]{value});
    }

    /**
     * All rows share one transaction: if any insert throws, endTransaction runs without success
     * being set and none are kept.
     */
    public void insertAll(List<ReadNews> list) {
        database.beginTransaction();
        try {
            for (ReadNews readnews : list) {
                database.execSQL("INSERT INTO readNews VALUES(null, ?, ?, ?, ?)",
                        new Object[]{readnews.getId(), readnews.getCreateTime(), readnews.getCreateDate(),1});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 返回以逗号包围并分隔的新闻id串，如 ",1,2,"
     */
    public String queryNewsIds(String sql, String[] selectionArgs) {
        // Starting and ending with a comma lets callers search for ",id," without partial matches;
        // rows 1 and 12 give ",1,12,", and no rows give ",". The query must select newsid.
        String readnewsIds = ",";
        Cursor cursor = query(sql, selectionArgs);
        while (cursor.moveToNext()) {
            String newsid = cursor.getString(cursor.getColumnIndex("newsid"));
            readnewsIds += (newsid + ",");
        }
        cursor.close();
        LogUtil.logError("SqliteDBManager", "---------查询到的id为：" + readnewsIds);
        return readnewsIds;
    }

    public void updateCurrentPage(int reader_page, int newsid) {

        ContentValues values = new ContentValues();
        values.put("current_page", reader_page);
        String[] args = {String.valueOf(newsid)};
        // Updates every row with that newsid, since insert does not prevent duplicates.
        database.update("readNews", values, "newsid = ?", args);
    }

    /**
     * Takes current_page from the first row only; with no rows, or a stored value below 1, it
     * returns 1.
     */
    public int queryCurrentPage (String sql, String[] selectionArgs){
        int current_page = 1;
        Cursor cursor = query(sql, selectionArgs);
        if (cursor.moveToNext()) {
            current_page = cursor.getInt(cursor.getColumnIndex("current_page"));
        }
        cursor.close();
        LogUtil.logError("SqliteDBManager", "---------新闻当前页数：" + current_page);
        if (current_page < 1)
            current_page = 1;
        return current_page;
    }
}
