/*
 * Stores three SQLite tables in one local database: saved command strings, ids of notified items,
 * and ids of cleared notifications, the last two each with a timestamp. Each data method opens a
 * writable connection through the nested SQLiteOpenHelper subclass, runs one query, insert or
 * delete, and then closes the helper, so no connection is kept between calls. If opening fails,
 * the exception is swallowed: list reads return an empty list or null, and writes return quietly
 * or give -1. Any change of schema version drops the tables and recreates them empty.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

class DBAdapter {
    private static final String TAG = "DBAdapter";

    private static final String KEY_ROWID = "id";
    private static final String COMMANDS_TABLE = "tbl_commands";
    private static final String NOTIFIED_TABLE = "tbl_notified";
    private static final String CLEARED_NOTIFICATIONS_TABLE = "tbl_cleared_notifications";
    /* Столбцы таблиц */
    private static final String KEY_COMMAND = "command";
    private static final String KEY_INFO = "full_command";
    private static final String KEY_TIMESTAMP = "timestamp";

    /* Инструкции создания всех нужных таблиц */
    private static final String CREATE_COMMANDS_TABLE =
            "create table " + COMMANDS_TABLE + " (id integer primary key autoincrement, "
                    + "command text not null, full_command text not null);";

    /**
     * The id here is a plain integer primary key with no autoincrement, so the caller supplies it;
     * inserting an id that already exists fails and db.insert returns -1.
     */
    private static final String CREATE_NOTIFICATIONS_TABLE =
            "create table " + NOTIFIED_TABLE + " (id integer primary key, timestamp integer );";
    private static final String CREATE_CLEARED_NOTIFICATIONS_TABLE =
            "create table " + CLEARED_NOTIFICATIONS_TABLE + " (id integer primary key, timestamp integer );";

    /**
     * Only onUpgrade runs these; "if exists" lets a drop run even when its table is absent.
     */
    private static final String DATABASE_DROP_2 =
            "drop table if exists " + COMMANDS_TABLE;
    private static final String DATABASE_DROP_3 =
            "drop table if exists " + NOTIFIED_TABLE;
    private static final String DATABASE_DROP_4 =
            "drop table if exists " + CLEARED_NOTIFICATIONS_TABLE;

    private static final String DATABASE_NAME = "ta_driver";
    /**
     * Raising this number makes an existing install run onUpgrade, and lowering it runs
     * onDowngrade; both wipe every table.
     */
    private static final int DATABASE_VERSION = 4;

    private final DatabaseHelper DBHelper;
    /**
     * Set by open() and only meaningful between open() and close() within one method; after
     * close() it still points to the closed instance.
     */
    private SQLiteDatabase db = null;

    DBAdapter(Context ctx) {
        DBHelper = new DatabaseHelper(ctx);
    }

    /*  Открывает соединение с базой. */
    private void open() throws SQLException {
        // On first use this creates the file and runs onCreate or onUpgrade; it can throw if the
        // database cannot be opened, and every caller catches that.
        db = DBHelper.getWritableDatabase();
    }

    /* Закрывает соединение с базой. */
    public void close() {
        DBHelper.close();
    }

    /**
     * Returns the rows ordered by id, which is insertion order because that column autoincrements;
     * the full string is trimmed and the verb is not.
     */
    ArrayList<SavedCommand> get_commands() {
        final ArrayList<SavedCommand> commands = new ArrayList<>();
        try {
            open(); // Пытаемся открыть соединение
        } catch (Exception e_open) {
            return commands;
        }

        Cursor cur = db.query(COMMANDS_TABLE, new String[]{KEY_COMMAND,
                KEY_INFO}, null, null, null, null, KEY_ROWID);

        while (cur.moveToNext()) {
            String verb = cur.getString(0);
            String command = cur.getString(1).trim();
            commands.add(new SavedCommand(verb, command));
        }
        cur.close();
        close();
        return commands;
    }

    /**
     * The verb is the text before the first space, so "call 123" gives "call"; with no space, or a
     * space at index 0 (p == 0), the whole string is used.
     */
    void insertCommand(String commandWithParams) {
        String verb;
        int p = commandWithParams.indexOf(" ");
        if (p > 0) {
            verb = commandWithParams.substring(0, p);
        } else {
            verb = commandWithParams;
        }
        try {
            open(); // Пытаемся открыть соединение
        } catch (Exception e_open) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_COMMAND, verb);
            values.put(KEY_INFO, commandWithParams); // В INFO хранится вся строка
            long id = db.insert(COMMANDS_TABLE, null, values);
            if (id == -1) {
                Log.d("Insert error", "id === command");
            }
        } finally {
            close();
        }
    }

    /**
     * Deletes every row whose full string starts with commandStart, because the LIKE pattern is
     * commandStart followed by '%'. An empty commandStart matches all rows, and any % or _ inside
     * it act as wildcards.
     */
    void removeCommand(String commandStart) {
        try {
            open(); // Пытаемся открыть соединение
        } catch (Exception e_open) {
            return;
        }

        try {
            db.delete(COMMANDS_TABLE, KEY_INFO + " like ? || '%'", new String[]{commandStart});
        } finally {
            close();
        }
    }

    /**
     * On success the rowid returned equals id, because id is the integer primary key; -1 means
     * either the open failed or the insert did, for example on a duplicate id.
     */
    long insertClearedNotification(int id, long timestamp) {
        long result;

        try {
            open(); // Пытаемся открыть соединение
        } catch (Exception e_open) {
            return -1;
        }

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_ROWID, id);
            values.put(KEY_TIMESTAMP, timestamp);
            result = db.insert(CLEARED_NOTIFICATIONS_TABLE, null, values);
            if (result == -1) {
                Log.d("Insert error", "id === command");
            }
        } finally {
            close();
        }
        return result;
    }

    /**
     * Works the same way as insertClearedNotification, but the outcome is only logged and not
     * returned.
     */
    void insertNotification(int id, long timestamp) {
        try {
            open(); // Пытаемся открыть соединение
        } catch (Exception e_open) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_ROWID, id);
            values.put(KEY_TIMESTAMP, timestamp);
            long rowid = db.insert(NOTIFIED_TABLE, null, values);
            if (rowid == -1) {
                Log.d("Insert error", "id === command");
            }
        } finally {
            close();
        }
    }

    /**
     * Deletes rows whose timestamp is below now - 86400, so now must use the same unit as the
     * stored timestamps; for example now = 100000 removes timestamps below 13600.
     */
    void clearOldClearedNotifications(long now) {
        long oldtime;
        try {
            open(); // Пытаемся открыть соединение
            oldtime = now - 86400;
        } catch (Exception e_open) {
            return;
        }

        try {
            // The cutoff is built into the where clause as a long literal, so no selection
            // arguments are passed.
            db.delete(CLEARED_NOTIFICATIONS_TABLE, KEY_TIMESTAMP + " < " + oldtime, null);
        } finally {
            close();
        }
    }

    /**
     * Same cutoff rule as clearOldClearedNotifications, applied to the notified table.
     */
    void clearOldNotifications(long now) {
        long oldtime;
        try {
            open(); // Пытаемся открыть соединение
            oldtime = now - 86400;
        } catch (Exception e_open) {
            return;
        }

        try {
            db.delete(NOTIFIED_TABLE, KEY_TIMESTAMP + " < " + oldtime, null);
        } finally {
            close();
        }
    }

    /**
     * Gives null when the open fails and an empty list when the table is empty, so callers must
     * tell these two apart; with no orderBy, the order of ids is unspecified.
     */
    ArrayList<Integer> getOrderNotifications() {
        try {
            open(); // Пытаемся открыть соединение
        } catch (Exception e_open) {
            return null;
        }

        ArrayList<Integer> ids = new ArrayList<>();

        try {
            Cursor cur = db.query(NOTIFIED_TABLE, new String[]{KEY_ROWID}, null, null
                    , null, null, null);

            // moveToFirst returns false on an empty cursor, which skips the do-while so it never
            // reads a missing row.
            if (cur.moveToFirst()) {
                do {
                    ids.add(cur.getInt(0));

                } while (cur.moveToNext());
            }
            cur.close();
        } finally {
            close();
        }
        return ids;
    }

    /**
     * Mirrors getOrderNotifications, but reads the cleared table: null on open failure, an empty
     * list when there are no rows.
     */
    ArrayList<Integer> getOrderClearedNotifications() {
        try {
            open(); // Пытаемся открыть соединение
        } catch (Exception e_open) {
            return null;
        }

        ArrayList<Integer> ids = new ArrayList<>();

        try {
            Cursor cur = db.query(CLEARED_NOTIFICATIONS_TABLE, new String[]{KEY_ROWID}, null, null
                    , null, null, null);

            if (cur.moveToFirst()) {
                do {
                    ids.add(cur.getInt(0));

                } while (cur.moveToNext());
            }
            cur.close();
        } finally {
            close();
        }
        return ids;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /*  Создает новую базу данных */
        @Override
        public void onCreate(SQLiteDatabase _db) {
            // Runs only when the database file is new and creates all three tables.
            _db.execSQL(CREATE_COMMANDS_TABLE);
            _db.execSQL(CREATE_NOTIFICATIONS_TABLE);
            _db.execSQL(CREATE_CLEARED_NOTIFICATIONS_TABLE);
        }


        /* Обновляет/убирает базу при изменении версии */
        @Override
        public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
            // The commands table is always dropped; the other two are dropped only when oldVersion
            // is at least 3 or 4. After that, onCreate recreates all three.
            _db.execSQL(DATABASE_DROP_2);
            if (oldVersion >= 3) {
                _db.execSQL(DATABASE_DROP_3);
            }
            if(oldVersion >= 4) {
                _db.execSQL(DATABASE_DROP_4);
            }
            onCreate(_db);
        }

        /* Понижает базу при изменении версии */
        @Override
        public void onDowngrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
            // Uses the same drop-and-recreate path; going from 5 to 4, for example, passes both
            // version checks, so all three drops run.
            onUpgrade(_db, oldVersion, newVersion);
        }
    }

    /**
     * Holds one row of the commands table: command is the verb and commandWithParams is the full
     * trimmed string.
     */
    static class SavedCommand {
        String command;
        String commandWithParams;

        SavedCommand(String command, String commandWithParams) {
            this.command = command;
            this.commandWithParams = commandWithParams;
        }
    }

}
