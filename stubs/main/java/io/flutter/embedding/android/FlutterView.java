// Stand-in for Flutter's FlutterView: it hosts the FlutterSurfaceView and passes touches, keys and
// text to the Dart side. The Dart side chooses the editor it shows with setEditor.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends FrameLayout {
    private FlutterEngine engine;
    /** The input type of the editor that Dart shows, or null when it shows none. */
    private Integer editorType;

    public FlutterView(Context context, FlutterSurfaceView surfaceView) {
        super(context);
        addView(surfaceView);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void attachToFlutterEngine(FlutterEngine engine) {
        this.engine = engine;
        engine.view = this;
    }

    public void detachFromFlutterEngine() {
        if (engine != null) engine.view = null;
        engine = null;
    }

    public void setEditor(Integer inputType) {
        editorType = inputType;
    }

    private boolean toDart(String channel, String method, Object arguments) {
        if (engine == null) return false;
        engine.getDartExecutor().send(channel, method, arguments, null);
        return true;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return editorType != null;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (engine == null || editorType == null) return null;
        outAttrs.inputType = editorType;
        // Only committed text reaches Dart here; Flutter's own view goes through its text input
        // plugin, which also handles composing, deletion and selection.
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                return toDart("flutter/textinput", "commit", text.toString());
            }
        };
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Unhandled keys never fall back to the superclass here, unlike Flutter's own view, which
        // passes them on when the framework does not handle them.
        return toDart("flutter/keyevent", event.getAction() == KeyEvent.ACTION_DOWN ? "keydown" : "keyup",
                KeyEvent.keyCodeToString(event.getKeyCode()));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        StringBuilder pointers = new StringBuilder();
        for (int i = 0; i < event.getPointerCount(); i++) {
            pointers.append(i == 0 ? "" : " ").append(event.getPointerId(i)).append('@')
                    .append(Math.round(event.getX(i))).append(',').append(Math.round(event.getY(i)));
        }
        return toDart("flutter/pointer", MotionEvent.actionToString(event.getAction()), pointers.toString());
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return toDart("flutter/pointer", MotionEvent.actionToString(event.getAction()),
                Math.round(event.getX()) + "," + Math.round(event.getY()));
    }
}
