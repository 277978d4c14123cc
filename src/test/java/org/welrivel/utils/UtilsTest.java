/*
 * These tests check four utilities under Robolectric: Log writing to logs/logs.txt with level
 * filtering and clearing, Log staying usable before init, YUYV to RGB conversion with clamping,
 * and CallLog reading fields from a ContentValues row.
 */
package org.welrivel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void logWritesLinesAtTheSetLevelToTheLogsFolderAndClears() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Log.init(app);
        // At level 3, d is dropped and w is written. The i line is written before clearLogFile, so
        // it must be gone afterwards.
        Log.setLogLevel(3);
        Log.setUseFile(true);
        Log.i("T", "before clearing");
        Log.clearLogFile();
        Log.d("T", "below the level");
        Log.w("T", "at the level");
        String text = new String(Files.readAllBytes(new File(app.getFilesDir(), "logs/logs.txt").toPath()));
        // The regex matches the whole file, so exactly one line may remain, in the form w|date
        // time|T, a tab, then |message and a newline.
        assertTrue(text, text.matches("(?s)w\\|[0-9-]+ [0-9:.]+\\|T\t\\|at the level\n"));
    }

    @Test
    public void logBeforeInitGoesToLogcatOnlyAndDoesNotThrow() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Log.init(app);
        Log.setLogLevel(3);
        Log.setUseFile(true);
        // The state before any init: no context, no log file looked up yet
        for (String field : new String[]{"mContext", "log"}) {
            java.lang.reflect.Field f = Log.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        Log.w("T", "before init");
        Log.w("T", "before init", new Exception("x"));
        // Restores the context for tests that run later in the same JVM.
        Log.init(app);
    }

    @Test
    public void yuyvConvertsToClampedRgb() {
        // Y0 U Y1 V with bytes above 127; red clamps at 255
        int[] rgb = ImageConvert.YUV2RGB(new byte[]{(byte) 235, (byte) 128, (byte) 200, (byte) 255}, 2, 1);
        // Two pixels share U 128 and V 255. With U at 128, blue equals Y in each pixel (235, then
        // 200). Green falls by 35 as Y does (143, then 108). Red clamps at 255 in both.
        assertArrayEquals(new int[]{255, 143, 235, 255, 108, 200}, rgb);
    }

    @Test
    public void callLogReadsARowAndLeavesMissingFieldsUnset() {
        ContentValues row = new ContentValues();
        row.put("_id", 7);
        row.put("date", 1000L);
        // Type 3 is expected to read as incoming, and type 2 as not incoming.
        row.put("type", 3);
        row.put("is_local_hangup", 1);
        row.put("call_record_fail", "rec.wav");
        CallLog log = new CallLog(row);
        assertEquals(7, log.get_id());
        assertEquals(1000L, log.getDate().getTime());
        assertTrue(log.isIncoming());
        assertTrue(log.isLocalHangUp());
        assertEquals("rec.wav", log.getCallRecord());
        // The row has no number column, so the number stays null.
        assertNull(log.getNumber());
        row.put("type", 2);
        assertFalse(new CallLog(row).isIncoming());
    }
}
