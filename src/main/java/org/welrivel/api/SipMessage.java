/*
 * Maps one row of the messages table to an object and back. The cursor constructor copies the
 * current row through ContentValues and keeps the defaults for numeric columns that are missing or
 * null. getContentValues writes every column except the id. The URIs are built from the current
 * authority when the class loads, and SipManager reassigns them when the authority changes.
 */
package org.welrivel.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * A text message (SIP MESSAGE) as stored in the messages table.
 */
public class SipMessage {

    public static final String MESSAGES_TABLE_NAME = "messages";

    /**
     * Not final because SipManager.initializeSipManagerAuthority reassigns it. A copy taken
     * earlier keeps the old authority.
     */
    public static Uri MESSAGE_URI = SipManager.uri(MESSAGES_TABLE_NAME);
    /**
     * Same path as MESSAGE_URI but with a trailing slash.
     */
    public static Uri MESSAGE_ID_URI_BASE = SipManager.uri(MESSAGES_TABLE_NAME + "/");

    public static final String FIELD_ID = "_id";
    /**
     * Sender column. Messages sent from this device hold the SELF value here.
     */
    public static final String FIELD_FROM = "sender";
    public static final String FIELD_FROM_FULL = "full_sender";
    public static final String FIELD_TO = "receiver";
    public static final String FIELD_CONTACT = "contact";
    public static final String FIELD_BODY = "body";
    public static final String FIELD_MIME_TYPE = "mime_type";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_READ = "read";

    /** Sender of messages this device sends */
    public static final String SELF = "SELF";

    /**
     * Values of the type column. No constants are defined for 3 and 4.
     */
    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    public static final int MESSAGE_TYPE_FAILED = 5;
    public static final int MESSAGE_TYPE_QUEUED = 6;

    /** Status while no SIP answer is known */
    public static final int STATUS_NONE = -1;

    /**
     * Stays -1 for messages built from fields rather than from a row.
     */
    private long id = -1;
    private String from;
    private String fullFrom;
    private String to;
    private String contact;
    private String body;
    private String mimeType;
    private long date;
    private int type;
    private int status = STATUS_NONE;
    private boolean read = false;

    /**
     * Leaves id at -1, status at STATUS_NONE and read at false. Note that fullFrom is the last
     * parameter, not the second.
     */
    public SipMessage(String from, String to, String contact, String body, String mimeType, long date,
                      int type, String fullFrom) {
        this.from = from;
        this.to = to;
        this.contact = contact;
        this.body = body;
        this.mimeType = mimeType;
        this.date = date;
        this.type = type;
        this.fullFrom = fullFrom;
    }

    public SipMessage(Cursor c) {
        ContentValues args = new ContentValues();
        // Copies the row the cursor is currently on, so the caller must have moved it to a row
        // first.
        DatabaseUtils.cursorRowToContentValues(c, args);
        // A missing or null column keeps the default: id -1, date 0, type 0, status -1, read
        // false. String columns become null when absent.
        Long l = args.getAsLong(FIELD_ID);
        if (l != null) {
            id = l;
        }
        from = args.getAsString(FIELD_FROM);
        fullFrom = args.getAsString(FIELD_FROM_FULL);
        to = args.getAsString(FIELD_TO);
        contact = args.getAsString(FIELD_CONTACT);
        body = args.getAsString(FIELD_BODY);
        mimeType = args.getAsString(FIELD_MIME_TYPE);
        l = args.getAsLong(FIELD_DATE);
        if (l != null) {
            date = l;
        }
        Integer i = args.getAsInteger(FIELD_TYPE);
        if (i != null) {
            type = i;
        }
        i = args.getAsInteger(FIELD_STATUS);
        if (i != null) {
            status = i;
        }
        i = args.getAsInteger(FIELD_READ);
        if (i != null) {
            // Any nonzero value counts as read.
            read = (i != 0);
        }
    }

    /**
     * Row values of the messages table, without the id.
     */
    public ContentValues getContentValues() {
        // The id is left out, so these values carry every field except the id that the cursor
        // constructor reads back.
        ContentValues cv = new ContentValues();
        cv.put(FIELD_FROM, from);
        cv.put(FIELD_FROM_FULL, fullFrom);
        cv.put(FIELD_TO, to);
        cv.put(FIELD_CONTACT, contact);
        cv.put(FIELD_BODY, body);
        cv.put(FIELD_MIME_TYPE, mimeType);
        cv.put(FIELD_DATE, date);
        cv.put(FIELD_TYPE, type);
        cv.put(FIELD_STATUS, status);
        // Stored as 1 or 0, matching the nonzero test in the cursor constructor.
        cv.put(FIELD_READ, read ? 1 : 0);
        return cv;
    }

    /**
     * Delegates to SipManager, which also rebuilds MESSAGE_URI and MESSAGE_ID_URI_BASE.
     */
    public static void initializeSipManagerAuthority(Context context) {
        SipManager.initializeSipManagerAuthority(context);
    }

    public long getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getFullFrom() {
        return fullFrom;
    }

    public String getTo() {
        return to;
    }

    public String getContact() {
        return contact;
    }

    public String getBody() {
        return body;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getDate() {
        return date;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
