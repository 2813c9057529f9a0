/*
 * Turns checked lambdas into standard java.util.function types, or runs them at once, catching
 * every Exception, runtime ones included, and logging it at warn.
 */
package com.meltenia.utils.lambda;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LambdaUtils {
    private static Logger logger = LogManager.getLogger(LambdaUtils.class);

    //Function
    public static <T, R> Function<T, R> wrapFunction(CheckedFunction<T, R> checkedFunction) {
        // A thrown exception yields null, so callers cannot tell a failure from a function that
        // returns null.
        return t -> {
            try {
                return checkedFunction.apply(t);
            } catch (Exception e) {
                logger.warn("Exception catched.", e);
                return null;
            }
        };
    }

    //BiFunction
    public static <T, U, R> BiFunction<T, U, R> wrapFunction(CheckedBiFunction<T, U, R> checkedFunction) {
        // Same null-on-failure rule as the one-argument form, for two inputs.
        return (t, u) -> {
            try {
                return checkedFunction.apply(t, u);
            } catch (Exception e) {
                logger.warn("Exception catched.", e);
                return null;
            }
        };
    }

    //Supplier
    public static <T> Supplier<T> wrapSupplier(CheckedSupplier<T> checkedSupplier) {
        return () -> {
            try {
                return checkedSupplier.apply();
            } catch (Exception e) {
                logger.warn("Exception catched.", e);
                return null;
            }
        };
    }

    //Consumer
    public static <T> Consumer<T> wrapConsumer(CheckedConsumer<T> checkedConsumer) {
        return t -> {
            try {
                checkedConsumer.apply(t);
            } catch (Exception e) {
                // After logging, the consumer simply returns; the caller sees no failure.
                logger.warn("Exception catched.", e);
            }
        };
    }

    /**
     * Runs the side effect immediately; a NullPointerException is swallowed without logging, any
     * other Exception is logged and dropped, and Errors pass through uncaught.
     */
    public static void run(CheckedSideEffect checkedSideEffect)
    {
        try
        {
            checkedSideEffect.apply();
        }
        catch (NullPointerException e)
        {
            //NullPointerExceptions are silently ignored
        }
        catch (Exception e)
        {
            logger.warn("Exception catched.", e);
        }
    }
}
