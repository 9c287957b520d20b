/*
 * Writes log records into .log files named by creation timestamp in one directory, starting a new
 * file when the current one is too old or too large and deleting expired files at each switch.
 * open creates the first file; write formats a record with time, level and tag, then either
 * appends its bytes or opens a fresh file and writes again. The stream, byte count and creation
 * time are changed only under a lock on the FileHandler class, which is shared by every instance
 * and also taken by flush and close.
 */
package ldk.util.logger;

import android.support.annotation.VisibleForTesting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 一个记录Log到文件的Handler
 */
public class FileHandler implements Handler {

    /**
     * 文件的保存目录
     */
    private String mDirPath;

    /**
     * 每份文件的限制大小(B), 默认1M
     */
    @VisibleForTesting
    int mLimitSizePerFile = 1000 * 1000;

    /**
     * 每份文件的限制时间(ms)，默认一个小时
     */
    @VisibleForTesting
    int mMaxTimePerFile = 1000 * 60 * 60;
    /**
     * 删除Log的时间,默认2个小时
     */
    @VisibleForTesting
    int mMaxTimeForFileSave = 1000 * 60 * 60 * 2;
    /**
     * File names are this pattern plus ".log", and cleanOldLog parses names back with the same
     * pattern to get a file's age, so existing files whose names no longer parse are deleted.
     */
    @VisibleForTesting
    static final String LOG_FILE_PATTERN = "yyyyMMdd_HHmm_ss_SSS";

    /**
     * UTF-8 bytes counted for the current file; reset to zero whenever a new file is opened.
     */
    private int mCurrentFileSize = 0;

    /**
     * 当前文件的创建时间
     */
    private long mCurrentFileCreateTime = 0L;

    /**
     * Set after the first openNewFile attempt even if that attempt failed; write then retries
     * because the stream is still null.
     */
    private boolean mIsOpened = false;
    private boolean mIsClosed = false;
    private BufferedOutputStream mPrinter;

    /**
     * 当前的log文件
     */
    private File mCurrentFile;

    /**
     * 当前的log文件路径
     */
    private String mCurrentFilePath;

    /**
     * Log内容 每行的时分秒-毫秒的format
     */
    @VisibleForTesting
    static final String LOG_TIME_PATTERN = "HH:mm:ss-SSS";

    /**
     * Shared by all threads, which is why write formats with it under a lock on this object.
     */
    @VisibleForTesting
    static final SimpleDateFormat sLogTimeFormat = new SimpleDateFormat(LOG_TIME_PATTERN);

    /**
     * 一个记录Log到文件的Handler
     *
     * @param dirFile Log文件目录
     */
    public FileHandler(File dirFile) {
        mDirPath = dirFile.getAbsolutePath();
        if (!dirFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dirFile.mkdirs();
        }
    }

    @Override
    public void open() {
        // The unlocked check skips the lock once opened; the second check inside the lock stops
        // two threads from both creating a file.
        if (!mIsOpened) {
            synchronized (FileHandler.class) {
                if (!mIsOpened) {
                    openNewFile();
                    mIsOpened = true;
                }
            }
        }
    }

    /**
     * Closes any current stream and purges expired files before choosing the new name, so the
     * cleanup never sees the file about to be created; returns false only when the stream cannot
     * be created.
     */
    private boolean openNewFile() {
        if (mPrinter != null) {
            closeCurrentFile();
        }
        cleanOldLog();
        SimpleDateFormat format = new SimpleDateFormat(LOG_FILE_PATTERN);
        mCurrentFilePath = mDirPath + "/" + format.format(new Date()) + ".log";

        mCurrentFile = new File(mCurrentFilePath);
        File parent = mCurrentFile.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        // Reset before the stream is created, so a failed open still leaves the count at zero.
        mCurrentFileSize = 0;
        try {
            mPrinter = new BufferedOutputStream(new FileOutputStream(mCurrentFile));
            // Updated only on success; after a failure the previous creation time remains.
            mCurrentFileCreateTime = System.currentTimeMillis();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 将老文件删除
     */
    @VisibleForTesting
    void cleanOldLog() {
        // listFiles gives null when the directory is missing or unreadable, and then nothing is
        // deleted.
        File parentFile = new File(mDirPath);
        File[] childrenFileList = parentFile.listFiles();
        if (childrenFileList == null) {
            return;
        }
        SimpleDateFormat fileNameFormat = new SimpleDateFormat(LOG_FILE_PATTERN);
        long currentDateTime = new Date().getTime();
        for (File file : childrenFileList) {
            String fileName = file.getName();

            // Every entry without the .log suffix is deleted, not only files this handler made.
            if (!fileName.endsWith(".log")) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                continue;
            }

            // 去掉后缀名
            fileName = fileName.substring(0, fileName.length() - 4);
            boolean delete;
            try {
                // Age comes from the timestamp in the name, not the file's modification time; with
                // the default two hours, a file named for 10:00 is deleted by any cleanup at or
                // after 12:00, and a name that fails to parse is deleted.
                long fileAge = currentDateTime - fileNameFormat.parse(fileName).getTime();
                delete = fileAge >= mMaxTimeForFileSave;
            } catch (ParseException e) {
                delete = true;
            }

            if (delete) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    /**
     * Called only with a non-null stream; the finally clears it even if flush or close fails.
     */
    private void closeCurrentFile() {
        try {
            mPrinter.flush();
            mPrinter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mPrinter = null;
        }
    }

    @Override
    public void write(int logLevel, String tag, String lineRecord) {
        // Continuation lines get three tabs so multi-line messages stay visually under their
        // header.
        String indented = lineRecord.replace("\n", "\n\t\t\t");
        String time;
        // SimpleDateFormat is not thread-safe, and write is called from several pool threads.
        synchronized (sLogTimeFormat) {
            time = sLogTimeFormat.format(new Date());
        }
        String writeLineRecord = String.format("%s %s %s\t\t%s\n",
                time, LogUtils.logLevel2Str(logLevel), tag, indented);
        try {
            // Encoded before the lock so the size check counts UTF-8 bytes rather than characters.
            byte[] bytes = writeLineRecord.getBytes("utf-8");
            synchronized (FileHandler.class) {
                long timeDiff = System.currentTimeMillis() - mCurrentFileCreateTime;
                int originSize = mCurrentFileSize;
                // Added before the decision; if the file is switched, openNewFile resets the count
                // and the repeated write adds the bytes again.
                mCurrentFileSize += bytes.length;

                // 当前文件至少写入1000字节后才会切换到新文件
                boolean outOfBound = (timeDiff >= mMaxTimePerFile
                        || mCurrentFileSize > mLimitSizePerFile)
                        && originSize > 1000;
                if (!outOfBound && mPrinter != null) {
                    mPrinter.write(bytes);
                } else {
                    // The repeated call re-enters the same lock, sees a size of 0 and writes
                    // without switching again; if no file can be opened the record is dropped.
                    if (openNewFile()) {
                        this.write(logLevel, tag, lineRecord);
                    }
                }
            }

        } catch (Exception e) {
            // Encoding and I/O errors are printed and swallowed so the calling thread continues.
            e.printStackTrace();
        }
    }

    @Override
    public void flush() {
        // The same lock as write, whose rotation briefly leaves mPrinter null.
        synchronized (FileHandler.class) {
            // Before open or after close there is no stream and this does nothing.
            if (mPrinter != null) {
                try {
                    mPrinter.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() {
        synchronized (FileHandler.class) {
            // isClosed becomes true only if a stream was open; a later write finds a null stream
            // and opens a new file.
            if (mPrinter != null) {
                try {
                    mPrinter.flush();
                    mPrinter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    mPrinter = null;
                    mIsClosed = true;
                }
            }
        }
    }

    @Override
    public boolean isOpened() {
        return mIsOpened;
    }

    @Override
    public boolean isClosed() {
        return mIsClosed;
    }
}
