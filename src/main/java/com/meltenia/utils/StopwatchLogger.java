package com.meltenia.utils;

import org.apache.logging.log4j.Logger;

/**
 * Provide utilities that prints a stopwatch as a debug info in a given logger.
 */
public class StopwatchLogger {

    public static long startAndLog(Logger logger) {
        logger.debug("Started stopwatch");
        // Pass the returned value to endAndLog.
        return System.nanoTime();
    }

    public static void endAndLog(Logger logger, long startTime) {
        // Nanoseconds times 1e-6 give milliseconds: 1,234,567 ns logs as 1.235ms.
        logger.debug("Elapsed: {}ms", String.format("%.3f", (System.nanoTime() - startTime) * 1e-6));
    }

}
