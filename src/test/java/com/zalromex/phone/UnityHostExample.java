/*
 * Runs one import by hand the way the game does: the host asks VideoPickerActivity.open for the
 * screen, the screen's document request is answered with the -Dvideo file served by
 * FileDocumentProvider, and the run ends once an OnVideoPicked message is recorded.
 */
package com.zalromex.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import picker.FileDocumentProvider;

/**
 * The start: plays the game's part. Run with
 * {@code mvn -q test -Dtest=UnityHostExample -Dvideo=PATH -Dlanguage=en}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test public void importVideo() throws Exception {
        File video = new File(System.getProperty("video", "")).getAbsoluteFile();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File storage = host.getExternalFilesDir(null);
        // registerStats takes int block counts, so usable bytes are turned into blocks and capped
        // at Integer.MAX_VALUE; for example, 8 GiB usable at 4096-byte blocks gives 2,097,152
        // blocks.
        int blocks = (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
        Robolectric.setupContentProvider(FileDocumentProvider.class, FileDocumentProvider.AUTHORITY);

        VideoPickerActivity.open(host, "VideoImporter", System.getProperty("language", "en"));
        Intent started = shadowOf(host).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(VideoPickerActivity.class, started).setup().get();
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK,
            new Intent().setData(FileDocumentProvider.uriFor(video)));

        // Idling runs whatever is queued on Robolectric's paused main looper; there is no limit on
        // attempts, so the loop waits as long as the import takes.
        while (UnityPlayer.messages.stream().noneMatch(message -> message[1].equals("OnVideoPicked"))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
