/*
 * Runs framework classes directly under Robolectric with native graphics, apart from the app's
 * screens: the audio controller against Robolectric's MediaPlayer, the file system image worker on
 * a file that is not an image, and CachedView drawing with its cache on and off. The audio test
 * writes WAV files, registers their header lengths with the MediaPlayer shadow, then moves the
 * main looper forward by set amounts, so each progress percentage follows from time played over
 * track length. Views are drawn into a 20 by 20 bitmap and judged by their centre pixel.
 */
package com.calnelio.reference;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import com.calnelio.framework.images.tasks.UriImageTask;
import com.calnelio.framework.images.workers.FileSystemWorker;
import com.calnelio.framework.images.workers.ImageWorker;
import com.calnelio.framework.media.AudioController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The framework pieces the app does not call, through their public calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameworkPiecesTest {

    @Test
    public void audioControllerPlaysSeeksAndStopsTracks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Tracks of 2000 ms and 1000 ms; on the first, each 500 ms of play is 25 per cent.
        String first = writeWav(new File(app.getFilesDir(), "first.wav"), 2000);
        String second = writeWav(new File(app.getFilesDir(), "second.wav"), 1000);
        final List<String> calls = new ArrayList<String>();
        // A call in a state the real player refuses throws, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        AudioController audio = new AudioController(app);
        audio.setGlobalListener(new AudioController.AudioControllerStateListener() {
            public void onStart() { calls.add("start"); }
            public void onStop() { calls.add("stop"); }
        });

        audio.play(first, recorder(calls, "first"), "author", "title");
        assertTrue(audio.isPlaying());
        // The 50 ms is the preparation delay given to addMediaInfo in writeWav; after it, 500 ms
        // of play out of 2000 gives 25.
        idleFor(50 + 500);
        assertEquals(25, audio.getCurrentProgress());
        // The seek value is a percentage, so 50 is the 1000 ms point of the first track.
        audio.seek(50);
        idleFor(0);
        assertEquals(50, audio.getCurrentProgress());
        audio.stop();
        assertFalse(audio.isPlaying());
        idleFor(500);
        // Stopping keeps the position: another 500 ms changes nothing.
        assertEquals(50, audio.getCurrentProgress());
        // Playing the same path again resumes without a new prepare, so 500 ms more lands at 1500
        // of 2000, which is 75.
        audio.play(first, recorder(calls, "first"), "author", "title");
        assertTrue(audio.isPlaying());
        idleFor(500);
        assertEquals(75, audio.getCurrentProgress());

        // A different path ends the first track for its listener and prepares the new one; after
        // 50 ms of preparation and 1000 ms of play the 1000 ms track has ended, so nothing plays
        // and no URL remains.
        audio.play(second, recorder(calls, "second"), "author", "title");
        idleFor(50 + 1000);
        assertFalse(audio.isPlaying());
        assertNull(audio.getCurrentUrl());
        // The global start falls between a track's prepare and ready; stop() reports only to the
        // global listener; switching tracks reports "first stopped" to the old track's listener;
        // and the end of the second track gives the last global stop.
        assertEquals(Arrays.asList("first prepare", "start", "first ready", "stop", "start",
                "first stopped", "second prepare", "start", "second ready", "stop"), calls);
    }

    /** The app's image controller holds this worker for content URIs. */
    @Test
    public void fileSystemWorkerFailsOnDataThatIsNoImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File text = new File(app.getFilesDir(), "note.txt");
        Files.write(text.toPath(), "no image".getBytes());
        UriImageTask uriTask = new UriImageTask(Uri.fromFile(text).toString());
        // The file URI points at plain text; decoding fails, and processTask returns the failure
        // code rather than throwing.
        assertEquals(ImageWorker.RESULT_FAILURE, new FileSystemWorker(app).processTask(uriTask));
    }

    @Test
    public void cachedViewDrawsItsChildrenFromTheCache() {
        CachedView cached = new CachedView(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        child.setBackgroundColor(Color.RED);
        cached.addView(child);
        cached.init();
        cached.measure(MeasureSpec.makeMeasureSpec(20, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20, MeasureSpec.EXACTLY));
        cached.layout(0, 0, 20, 20);

        assertEquals(Color.RED, draw(cached));
        child.setBackgroundColor(Color.BLUE);
        // The child is now blue, but the draw still gives red, the image cached by the first draw.
        assertEquals(Color.RED, draw(cached));
        cached.enableCache();
        // After enableCache the next draw shows the new blue, and after disableCache every draw is
        // live, so green shows at once.
        assertEquals(Color.BLUE, draw(cached));
        cached.disableCache();
        child.setBackgroundColor(Color.GREEN);
        assertEquals(Color.GREEN, draw(cached));
    }

    private static int draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The centre pixel lies inside the child, which fills the 20 by 20 layout, so it shows the
        // child's background colour.
        return bitmap.getPixel(10, 10);
    }

    /**
     * Tags each callback with the track name so that one list records both tracks and the global
     * listener in order; buffering progress is ignored.
     */
    private static AudioController.AudioControllerListener recorder(final List<String> calls, final String name) {
        return new AudioController.AudioControllerListener() {
            public void onBufferingProgress(int progress) { }
            public void onPrepareStart() { calls.add(name + " prepare"); }
            public void onPrepareStop() { calls.add(name + " ready"); }
            public void onStop() { calls.add(name + " stopped"); }
        };
    }

    /**
     * Advances the main looper's clock and runs everything posted within that span, so playback
     * time moves only as far as the test says.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Writes a mono 8 kHz 16-bit PCM WAV of silence, millis long. Robolectric's MediaPlayer decodes
     * nothing, so it is told the length the file's header gives and plays for that long.
     */
    private static String writeWav(File file, int millis) throws Exception {
        // 8000 samples a second at 2 bytes each is 16000 bytes a second, or 16 bytes a
        // millisecond, so 2000 ms is 32000 data bytes after the 44-byte header.
        int size = 16 * millis;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less its first 8 bytes, so 36 plus the data; then comes
        // a 16-byte fmt chunk (format 1 for PCM, one channel, 8000 Hz, byte rate 16000, block
        // align 2, 16 bits), then the data chunk's length.
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
        Files.write(file.toPath(), wav.array());

        // The length is read back from the written header: offset 40 holds the data size and
        // offset 28 the byte rate, so 32000 * 1000 / 16000 gives 2000 ms, with the long product
        // kept from overflowing int.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int length = (int) (header.getInt(40) * 1000L / header.getInt(28));
        // The second MediaInfo value, 50, is the preparation delay the audio test waits through
        // before it times playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(length, 50));
        return file.getPath();
    }
}
