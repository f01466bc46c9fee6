package com.dorsatec.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CronAndExecutorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cronServiceRunsTheCrontabInItsWorkingDirectory() throws Exception {
        File dir = tmp.getRoot();
        FileUtils.writeStringToFile(new File(dir, "crontab"), "* * * * * touch ran.txt\n", "UTF-8");
        // A separate JVM with the test class path. It finds the crontab, and "touch" writes
        // ran.txt, relative to its working directory.
        Process cron = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Cron4jService.class.getName())
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "cron.log")).start();
        try {
            File ran = new File(dir, "ran.txt");
            // 75 seconds allows for the wait to the next minute boundary plus the JVM start.
            long deadline = System.currentTimeMillis() + 75000;
            // Stop early if the process dies; its log then becomes the failure message.
            while (!ran.exists() && System.currentTimeMillis() < deadline && cron.isAlive()) {
                Thread.sleep(500);
            }
            assertTrue(FileUtils.readFileToString(new File(dir, "cron.log"), "UTF-8"), ran.exists());
        } finally {
            // The service never exits of itself, so it must be killed.
            cron.destroyForcibly();
        }
    }

    @Test
    public void callablesTimeOutAndTasksRunLater() throws Exception {
        try {
            ExecutorUtils.execute(() -> {
                Thread.sleep(5000);
                return "late";
            }, 200);
            fail();
        } catch (ExecutorUtils.TimeoutException expected) {
        }
        assertEquals("soon", ExecutorUtils.execute(() -> "soon", 2000));
        try {
            ExecutorUtils.execute(() -> {
                // The task's own exception comes through unwrapped.
                throw new IllegalStateException("inside");
            }, 2000);
            fail();
        } catch (IllegalStateException expected) {
        }

        CountDownLatch delayed = new CountDownLatch(1);
        long start = System.currentTimeMillis();
        // The delay is in seconds, which the 900 ms lower bound below checks.
        ExecutorUtils.executeDelayed(delayed::countDown, 1);
        assertTrue(delayed.await(5, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start >= 900);

        assertEquals(Integer.valueOf(4), Async.wrap(() -> 2 + 2, 2000));
        assertEquals("AB", Wrap.<String, String>async(String::toUpperCase).apply("ab"));
        CountDownLatch consumed = new CountDownLatch(2);
        Consumer<CountDownLatch> countDown = CountDownLatch::countDown;
        Async.wrap(countDown).accept(consumed);
        Wrap.async(countDown).accept(consumed);
        assertTrue(consumed.await(5, TimeUnit.SECONDS));

        // a task beyond the pool's size waits for a free thread
        ExecutorService pool = ExecutorUtils.newFixedThreadPool(1);
        CountDownLatch release = new CountDownLatch(1);
        // This holds the only thread until released.
        pool.submit(() -> release.await(5, TimeUnit.SECONDS));
        Future<String> queued = pool.submit(() -> "queued");
        release.countDown();
        assertEquals("queued", queued.get(5, TimeUnit.SECONDS));
        pool.shutdown();
    }
}
