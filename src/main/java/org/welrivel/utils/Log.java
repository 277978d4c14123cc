/*
 * Static logger that sends messages to logcat and can also append them to a log file. Each level
 * method checks a numeric threshold, rewrites the message text, sends it to logcat and, if file
 * output is on, hands it to writeLog, which creates the file on first use. init must run first,
 * because its stored context is used to read and save settings and to locate the file.
 */
package org.welrivel.utils;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {
	/**
	 * A call logs only when this value is at least its level (e 1, w 2, i 3, d 4, v 5). So 4, the
	 * value before init, passes everything except verbose, and 0 silences all output.
	 */
	private static int logLevel = 4;
	public static final String LOG_FILE_FOLDER = "log_file_folder";
	private static File log = null;
	private static boolean useFile = true;
	private static Context mContext;
	
	/**
	 * Saves the level as a string under "log_level" and applies it at once; init must already have
	 * set mContext.
	 */
	public static void setLogLevel(int level){
	    PreferencesWrapper preferencesWrapper = new PreferencesWrapper(mContext);
	    preferencesWrapper.setPreferenceStringValue("log_level", String.valueOf(level));
	    logLevel = level;
	}
	
	public static void setUseFile(boolean use){
	    PreferencesWrapper preferencesWrapper = new PreferencesWrapper(mContext);
	    preferencesWrapper.setPreferenceBooleanValue("log_use_direct_file", use);
	    useFile = use;
	}
	
	public static int getLogLevel(){
		return logLevel;
	}
	
	public static void v(String tag, String msg){
		if (logLevel >= 5){
			// Each case-insensitive "p" followed by one or more "j" becomes "ab", so "PJSIP" is
			// written as "abSIP" to both logcat and the file.
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.v(tag, msg);
			if(useFile) writeLog('v',tag,msg);
		}
	}
	
	public static void v(String tag, String msg, Throwable tr){
		if (logLevel >= 5){
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.v(tag, msg, tr);
			if(useFile) writeLog('v',tag,msg,tr);
		}
	}
	
	public static void d(String tag, String msg){
		if (logLevel >= 4){
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.d(tag, msg);
			if(useFile) writeLog('d',tag,msg);
		}
	}
	
	public static void d(String tag, String msg, Throwable tr){
		if (logLevel >= 4){
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.d(tag, msg, tr);
			if(useFile) writeLog('d',tag,msg,tr);
		}
	}
	
	public static void i(String tag, String msg){
		if (logLevel >= 3){
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.i(tag, msg);
			if(useFile) writeLog('i',tag,msg);
		}
	}
	
	public static void i(String tag, String msg, Throwable tr){
		if (logLevel >= 3){
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.i(tag, msg, tr);
			if(useFile) writeLog('i',tag,msg,tr);
		}
	}
	
	public static void w(String tag, String msg){
		if (logLevel >= 2){
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.w(tag, msg);
			if(useFile) writeLog('w',tag,msg);
		}
	}
	
	public static void w(String tag, String msg, Throwable tr){
		if (logLevel >= 2){
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.w(tag, msg, tr);
			if(useFile) writeLog('w',tag,msg,tr);
		}
	}
	
	public static void e(String tag, String msg){
		if (logLevel >= 1){
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.e(tag, msg);
			if(useFile) writeLog('e',tag,msg);
		}
	}
	
	public static void e(String tag, String msg, Throwable tr){
		if (logLevel >= 1){
			msg = msg.replaceAll("(?i)pj+", "ab");
			android.util.Log.e(tag, msg, tr);
			if(useFile) writeLog('e',tag,msg,tr);
		}
	}
	
	/**
	 * Deletes the current file, then builds it again, which also refreshes the cached file
	 * reference.
	 */
	public static void clearLogFile(){
		File file = PreferencesWrapper.getLogsFile(mContext, false);
		if (file != null) file.delete();
		createlogFile();
	}
	
	/**
	 * Until this runs, the defaults apply (level 4, file output on) and mContext is null.
	 */
	public static void init(Context context){
		mContext = context;
		PreferencesWrapper preferencesWrapper = new PreferencesWrapper(mContext);
		logLevel = preferencesWrapper.getPreferenceIntegerValue("log_level");
		useFile = preferencesWrapper.getPreferenceBooleanValue("log_use_direct_file");
	}
	
	private static synchronized void createlogFile(){
		log = PreferencesWrapper.getLogsFile(mContext, false);
		
		if(log == null){
			return;
		}
		
		if (log.getParentFile().getParentFile().canRead() && !log.getParentFile().exists()){
			log.getParentFile().mkdirs();
		}
		
		// drop empty log files
		if(log.getParentFile().listFiles() != null){
			// This can also delete the current log file while it is still empty; the exists check
			// below then creates it again.
			for (File f : log.getParentFile().listFiles()) {
				if(f.length() == 0){
					f.delete();
				}
			}
		}
		
		if(!log.exists()){
			try {
				log.createNewFile();
			} catch (IOException e) {
				android.util.Log.e("Log create", log.getName()+" : "+e.getMessage());
				return;
			}
		}
		
		// This goes through d, so it reaches the file only when the level is at least 4 and file
		// output is on. The re-entrant class lock lets it call writeLog from inside this
		// synchronized method.
		d("AbtoSDK", "build: 20160421");
	}
	/**
	 * Opens, appends and closes the file for every line. Line shape: type|MM-dd HH:mm:ss.SS|tag, a
	 * tab, then |msg. Write failures only reach logcat; with no log file (before init) nothing is
	 * written.
	 */
	private static synchronized void writeLog(char type, String tag, String msg){
		if(log == null)
			createlogFile();
		if(log == null)
			return;
		try (BufferedWriter bufWriter = new BufferedWriter(new FileWriter(log, true))) {
			StringBuilder message = new StringBuilder();
			message.append(type).append("|");
			// "SS" prints milliseconds with at least two digits, so 7 ms shows as 07 and 345 ms as
			// 345.
			DateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SS", Locale.UK);
			message.append(format.format(new Date())).append("|").append(tag).append("\t|").append(msg).append("\n");
			bufWriter.write(message.toString());
		} catch (IOException e) {
			android.util.Log.e("Log write", e.getMessage());
		}
	}
	/**
	 * Writes the same line shape as above, then the throwable's localized message on its own line
	 * ("null" when it has none). Write failures go to standard error instead of logcat.
	 */
	private static void writeLog(char type, String tag, String msg, Throwable tr){
		if(log == null)
			createlogFile();
		if(log == null)
			return;
		try (BufferedWriter bufWriter = new BufferedWriter(new FileWriter(log, true))) {
			StringBuilder message = new StringBuilder();
			message.append(type).append("|");
			// This timestamp uses the device's default locale.
			DateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SS", Locale.getDefault());
			message.append(format.format(new Date(System.currentTimeMillis()))).append("|").append(tag).append("\t|").append(msg).append("\n").append(tr.getLocalizedMessage()).append("\n");
			bufWriter.write(message.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
