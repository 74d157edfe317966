/*
 * Checks that frames the engine hands to the Game activity are saved as JPEG screenshots, alone or
 * with the overlay drawn on top. "engine screenshot" commands call Game.saveScreenshot with a
 * frame from the engine side and wait for the engine to hear back. Layered shots go through a
 * "capture" call to Dart, which the console answers by default and some tests replace with a
 * handler that holds or drops the call. The tests cover bad requests, one screenshot at a time, a
 * capture voided by a pause and a capture that times out.
 */
package com.lorberix.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;

import java.io.File;

/** G7: a frame the engine hands over is saved as a JPEG, with the overlay's layers when asked. */
public class ScreenshotJobTest extends Device {
    private File startGame() {
        // Starts the game and reports the overlay's UI as ready on its host channel. Screenshots
        // are saved under SAMP/screenshots in the game files.
        run(BRIDGE + "startGame {\"installRoot\":\"$FILES\"}", "call ro.alynsampmobile.launcher/ingame_host uiReady");
        return new File(files(), "SAMP/screenshots");
    }

    private static boolean white(int pixel) {
        // Each channel must be above 200 rather than exactly 255, because JPEG coding shifts
        // colours slightly.
        return Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200;
    }

    @Test
    public void framesAreSavedRightWayUpWithAndWithoutLayers() {
        File shots = startGame();
        // The overlay's UI rectangle is the bottom-right quarter, from 0.5 to 1 on both axes. The
        // console's Dart side paints a translucent green panel there for captures.
        run("engine ui 0.5 0.5 1 1");
        // The second shot asks for layers, so a capture call and the "with HUD and chat" notice
        // come with it.
        assertHas(run("engine screenshot 64 40 screenshot_1.jpg", "engine screenshot 64 40 screenshot_2.jpg layers"),
                "engine <- screenshot 1 saved", "ingame_capture capture", "Screenshot saved with HUD and chat",
                "engine <- screenshot 2 saved");
        // The engine's frame arrives bottom row first. At 40 rows tall, row 2 must be white and
        // row 37 not once the rows are flipped.
        Bitmap plain = BitmapFactory.decodeFile(new File(shots, "screenshot_1.jpg").getPath());
        Bitmap layered = BitmapFactory.decodeFile(new File(shots, "screenshot_2.jpg").getPath());
        // The engine's white bar is at the picture's top-left once the rows are flipped.
        assertTrue(white(plain.getPixel(4, 2)));
        assertFalse(white(plain.getPixel(4, 37)));
        // The overlay's panel covers the bottom-right quarter only.
        assertEquals(plain.getPixel(10, 30), layered.getPixel(10, 30), 0x0a0a0a);
        // Point (60,36) lies inside the green panel, so the layered shot's green differs by more
        // than 60.
        assertTrue(Math.abs(Color.green(plain.getPixel(60, 36)) - Color.green(layered.getPixel(60, 36))) > 60);
        // Every request takes the next id, failed ones too, so these are 3, 4 and 5. "../" in the
        // name and a width of 9000 are refused before saving. Reusing the name screenshot_1.jpg
        // fails when the file is published.
        assertHas(run("engine screenshot 64 40 ../screenshot_3.jpg", "engine screenshot 9000 40 screenshot_3.jpg",
                "engine screenshot 64 40 screenshot_1.jpg"),
                "screenshot 3 failed invalid screenshot request", "screenshot 4 failed invalid screenshot request",
                "screenshot 5 failed screenshot publish failed");
    }

    @Test
    public void oneScreenshotAtATimeAndAStaleCaptureKeepsNoLayers() throws Exception {
        startGame();
        MethodChannel.Result[] held = new MethodChannel.Result[1];
        java.util.Map<?, ?>[] request = new java.util.Map<?, ?>[1];
        // This Dart side holds the capture's result instead of answering, which keeps screenshot 1
        // in progress.
        DartExecutor.dart = (from, channel, method, arguments, result) -> {
            if ("capture".equals(method)) {
                held[0] = result;
                request[0] = (java.util.Map<?, ?>) arguments;
            }
        };
        run("engine screenshot 32 32 screenshot_1.jpg layers");
        // While screenshot 1 waits for its capture, a second request fails at once.
        assertHas(run("engine screenshot 32 32 screenshot_2.jpg"), "screenshot 2 failed screenshot still in progress");
        // The game pauses before Dart answers: the capture is void and the frame is saved alone.
        run("system pause");
        await("engine <- screenshot 1 saved");
        java.util.Map<String, Object> reply = new java.util.HashMap<>();
        // The late reply copies the request's fields, so only its timing makes it void. It must
        // not add the layers.
        request[0].forEach((key, value) -> reply.put((String) key, value));
        reply.put("includesGame", false);
        reply.put("png", new byte[] {1});
        held[0].success(reply);
        assertFalse(all().contains("Screenshot saved with HUD"));
    }

    @Test
    public void aCaptureDartNeverAnswersTimesOutAndFreesTheNextOne() throws Exception {
        startGame();
        int[] captures = new int[1];
        DartExecutor.dart = (from, channel, method, arguments, result) -> {
            if ("capture".equals(method)) captures[0]++;
        };
        // Waiting 10000 ms of main-looper time lets the capture's timeout run.
        run("engine screenshot 32 32 screenshot_1.jpg layers", "wait 10000");
        await("without its Flutter layers: Flutter screenshot timed out");
        await("engine <- screenshot 1 saved");
        run("engine screenshot 32 32 screenshot_2.jpg layers");
        // A second capture call shows that the timeout freed the slot for the next layered shot.
        assertEquals(2, captures[0]);
    }
}
