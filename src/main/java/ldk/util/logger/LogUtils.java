/*
 * Maps android.util.Log priority constants to the single letters logcat shows, for the prefix of
 * each log line; any other value becomes its decimal text.
 */
package ldk.util.logger;

import android.util.Log;

/**
 * Log相关的工具方法
 */
public class LogUtils {

    /**
     * 把android.util.Log的优先级转成logcat的字母, 其它数字原样输出
     */
    public static String logLevel2Str(int logLevel) {
        switch (logLevel) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                // For example, 42 yields "42".
                return String.valueOf(logLevel);
        }
    }
}
