package com.lorberix.resa.cef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The viewport fit and the redraw throttle that the in-game browsers rest on. */
@RunWith(RobolectricTestRunner.class)
public class CefRulesTest {
    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    public void viewportFitsTheCssHeightIntoTheView() {
        Context context = RuntimeEnvironment.getApplication();
        CefViewport fit = CefViewport.Companion.of(context, 1600, 720, 480);
        assertEquals(1067, fit.getCssWidth());
        assertEquals(0.75f, fit.getPageScale(), 1e-6f);
        assertEquals(150, fit.getInitialScalePercent());
        assertTrue(fit.getContent().startsWith("width=1067, initial-scale=0.75,"));
        assertNull(CefViewport.Companion.of(context, 1600, 720, 360));
        // Before layout, the display's landscape axes stand in: 1280 x 720 px, 1.33 px a CSS px.
        assertEquals(960, CefViewport.Companion.of(context, 0, 0, 540).getCssWidth());
    }

    /** Queued redraws land, then more than one 30 fps interval passes. */
    private static void pass() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        Thread.sleep(40);
    }

    @Test
    public void redrawsAreThrottledToOnePerIntervalAndTheQueuedOneLands() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CefWebView view = new CefWebView(activity, 1, null);
        activity.setContentView(view);
        pass();
        shadowOf(view).clearWasInvalidated();
        view.invalidate();
        assertTrue(shadowOf(view).wasInvalidated());
        shadowOf(view).clearWasInvalidated();
        view.invalidate();
        view.invalidate();
        assertFalse(shadowOf(view).wasInvalidated());
        pass();
        assertTrue(shadowOf(view).wasInvalidated());
        // An external view is drawn by the host and never throttled.
        view.setExternal(true);
        shadowOf(view).clearWasInvalidated();
        view.invalidate();
        assertTrue(shadowOf(view).wasInvalidated());
    }
}
