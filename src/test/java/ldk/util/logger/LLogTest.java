/*
 * Tests LLog's static facade under Robolectric, with external storage mounted and the write
 * permission granted before each case. setUp and tearDown clear LLog.sInstance so that every test
 * starts uninitialised. readLogs flushes, then joins every file in the log directory, so
 * assertions match the text actually written. RecordingHandler stands in for extra handlers to
 * observe open, write, flush and close calls.
 */
package ldk.util.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LLogTest {

    /**
     * Regex for the timestamp prefix of each line, hours through milliseconds, such as
     * "09:05:07-042 ".
     */
    private static final String LINE_START = "\\d\\d:\\d\\d:\\d\\d-\\d{3} ";

    private Application mApp;
    private File mLogDir;

    @Before
    public void setUp() {
        LLog.sInstance = null;
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mLogDir = new File(mApp.getExternalCacheDir(), "ldk_logger");
    }

    @After
    public void tearDown() {
        LLog.sInstance = null;
    }

    /**
     * Flushes first because written records stay buffered until then; listFiles returns null when
     * the directory was never created, which yields an empty string.
     */
    private String readLogs() throws Exception {
        LLog.flush();
        StringBuilder content = new StringBuilder();
        File[] files = mLogDir.listFiles();
        if (files != null) {
            for (File file : files) {
                assertTrue(file.getName().endsWith(".log"));
                content.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        return content.toString();
    }

    @Test
    public void initWritesEveryLevelToTheLogFile() throws Exception {
        LLog.init(mApp);
        LLog.v("T", "v %d", 1);
        LLog.d("T", "d %s", "two");
        LLog.i("T", "i");
        LLog.w("T", "w");
        LLog.e("T", "e");
        LLog.i("T", "first\nsecond");

        // Each line is timestamp, level letter, tag, two tabs and the text; the second line of a
        // multi-line message gets three tabs, and matches() requires exactly these lines in this
        // order.
        String expected = LINE_START + "V T\t\tv 1\n" + LINE_START + "D T\t\td two\n"
                + LINE_START + "I T\t\ti\n" + LINE_START + "W T\t\tw\n" + LINE_START + "E T\t\te\n"
                + LINE_START + "I T\t\tfirst\n\t\t\tsecond\n";
        assertTrue(readLogs().matches(expected));
    }

    @Test
    public void initIsRefusedWithoutMountedStorageOrPermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        LLog.init(mApp);
        assertNull(LLog.sInstance);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(mApp).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LLog.init(mApp);
        assertNull(LLog.sInstance);

        ShadowLog.clear();
        LLog.i("T", "lost");
        assertEquals("", readLogs());
        // A record logged while uninitialised reaches no file; instead, logcat gets an ERROR entry
        // under the tag LLog.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("LLog").get(0).type);
    }

    @Test
    public void errorWithThrowableLogAndUnformattableMessage() throws Exception {
        LLog.init(mApp);
        // A Throwable used as a format argument is printed through %s as its toString, the class
        // name followed by the message.
        LLog.e("T", "failed: %s", new IllegalStateException("disk"));
        LLog.log(Log.ASSERT, "T", "assert %d", 7);
        // An unknown level such as 42 appears as the number itself.
        LLog.log(42, "T", "custom");
        // A lone percent sign with no arguments must come out unchanged in the file.
        LLog.i("T", "100%");

        String logs = readLogs();
        assertTrue(logs.contains(" E T\t\tfailed: java.lang.IllegalStateException: disk\n"));
        assertTrue(logs.contains(" A T\t\tassert 7\n"));
        assertTrue(logs.contains(" 42 T\t\tcustom\n"));
        assertTrue(logs.contains(" I T\t\t100%\n"));
    }

    @Test
    public void recordFromAnotherThreadReachesTheFileThroughThePool() throws Exception {
        LLog.init(mApp);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                LLog.w("T", "from %s", "worker");
            }
        });
        thread.start();
        thread.join();

        // Records from other threads are written asynchronously, so this polls for up to five
        // seconds, flushing on each read.
        long deadline = System.currentTimeMillis() + 5000;
        while (!readLogs().contains(" W T\t\tfrom worker\n")) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void addHandlerOpensAnOwnHandlerOnceAfterInit() {
        RecordingHandler early = new RecordingHandler();
        LLog.addHandler(early);
        LLog.init(mApp);
        RecordingHandler handler = new RecordingHandler();
        LLog.addHandler(handler);
        LLog.addHandler(handler);
        LLog.d("T", "one");
        LLog.log(Log.INFO, "T", "two");

        // The handler added before init is never opened or fed. The one added twice is opened once
        // and receives each record once, stored as level, tag and text, such as "3 T one".
        assertEquals(0, early.mOpenCount);
        assertTrue(early.mRecords.isEmpty());
        assertEquals(1, handler.mOpenCount);
        assertEquals(2, handler.mRecords.size());
        assertEquals(Log.DEBUG + " T one", handler.mRecords.get(0));
        assertEquals(Log.INFO + " T two", handler.mRecords.get(1));
    }

    @Test
    public void addHandlerWhileRecordsAreHandedOut() {
        LLog.init(mApp);
        final List<RecordingHandler> added = new ArrayList<>();
        // This handler registers a new handler on every write, so adding a handler while a record
        // is being handed out must not fail.
        LLog.addHandler(new RecordingHandler() {
            @Override
            public void write(int logLevel, String tag, String lineRecord) {
                RecordingHandler handler = new RecordingHandler();
                added.add(handler);
                LLog.addHandler(handler);
            }
        });
        for (int i = 0; i < 50; i++) {
            LLog.log(Log.INFO, "T", "record %d", i);
        }

        // Fifty records add fifty handlers; the first one added misses the record during which it
        // was added and gets the other 49.
        assertEquals(50, added.size());
        assertEquals(49, added.get(0).mRecords.size());
    }

    @Test
    public void flushPutsBufferedRecordsOnDisk() throws Exception {
        LLog.init(mApp);
        LLog.i("T", "buffered");
        File[] files = mLogDir.listFiles();
        assertEquals(1, files.length);
        // Right after init and one record, the file exists but is still empty, since writing is
        // buffered.
        assertEquals(0, files[0].length());

        LLog.flush();
        assertTrue(files[0].length() > 0);
    }

    @Test
    public void shutdownHookFlushesAndClosesHandlers() throws Exception {
        LLog.init(mApp);
        RecordingHandler handler = new RecordingHandler();
        LLog.addHandler(handler);
        LLog.i("T", "last");
        // The Cleaner thread is built by reflection and run directly on this thread, standing in
        // for the shutdown hook; it must flush each handler once and close it.
        Constructor<?> cleaner = Class.forName("ldk.util.logger.LLog$Cleaner").getDeclaredConstructor();
        cleaner.setAccessible(true);
        ((Thread) cleaner.newInstance()).run();

        assertEquals(1, handler.mFlushCount);
        assertTrue(handler.isClosed());
        assertTrue(readLogs().contains(" I T\t\tlast\n"));
    }

    @Test
    public void log2LogcatKeepsEachPriority() {
        int[] priorities = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
        for (int priority : priorities) {
            // Each known priority goes to logcat unchanged; level 42 is expected to arrive as
            // ERROR.
            LLog.log2Logcat(priority, "LC", "p" + priority);
        }
        LLog.log2Logcat(42, "LC", "unknown");

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("LC");
        for (int i = 0; i < priorities.length; i++) {
            assertEquals(priorities[i], items.get(i).type);
        }
        assertEquals(Log.ERROR, items.get(priorities.length).type);
    }

    /**
     * Counts open and flush calls, marks close, and stores each record as "level tag text"; it
     * reports itself opened after the first open.
     */
    private static class RecordingHandler implements Handler {
        int mOpenCount;
        int mFlushCount;
        boolean mClosed;
        List<String> mRecords = new ArrayList<>();

        @Override
        public void open() {
            mOpenCount++;
        }

        @Override
        public void write(int logLevel, String tag, String lineRecord) {
            mRecords.add(logLevel + " " + tag + " " + lineRecord);
        }

        @Override
        public void flush() {
            mFlushCount++;
        }

        @Override
        public void close() {
            mClosed = true;
        }

        @Override
        public boolean isOpened() {
            return mOpenCount > 0;
        }

        @Override
        public boolean isClosed() {
            return mClosed;
        }
    }
}
