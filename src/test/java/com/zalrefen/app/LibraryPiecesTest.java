/*
 * Robolectric tests that drive library classes directly rather than through the app's page bridge:
 * the browser plugin's listener adapter, the legacy filesystem download task, and the coroutine IO
 * and default dispatchers. The browser and download tests trigger callbacks, then drain the main
 * looper so posted results can be seen. The dispatcher test measures peak concurrency with
 * mostAtOnce. That helper holds every submitted task on a latch until the count of running tasks
 * stops rising, then releases them all.
 */
package com.zalrefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;

import com.capacitorjs.plugins.browser.BrowserControllerActivity;
import com.capacitorjs.plugins.browser.BrowserListenerAdapter;
import com.capacitorjs.plugins.browser.BrowserPlugin;
import com.capacitorjs.plugins.filesystem.FilesystemDownloadTask;
import com.capacitorjs.plugins.filesystem.LegacyFilesystemImplementation;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import coroutines.scheduling.DefaultDispatcher;
import coroutines.scheduling.IoDispatcher;
import coroutines.scheduling.RunnableTask;
import coroutines.scheduling.SchedulerLimits;

import dispatch.Dispatcher;

import kotlin.coroutines.EmptyCoroutineContext;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android framework on the JVM, so activities, loopers and handlers
 * behave without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void browserEventsAndResultsAreRoutedToTheirTargets() {
        List<String> events = new ArrayList<>();
        // Overriding notifyListeners records only the event names, so the adapter's code-to-name
        // mapping can be checked without a bridge.
        BrowserPlugin plugin = new BrowserPlugin() {
            @Override
            protected void notifyListeners(String eventName, JSObject data) {
                events.add(eventName);
            }
        };
        // Browser event code 1 is expected to become browserPageLoaded and code 2 browserFinished,
        // kept in the order they were sent.
        new BrowserListenerAdapter(plugin).onBrowserEvent(1);
        new BrowserListenerAdapter(plugin).onBrowserEvent(2);
        assertEquals(List.of("browserPageLoaded", "browserFinished"), events);

        // setup() drives the activity through create, start and resume, so finishing it afterwards
        // is a real state change.
        BrowserControllerActivity browser = Robolectric.buildActivity(BrowserControllerActivity.class).setup().get();
        // An adapter built around the activity, rather than the plugin, handles an activity result
        // by finishing that activity with the same result code.
        new BrowserListenerAdapter(browser).onActivityResult(new ActivityResult(Activity.RESULT_OK, new Intent()));
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
    }

    @Test
    public void downloadTaskSavesTheUrlAndReportsProgressAndOutcome() throws Exception {
        // 20000 zero bytes; this size is the figure checked against the reported total, the last
        // progress value and the saved file length.
        byte[] body = new byte[20000];
        // Port 0 lets the system pick a free port, which is read back through getAddress, so the
        // URL is built only after binding.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sending the body length in the response headers gives a fixed content length, so the
        // client can learn the total size.
        server.createContext("/f", ex -> { ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); ex.close(); });
        server.start();
        try {
            List<String> outcome = new ArrayList<>();
            List<Integer> progress = new ArrayList<>();
            LegacyFilesystemImplementation.FilesystemDownloadCallback callback = new LegacyFilesystemImplementation.FilesystemDownloadCallback() {
                @Override public void onSuccess(String path) { outcome.add(path); }
                @Override public void onError(Exception error) { outcome.add("error"); }
            };
            LegacyFilesystemImplementation fs = new LegacyFilesystemImplementation(RuntimeEnvironment.getApplication());
            // A PluginCall with no message handler only carries the options: path and directory
            // place the file at dl/f.bin under the cache folder, as the File check below shows.
            PluginCall call = new PluginCall(null, "Filesystem", "1", "downloadFile", new JSObject().put("path", "dl/f.bin").put("directory", "CACHE"));
            // Results are posted to a main-looper handler, so nothing lands in outcome until the
            // looper is idled below.
            Handler main = new Handler(Looper.getMainLooper());
            // The progress lambda asserts the total inside every call, so a wrong total fails the
            // test from within the download.
            new FilesystemDownloadTask(fs, "http://127.0.0.1:" + server.getAddress().getPort() + "/f", call, null,
                (bytes, total) -> { progress.add(bytes); assertEquals(20000, (int) total); }, main, callback).invoke();
            // Port 1 is expected to refuse the connection, which must end in onError rather than
            // onSuccess.
            new FilesystemDownloadTask(fs, "http://127.0.0.1:1/f", call, null, (b, t) -> {}, main, callback).invoke();
            // Idling runs every callback the two tasks posted; the assertion below expects success
            // first, then the error.
            shadowOf(Looper.getMainLooper()).idle();
            File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl/f.bin");
            assertEquals(List.of(saved.getAbsolutePath(), "error"), outcome);
            // Only the last progress value is checked, so the test does not fix how many
            // intermediate reports arrive.
            assertEquals(20000, (int) progress.get(progress.size() - 1));
            assertEquals(20000, Files.size(saved.toPath()));
        } finally {
            // Stopping with a delay of 0 frees the port even when an assertion above failed.
            server.stop(0);
        }
    }

    /** Runs blocked tasks until as many as can run are running, then lets them all finish. */
    private static int mostAtOnce(java.util.function.Consumer<Runnable> dispatch, int tasks) throws Exception {
        // now counts the tasks currently inside the body; most keeps the highest value now has
        // reached.
        AtomicInteger now = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        // gate holds every started task until the peak has been measured; done lets the caller
        // wait for all of them to finish afterwards.
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(tasks);
        Thread caller = Thread.currentThread();
        for (int i = 0; i < tasks; i++) {
            dispatch.accept(() -> {
                // A task run on the calling thread would block the test on gate, so dispatch must
                // hand work to another thread.
                assertNotSame(caller, Thread.currentThread());
                // accumulateAndGet with max updates the peak atomically even when several workers
                // start at the same moment.
                most.accumulateAndGet(now.incrementAndGet(), Math::max);
                try { gate.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
                now.decrementAndGet();
                done.countDown();
            });
        }
        // Polls every 300 ms and stops at the first interval in which the peak did not change.
        // seen starts at -1, so at least one sleep happens even while the peak is still 0. With
        // 100 tasks and 64 workers, the peak climbs to 64 and then stays there, ending the loop.
        for (int seen = -1; seen != most.get(); ) {
            seen = most.get();
            Thread.sleep(300);
        }
        // The gate opens only after the peak settles, and no task can finish before that. So the
        // peak equals the number of tasks the dispatcher let run at once.
        gate.countDown();
        // The 20-second limit keeps a stuck dispatcher from hanging the test.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return most.get();
    }

    @Test
    public void ioDispatcherRunsOnWorkersWithinItsParallelism() throws Exception {
        // With 100 tasks on IO, the peak must be exactly 64, so IO caps its parallelism there even
        // with more work queued.
        assertEquals(64, mostAtOnce(IoDispatcher.instance::execute, 100));
        // A limited view over the IO dispatcher must hold concurrency to its own limit of 2 while
        // 8 tasks wait.
        Dispatcher two = IoDispatcher.dispatcher.limitParallelism(2);
        assertEquals(2, mostAtOnce(r -> two.dispatch(EmptyCoroutineContext.INSTANCE, r), 8));
        // Asking the default dispatcher for its full parallelism is expected to return the same
        // instance rather than a wrapper.
        assertSame(DefaultDispatcher.instance, DefaultDispatcher.instance.limitParallelism(SchedulerLimits.maxParallelism));
        try {
            // A parallelism of 0 must throw IllegalArgumentException; reaching the next line means
            // it was accepted.
            DefaultDispatcher.instance.limitParallelism(0);
            throw new AssertionError("parallelism 0 accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Closing the shared IO dispatcher must be refused with exactly this message.
            IoDispatcher.instance.close();
            throw new AssertionError("closed");
        } catch (IllegalStateException e) {
            assertEquals("Cannot be invoked on Dispatchers.IO", e.getMessage());
        }
        // The runnable's own toString returns x, yet the expected text uses its identity hash in
        // hex, then the number 5, then Blocking for the true flag.
        Runnable named = new Runnable() { @Override public void run() {} @Override public String toString() { return "x"; } };
        assertEquals("Task[@" + Integer.toHexString(System.identityHashCode(named)) + ", 5, Blocking]",
            new RunnableTask(named, 5, true).toString());
    }
}
