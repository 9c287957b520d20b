/*
 * Runs LLog as an app would, under Robolectric: once the host has mounted storage and granted the
 * permission, it initialises LLog, logs from the main thread and from a worker, flushes, then
 * prints every log file with its contents. It asserts nothing; the output is for reading.
 */
package ldk.util.logger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The example: an app's use of LLog, run in Robolectric by {@code mvn -q test -Dtest=LLogExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LLogExample {

    @Test
    public void run() throws Exception {
        // The host's part: external storage mounted, the permission granted, the application Context.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The app's part.
        LLog.init(context);
        LLog.i("Example", "started, version %s", "1.0");
        LLog.d("Example", "%d items loaded in %d ms", 42, 17);
        // The newline splits the record, and the second line is written as a tab-indented
        // continuation.
        LLog.w("Example", "cache almost full:\n%d of %d MB", 95, 100);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                LLog.e("Example", "worker failed: %s", "timeout");
            }
        });
        worker.start();
        worker.join();
        // Records from other threads are written by LLog's pool: give it a moment.
        Thread.sleep(500);
        // Records are buffered by the file handler, so without this flush the printed files could
        // be empty.
        LLog.flush();

        // Log files live in ldk_logger under the external cache directory.
        for (File file : new File(context.getExternalCacheDir(), "ldk_logger").listFiles()) {
            System.out.println(file);
            System.out.print(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }
}
