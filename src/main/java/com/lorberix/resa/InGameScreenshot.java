/*
 * Saves a game frame, given as bottom-up RGBA bytes, as a JPEG under the app's external files
 * directory, optionally overlaid with a PNG of Flutter layers. save validates the request and
 * claims the single pending slot. The job then goes either straight to a one-thread background
 * worker or first through the Flutter host's capture callback on the UI thread. encode flips the
 * rows, builds the bitmap, composites matching layers, writes a temp file and renames it into
 * place. finish reports to native code only while the job still holds the pending slot, and close
 * stops further work.
 */
package com.lorberix.resa;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class InGameScreenshot {
    /**
     * Volatile because it is read on the UI thread, the worker thread and in capture callbacks; a
     * close mid-capture makes the job fail with a "game closed" message.
     */
    private volatile boolean closed;
    private final Game activity;
    /**
     * Holds the one job in flight: save rejects new requests while it is set, and only finish
     * clears it.
     */
    private final AtomicReference<Job> pending = new AtomicReference<>();
    /**
     * A single thread with a one-slot queue; when the executor refuses a task (queue full or shut
     * down), enqueue catches the exception and fails the job.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1),
            runnable -> {
                // Each worker thread drops to background priority before running its task and is a
                // daemon, so it does not keep the process alive.
                Thread thread = new Thread(() -> {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    runnable.run();
                }, "ReSA-Screenshot");
                thread.setDaemon(true);
                return thread;
            });

    private static final class Job {
        /**
         * Not final so the large buffer can be released once copied into the bitmap, while pending
         * still references the job.
         */
        byte[] rgba;
        final int height;
        final int width;

        final long id;
        final String filename;
        final long session;

        Job(long id, long session, byte[] rgba, int width, int height,
            String filename) {
            this.id = id;
            this.session = session;
            this.rgba = rgba;
            this.width = width;
            this.height = height;
            this.filename = filename;
        }
    }

    InGameScreenshot(Game activity) {
        this.activity = activity;
    }

    void save(long id, long session, byte[] rgba, int width, int height,
              String filename, boolean hudLayers) {
        // The long cast keeps width*height*4 from overflowing int; for 1920x1080, rgba must be
        // exactly 8,294,400 bytes. The filename pattern allows only digits and underscores, so
        // separators such as "/" cannot reach the file path.
        if (closed || id <= 0
                || session <= 0
                || !validDimensions(width, height) || rgba == null
                || rgba.length != (long) width * height * 4 || filename == null
                || !filename.matches("screenshot_[0-9_]+\\.jpg")) {
            Game.nativeScreenshotCompleted(id, false, "invalid screenshot request");
            return;
        }

        Job job = new Job(id, session, rgba, width, height, filename);
        // A busy slot is reported directly without touching pending, so the running job keeps its
        // slot.
        if (!pending.compareAndSet(null, job)) {
            Game.nativeScreenshotCompleted(id, false, "screenshot still in progress");
            return;
        }
        if (!hudLayers) {
            enqueue(job, null, null);
            return;
        }
        try {
            // The Flutter host is used on the UI thread; its callback later decides which PNG, if
            // any, reaches the worker.
            activity.runOnUiThread(() -> {
                try {
                    InGameFlutterHost ui = activity.screenshotUi();
                    if (closed || ui == null) {
                        enqueue(job, null, "Flutter UI unavailable");
                        return;
                    }
                    InGameFlutterHost.CaptureCallback callback = (captured, ticket, error) -> {
                        if (closed) {
                            finish(job, false, "game closed");
                        } else {
                            // Layers are used only when bytes and a current ticket both exist; a
                            // stale ticket drops them with no error, while a failed capture passes
                            // its error on to be logged.
                            enqueue(job, captured != null && ticket != null && ticket.isCurrent() ? captured : null,
                                    captured != null ? null : error);
                        }
                    };
                    ui.captureScreenshot(id, session, width, height, callback);
                } catch (Throwable t) {
                    // Even when the capture cannot start, the plain frame is still saved.
                    enqueue(job, null, "Flutter screenshot could not be started");
                }
            });
        } catch (Throwable t) {
            enqueue(job, null, "screenshot UI thread unavailable");
        }
    }

    private void enqueue(Job job, byte[] captured, String captureError) {
        try {
            worker.execute(() -> encode(job, captured, captureError));
        } catch (Throwable t) {
            // Failing here still goes through finish, so pending is released and native code hears
            // the result.
            finish(job, false, "screenshot worker unavailable");
        }
    }

    /**
     * Reads only the PNG bounds first, so layers with the wrong size are rejected before their
     * pixels are decoded; the frame is then saved alone.
     */
    private static Bitmap decodeLayers(Job job, byte[] png) {
        if (png == null) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
        if (bounds.outWidth != job.width || bounds.outHeight != job.height) {
            android.util.Log.w("ReSA", "Screenshot layers " + bounds.outWidth
                    + "x" + bounds.outHeight + " do not match the frame "
                    + job.width + "x" + job.height + "; saved without them");
            return null;
        }
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private void encode(Job job, byte[] captured, String captureError) {
        Bitmap bitmap = null;
        Bitmap hudLayers = null;
        File temporary = null;
        boolean succeeded = false;
        String errorMessage = "screenshot could not be saved";
        try {
            if (closed) throw new IllegalStateException("game closed during capture");
            // Flip rows: the frame arrives bottom-up.
            int rowBytes = job.width * 4;
            byte[] scratch = new byte[rowBytes];
            // Swaps row r with row height-1-r through the scratch row; with height 5, rows 0↔4 and
            // 1↔3 swap and the middle row 2 stays.
            for (int row = 0; row < job.height / 2; row++) {
                int top = row * rowBytes;
                int bottom = (job.height - 1 - row) * rowBytes;
                System.arraycopy(job.rgba, top, scratch, 0, rowBytes);
                System.arraycopy(job.rgba, bottom, job.rgba, top, rowBytes);
                System.arraycopy(scratch, 0, job.rgba, bottom, rowBytes);
            }
            bitmap = Bitmap.createBitmap(job.width, job.height,
                    Bitmap.Config.ARGB_8888);
            // Sizes match because save checked that rgba holds exactly width*height*4 bytes; the
            // buffer is dropped right after to free memory before the PNG is decoded.
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(job.rgba));
            job.rgba = null;
            bitmap.setHasAlpha(false);
            hudLayers = decodeLayers(job, captured);
            if (hudLayers != null) new Canvas(bitmap).drawBitmap(hudLayers,
                    0.0f, 0.0f, null);
            else if (captureError != null)
                android.util.Log.w("ReSA",
                        "Screenshot saved without its Flutter layers: "
                                + captureError);
            File root = activity.getExternalFilesDir(null);
            if (root == null) throw new IllegalStateException("game storage unavailable");
            File dir = new File(root, "SAMP/screenshots");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("screenshot directory unavailable");
            }
            File target = new File(dir, job.filename);
            // The temp name includes the job id and is fsynced before the rename, so the final
            // name appears only with complete contents.
            temporary = new File(dir, job.filename + "." + job.id + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
                    throw new IllegalStateException("JPEG encoding failed");
                }
                output.getFD().sync();
            }
            // Checks again after the slow write, so a close during encoding skips publishing; the
            // finally block deletes the temp file.
            if (closed) throw new IllegalStateException("game closed during capture");
            // An existing screenshot with the same name is never overwritten; both that case and a
            // failed rename count as failure.
            if (target.exists() || !temporary.renameTo(target)) {
                throw new IllegalStateException("screenshot publish failed");
            }
            succeeded = true;
            android.util.Log.i("ReSA", (hudLayers != null
                    ? "Screenshot saved with HUD and chat: " : "Screenshot saved: ") + target);
        } catch (Throwable t) {
            errorMessage = t.getMessage() == null
                    ? "screenshot encoding failed" : t.getMessage();
            android.util.Log.e("ReSA", "Screenshot failed", t);
        } finally {
            if (bitmap != null) bitmap.recycle();
            if (hudLayers != null) hudLayers.recycle();
            if (!succeeded && temporary != null && temporary.exists()) temporary.delete();
            finish(job, succeeded, succeeded ? null : errorMessage);
        }
    }

    /**
     * Reports only if this job still owns pending, and clearing the slot lets the next save
     * proceed.
     */
    private void finish(Job job, boolean succeeded, String message) {
        job.rgba = null;
        if (pending.compareAndSet(job, null)) {
            Game.nativeScreenshotCompleted(job.id, succeeded, message);
        }
    }

    void close() {
        closed = true;
        // shutdown still runs an already queued task; encode then sees closed and reports the job
        // as failed.
        worker.shutdown();
    }

    static boolean validDimensions(int width, int height) {
        // Caps each side at 8192 and the area at 16,777,216 pixels: 8192x2048 passes exactly,
        // while 8192x8192 fails even though both sides are in range.
        return width > 0 && height > 0
                && width <= 8192
                && height <= 8192
                && (long) width * height <= 16_777_216L;
    }
}
