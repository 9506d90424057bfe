/*
 * Listens for a spoken wake phrase with an offline Vosk recognizer held to a small grammar,
 * fetching and unpacking the model into app storage on first use. start() picks the next step:
 * resume with a loaded model, load one already on disk, or launch a download thread, with a retry
 * delay after failures. The listening thread reads 16 kHz mono PCM, tracks an ambient noise level,
 * and feeds audio to the recognizer only while a loudness gate is open, calling onWake once and
 * stopping when a result contains "aurora". Volatile flags and the worker reference are shared
 * across caller, download and listening threads.
 */
package com.zalrefen.app;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

final class VoskWake {

    /**
     * Callbacks arrive on the download or listening thread, not on the thread that called start().
     */
    public interface Listener {
        void onWake();
        void onStatus(String msg);
    }

    private static final int RATE = 16000;
    private static final String MODEL_DIR = "vosk-model-small-en-us-0.15";
    private static final String MODEL_URL = "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip";
    /**
     * Holding the recognizer to these phrases plus [unk] keeps other speech from becoming words;
     * heard() only looks for the substring aurora, so any listed phrase wakes.
     */
    private static final String GRAMMAR = "[\"hey aurora\", \"hi aurora\", \"ok aurora\", \"okay aurora\", \"aurora\", \"[unk]\"]";

    private final Context ctx;
    private final Listener cb;
    private volatile Model model;
    private volatile boolean active = false;
    private volatile boolean downloading = false;
    private volatile boolean failed = false;
    /**
     * Earliest wall-clock time start() may launch another download; the failure paths set it 15,
     * 30 or 60 seconds ahead.
     */
    private long retryAt = 0;
    /**
     * The thread that owns the microphone; loop() runs only while this still points at it, so
     * stop() clearing it or run() replacing it ends an older loop.
     */
    private volatile Thread worker;

    public VoskWake(Context c, Listener l) {
        // Only the application context is kept, so this object can outlive the caller's Activity.
        ctx = c.getApplicationContext();
        cb = l;
    }

    public static void runLoop(VoskWake wake) {
        wake.loop();
    }

    public static void runDownload(VoskWake wake) {
        wake.downloadInBackground();
    }

    public boolean ready() { return model != null; }
    public boolean busy() { return downloading; }
    /**
     * True when no model is loaded or downloading and none is on disk, or the one on disk failed
     * to load.
     */
    public boolean unavailable() { return model == null && !downloading && (failed || !installed()); }
    public boolean running() { return active; }

    public void start() {
        synchronized (this) {
            // A second start while listening or downloading does nothing.
            if (active || downloading) return;
            if (model != null) { run(); return; }
            // Loading runs on the caller's thread while holding the lock.
            if (installed()) { loadAndRun(); return; }   // model already on disk
            // Inside the retry window after a failure, start quietly does nothing.
            if (System.currentTimeMillis() < retryAt) return;
            // Both flags are set before the thread starts, so a concurrent start() or
            // unavailable() already sees the download.
            downloading = true; failed = false;
            new Thread(new VoskWakeTask(this, 1), "aurora-model").start();
        }
    }

    /**
     * Clears active and drops the worker so loop() exits after its current read, then waits up to
     * 800 ms for it; called from the listening thread itself it skips the join, which would only
     * wait on itself.
     */
    public synchronized void stop() {
        active = false;
        Thread t = worker;
        worker = null;
        if (t != null && t != Thread.currentThread()) {
            try { t.join(800); } catch (InterruptedException ignored) {}
        }
    }

    /**
     * Stops listening and waits briefly for the loop before closing the model; close errors are
     * swallowed.
     */
    public void destroy() {
        stop();
        Model m = model;
        model = null;
        if (m != null) {
            try { m.close(); } catch (Throwable ignored) {}
        }
    }

    private boolean installed() {
        // The file am/final.mdl counts as a complete install; download() renames the unpacked
        // directory into place only after extraction, so a partial unpack never appears here.
        return new File(modelDir(), "am/final.mdl").exists();
    }

    /**
     * Runs on the aurora-model thread; any download or unpack error marks failure and blocks new
     * downloads for 60 seconds.
     */
    private void downloadInBackground() {
        try {
            download();
        } catch (Exception e) {
            failed = true;
            retryAt = System.currentTimeMillis() + 60_000L;
        }
        // failed is settled before downloading clears, so unavailable() never reads both as false
        // mid-failure.
        downloading = false;
        // Listening is not started here; the next start() finds the model on disk and loads it.
        if (!failed) cb.onStatus("Say \"Hey Aurora\"");   // model just arrived
    }

    /**
     * Catching Throwable also covers native load errors, which set failed so unavailable() reports
     * true.
     */
    private void loadAndRun() {
        try {
            LibVosk.setLogLevel(LogLevel.WARNINGS);
            model = new Model(modelDir().getAbsolutePath());
            run();
        } catch (Throwable t) {
            failed = true;
            retryAt = System.currentTimeMillis() + 60_000L;
        }
    }

    private File modelDir() { return new File(ctx.getFilesDir(), MODEL_DIR); }

    /**
     * worker is assigned before the thread starts, so the new thread's check in loop() matches it.
     */
    private void run() {
        if (!active && model != null) {
            active = true;
            worker = new Thread(new VoskWakeTask(this, 0), "aurora-vosk");
            worker.start();
        }
    }

    /**
     * Children go first because File.delete only removes empty directories; listFiles returns null
     * for plain files and missing paths, ending the recursion.
     */
    private static void deleteAll(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File c : kids) deleteAll(c);
        f.delete();
    }

    /**
     * Final results carry text, partial ones carry partial, and malformed JSON counts as not
     * heard; a partial of "hey aurora" already matches, so waking can fire before the utterance
     * ends.
     */
    private static boolean heard(String json) {
        try {
            JSONObject o = new JSONObject(json);
            String text = o.has("text") ? o.getString("text") : o.optString("partial", "");
            return text.contains("aurora");
        } catch (Exception ignored) {
            return false;
        }
    }

    private void download() throws Exception {
        File zip = new File(ctx.getCacheDir(), "vosk.zip");
        HttpURLConnection conn = (HttpURLConnection) new URL(MODEL_URL).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // The length is -1 when the server sends none; progress then reports 0% once.
        long total = conn.getContentLengthLong();
        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             FileOutputStream fos = new FileOutputStream(zip)) {
            byte[] buf = new byte[32768];
            long done = 0;
            int last = -1;
            int n;
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
                done += n;
                int pct = total > 0 ? (int) (done * 100 / total) : 0;
                // Example: total 40,000,000 and done 2,000,000 gives 5; a status goes out only
                // when the percent changes onto a multiple of 5.
                if (pct != last && pct % 5 == 0) {
                    last = pct;
                    cb.onStatus("Getting Aurora's ears ready\u2026 " + pct + "%");
                }
            }
        }
        File parent = ctx.getFilesDir();
        File tmp = new File(parent, MODEL_DIR + ".part");
        // Leftovers from an interrupted earlier unpack are cleared first.
        deleteAll(tmp);
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String name = e.getName();
                int slash = name.indexOf('/');
                // An entry top/am/final.mdl becomes am/final.mdl.
                if (slash >= 0) name = name.substring(slash + 1);   // drop top-level dir
                // The bare top-level entry becomes empty and is skipped, and names containing ..
                // are skipped so no entry lands outside tmp.
                if (name.isEmpty() || name.contains("..")) continue;
                File out = new File(tmp, name);
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parents are created because a file entry may come before its directory
                    // entry.
                    out.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        byte[] buf = new byte[32768];
                        int n;
                        while ((n = zin.read(buf)) > 0) fos.write(buf, 0, n);
                    }
                }
            }
        }
        zip.delete();
        // The old directory is removed so the rename has no target in its way; a failed rename
        // throws, and downloadInBackground records the failure.
        deleteAll(modelDir());
        if (!tmp.renameTo(modelDir())) throw new IOException("rename");
    }

    private void loop() {
        AudioRecord rec = null;
        Recognizer recognizer = null;
        try {
            // At least 8192 bytes, doubled for the recorder, well beyond the 4096 bytes one
            // 2048-sample read takes.
            int bufSize = Math.max(
                AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 8192);
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 2);
            // An unusable recorder sets failed with a 30-second delay and exits; finally still
            // releases it.
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                failed = true; retryAt = System.currentTimeMillis() + 30_000L;
                return;
            }
            recognizer = new Recognizer(model, RATE, GRAMMAR);
            rec.startRecording();
            // 2048 samples at 16 kHz is 128 ms per read.
            short[] buf = new short[2048];
            double noise = 300.0;       // slow ambient level; survives silence
            long speechUntil = 0;       // recognize while now < speechUntil...
            boolean dirty = false;      // ...so nothing matched while quiet is ever fed in
            // A start() after a timed-out stop() hands the microphone to a new thread; this one ends.
            while (active && worker == Thread.currentThread()) {
                int n = rec.read(buf, 0, buf.length);
                if (n <= 0) {
                    if (n < 0) break;   // errored (invalid state etc.) - stop cleanly
                    continue;
                }
                double sum = 0;
                for (int i = 0; i < n; i++) sum += (double) buf[i] * buf[i];
                // Root-mean-square amplitude of the chunk, in 16-bit sample units.
                double rms = Math.sqrt(sum / n);
                long now = System.currentTimeMillis();
                // The floor adapts only on chunks below 1.8 times it, or before any speech, so
                // speech doesn't raise it; each update moves 2% toward the chunk, e.g. floor 300
                // and rms 400 gives 302.
                if (rms < noise * 1.8 || speechUntil == 0) {
                    noise = noise * 0.98 + rms * 0.02;
                }
                // Loud chunks open or extend a 1.2-second recognition window; the bar is 2.2 times
                // the floor but never below 500, so floor 300 needs rms above 660.
                if (rms > Math.max(500, noise * 2.2)) speechUntil = now + 1200;
                if (now < speechUntil) {
                    dirty = true;
                    // acceptWaveForm returns true at an utterance end, when a full result is
                    // ready; otherwise the partial hypothesis is checked.
                    boolean end = recognizer.acceptWaveForm(buf, n);
                    String json = end ? recognizer.getResult() : recognizer.getPartialResult();
                    if (heard(json)) {
                        // active is cleared before onWake so a start() made from inside the
                        // callback can launch a new listener.
                        active = false;
                        cb.onWake();
                        break;
                    }
                } else if (dirty) {
                    recognizer.reset();   // drop leftover partial hypotheses once things go quiet
                    dirty = false;
                }
            }
        } catch (Throwable t) {
            // Any error, native ones included, marks failure with a 15-second delay.
            failed = true;
            retryAt = System.currentTimeMillis() + 15_000L;
        } finally {
            // Every exit path, including errors, releases the mic and the recognizer and clears
            // active so start() can run again, unless a newer start() already runs its own thread.
            if (worker == Thread.currentThread()) active = false;
            if (rec != null) {
                // Stop and release are tried separately so a failing stop still releases.
                try { rec.stop(); } catch (Throwable ignored) {}
                try { rec.release(); } catch (Throwable ignored) {}
            }
            if (recognizer != null) {
                try { recognizer.close(); } catch (Throwable ignored) {}
            }
        }
    }
}
