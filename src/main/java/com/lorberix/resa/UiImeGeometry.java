package com.lorberix.resa;

/** Pure IME geometry: how far the visible window frame clips a view's bottom. */
final class UiImeGeometry {
    private UiImeGeometry() {
    }

    static int bottomOverlap(int screenTop, int viewHeight, int visibleTop,
            int visibleBottom) {
        // An empty view or an empty visible frame means no overlap.
        if (viewHeight <= 0 || visibleBottom <= visibleTop) return 0;
        long unclippedBottom = (long) screenTop + viewHeight;
        // Clamped to [0, viewHeight]. With top 100, height 1000 and visible bottom 800, the
        // overlap is 300.
        return (int) Math.min(viewHeight, Math.max(0L, unclippedBottom - visibleBottom));
    }
}
