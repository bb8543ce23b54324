/*
 * Keeps named byte blobs in one SQLite table, reached through a single lazily created helper, so
 * every caller in the process shares one connection. Writes run inside transactions: insertEntry
 * adds a row unconditionally, insertOrUpdate rewrites rows with the same name or adds one, and
 * deleteById removes a row by _id. queryAll returns a cursor over every row, newest _id first, or
 * null when the database can't be opened. Raising the schema version drops the table, so stored
 * rows don't survive an upgrade.
 */
package de.rennotro.android.widget.music.sysex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class SysexDatabase extends SQLiteOpenHelper {
    /**
     * Package-visible so SysexLibrarian can query the table directly by this name.
     */
    static final String TDAW_SYSEX = "tdaw_sysex";

    /**
     * Created once in getInstance and then kept for the life of the process.
     */
    private static SysexDatabase instance;

    private SysexDatabase(Context context) {
        // Version 6; changing it makes SQLiteOpenHelper call onUpgrade on existing files, which
        // wipes the table.
        super(context, "tdaw.db", null, 6);
    }

    /**
     * Synchronized so two threads can't each build a helper; the application context is used so
     * the shared instance doesn't keep the first caller's Activity alive.
     */
    public static synchronized SysexDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new SysexDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id INTEGER PRIMARY KEY is SQLite's rowid alias, so inserts that omit it get a fresh id;
        // name has no UNIQUE constraint, so insertEntry can store duplicate names.
        String CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS "
                        + TDAW_SYSEX
                        + " ( "
                        + "_id INTEGER PRIMARY KEY, "
                        + "name TEXT, "
                        + "data BLOB"
                        + ")";

        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade path discards all saved entries rather than migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + TDAW_SYSEX);
        onCreate(db);
    }

    /**
     * Returns false if opening the database, compiling the statement or inserting throws; the new
     * row's id isn't reported.
     */
    public boolean insertEntry(String _name, byte[] _data) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            SQLiteStatement st = db.compileStatement("INSERT INTO " + TDAW_SYSEX
                    + "  ( name, data ) VALUES(?,?)");
            try {
                st.clearBindings();
                st.bindString(1, _name);
                st.bindBlob(2, _data);
                st.executeInsert();
                // Without this call, endTransaction in the finally block rolls the insert back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // The shared helper's connection stays open for the cursors of its other users.
        } catch(Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the affected row's _id, or -1 when nothing was committed or an exception was caught.
     */
    public long insertOrUpdate(String _name, byte[] _data) {
        SQLiteDatabase db = getWritableDatabase();
        long id = -1;
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("name", _name);
            values.put("data", _data);

            // update matches by name, and only a count of exactly 1 is treated as an update; with
            // 0 the else branch inserts, and with 2 or more the rows already rewritten stay and
            // one more row is added.
            int rows = db.update(TDAW_SYSEX, values, "name= ?",new String[] { _name });

            if (rows == 1) {

                String usersSelectQuery = String.format("SELECT %s FROM %s WHERE %s = ?",
                        "_id", TDAW_SYSEX, "name");

                Cursor cursor = db.rawQuery(usersSelectQuery, new String[]{String.valueOf(_name)});

                try {
                    if (cursor.moveToFirst()) {
                        id = cursor.getInt(0);
                        // Commits only once the id is read; if the lookup finds nothing, the
                        // transaction ends unsuccessful and the update is rolled back.
                        db.setTransactionSuccessful();
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } else {
                // Insert new row
                id = db.insertOrThrow(TDAW_SYSEX, null, values);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            // The exception is swallowed; endTransaction below then rolls back, and -1 is
            // returned.
            System.out.println("Error while trying to add or update user");
        } finally {
            db.endTransaction();
        }
        return id;
    }

    public void deleteById(int _id) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            db.beginTransaction();
            // Deleting an id that isn't present affects no rows and still commits.
            db.delete(SysexDatabase.TDAW_SYSEX, "_id=?", new String[] { Long.toString(_id) });
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The caller owns the returned cursor; null means opening the database failed.
     */
    public Cursor queryAll() {
        Cursor c = null;
        try {
            SQLiteDatabase db2 = getWritableDatabase();
            c = db2.rawQuery("SELECT * FROM " + TDAW_SYSEX + " order by _id desc", null);
        } catch (Exception e) {
        }
        return c;
    }
}
