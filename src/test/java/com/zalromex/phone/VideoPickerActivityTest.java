/*
 * Tests VideoPickerActivity under Robolectric: each test opens the screen from a host activity
 * under its own object name, then answers or withholds the screen's document request, and finally
 * reads the JSON that the screen sends back through UnityPlayer's recorded messages. setUp fixes
 * the fake free space and registers FileDocumentProvider, so picked files are served from the
 * temporary folder. A refusal is checked as an error text, an empty path and no file left in
 * PhoneVideos.
 */
package com.zalromex.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import picker.FileDocumentProvider;

@RunWith(RobolectricTestRunner.class)
public class VideoPickerActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Activity host;
    /**
     * This is the folder imports are expected to land in: it holds exactly one file after a
     * success and nothing after a refusal.
     */
    private File videos;

    @Before public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        videos = new File(host.getExternalFilesDir(null), "PhoneVideos");
        // PhoneVideos may not exist yet, so the figures go on its parent; 1 << 20 blocks of 4096
        // bytes is 4 GiB, which is ample except in the storage test, which registers smaller
        // figures on PhoneVideos itself.
        ShadowStatFs.registerStats(videos.getParentFile(), 1 << 20, 1 << 20, 1 << 20);
        Robolectric.setupContentProvider(FileDocumentProvider.class, FileDocumentProvider.AUTHORITY);
    }

    /** Opens the screen as the game does; the controller is launched with the intent open() started. */
    private ActivityController<VideoPickerActivity> open(String name) {
        VideoPickerActivity.open(host, name, "en");
        return Robolectric.buildActivity(VideoPickerActivity.class, shadowOf(host).getNextStartedActivity());
    }

    private static void answerPicker(Activity screen, int result, Intent data) {
        // Asserting the action ensures the answer goes to the document request; receiveResult then
        // delivers it to the screen with that request's code.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(screen).receiveResult(request, result, data);
    }

    /** The screen's layout: the label, then the Cancel button. */
    private static ViewGroup layout(Activity screen) {
        // The content frame's first child is the root the screen set; the tests rely on the label
        // being at index 0 and Cancel at index 1.
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static JSONObject picked(String name) throws Exception {
        // Up to 1000 passes with 10 ms sleeps; each pass idles the main looper so posted work
        // runs. Matching both the object name and the method skips progress messages and messages
        // for other names.
        for (int wait = 0; wait < 1000; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String[] message : UnityPlayer.messages)
                if (message[0].equals(name) && message[1].equals("OnVideoPicked")) return new JSONObject(message[2]);
            Thread.sleep(10);
        }
        throw new AssertionError("no OnVideoPicked for " + name);
    }

    private JSONObject importFile(String name, File video) throws Exception {
        // setup() creates and resumes the screen, which must happen first so the document request
        // exists before it is answered.
        answerPicker(open(name).setup().get(), Activity.RESULT_OK,
            new Intent().setData(FileDocumentProvider.uriFor(video)));
        return picked(name);
    }

    private void assertRefused(String error, JSONObject result) throws Exception {
        assertEquals(error, result.getString("error"));
        assertEquals("", result.getString("path"));
        // This passes only if PhoneVideos was never created or is empty, so a refused import must
        // leave no partial copy behind.
        assertTrue(!videos.exists() || videos.list().length == 0);
    }

    @Test public void importsTheChosenVideo() throws Exception {
        File video = folder.newFile("clip.MOV");
        byte[] bytes = new byte[300 * 1024];
        // The seed 1 makes the 300 KB of content the same on every run; it is later compared byte
        // for byte with the copy.
        new Random(1).nextBytes(bytes);
        Files.write(video.toPath(), bytes);
        ActivityController<VideoPickerActivity> controller = open("Import");
        // Resolving through the package manager checks that open() produced an intent for an
        // activity the manifest declares.
        assertEquals(VideoPickerActivity.class.getName(),
            host.getPackageManager().resolveActivity(controller.getIntent(), 0).activityInfo.name);
        VideoPickerActivity screen = controller.setup().get();
        assertEquals("Importing video…", ((TextView) layout(screen).getChildAt(0)).getText().toString());
        assertEquals("Cancel", ((TextView) layout(screen).getChildAt(1)).getText().toString());
        // The user spends a second in the picker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The user turns the phone meanwhile: the same screen stays and gets the answer.
        Configuration turned = new Configuration(screen.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // assertSame holds only if the screen handles the orientation change itself; otherwise
        // configurationChange would recreate it, as refusesARestoredInstance does on purpose.
        assertSame(screen, controller.configurationChange(turned).get());
        answerPicker(screen, Activity.RESULT_OK, new Intent().setData(FileDocumentProvider.uriFor(video)));

        JSONObject result = picked("Import");
        assertTrue(UnityPlayer.messages.stream().anyMatch(m -> m[0].equals("Import") && m[1].equals("OnVideoImportProgress")));
        assertEquals("clip.MOV", result.getString("name"));
        assertEquals("", result.getString("error"));
        // The reported name keeps the source's "clip.MOV", while the stored copy's path ends in
        // lower-case ".mov".
        assertTrue(result.getString("path").endsWith(".mov"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(result.getString("path")).toPath()));
        assertArrayEquals(new String[] {new File(result.getString("path")).getName()}, videos.list());
    }

    @Test public void refusesEmptyAndOversizedFiles() throws Exception {
        // newFile creates a zero-byte file.
        assertRefused("这个视频文件是空的", importFile("Empty", folder.newFile("empty.mp4")));
        File huge = folder.newFile("huge.mp4");
        // The file is one byte past 1 GiB, 1,073,741,825 bytes.
        try (RandomAccessFile file = new RandomAccessFile(huge, "rw")) { file.setLength(1024L * 1024 * 1024 + 1); }
        assertRefused("视频超过 1 GB，请选择小一些的文件", importFile("Huge", huge));
    }

    @Test public void refusesWhenStorageRunsOutDuringTheCopy() throws Exception {
        File video = folder.newFile("clip.mp4");
        Files.write(video.toPath(), new byte[100 * 1024]);
        // 66 MB free passes the check before the copy (64 MB reserve + 100 KB) and fails the one
        // inside it, which asks for at least 4 MB beyond the reserve.
        ShadowStatFs.registerStats(videos, 16896, 16896, 16896);
        assertRefused("存储空间不足，请清理空间后重试；原视频保留", importFile("Full", video));
    }

    @Test public void refusesWhenNothingHappensForTwoMinutes() throws Exception {
        open("Quiet").setup();
        // 121 seconds is one second past two minutes, with the document request left unanswered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertRefused("导入等待超时，请重新选择视频；原视频保留", picked("Quiet"));
    }

    @Test public void refusesARestoredInstance() throws Exception {
        // Recreated for a change that the manifest leaves to Android: one failure, no cancellation.
        open("Restored").setup().recreate();
        assertRefused("导入未完成，请重新选择视频", picked("Restored"));
    }

    @Test public void refusesWhenThePickerCannotOpen() throws Exception {
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the screen's document request fails.
        shadowOf(host.getApplication()).checkActivities(true);
        open("NoPicker").setup();
        assertRefused("无法打开系统文件选择器", picked("NoPicker"));
    }

    @Test public void userCancelsByButtonOrByDismissingThePicker() throws Exception {
        // Child 1 is the Cancel button.
        layout(open("Button").setup().get()).getChildAt(1).performClick();
        // A null intent with RESULT_CANCELED is what a dismissed picker returns.
        answerPicker(open("Dismissed").setup().get(), Activity.RESULT_CANCELED, null);
        for (String name : new String[] {"Button", "Dismissed"}) {
            JSONObject result = picked(name);
            assertTrue(result.getBoolean("cancelled"));
            assertEquals("", result.getString("error"));
        }
    }

    @Test public void gameCancelClosesItsScreensSilentlyButNotALaterOne() throws Exception {
        ActivityController<VideoPickerActivity> first = open("Cancelled").setup();
        // This controller is not set up yet, so its activity does not exist when cancel() runs,
        // yet it still finishes as soon as it is created.
        ActivityController<VideoPickerActivity> starting = open("Cancelled");
        VideoPickerActivity.cancel("Cancelled");
        assertTrue(first.get().isFinishing());
        assertTrue(starting.setup().get().isFinishing());
        first.destroy();
        starting.destroy();
        // Idling after destroy lets any late message be posted; none may carry this name, so a
        // cancel from the game is silent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.stream().noneMatch(m -> m[0].equals("Cancelled")));
        // A screen opened after cancel() runs normally, so the cancellation covers only screens
        // opened before it.
        assertFalse(open("Cancelled").setup().get().isFinishing());
    }
}
