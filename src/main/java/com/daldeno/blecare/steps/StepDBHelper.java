/*
 * Stores step counts in an SQLite database with two tables: StepData holds one row per hour, with
 * day text, hour text, start millis and a step count, and LastData holds a checkpoint row with the
 * millis and counter value of the last save. Callers get an instance through factory and write
 * hour rows with insertStepData. They create the checkpoint once with insertLastData and move it
 * afterwards with updateLastData. Reads sum, look up, count or serialize those rows. Every public
 * method except deleteDatas is synchronized on the helper, so those calls on one instance run one
 * at a time.
 */
package com.daldeno.blecare.steps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 用于存放计步数据的数据库操作帮助类
 */
public class StepDBHelper extends SQLiteOpenHelper implements IStepDBHelper {

    /**
     * 表名
     */
    private static final String DATA_TABLE_NAME = "StepData",
            LAST_TABLE_NAME = "LastData";

    /**
     * 列名
     */
    public static final String DAY = "day",
            DATE = "date",
            MILLIS = "millis",
            STEP = "step";

    /**
     * 列名
     */
    private static final String NAME = "name",
            PRIMARY_KEY = "id",
            NAME_VALUE = "last";

    /**
     * The day and date columns hold formatted strings that the queries below match exactly, so the
     * text written and the query argument must use the same format.
     */
    private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + DATA_TABLE_NAME + " (" +
            PRIMARY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DAY + " TEXT, " +
            DATE + " TEXT, " +
            MILLIS + " long, " +
            STEP + " long);";

    private static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + DATA_TABLE_NAME;
    private static final String SQL_QUERY_STEP = "SELECT * FROM " + DATA_TABLE_NAME;
    private static final String SQL_QUERY_DAY = SQL_QUERY_STEP + " WHERE " + DAY + " = ?";
    private static final String SQL_QUERY_DATE = SQL_QUERY_STEP + " WHERE " + DATE + " = ?";
    /**
     * Matches on millis, so every row that shares that timestamp is removed in one statement, not
     * only the row just read.
     */
    private static final String SQL_DELETE_DATA = "DELETE FROM " + DATA_TABLE_NAME + " WHERE " + MILLIS + " = ?";

    /**
     * The checkpoint queries select by name, so only rows whose name is the fixed value are ever
     * read or updated.
     */
    private static final String SQL_CREATE_LAST_TABLE = "CREATE TABLE IF NOT EXISTS " + LAST_TABLE_NAME + " (" +
            PRIMARY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            NAME + " TEXT, " +
            MILLIS + " long, " +
            STEP + " long);";
    private static final String SQL_DELETE_LAST_TABLE = "DROP TABLE IF EXISTS " + LAST_TABLE_NAME;
    private static final String SQL_QUERY_LAST = "SELECT * FROM " + LAST_TABLE_NAME + " WHERE " + NAME + " = ?";

    /**
     * 数据库名称
     */
    private static final String DATABASE_NAME = "StepDB.db";

    /**
     * 版本
     */
    private static final int VERSION = 1;

    /**
     * 用于被外部访问时获取实例的方法
     *
     * @param context 上下文
     * @return 本类实例
     */
    public static IStepDBHelper factory(Context context) {
        // Each call builds a new helper, and synchronized methods only serialize calls made on the
        // same instance.
        return new StepDBHelper(context);
    }

    private StepDBHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE);
        db.execSQL(SQL_CREATE_LAST_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema version change discards all stored steps and the checkpoint, because both
        // tables are dropped and then rebuilt.
        db.execSQL(SQL_DELETE_TABLE);
        db.execSQL(SQL_DELETE_LAST_TABLE);
        onCreate(db);
    }

    @Override
    public synchronized void deleteTable() {
        // Both tables are dropped and not recreated here; SQLiteOpenHelper calls onCreate only
        // when the database is created, so the tables do not return on their own.
        getWritableDatabase().execSQL(SQL_DELETE_TABLE);
        getWritableDatabase().execSQL(SQL_DELETE_LAST_TABLE);
    }

    @Override
    public synchronized void insertLastData(long millis, long step) {
        ContentValues values = new ContentValues();
        values.put(NAME, NAME_VALUE);
        values.put(MILLIS, millis);
        values.put(STEP, step);
        // Adds a new row on each call rather than replacing one; the service calls this only after
        // isLastMissing reported that no checkpoint row exists.
        getWritableDatabase().insert(LAST_TABLE_NAME, null, values);
    }

    @Override
    public synchronized void updateLastData(long millis, long step) {
        ContentValues values = new ContentValues();
        values.put(MILLIS, millis);
        values.put(STEP, step);
        // Updates every row that has the fixed name; if no such row exists yet, nothing is
        // written.
        getWritableDatabase().update(LAST_TABLE_NAME, values, NAME + " = ?", new String[]{NAME_VALUE});
    }

    @Override
    public synchronized long getLastTime() {
        Cursor cursor = getReadableDatabase().rawQuery(SQL_QUERY_LAST, new String[]{NAME_VALUE});
        long millis = 0;
        // Returns 0 when there is no "last" row yet.
        if (cursor.moveToFirst()) {
            // Only the first matching row is read.
            millis = cursor.getLong(cursor.getColumnIndex(MILLIS));
        }
        cursor.close();

        return millis;
    }

    @Override
    public synchronized long getLastStep() {
        // Same lookup as getLastTime, returning the stored counter value, or 0 when no checkpoint
        // row exists.
        Cursor cursor = getReadableDatabase().rawQuery(SQL_QUERY_LAST, new String[]{NAME_VALUE});
        long step = 0;
        if (cursor.moveToFirst()) {
            step = cursor.getLong(cursor.getColumnIndex(STEP));
        }
        cursor.close();

        return step;
    }

    @Override
    public synchronized boolean isLastMissing() {
        Cursor cursor = getReadableDatabase().rawQuery(SQL_QUERY_LAST, new String[]{NAME_VALUE});
        // A count of zero means insertLastData has not run yet on this database.
        boolean isMissing = cursor.getCount() <= 0;
        cursor.close();

        return isMissing;
    }

    @Override
    public synchronized void insertStepData(String day, String date, long millis, long step) {
        ContentValues values = new ContentValues();
        values.put(DAY, day);
        values.put(DATE, date);
        values.put(MILLIS, millis);
        values.put(STEP, step);
        getWritableDatabase().insert(DATA_TABLE_NAME, null, values);
    }

    @Override
    public synchronized String queryAllSteps() {
        // There is no ORDER BY, so rows come back in the order SQLite returns them, and an empty
        // table yields "[]".
        Cursor cursor = getReadableDatabase().rawQuery(SQL_QUERY_STEP, new String[0]);
        JSONArray jsonArray = new JSONArray();
        long millis;
        String date;
        String day;
        long step;
        while (cursor.moveToNext()) {
            millis = cursor.getLong(cursor.getColumnIndex(MILLIS));
            date = cursor.getString(cursor.getColumnIndex(DATE));
            day = cursor.getString(cursor.getColumnIndex(DAY));
            step = cursor.getLong(cursor.getColumnIndex(STEP));
            // Only date and step are emitted; the millis and day values read above are not put
            // into the object.
            JSONObject object = new JSONObject();
            try {
                object.put("date", date);
                object.put("step", step);
                jsonArray.put(object);
            } catch (JSONException e) {
                // A failed put drops only that row from the array.
                e.printStackTrace();
            }
        }
        cursor.close();
        return jsonArray.toString();
    }

    @Override
    public synchronized long queryDayStep(String day) {
        // Sums every row whose day text matches; for example, rows of 300, 0 and 450 give 750, and
        // no rows give 0.
        Cursor cursor = getReadableDatabase().rawQuery(SQL_QUERY_DAY, new String[]{day});
        long count = 0;
        long step;
        while (cursor.moveToNext()) {
            step = cursor.getLong(cursor.getColumnIndex(STEP));
            count = count + step;
        }
        cursor.close();

        return count;
    }

    /**
     * Removes every row whose millis is strictly below time, one matching DELETE per row read.
     */
    @Override
    public void deleteDatas(long time) {
        // The cursor stays open while each old row triggers its own DELETE through the writable
        // database.
        Cursor cursor = getReadableDatabase().rawQuery(SQL_QUERY_STEP, new String[0]);
        long millis;
        while (cursor.moveToNext()) {
            millis = cursor.getLong(cursor.getColumnIndex(MILLIS));
            if (millis < time) {
                getWritableDatabase().execSQL(SQL_DELETE_DATA, new String[]{String.valueOf(millis)});
            }
        }
        cursor.close();
    }

    @Override
    public synchronized long queryTimeStep(String date) {
        Cursor cursor = getReadableDatabase().rawQuery(SQL_QUERY_DATE, new String[]{date});
        long step = 0;
        // Returns the step of the first matching row only, not a sum, so any further rows for the
        // same hour text are ignored; no row gives 0.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            step = cursor.getLong(cursor.getColumnIndex(STEP));
        }
        cursor.close();

        return step;
    }

    @Override
    public synchronized boolean dataIsExist(String date) {
        Cursor cursor = getReadableDatabase().rawQuery(SQL_QUERY_DATE, new String[]{date});
        // True when at least one row has exactly this hour text.
        boolean isExist = cursor.getCount() != 0;
        cursor.close();

        return isExist;
    }

    @Override
    public synchronized int queryAllDataCount() {
        Cursor cursor = getReadableDatabase().rawQuery(SQL_QUERY_STEP, new String[0]);
        // The service treats a count of 0 as having no stored history.
        int count = cursor.getCount();
        cursor.close();

        return count;
    }
}
