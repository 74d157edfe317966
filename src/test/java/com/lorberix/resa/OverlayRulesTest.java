package com.lorberix.resa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the overlay's key split, IME insets and preference writes rest on. */
public class OverlayRulesTest {
    @Test
    public void keysTheGameTookOrThatCrossedACancelStayAwayFromFlutter() {
        UiKeyQuarantine keys = new UiKeyQuarantine();
        // Consumed by the game on its press: its release is reported as blocked.
        assertTrue(keys.observe(1, 29, true, 0, true));
        assertTrue(keys.observe(1, 29, false, 0, false));
        // A repeat whose press was never seen is blocked, on that device only.
        assertTrue(keys.blocksFlutter(1, 30, true, 3));
        assertFalse(keys.blocksFlutter(2, 30, true, 0));
        // A key held across a cancel keeps its repeats and release from Flutter until a fresh press.
        keys.observe(1, 31, true, 0, false);
        keys.cancel();
        assertTrue(keys.blocksFlutter(1, 31, true, 1));
        assertTrue(keys.blocksFlutter(1, 31, false, 0));
        assertTrue(keys.observe(1, 31, false, 0, false));
        assertFalse(keys.observe(1, 31, true, 0, false));
        // cancelKey holds one key code on every device.
        keys.observe(2, 66, true, 0, false);
        keys.cancelKey(66);
        assertTrue(keys.blocksFlutter(2, 66, false, 0));
    }

    @Test
    public void imeOverlapIsTheClippedBottomWithinTheView() {
        assertEquals(300, UiImeGeometry.bottomOverlap(100, 1000, 0, 800));
        assertEquals(0, UiImeGeometry.bottomOverlap(0, 500, 0, 800));
        assertEquals(1000, UiImeGeometry.bottomOverlap(0, 1000, -2000, -1000));
        assertEquals(0, UiImeGeometry.bottomOverlap(0, 1000, 500, 500));
        assertEquals(0, UiImeGeometry.bottomOverlap(0, 0, 0, 800));
    }

    @Test
    public void overlayWritesOnlyItsOwnKeysWithinBounds() {
        assertTrue(InGameFlutterHost.isWritablePreference("accent_rgba", "FF00aa11"));
        assertFalse(InGameFlutterHost.isWritablePreference("accent_rgba", "FF00aa1"));
        assertFalse(InGameFlutterHost.isWritablePreference("accent_ramp", "a".repeat(17)));
        assertTrue(InGameFlutterHost.isWritablePreference("crosshair_image", "iVBORw0K+/=="));
        assertFalse(InGameFlutterHost.isWritablePreference("crosshair_image", "a-b"));
        assertFalse(InGameFlutterHost.isWritablePreference("crosshair_image", "A".repeat(64 * 1024 + 1)));
        assertTrue(InGameFlutterHost.isWritablePreference("hud_style", "x".repeat(32 * 1024)));
        assertFalse(InGameFlutterHost.isWritablePreference("hud_style", "é".repeat(16 * 1024 + 1)));
        assertFalse(InGameFlutterHost.isWritablePreference("nick_name", "Tester"));
        assertFalse(InGameFlutterHost.isWritablePreference("accent_ramp", 1));
    }

    @Test
    public void screenshotFramesAreBoundedPerSideAndInPixels() {
        assertTrue(InGameScreenshot.validDimensions(8192, 2048));
        assertFalse(InGameScreenshot.validDimensions(8193, 1));
        assertFalse(InGameScreenshot.validDimensions(4097, 4097));
        assertFalse(InGameScreenshot.validDimensions(0, 10));
    }
}
