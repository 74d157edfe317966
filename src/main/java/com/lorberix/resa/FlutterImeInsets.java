/*
 * Measures how much of a FlutterView's bottom edge falls below the window's visible display frame
 * and, only before Android R, adds that amount to the bottom system-window inset the view
 * receives. The constructor installs an insets listener, a global-layout listener and a posted
 * first refresh. Each refresh remeasures and requests a new insets pass only when the overlap
 * changed, and the insets listener then measures again. dispose stops refreshes and removes the
 * listeners.
 */
package com.lorberix.resa;

import android.graphics.Rect;
import android.os.Build;
import android.view.ViewTreeObserver;

import io.flutter.embedding.android.FlutterView;

/**
 * measure and expose the IME overlap Flutter needs.
 */
final class FlutterImeInsets {
    private final FlutterView view;
    private final Rect visible = new Rect();
    private final int[] location = new int[2];
    private final ViewTreeObserver.OnGlobalLayoutListener layout;
    private final Runnable initialRefresh;
    private int bottom;
    private boolean disposed;

    FlutterImeInsets(FlutterView view) {
        this.view = view;
        layout = this::refresh;
        initialRefresh = this::refresh;
        // bottomOverlap never returns a negative value, so -1 makes the first refresh always
        // request insets.
        bottom = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return;

        view.setOnApplyWindowInsetsListener((target, insets) -> {
            int ime = measure();
            view.onApplyWindowInsets(insets.replaceSystemWindowInsets(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    Math.max(insets.getSystemWindowInsetBottom(), ime)));
            // Only the view's own handler gets the enlarged bottom inset; the listener returns the
            // insets unchanged.
            return insets;
        });
        view.getViewTreeObserver().addOnGlobalLayoutListener(layout);
        view.post(initialRefresh);
    }

    private int measure() {
        view.getWindowVisibleDisplayFrame(visible);
        view.getLocationOnScreen(location);
        return UiImeGeometry.bottomOverlap(
                location[1],
                view.getHeight(),
                visible.top,
                visible.bottom);
    }

    private void refresh() {
        // Layout or posted callbacks that arrive after dispose do nothing.
        if (disposed) return;
        int next = measure();
        if (next == bottom) return;
        bottom = next;
        view.requestApplyInsets();
    }

    void dispose() {
        disposed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return;
        view.removeCallbacks(initialRefresh);
        if (view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(layout);
        }
        view.setOnApplyWindowInsetsListener(null);
    }
}
