/*
 * Caches news lists on the device in SQLite, using seven tables, one per category, each with the
 * same five text columns. Callers must call openDatabase first, because deleteAllData, insertAll
 * and getAll all use the connection it stores in the db field. Replacing a category's cache is a
 * delete followed by an insert on the same table name, and getAll reads the rows back as NewsModel
 * objects. Each write runs inside a transaction so that a failure rolls back that call's changes.
 */
package net.obvibex.newswrap.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.obvibex.newswrap.Model.NewsModel;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Database file name and schema version. Raising the version makes the next open run
     * onUpgrade.
     */
    private static final String name = "newsDatabase";
    private static final int version = 1;
    private static final String HEADLINES = "headlines";
    private static final String BUSINESS = "business";
    private static final String ENTERTAINMENT = "entertainment";
    private static final String HEALTH = "health";
    private static final String SCIENCE = "science";
    private static final String SPORTS = "sports";
    private static final String TECHNOLOGY = "technology";
    /**
     * The single-letter column names match the NewsModel accessors. t, u and ui are also the keys
     * read from notification payloads.
     */
    private static final String PUBLISHER = "n";
    private static final String TITLE = "t";
    private static final String URL = "u";
    private static final String URL_IMAGE = "ui";
    private static final String PUBLISHED_AT = "p";
    /**
     * No primary key or unique constraint, so inserting the same list twice stores two copies of
     * every row.
     */
    private static final String CREATE_HEADLINES_TABLE = "CREATE TABLE " + HEADLINES + "("
            + PUBLISHER + " TEXT, "
            + PUBLISHED_AT + " TEXT, "
            + TITLE + " TEXT, "
            + URL + " TEXT, "
            + URL_IMAGE + " TEXT)";
    private static final String CREATE_BUSINESS_TABLE = "CREATE TABLE " + BUSINESS + "("
            + PUBLISHER + " TEXT, "
            + PUBLISHED_AT + " TEXT, "
            + TITLE + " TEXT, "
            + URL + " TEXT, "
            + URL_IMAGE + " TEXT)";
    private static final String CREATE_ENTERTAINMENT_TABLE = "CREATE TABLE " + ENTERTAINMENT + "("
            + PUBLISHER + " TEXT, "
            + PUBLISHED_AT + " TEXT, "
            + TITLE + " TEXT, "
            + URL + " TEXT, "
            + URL_IMAGE + " TEXT)";
    private static final String CREATE_HEALTH_TABLE = "CREATE TABLE " + HEALTH + "("
            + PUBLISHER + " TEXT, "
            + PUBLISHED_AT + " TEXT, "
            + TITLE + " TEXT, "
            + URL + " TEXT, "
            + URL_IMAGE + " TEXT)";
    private static final String CREATE_SCIENCE_TABLE = "CREATE TABLE " + SCIENCE + "("
            + PUBLISHER + " TEXT, "
            + PUBLISHED_AT + " TEXT, "
            + TITLE + " TEXT, "
            + URL + " TEXT, "
            + URL_IMAGE + " TEXT)";
    private static final String CREATE_SPORTS_TABLE = "CREATE TABLE " + SPORTS + "("
            + PUBLISHER + " TEXT, "
            + PUBLISHED_AT + " TEXT, "
            + TITLE + " TEXT, "
            + URL + " TEXT, "
            + URL_IMAGE + " TEXT)";
    private static final String CREATE_TECHNOLOGY_TABLE = "CREATE TABLE " + TECHNOLOGY + "("
            + PUBLISHER + " TEXT, "
            + PUBLISHED_AT + " TEXT, "
            + TITLE + " TEXT, "
            + URL + " TEXT, "
            + URL_IMAGE + " TEXT)";
    /**
     * Null until openDatabase runs. Every data method dereferences it directly.
     */
    private SQLiteDatabase db;

    public DatabaseHandler(Context context) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_HEADLINES_TABLE);
        db.execSQL(CREATE_BUSINESS_TABLE);
        db.execSQL(CREATE_ENTERTAINMENT_TABLE);
        db.execSQL(CREATE_HEALTH_TABLE);
        db.execSQL(CREATE_SCIENCE_TABLE);
        db.execSQL(CREATE_SPORTS_TABLE);
        db.execSQL(CREATE_TECHNOLOGY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + HEADLINES);
        db.execSQL("DROP TABLE IF EXISTS " + BUSINESS);
        db.execSQL("DROP TABLE IF EXISTS " + ENTERTAINMENT);
        db.execSQL("DROP TABLE IF EXISTS " + HEALTH);
        db.execSQL("DROP TABLE IF EXISTS " + SCIENCE);
        db.execSQL("DROP TABLE IF EXISTS " + SPORTS);
        db.execSQL("DROP TABLE IF EXISTS " + TECHNOLOGY);
        onCreate(db);
    }

    public void openDatabase() {
        // Opens or creates the file, and at this point onCreate or onUpgrade runs if needed.
        db = this.getWritableDatabase();
    }

    public void deleteAllData(String table) {
        // Passing a table name other than the seven created makes the delete throw, and the
        // finally block rolls the transaction back.
        db.beginTransaction();
        try {
            // A null where clause removes every row in the table.
            db.delete(table, null, null);
            // Only a transaction marked successful is committed by endTransaction. Otherwise the
            // delete is rolled back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            System.out.println("Deleted Successfully: " + table);
        }
    }

    public void insertAll(List<NewsModel> list, String table) {

        // One transaction wraps the whole list. If an exception escapes the loop,
        // setTransactionSuccessful is skipped and none of this call's rows are kept. An empty list
        // commits nothing.
        db.beginTransaction();

        try {
            for (NewsModel newsModel : list) {
                // Values are keyed by column name, so the order of these puts does not matter.
                ContentValues contentValues = new ContentValues();
                contentValues.put(PUBLISHER, newsModel.getN());
                contentValues.put(TITLE, newsModel.getT());
                contentValues.put(URL, newsModel.getU());
                contentValues.put(URL_IMAGE, newsModel.getUi());
                contentValues.put(PUBLISHED_AT, newsModel.getP());
                db.insert(table, null, contentValues);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            System.out.println("Inserted Successfully: " + table);
        }
    }

    public List<NewsModel> getAll(String table) {
        List<NewsModel> list = new ArrayList<>();
        // This transaction is never marked successful, but the query changes nothing, so the
        // rollback at endTransaction has no effect on the data.
        db.beginTransaction();
        Cursor cursor = null;
        try {
            // Reads all columns and all rows. No ORDER BY is given, so the query itself fixes no
            // row order.
            cursor = db.query(table, null, null, null, null, null, null, null);
            if (cursor != null) {
                // moveToFirst returns false on an empty table, which leaves the returned list
                // empty.
                if (cursor.moveToFirst()) {
                    do {
                        NewsModel newsModel = new NewsModel();
                        // Columns are looked up by name, so the order used when the table was
                        // created does not matter.
                        newsModel.setN(cursor.getString(cursor.getColumnIndex(PUBLISHER)));
                        newsModel.setT(cursor.getString(cursor.getColumnIndex(TITLE)));
                        newsModel.setU(cursor.getString(cursor.getColumnIndex(URL)));
                        newsModel.setUi(cursor.getString(cursor.getColumnIndex(URL_IMAGE)));
                        newsModel.setP(cursor.getString(cursor.getColumnIndex(PUBLISHED_AT)));
                        list.add(newsModel);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            db.endTransaction();
            cursor.close();
        }
        return list;
    }
}
