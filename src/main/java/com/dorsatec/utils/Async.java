package com.dorsatec.utils;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Holds misc async functionality and utility wrappers for executing or running things asynchronously.
 */
public class Async {
    /**
     * Executes the closure on the thread pool.
     *
     * @param cmd closure to execute
     */
    public static void run(Runnable cmd) {
        ExecutorUtils.execute(cmd);
    }

    /**
     * Executes a supplier asynchronously and waits up to the timeout for its result.
     */
    public static <T> T wrap(Supplier<T> cmd, int timeout) {
        // The wait and the timeout behavior belong to ExecutorUtils.execute; the timeout is passed
        // through unchanged.
        return ExecutorUtils.execute(cmd::get, timeout);
    }

    /**
     * Same as {@link #wrap(Supplier, int)} but uses the default
     * timeout of 1 hour so you don't have to explicitly provide one.
     */
    public static <T> T wrap(Supplier<T> cmd) {
        // The default is 3600000 milliseconds, one hour, unless the wrap.async.timeout property
        // overrides it.
        return wrap(cmd, Utils.prop(3600000, "wrap.async.timeout"));
    }

    /**
     * Returns a consumer that, when called, runs the given consumer asynchronously.
     */
    public static <T> Consumer<T> wrap(Consumer<T> f) {
        // The returned consumer returns at once; exceptions thrown by f surface on the pool
        // thread, not in the caller.
        return (T o) -> {
            ExecutorUtils.execute(() -> {
                f.accept(o);
            });
        };
    }
}
