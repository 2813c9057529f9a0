/*
 * Each instance owns one minimum-priority thread named "logm". Once started, the thread logs at
 * debug level the JVM's reserved heap against its maximum in megabytes, waits for the interval,
 * and repeats until it is interrupted. getInstance shares one instance, and newInstance creates
 * independent ones. The interval and the log counter are volatile, so they can be read and set
 * from other threads while the loop runs.
 */
package com.meltenia.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread that logs java memory usage to a defined logger, which is set to logging the debug messages.
 */
public class MemoryUsageLoggerThread {
    private static final MemoryUsageLoggerThread instance = new MemoryUsageLoggerThread();
    private static final Logger logger = LogManager.getLogger();
    /**
     * Computed once when the class loads, in decimal megabytes (division by 1e6).
     */
    private static final long MB_MAX = Math.round(Runtime.getRuntime().maxMemory() / 1e6);

    private volatile long interval = 5000;
    private Thread thread;
    private volatile long logCount;

    public static MemoryUsageLoggerThread getInstance() {
        return instance;
    }

    public static MemoryUsageLoggerThread newInstance() {
        return new MemoryUsageLoggerThread();
    }

    private MemoryUsageLoggerThread() {
        thread = new Thread(() -> {
            try {
                while (!thread.isInterrupted()) {
                    // totalMemory is the heap currently reserved by the JVM, including free space
                    // inside it, not just live objects.
                    long mbUsed = Math.round(Runtime.getRuntime().totalMemory() / 1e6);
                    logger.debug("Memory usage: {}M / {}M", mbUsed, MB_MAX);
                    // Wraps the counter back to 0 before it can reach Long.MAX_VALUE.
                    if (logCount == Long.MAX_VALUE - 1) {
                        logCount = 0;
                    }
                    logCount++;
                    // wait needs the thread's monitor; an interrupt during the wait throws
                    // InterruptedException, which ends the loop. A changed interval applies from
                    // the next wait.
                    synchronized (thread) {
                        thread.wait(interval);
                    }

                }
            } catch (InterruptedException ignored) {
            }
        });
        thread.setName("logm");
        thread.setPriority(Thread.MIN_PRIORITY);
    }

    public void start() {
        try {
            // A thread can start only once, so a second start, or a start after stop, just logs a
            // warning.
            thread.start();
        } catch (IllegalThreadStateException e) {
            logger.warn("Memory logger thread was already started.");
        }
    }

    public void stop() {
        thread.interrupt();
    }

    public long getInterval() {
        return this.interval;
    }

    public long getLogCount(){
        return this.logCount;
    }

    public void resetLogCount(){
        this.logCount = 0;
    }

    public void setInterval(long interval) {
        // Values below 100 ms are raised to 100, e.g. 50 becomes 100.
        this.interval = interval < 100 ? 100 : interval;
    }
}
