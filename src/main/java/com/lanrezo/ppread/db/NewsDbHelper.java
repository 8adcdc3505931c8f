/*
 * Opens the news_db SQLite database at schema version 2, holding the readNews table of read news
 * items.
 */
package com.lanrezo.ppread.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.live.utils.LogUtil;

/**
 * Description : Sqlite数据库助手类
 */

public class NewsDbHelper extends SQLiteOpenHelper {

    public NewsDbHelper(Context context) {
        super(context, "news_db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.logError("SqliteDBHelper","-------> onCreate");
        // New databases get current_page directly, defaulting to 1.
        String create_table_sql = "CREATE TABLE IF NOT EXISTS readNews (_id INTEGER PRIMARY KEY AUTOINCREMENT, newsid INTEGER, createtime VARCHAR, createdate VARCHAR, current_page INTEGER DEFAULT 1)";
        db.execSQL(create_table_sql);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.logError("SqliteDBHelper","-------> onUpgrade  oldVersion = " + oldVersion + "   newVersion = " +newVersion);
        // Runs for databases created at a version below 2 and adds current_page, defaulting to 1,
        // to their existing table.
        db.execSQL("ALTER TABLE readNews ADD COLUMN current_page INTEGER DEFAULT 1");
    }
}
