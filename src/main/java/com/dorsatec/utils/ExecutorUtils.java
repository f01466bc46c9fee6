/*
 * Runs tasks and external commands on a shared, unbounded thread pool, with a polling timeout that
 * cancels the task and throws TimeoutException. Commands are wrapped in ExternalProcess, which
 * starts them with ProcessBuilder, buffers their output through StreamGobbler and is submitted
 * like any other Callable through execute(Callable, int). validateCommand and canExecute build on
 * that path to probe whether a program can be started: by file existence, by the platform's lookup
 * command, or by running it with a test argument. Pool threads are named from Identifiable tasks
 * and report uncaught exceptions to ExceptionHandler.
 */
package com.dorsatec.utils;

import com.dorsatec.utils.io.StreamGobbler;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for executing command line on underlying OS
 */
public class ExecutorUtils {

    private static final Logger log = LoggerFactory.getLogger(ExecutorUtils.class);
    /**
     * Named logger handed to StreamGobbler for the output of started processes, kept apart from
     * this class's own log.
     */
    private static final Logger processLog = LoggerFactory.getLogger("com.dorsatec.process.log");

    /**
     * No core threads, no cap on thread count, and a SynchronousQueue that holds nothing, so each
     * submission goes to an idle thread or starts a new one; idle threads end after 60 seconds.
     */
    private static ExecutorService executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), new UncaughtExceptionHandler()) {
        @Override
        protected void beforeExecute(Thread thread, Runnable runnable) {
            super.beforeExecute(thread,runnable);

            // Pool threads are reused, so the name given at creation can be stale; when the task
            // itself is Identifiable the thread is renamed to its id before each run. A failure
            // here is only logged, so the task still runs.
            if(runnable instanceof Identifiable) {
                try {
                    thread.setName(((Identifiable) runnable).getId().toString());
                } catch (Exception e) {
                    log.warn("Could not update thread name"+e.getMessage());
                }
            }
        }
    };

    /**
     * Runs the runnable on the shared pool after waiting delay seconds, e.g. delay 5 sleeps 5000
     * ms; an interrupt during the wait is swallowed and the runnable runs at once.
     */
    public static void executeDelayed(final Runnable runnable, final int delay) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay * 1000);
                } catch (InterruptedException e) {
                }
                runnable.run();
            }
        });
    }

    /**
     * Callable that starts the command, buffers its output and returns the collected text; getId
     * supplies a thread name built from the whole command line.
     */
    private static class ExternalProcess implements Callable<String>, Identifiable {

        /**
         * Milliseconds to poll for first output before waiting for exit; 0 or less skips the
         * polling.
         */
        private final int waitTimeout;
        /**
         * Passed to StreamGobbler for each stream, and by the execute overloads also used as the
         * overall execution timeout.
         */
        private final int timeout;
        private String[] cmd;
        /**
         * StreamGobbler appends to these buffers while the polling loop in call reads them;
         * StringBuffer's methods are synchronized.
         */
        private StringBuffer info = new StringBuffer();
        private StringBuffer error = new StringBuffer();


        public ExternalProcess(String[] cmd, int waitTimeout, int timeout) {
            this.cmd = cmd;
            this.waitTimeout = waitTimeout;
            this.timeout = timeout;
        }

        public String call() throws Exception {
            // With the error stream merged, all process output arrives through getInputStream into
            // info.
            ProcessBuilder pb = new ProcessBuilder().command(cmd)
                    .redirectErrorStream(true); // merge stderr and stdout
            Process proc = pb.start();

            StreamGobbler.buffer( info, proc.getInputStream(), cmd[0], processLog, timeout);
            StreamGobbler.buffer( error, proc.getErrorStream(), cmd[0], processLog, timeout);

            // Polls every 100 ms until either buffer has text or the budget is spent; e.g.
            // waitTimeout 100 allows one sleep, after which the counter is 0 and the loop ends.
            if(waitTimeout>0) {
                if (info.toString().length() == 0 && error.toString().length() == 0) {
                    // This local shadows the timeout field and is counted down, leaving
                    // waitTimeout itself unchanged.
                    int timeout = waitTimeout;
                    while (timeout > 0 && info.toString().length() == 0 && error.toString().length() == 0) {
                        Utils.sleep(100);
                        timeout -= 100;
                    }
                }
            }

            // If this thread is interrupted, as future.cancel(true) in execute does on timeout,
            // the process is destroyed rather than left running.
            try {
                proc.waitFor();
            } catch (InterruptedException e) {
                proc.destroy();
            }
            // Also runs after a normal exit, so every path that reaches here ends with the process
            // destroyed.
            proc.destroy();

            // The text read from the process, a newline, then the error buffer's text.
            return info.toString() + "\n" + error.toString();
        }

        @Override
        public String toString() {
            return "External Process [" + cmd[0] + "] " + info.toString() + "  " + error.toString();
        }

        @Override
        public Serializable getId() {
            return "External Process: "+Utils.toString((Object[])cmd);
        }
    }

    private ExecutorUtils() {
    }

    public static ExecutorService newFixedThreadPool(int size) {
        return new ThreadPoolExecutor(size, size,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new UncaughtExceptionHandler());
    }

    /**
     * A ThreadFactory: each thread is named prefix plus a counter starting at 1 (ExecutorUtils-1,
     * ExecutorUtils-2, ...) or, for an Identifiable task, its id. Uncaught exceptions go to
     * ExceptionHandler with that label and the task's class.
     */
    public static class UncaughtExceptionHandler implements ThreadFactory {
        final AtomicInteger threadNumber = new AtomicInteger(1);
        private String prefix = "ExecutorUtils-";

        public UncaughtExceptionHandler(String prefix) {
            this.prefix = prefix;
        }

        public UncaughtExceptionHandler() {
        }

        public Thread newThread(final Runnable r) {
            // The counter advances even when the id replaces the label, so numbered names can skip
            // values.
            String label = prefix + threadNumber.getAndIncrement();

            if(r instanceof Identifiable) {
                label = ((Identifiable) r).getId().toString();
            }

            // label is reassigned above, so it is not effectively final; the anonymous handler
            // needs this final copy.
            final String _label = label;
            Thread t = new Thread(r, label);
            t.setUncaughtExceptionHandler(
                    new Thread.UncaughtExceptionHandler() {
                        public void uncaughtException(Thread t, Throwable e) {
                            ExceptionHandler.handle(e,_label,r.getClass());

                        }
                    });
            return t;
        }
    }

    /**
     * Unchecked, so callers of execute(Callable, int) need not declare it.
     */
    public static class TimeoutException extends RuntimeException {
        public TimeoutException(String message) {
            super(message);
        }
    }

    /**
     * Polls every 50 ms until the future is done or timeout has elapsed, measured as the
     * difference of two DateUtils.epoch readings; e.g. timeout 1000 allows about 20 checks. On
     * timeout the task is cancelled with interruption and TimeoutException is thrown; otherwise
     * the result is returned.
     */
    public static <T> T execute(Callable<T> callable, int timeout) {
        long start = DateUtils.epoch();

        Future<T> future = executor.submit(callable);
        while (DateUtils.epoch() - start < timeout && !future.isDone()) {
            Utils.sleep(50);
        }
        if(!future.isDone()) {
            log.trace("Cancelling: {}",callable);
            future.cancel(true);
            log.trace("Cancelled: {}",callable);
            throw new TimeoutException("Execution of " + callable + " timed out after " + timeout + "ms");
        }
        try {
            return future.get();
        } catch (ExecutionException e) {
            // ExecutionException carries the task's own exception as its cause, which is rethrown
            // through Utils.wrapIfNecessary.
            throw Utils.wrapIfNecessary(e.getCause());
        } catch (Exception e) {
            throw Utils.wrapIfNecessary(e.getCause());
        }

    }

    /**
     * Fire-and-forget on the shared pool, with no timeout.
     */
    public static void execute(final Runnable cmd) {
        executor.execute(cmd);
    }

    public static String execute(String[] cmd, int timeout) {
        // No wait for first output; the same timeout bounds both StreamGobbler and the overall
        // execution.
        return execute(new ExternalProcess(cmd,0,timeout), timeout);
    }

    /**
     * Takes timeout before waitTimeout, the reverse of the ExternalProcess constructor's order.
     */
    public static String execute(String[] cmd,  int timeout,int waitTimeout) {
        return execute(new ExternalProcess(cmd,waitTimeout,timeout),timeout);
    }

    /**
     * Any exception from starting or running the command, a timeout included, gives false, as does
     * output containing the Unix shell or Windows cmd message for an unknown command.
     */
    public static boolean validateCommand(String[] cmd) {
        String results;
        try {
            results = execute(cmd,1000);
        } catch (Exception e) {
            // a program that cannot be started does not exist
            log.debug("{} failed: {}", cmd[0], e.getMessage());
            return false;
        }

        return (!results.contains("command not found") && !results.contains("not recognized as an internal or external command"));
    }


    /**
     * Tries, in order: cmd as an existing file path, then the platform's lookup command, then
     * running cmd with the test argument; the first check that succeeds returns true.
     */
    public static boolean canExecute(String cmd, String test) {
        log.debug("canExecute {} {}",cmd,test);

        if(new File(cmd).exists()) {
            log.debug("canExecute {} file exists",cmd);
            return true;
        }

        if(Utils.isWindows()) {
            String results = execute(new String[]{"cmd", "/c", "where", cmd}, 2000, 100);
            // Any output containing "could not find", in any case, means the lookup failed.
            if(!results.toLowerCase().contains("could not find")) {
                log.debug("canExecute {} command is on PATH", cmd);
                return true;
            }
        } else {
            String results = execute(new String[]{"whereis", cmd}, 2000, 100);
            // For a program it cannot find, whereis prints just the name and a colon, e.g. "foo:";
            // with the appended newline, trim reduces the result to "foo:", which counts as not on
            // PATH.
            if(!Utils.isEmpty(results) && !results.trim().equals(cmd+":")) {
                log.debug("canExecute {} command is on PATH",cmd);
                return true;
            }
        }

        // With no test argument, a program not found by the earlier checks is reported as not
        // executable.
        if(test != null) {
            try {
                String results = execute(new String[]{cmd, test}, 2000, 100);
                if (Utils.isEmpty(results)) {
                    log.debug("canExecute {} {} returned nothing", cmd, test);
                    return false;
                }
                log.debug("canExecute {} test command returns: {}", cmd, results);
                return true;
            } catch (Exception e) {
                log.debug("{} failed: {}", cmd + " " + test, e.getMessage());
                return false;
            }

        }

        return false;


    }

    public static boolean isTerminated(Process p) {
        try {
            // exitValue throws IllegalThreadStateException while the process still runs, so a
            // return means the process has ended.
            p.exitValue();
            return true;
        } catch(Exception e) {
            return false;
        }
    }
}
