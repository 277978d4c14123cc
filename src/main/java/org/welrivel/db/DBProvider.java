/*
 * Stores SIP accounts, their registration states, text messages and the call log in four SQLite
 * tables behind one content provider. Every CRUD entry point first turns the URI into a Target,
 * which checks the table name and reads an optional row id, then lets whereFor merge the caller's
 * selection with that id and, for states, with the deleted flag. The helper is built in onCreate,
 * and the file is opened lazily on the first read or write; each open clears all registration
 * states. Deleting accounts marks their states as deleted instead of removing them, and successful
 * writes notify observers of the affected URIs.
 */
package org.welrivel.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipProfileState;
import org.welrivel.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Accounts, account registration states, text messages and the call log in one SQLite
 * database. URIs are content://&lt;authority&gt;/&lt;table&gt;[/&lt;id&gt;] (see SipManager); any
 * authority is accepted since the application hands this provider out as an object.
 * The application creates it with new DBProvider() and attachInfo(context, providerInfo),
 * which runs onCreate.
 */
public class DBProvider extends ContentProvider {

    private static final String THIS_FILE = "DBProvider";

    private static final String DATABASE_NAME = "welrivel.db";
    private static final int DATABASE_VERSION = 1;

    private static final String CALLLOGS_TABLE_NAME = "calllogs";

    /** Query parameter of the account status URI selecting the rows of deleted accounts */
    private static final String PARAM_DELETED = "deleted";
    /** Query parameter of the call log URI limiting the number of rows */
    private static final String PARAM_QUERY_LIMIT = "query_limit";
    /**
     * Column of the states table only: 1 marks the state of an account that was deleted, and
     * whereFor hides such rows unless the URI asks for them.
     */
    private static final String FIELD_DELETED = "deleted";

    /**
     * Every column of the accounts table created in DatabaseHelper.onCreate, in the same order.
     */
    public static final String[] ACCOUNT_FULL_PROJECTION = {
            SipProfile.FIELD_ID, SipProfile.FIELD_ACTIVE, SipProfile.FIELD_ACC_ID,
            SipProfile.FIELD_DISPLAY_NAME, SipProfile.FIELD_REG_URI, SipProfile.FIELD_PROXY,
            SipProfile.FIELD_REALM, SipProfile.FIELD_USERNAME, SipProfile.FIELD_DATA,
            SipProfile.FIELD_TRANSPORT, SipProfile.FIELD_REG_TIMEOUT
    };

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // New accounts are active (1) unless the inserted values say otherwise.
            db.execSQL("CREATE TABLE " + SipProfile.ACCOUNTS_TABLE_NAME + " ("
                    + SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SipProfile.FIELD_ACTIVE + " INTEGER DEFAULT 1,"
                    + SipProfile.FIELD_ACC_ID + " TEXT,"
                    + SipProfile.FIELD_DISPLAY_NAME + " TEXT,"
                    + SipProfile.FIELD_REG_URI + " TEXT,"
                    + SipProfile.FIELD_PROXY + " TEXT,"
                    + SipProfile.FIELD_REALM + " TEXT,"
                    + SipProfile.FIELD_USERNAME + " TEXT,"
                    + SipProfile.FIELD_DATA + " TEXT,"
                    + SipProfile.FIELD_TRANSPORT + " INTEGER,"
                    + SipProfile.FIELD_REG_TIMEOUT + " INTEGER)");
            // The id here is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so the caller
            // supplies it; a second insert with the same id conflicts, and insert resolves that by
            // replacing the row.
            db.execSQL("CREATE TABLE " + SipProfile.ACCOUNTS_STATUS_TABLE_NAME + " ("
                    + SipProfileState.FIELD_ID + " INTEGER PRIMARY KEY,"
                    + SipProfileState.FIELD_PJSUA_ID + " INTEGER DEFAULT -1,"
                    + SipProfileState.FIELD_ADDED_STATUS + " INTEGER DEFAULT -1,"
                    + SipProfileState.FIELD_ACTIVE + " INTEGER DEFAULT 0,"
                    + SipProfileState.FIELD_DISPLAY_NAME + " TEXT,"
                    + SipProfileState.FIELD_STATUS_CODE + " INTEGER DEFAULT -1,"
                    + SipProfileState.FIELD_STATUS_TEXT + " TEXT,"
                    + SipProfileState.FIELD_EXPIRES + " INTEGER DEFAULT 0,"
                    + FIELD_DELETED + " INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE " + SipMessage.MESSAGES_TABLE_NAME + " ("
                    + SipMessage.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SipMessage.FIELD_FROM + " TEXT,"
                    + SipMessage.FIELD_FROM_FULL + " TEXT,"
                    + SipMessage.FIELD_TO + " TEXT,"
                    + SipMessage.FIELD_CONTACT + " TEXT,"
                    + SipMessage.FIELD_BODY + " TEXT,"
                    + SipMessage.FIELD_MIME_TYPE + " TEXT,"
                    + SipMessage.FIELD_TYPE + " INTEGER,"
                    + SipMessage.FIELD_DATE + " INTEGER,"
                    + SipMessage.FIELD_STATUS + " INTEGER DEFAULT -1,"
                    + SipMessage.FIELD_READ + " INTEGER DEFAULT 0)");
            // Column names are literals here; query orders on "date" by default and
            // Target.idColumn uses "_id" for this table.
            db.execSQL("CREATE TABLE " + CALLLOGS_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "date INTEGER,"
                    + "duration INTEGER,"
                    + "number TEXT,"
                    + "type INTEGER,"
                    + "is_local_hangup INTEGER DEFAULT 0,"
                    + "status_code INTEGER,"
                    + "status_text TEXT,"
                    + "call_record_fail TEXT,"
                    + "account_id TEXT)");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // The read-only check matters because a delete on a database opened read-only would
            // fail.
            super.onOpen(db);
            // Registration states belong to the running stack: none survive a restart
            if (!db.isReadOnly()) {
                db.delete(SipProfile.ACCOUNTS_STATUS_TABLE_NAME, null, null);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Null until onCreate; every query, insert, update and delete goes through it.
     */
    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        SipManager.initializeSipManagerAuthority(getContext());
        // Building the helper does not open the file: DatabaseHelper.onCreate and onOpen run on
        // the first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Target of a URI: its table, and the row id when the URI ends with one (else -1).
     */
    private static final class Target {
        final String table;
        final long id;

        Target(Uri uri) {
            List<String> segments = uri.getPathSegments();
            if (segments.isEmpty() || segments.size() > 2) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            String name = segments.get(0);
            if (!name.equals(SipProfile.ACCOUNTS_TABLE_NAME) && !name.equals(SipProfile.ACCOUNTS_STATUS_TABLE_NAME)
                    && !name.equals(SipMessage.MESSAGES_TABLE_NAME) && !name.equals(CALLLOGS_TABLE_NAME)) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            table = name;
            id = segments.size() == 2 ? Long.parseLong(segments.get(1)) : -1;
        }

        /**
         * Accounts and states use SipProfile.FIELD_ID; messages and call logs use "_id".
         */
        String idColumn() {
            return (table.equals(SipProfile.ACCOUNTS_TABLE_NAME) || table.equals(SipProfile.ACCOUNTS_STATUS_TABLE_NAME))
                    ? SipProfile.FIELD_ID : "_id";
        }

        boolean isStatus() {
            return table.equals(SipProfile.ACCOUNTS_STATUS_TABLE_NAME);
        }
    }

    /**
     * The caller's selection narrowed to the URI's row id and, for account states, to the deleted
     * flag the URI asks for; the arguments follow the caller's.
     */
    private static String whereFor(Target t, Uri uri, String selection, String[] selectionArgs, List<String> args) {
        String where = selection;
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        if (t.id >= 0) {
            where = DatabaseUtils.concatenateWhere(where, t.idColumn() + "=?");
            args.add(String.valueOf(t.id));
        }
        if (t.isStatus()) {
            where = DatabaseUtils.concatenateWhere(where, FIELD_DELETED + "=?");
            // Only the exact value "true" selects deleted states; anything else, or no parameter,
            // selects live ones.
            args.add("true".equals(uri.getQueryParameter(PARAM_DELETED)) ? "1" : "0");
        }
        return where;
    }

    @Override
    public String getType(Uri uri) {
        Target t = new Target(uri);
        // Example: accounts/3 gives "vnd.android.cursor.item/vnd.welrivel.accounts", and calllogs
        // gives the ".dir/" form.
        return (t.id >= 0 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + "vnd.welrivel." + t.table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = new Target(uri);
        String order = sortOrder;
        String limit = null;
        // Default orders: newest call first, messages oldest first, accounts and states by
        // ascending id.
        if (TextUtils.isEmpty(order)) {
            if (t.table.equals(CALLLOGS_TABLE_NAME)) {
                order = "date DESC";
            } else if (t.table.equals(SipMessage.MESSAGES_TABLE_NAME)) {
                order = SipMessage.FIELD_DATE + " ASC";
            } else {
                order = SipProfile.FIELD_ID + " ASC";
            }
        }
        String limitParam = uri.getQueryParameter(PARAM_QUERY_LIMIT);
        // Example: query_limit=20 adds LIMIT 20; 0 or a negative value means no limit, and a
        // non-numeric value throws NumberFormatException.
        if (limitParam != null && Integer.parseInt(limitParam) > 0) {
            limit = String.valueOf(Integer.parseInt(limitParam));
        }
        List<String> args = new ArrayList<>();
        String where = whereFor(t, uri, selection, selectionArgs, args);
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(t.table, projection, where, args.toArray(new String[0]), null, null, order, limit);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = new Target(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId;
        if (t.isStatus()) {
            // One state per account: a new state replaces the former one
            rowId = db.insertWithOnConflict(t.table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            rowId = db.insert(t.table, null, values);
        }
        // insert and insertWithOnConflict return -1 on failure, and the caller then gets null.
        if (rowId < 0) {
            Log.e(THIS_FILE, "Failed to insert row into " + uri);
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority() + "/" + t.table), rowId);
        notifyChange(t, rowUri);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = new Target(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        List<String> args = new ArrayList<>();
        String where = whereFor(t, uri, selection, selectionArgs, args);
        int count = db.update(t.table, values, where, args.toArray(new String[0]));
        // Observers are told only when a row changed, using the URI exactly as the caller passed
        // it.
        if (count > 0) {
            notifyChange(t, uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = new Target(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        List<String> argList = new ArrayList<>();
        String where = whereFor(t, uri, selection, selectionArgs, argList);
        String[] args = argList.toArray(new String[0]);
        int count;
        if (t.table.equals(SipProfile.ACCOUNTS_TABLE_NAME)) {
            // One transaction, so the state marking and the account deletion commit together or
            // not at all.
            db.beginTransaction();
            try {
                // Mark the states of removed accounts, so the service can take them out of the stack
                ContentValues deleted = new ContentValues();
                deleted.put(FIELD_DELETED, 1);
                // The matching ids must be read before the delete, because afterwards those rows
                // are gone. The same where clause and arguments feed both statements.
                Cursor c = db.query(t.table, new String[]{SipProfile.FIELD_ID}, where, args, null, null, null);
                try {
                    while (c.moveToNext()) {
                        // The state row is kept with deleted=1, so afterwards it shows up only
                        // through URIs carrying deleted=true.
                        db.update(SipProfile.ACCOUNTS_STATUS_TABLE_NAME, deleted, SipProfileState.FIELD_ID + "=?",
                                new String[]{String.valueOf(c.getLong(0))});
                    }
                } finally {
                    c.close();
                }
                count = db.delete(t.table, where, args);
                // Without this call, endTransaction rolls back both the marks and the delete, for
                // example after an exception.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if (count > 0) {
                // State rows changed too, so their observers are told alongside those of the
                // accounts URI.
                getContext().getContentResolver().notifyChange(SipProfile.ACCOUNT_STATUS_URI, null);
            }
        } else {
            count = db.delete(t.table, where, args);
        }
        if (count > 0) {
            notifyChange(t, uri);
        }
        return count;
    }

    private void notifyChange(Target t, Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        // The second notification is sent only for state targets reached through an authority
        // other than the current one.
        if (t.isStatus() && !uri.getAuthority().equals(SipManager.getAuthority())) {
            // Observers listen on the current status URI
            getContext().getContentResolver().notifyChange(SipProfile.ACCOUNT_STATUS_URI, null);
        }
    }
}
