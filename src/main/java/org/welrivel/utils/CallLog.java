/*
 * Holds one call-history entry: call id, start time, duration, number, direction, who hung up,
 * final status code and text, a recording string and an account id. It is filled either through
 * the full constructor or from a ContentValues row keyed by column names. After that, every field
 * is read and changed through plain getters and setters, with no validation or derived values.
 */
package org.welrivel.utils;

import android.content.ContentValues;

import java.util.Date;

public class CallLog {
	
	private int _id;
	private Date date;
	private int duration;
	private String number;
	private boolean isIncoming;
	private boolean localHangUp;
	private int statusCode;
	private String statusText;
	private String callRecord;
	private String accountId;
	
	public CallLog(int _id, Date date, int duration, String number, boolean isIncoming, boolean localHangUp, int statusCode, String statusText, String callRecord, String accountId){
		this._id = _id;
		this.date = date;
		this.duration = duration;
		this.number = number;
		this.isIncoming = isIncoming;
		this.localHangUp = localHangUp;
		this.statusCode = statusCode;
		this.statusText = statusText;
		this.callRecord = callRecord;
		this.accountId = accountId;
	}
	
	/**
	 * Copies each known column only when it is present. A missing key leaves the Java default (0,
	 * null or false), so a partial row still builds an object. Keys must match the row's column
	 * names exactly.
	 */
	public CallLog(ContentValues cv){
		Integer intValue = cv.getAsInteger("_id");
		if (intValue != null) {
			this._id = intValue;
		}
		// The date column is read as epoch milliseconds and wrapped in a Date.
		Long longValue = cv.getAsLong("date");
		if (longValue != null) {
			this.date = new Date(longValue);
		}
		intValue = cv.getAsInteger("duration");
		if (intValue != null) {
			this.duration = intValue;
		}
		String strValue = cv.getAsString("number");
		if (strValue != null) {
			this.number = strValue;
		}
		// Any other call type, such as an outgoing call, leaves isIncoming false.
		intValue = cv.getAsInteger("type");
		if (intValue != null) {
			// incoming and missed calls both count as incoming
			isIncoming = (intValue == android.provider.CallLog.Calls.INCOMING_TYPE
					|| intValue == android.provider.CallLog.Calls.MISSED_TYPE);
		}
		// Only the value 1 marks a local hang-up; 0, 2 or any other number reads as false.
		intValue = cv.getAsInteger("is_local_hangup");
		if (intValue != null) {
			localHangUp = (intValue == 1);
		}
		intValue = cv.getAsInteger("status_code");
		if (intValue != null) {
			this.statusCode = intValue;
		}
		strValue = cv.getAsString("status_text");
		if (strValue != null) {
			this.statusText = strValue;
		}
		// The recording string comes from the "call_record_fail" column, not from a column named
		// after the field.
		strValue = cv.getAsString("call_record_fail"); 
		if (strValue != null) {
			this.callRecord = strValue;
		}
		strValue = cv.getAsString("account_id");
		if (strValue != null) {
			this.accountId = strValue;
		}
	}
	
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public boolean isIncoming() {
		return isIncoming;
	}
	public void setIncoming(boolean isIncoming) {
		this.isIncoming = isIncoming;
	}
	public boolean isLocalHangUp() {
		return localHangUp;
	}
	public void setLocalHangUp(boolean localHangUp) {
		this.localHangUp = localHangUp;
	}
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public String getStatusText() {
		return statusText;
	}
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}
	public String getCallRecord() {
		return callRecord;
	}
	public void setCallRecord(String callRecord) {
		this.callRecord = callRecord;
	}
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
