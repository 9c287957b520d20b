/*
 * Lifecycle contract for log sinks: opened once, fed records through write, then flushed and
 * closed.
 */
package ldk.util.logger;

/**
 * Log处理 接口
 */
public interface Handler {

    /**
     * 实现此方法打开 定义的
     */
    void open();

    void write(int logLevel, String tag, String lineRecord);

    /**
     * 输出缓冲区的数据
     */
    void flush();

    /**
     * 关闭文件句柄
     */
    void close();


    boolean isOpened();

    boolean isClosed();
}
