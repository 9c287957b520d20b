/*
 * Static logging facade: after init registers a FileHandler, each message is formatted once and
 * passed to every registered Handler. The level methods wrap the call in a Runnable that runs
 * inline on the main looper thread and on a cached thread pool from any other thread, so records
 * from other threads can reach handlers out of order. One lazily created instance holds the
 * handler set and executor; until init succeeds, calls only print an error to Logcat. A shutdown
 * hook flushes and closes every handler when the process exits.
 */
package ldk.util.logger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 一个打印Log的工具类。
 * 需要调用@link {@link #init(Context)}之后才可以使用此工具类.
 * 否则不会打印任何Log.
 * 默认情况下会打印Log到文件，如果不想打印到此工具默认的文件，可以调用{@link #addHandler(Handler)} 添加自己的Log处理类
 */
public class LLog {

    static {
        // Registered when the class loads, so the hook runs even if init never succeeded; Cleaner
        // then returns at once.
        Runtime.getRuntime().addShutdownHook(new Cleaner());
    }

    /**
     * Stays null until init passes its storage checks; every static entry point tests it first.
     */
    @VisibleForTesting
    static LLog sInstance;
    /**
     * Iteration works on a snapshot, so handlers added during logging do not disturb writers;
     * duplicates are rejected by equals.
     */
    private Set<Handler> mHandler = new CopyOnWriteArraySet<>();
    /**
     * Threads are created as needed and tasks have no ordering between them.
     */
    private Executor mExecutor = Executors.newCachedThreadPool();

    @VisibleForTesting
    static LLog getInstance() {
        // Created lazily under the LLog.class lock, the same lock Cleaner takes at exit.
        if (sInstance == null) {
            synchronized (LLog.class) {
                if (sInstance == null) {
                    sInstance = new LLog();
                }
            }
        }
        return sInstance;
    }

    /**
     * Arguments are captured now but formatted later on a worker thread, so a mutable argument
     * changed after the call may be logged in its later state.
     */
    public static void v(final String tag, final String message, final Object... objects) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                log(Log.VERBOSE, tag, message, objects);
            }
        };
        runBackground(runnable);
    }

    public static void d(final String tag, final String message, final Object... objects) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                log(Log.DEBUG, tag, message, objects);
            }
        };
        runBackground(runnable);
    }

    public static void i(final String tag, final String message, final Object... objects) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                log(Log.INFO, tag, message, objects);
            }
        };
        runBackground(runnable);
    }

    public static void w(final String tag, final String message, final Object... objects) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                log(Log.WARN, tag, message, objects);
            }
        };
        runBackground(runnable);
    }

    public static void e(final String tag, final String message, final Object... objects) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                log(Log.ERROR, tag, message, objects);
            }
        };
        runBackground(runnable);
    }

    /**
     * Runs synchronously on the caller's thread; the throwable is passed as the only format
     * argument, so it appears as its toString only if the message has a matching specifier, and no
     * stack trace is written.
     */
    public static void e(final String tag, final String message, final Throwable throwable) {
        log(Log.ERROR, tag, message, throwable);
    }

    public static void log2Logcat(int priority, String tag, String message) {

        // Any unknown priority goes to Log.e.
        switch (priority) {
            case Log.VERBOSE:
                Log.v(tag, message);
                break;
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            case Log.ERROR:
                Log.e(tag, message);
                break;
            default:
                Log.e(tag, message);
        }
    }

    /**
     * Does nothing before init.
     */
    public static void flush() {
        if (sInstance != null) {
            sInstance.flushInternal();
        }
    }

    private void flushInternal() {
        for (Handler handler : mHandler) {
            if (handler != null) {
                handler.flush();
            }
        }
    }

    private static void runBackground(Runnable runnable) {
        if (sInstance == null) {
            Log.e("LLog", "必须首先调用init(Context), 并且赋予权限");
            return;
        }
        // On the main looper thread the work runs inline, so file writes happen on that thread;
        // any other thread hands off to the pool.
        if (Thread.currentThread() != sInstance.getMainLooperThread()) {
            sInstance.mExecutor.execute(runnable);
        } else {
            runnable.run();
        }
    }

    @NonNull
    @VisibleForTesting
    Thread getMainLooperThread() {
        return Looper.getMainLooper().getThread();
    }

    public static void log(int priority, String tag, String message, Object... objects) {
        if (sInstance == null) {
            Log.e("LLog", "必须首先调用init(Context), 并且赋予权限");
            return;
        }
        sInstance.logInternal(priority, tag, message, objects);
    }

    @VisibleForTesting
    void logInternal(int priority, String tag, String message, Object... objects) {
        String realMsg;
        try {
            // Example: message "id=%d" with no arguments throws, so the literal "id=%d" is logged
            // instead.
            realMsg = String.format(message, objects);
        } catch (Exception e) {
            realMsg = message;
        }

        // Iterates a snapshot of the handlers, in the order they were added.
        for (Handler handler : mHandler) {
            handler.write(priority, tag, realMsg);
        }
    }

    @SuppressWarnings("unused")
    public static void init(Context context) {
        // Logging is enabled only with mounted external storage and, from API 23, a granted
        // WRITE_EXTERNAL_STORAGE permission; otherwise no instance is created and every later call
        // is ignored.
        boolean isOK = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (isOK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isOK = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
            if (!isOK) {
                Log.e("LLog", "you must has permission permission.WRITE_EXTERNAL_STORAGE");
            }
        }
        if (!isOK) {
            return;
        }

        File logDirFile = new File(context.getExternalCacheDir(), "ldk_logger");
        // Must precede addHandler, which does nothing while the instance is null; calling init
        // again adds another FileHandler on the same directory, since FileHandler does not
        // override equals.
        LLog.getInstance();
        addHandler(new FileHandler(logDirFile));
    }

    /**
     * Silently ignored before init.
     */
    public static void addHandler(Handler handler) {
        if (sInstance != null) {
            sInstance.addHandlerInternal(handler);
        }
    }

    public void addHandlerInternal(Handler handler) {
        // A handler is opened only on first registration and only if it is neither opened nor
        // closed, so a closed handler is added but never reopened.
        if (!mHandler.contains(handler)) {
            mHandler.add(handler);
            if (!handler.isOpened() && !handler.isClosed()) {
                handler.open();
            }
        }
    }

    /**
     * Flushes then closes each handler under the LLog.class lock when the process exits.
     */
    private static class Cleaner extends Thread {
        @Override
        public void run() {
            synchronized (LLog.class) {
                if (sInstance == null) {
                    return;
                }

                // 进程退出时 刷新缓冲区的Log到磁盘 并且关闭文件

                System.out.println("清理所有的Handler");

                for (Handler handler : sInstance.mHandler) {
                    handler.flush();
                    handler.close();
                }
            }
        }
    }

}
