/*
 * Lets a Unity-hosted app pick a video through the system document picker, copy it into
 * app-specific storage and report the outcome back through UnitySendMessage. open() starts the
 * activity on the caller's UI thread. onCreate builds a progress label and cancel button, starts
 * the watchdog and launches ACTION_OPEN_DOCUMENT. onActivityResult hands the URI to a background
 * thread running copyVideo, which reports progress and ends in send. The sent and stopped flags,
 * shared by the copy thread and the UI thread, allow at most one OnVideoPicked result, and
 * cancel(), back, the timeout and onDestroy all stop the import through abort.
 */
package com.zalromex.phone;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class VideoPickerActivity extends Activity {
    /**
     * Request code matched in onActivityResult and passed to finishActivity in abort.
     */
    private static final int REQUEST_VIDEO = 41;
    /**
     * The 1 GiB cap is checked against the provider-reported size and again against the running
     * byte count, because the reported size may be unknown.
     */
    private static final long MAX_BYTES = 1024L * 1024L * 1024L;
    /**
     * Headroom that checkSpace keeps free on top of the bytes about to be written.
     */
    private static final long RESERVE_BYTES = 64L * 1024L * 1024L;
    /**
     * Instance most recently created, which cancel() uses to reach the running import.
     */
    private static volatile VideoPickerActivity active;
    /**
     * Callback name of the last cancel() call; empty means no cancellation is pending.
     */
    private static volatile String cancelledTarget = "";
    private String callback;
    private String language = "zh";
    private boolean sent;
    /**
     * Set by abort on the UI thread and read by the copy thread between chunks.
     */
    private volatile boolean stopped;
    /**
     * Stream the copy thread is reading, kept so abort can close it and unblock a read that is
     * waiting on the provider.
     */
    private volatile InputStream sourceInput;
    /**
     * Time of the last chunk read, or of onCreate before copying begins.
     */
    private volatile long lastProgress;
    private TextView label;
    private final Handler watchdog = new Handler(Looper.getMainLooper());
    // Aborts the import when no progress has been made for two minutes.
    private final Runnable checkTimeout = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once a result has been sent or the import was aborted.
            if (sent || stopped) return;
            long quiet = SystemClock.elapsedRealtime() - lastProgress;
            // Example: last chunk at 10 000 ms and now 130 000 ms gives 120 000 ms of quiet, so
            // the import aborts with an error text and is reported as a failure, not a
            // cancellation.
            if (quiet >= 120_000L) {
                abort(true, "导入等待超时，请重新选择视频；原视频保留");
            } else {
                // Polls every second instead of posting one long delay, so each new chunk pushes
                // the deadline back.
                watchdog.postDelayed(this, 1000L);
            }
        }
    };

    public static void cancel(String target) {
        // Remembered so an activity that an earlier open() started for the same callback, and that
        // is created only now, finishes at once in onCreate; a later open() clears it.
        cancelledTarget = target;
        VideoPickerActivity current = active;
        // Only an instance serving the same callback is stopped; abort(false, "") finishes it
        // without sending anything to Unity.
        if (current != null && target.equals(current.callback))
            current.runOnUiThread(() -> current.abort(false, ""));
    }

    public static void open(Activity context, String objectName, String cultureName) {
        // Clears a leftover cancellation for this callback so the new activity is not finished at
        // once in onCreate.
        if (cancelledTarget.equals(objectName)) cancelledTarget = "";
        // Starting the activity is posted to the UI thread so open can be called from any thread.
        context.runOnUiThread(() -> {
            Intent intent = new Intent(context, VideoPickerActivity.class);
            intent.putExtra("callback", objectName);
            intent.putExtra("language", cultureName);
            context.startActivity(intent);
        });
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        callback = getIntent().getStringExtra("callback");
        active = this;
        // Setting sent here keeps onDestroy from running abort for an activity that never started
        // an import.
        if (callback == null || callback.equals(cancelledTarget)) { sent = true; finish(); return; }
        language = getIntent().getStringExtra("language");
        label = new TextView(this);
        label.setText(copyText(false));
        label.setTextSize(20);
        label.setGravity(Gravity.CENTER);
        label.setPadding(24, 24, 24, 24);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(label);
        Button cancel = new Button(this);
        cancel.setText("ja".equals(language) ? "キャンセル" : "en".equals(language) ? "Cancel" : "取消");
        cancel.setOnClickListener(button -> abort(true, ""));
        layout.addView(cancel);
        setContentView(layout);
        // Starting the clock here means time spent in the picker also counts toward the two-minute
        // timeout.
        lastProgress = SystemClock.elapsedRealtime();
        watchdog.postDelayed(checkTimeout, 1000L);
        // A saved state means this instance was recreated; it does not resume the earlier pick but
        // reports an error and finishes.
        if (saved != null) send("", "", "导入未完成，请重新选择视频", false);
        else {
            Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            request.addCategory(Intent.CATEGORY_OPENABLE);
            request.setType("video/*");
            request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { startActivityForResult(request, REQUEST_VIDEO); }
            catch (Exception systemBlocked) { send("", "", "无法打开系统文件选择器", false); }
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results that arrive after a send or an abort are ignored.
        if (request != REQUEST_VIDEO || sent || stopped) return;
        // A dismissed picker or an empty result is reported as a cancellation with no error text.
        if (result != RESULT_OK || data == null || data.getData() == null) { send("", "", "", true); return; }
        Uri uri = data.getData();
        // Copying runs off the UI thread; label updates and results are posted back through
        // runOnUiThread.
        new Thread(() -> copyVideo(uri), "Rose phone import").start();
    }

    private void copyVideo(Uri uri) {
        File file = null;
        String name = "本机视频.mp4";
        long size = -1L;
        try {
            try (Cursor cursor = getContentResolver().query(uri, new String[] {
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE
            }, null, null, null)) {
                // A null or empty cursor leaves the fallback name and a size of -1, meaning
                // unknown.
                if (cursor != null && cursor.moveToFirst()) {
                    String display = cursor.getString(0);
                    if (display != null) name = display;
                    if (!cursor.isNull(1)) size = cursor.getLong(1);
                    // Only a known size is rejected here; an unknown size is caught later by the
                    // running count.
                    if (size > MAX_BYTES) throw new IOException("视频超过 1 GB，请选择小一些的文件");
                    if (size == 0L) throw new IOException("这个视频文件是空的");
                }
            }
            File base = getExternalFilesDir(null);
            if (base == null) base = getFilesDir();
            File directory = new File(base, "PhoneVideos");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建视频目录");
            // Example: with an unknown size of -1 this still requires 64 KiB plus the reserve.
            checkSpace(directory, Math.max(64L * 1024, size));
            String extension = "mp4";
            // Example: "Clip.MOV" gives "mov" and "a.tar.gz" gives "gz"; a suffix with other
            // characters or longer than six keeps "mp4".
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                String suffix = name.substring(dot + 1).toLowerCase(Locale.ROOT);
                if (suffix.matches("[a-z0-9]{1,6}")) extension = suffix;
            }
            String identity = UUID.randomUUID().toString();
            // Data goes to a .part file that is renamed only after a complete copy, so an
            // unfinished file never carries the final extension.
            file = new File(directory, identity + ".part");
            long copied = 0L;
            try (InputStream input = getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(file)) {
                if (input == null) throw new IOException("无法读取此视频");
                sourceInput = input;
                byte[] buffer = new byte[64 * 1024];
                long checkedThrough = 0L, lastUi = 0L;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // A cancel takes effect at the next chunk, or sooner when abort closes the
                    // stream and the read fails.
                    if (stopped) throw new IOException("已取消，原视频保留");
                    lastProgress = SystemClock.elapsedRealtime();
                    copied += read;
                    if (copied > MAX_BYTES) throw new IOException("视频超过 1 GB，请选择小一些的文件");
                    // Free space is rechecked after every 4 MiB. Example: size 100 MiB and a first
                    // chunk of 64 KiB needs max(4 MiB, 100 MiB) = 100 MiB, and the next check
                    // comes at 4 MiB + 64 KiB; with an unknown size the need is 4 MiB.
                    if (copied >= checkedThrough) {
                        checkSpace(directory, Math.max(4L * 1024 * 1024, size - copied + read));
                        checkedThrough = copied + 4L * 1024 * 1024;
                    }
                    output.write(buffer, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    // Label updates are throttled to one every 200 ms.
                    if (now - lastUi >= 200L) {
                        showProgress(copied, size);
                        lastUi = now;
                    }
                }
            }
            sourceInput = null;
            // A cancel can end the loop without an exception, so the flag is checked again before
            // the file is kept.
            if (stopped) throw new IOException("已取消，原视频保留");
            // Catches a source of unknown size that yields no bytes.
            if (copied == 0L) throw new IOException("这个视频文件是空的");
            File ready = new File(directory, identity + "." + extension);
            if (!file.renameTo(ready)) throw new IOException("视频保存失败");
            // Cleared so the catch block does not delete the finished file.
            file = null;
            // A stop that lands after the rename deletes the finished file instead of reporting
            // it.
            if (!stopped) send(ready.getAbsolutePath(), name, "", false); else ready.delete();
        } catch (Exception error) {
            // Any failure removes the partial file; the source is only read, never written.
            if (file != null) file.delete();
            // IOException messages, including the ones thrown above, are passed on as the error
            // text, and other exceptions get a generic message.
            String reason = error instanceof IOException ? error.getMessage() : "无法读取此视频，请确认文件已下载到本机";
            // After a stop, abort has already settled the outcome, so nothing more is sent.
            if (!stopped) send("", "", reason != null ? reason : "视频导入失败", false);
        }
    }

    private void checkSpace(File directory, long requiredWrite) throws IOException {
        StatFs stats = new StatFs(directory.getAbsolutePath());
        // Example: writing 100 MiB needs at least 164 MiB available.
        if (stats.getAvailableBytes() < requiredWrite + RESERVE_BYTES)
            throw new IOException("存储空间不足，请清理空间后重试；原视频保留");
    }

    private void showProgress(long copied, long total) {
        String amount = String.format(Locale.ROOT, "%.1f MB", copied / 1_048_576.0);
        // The percentage is capped at 99, and without a total only megabytes are shown. Example:
        // 512 MiB of 1024 MiB gives "50% · 512.0 MB".
        String progress = total > 0L ? Math.min(99L, copied * 100L / total) + "% · " + amount : amount;
        runOnUiThread(() -> {
            if (sent || stopped) return;
            label.setText(copyText(false) + "\n" + progress + "\n" + copyText(true));
            // The progress notification carries no payload; the method name alone signals
            // activity.
            notifyUnity("OnVideoImportProgress", "");
        });
    }

    private String copyText(boolean safety) {
        if ("ja".equals(language)) return safety ? "端末内にのみ保存し、元のファイルは変更しません。" : "動画を取り込み中…";
        if ("en".equals(language)) return safety ? "Saved only on this device. Your original file stays unchanged." : "Importing video…";
        return safety ? "只在本机保存，原文件保持不变" : "正在导入视频…";
    }

    private void send(String path, String name, String error, boolean cancel) {
        runOnUiThread(() -> {
            // A later result after one was already sent deletes its copied file so that no
            // unreported file remains.
            if (sent) {
                if (!path.isEmpty()) new File(path).delete();
                return;
            }
            sent = true;
            watchdog.removeCallbacks(checkTimeout);
            try {
                JSONObject payload = new JSONObject();
                payload.put("path", path);
                payload.put("name", name);
                payload.put("error", error);
                payload.put("cancelled", cancel);
                notifyUnity("OnVideoPicked", payload.toString());
            } catch (Exception ignored) {
            } finally {
                finish();
            }
        });
    }

    private void notifyUnity(String method, String value) {
        try {
            // The call goes through reflection, so the class compiles without Unity on the
            // classpath; if the call fails, the message is silently dropped.
            Class.forName("com.unity3d.player.UnityPlayer")
                .getMethod("UnitySendMessage", String.class, String.class, String.class)
                .invoke(null, callback, method, value);
        } catch (Exception ignored) {}
    }

    private void abort(boolean notifyUnity, String reason) {
        if (sent) return;
        stopped = true;
        watchdog.removeCallbacks(checkTimeout);
        try { finishActivity(REQUEST_VIDEO); } catch (Exception ignored) {}
        // The stream is closed on its own thread so the UI thread does not wait on the provider.
        InputStream pending = sourceInput;
        if (pending != null) {
            new Thread(() -> {
                try { pending.close(); } catch (Exception ignored) {}
            }, "Rose import cancel").start();
        }
        // An empty reason, from the button, back or onDestroy, is reported as a cancellation,
        // while the timeout's text is reported as an error.
        if (notifyUnity) send("", "", reason, reason.isEmpty());
        else { sent = true; finish(); }
    }

    @Override public void onBackPressed() { abort(true, ""); }
    @Override protected void onDestroy() {
        watchdog.removeCallbacks(checkTimeout);
        // Being destroyed before a result counts as a user cancellation; one recreated for a
        // configuration change stops silently and its new instance reports.
        if (!sent) abort(!isChangingConfigurations(), "");
        // Cleared only when this is still the current instance, so a newer instance stays
        // reachable by cancel().
        if (active == this) active = null;
        super.onDestroy();
    }
}
