/*
 * Exercises FileHandler against a temporary directory, tuning its limits through its fields. It
 * checks when a new log file is started, that a write after close reopens a fresh file, and that
 * cleanOldLog deletes everything except recently dated .log files. Each case counts or reads the
 * files in the directory rather than inspecting the handler's state.
 */
package ldk.util.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHandlerTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Builds 1100 'x' characters: the char array starts as NULs and each one is replaced, giving a
     * record larger than both the 500-byte limit and the 1000-byte threshold used below.
     */
    private static final String BIG_RECORD = new String(new char[1100]).replace('\0', 'x');

    /**
     * Sorting makes names[1] the file created second, provided the date-based names order the same
     * way as their creation.
     */
    private String[] sortedNames(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    /** Writes a record after a pause, so that a new file never shares the previous one's name. */
    private void writeLater(FileHandler handler, String message) throws InterruptedException {
        Thread.sleep(5);
        handler.write(Log.INFO, "R", message);
    }

    @Test
    public void rotatesBySizeOrTimeOnlyAfter1000Bytes() throws Exception {
        File dir = mFolder.newFolder("logs");
        FileHandler handler = new FileHandler(dir);
        handler.mLimitSizePerFile = 500;
        handler.open();
        writeLater(handler, "small");
        writeLater(handler, BIG_RECORD);
        // The 1100-character record still lands in the first file even though the limit is 500;
        // only the next write opens a second file.
        assertEquals(1, dir.list().length);

        writeLater(handler, "over the size limit");
        assertEquals(2, dir.list().length);

        handler.mLimitSizePerFile = 1000 * 1000;
        // With a zero maximum age, the small write still stays in the current file while it holds
        // little, but once the big record pushes it past 1000 bytes the next write starts a third.
        handler.mMaxTimePerFile = 0;
        writeLater(handler, "small");
        assertEquals(2, dir.list().length);
        writeLater(handler, BIG_RECORD);
        writeLater(handler, "too old");
        assertEquals(3, dir.list().length);
        handler.close();
    }

    @Test
    public void writeAfterCloseStartsANewFileIndentedOnce() throws Exception {
        File dir = mFolder.newFolder("logs");
        FileHandler handler = new FileHandler(dir);
        handler.open();
        writeLater(handler, "before");
        handler.close();
        assertTrue(handler.isClosed());
        writeLater(handler, "after\nclose");
        handler.flush();

        String[] names = sortedNames(dir);
        assertEquals(2, names.length);
        String content = new String(Files.readAllBytes(new File(dir, names[1]).toPath()),
                StandardCharsets.UTF_8);
        // The continuation line of a multi-line message gets three tabs, after the two that
        // separate the tag from the text.
        assertTrue(content.endsWith(" I R\t\tafter\n\t\t\tclose\n"));
    }

    @Test
    public void cleanOldLogKeepsOnlyRecentLogFiles() throws Exception {
        File dir = mFolder.newFolder("logs");
        FileHandler handler = new FileHandler(dir);
        SimpleDateFormat format = new SimpleDateFormat(FileHandler.LOG_FILE_PATTERN);
        long now = System.currentTimeMillis();
        String recent = format.format(new Date(now - 1000)) + ".log";
        String old = format.format(new Date(now - handler.mMaxTimeForFileSave - 1000)) + ".log";
        for (String name : new String[]{recent, old, "notadate.log", "notes.txt"}) {
            assertTrue(new File(dir, name).createNewFile());
        }

        handler.cleanOldLog();
        assertArrayEquals(new String[]{recent}, dir.list());
    }
}
