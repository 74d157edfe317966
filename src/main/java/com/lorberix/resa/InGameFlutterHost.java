/*
 * Hosts a transparent Flutter overlay on top of the game's own view, in a second Flutter engine
 * that runs the Dart entrypoint ingameMain, and decides input by asking native code for the
 * current input mode, policy, hit test and spawn-search focus. Each touch pointer is assigned to
 * either the Flutter view or the game surface when it goes down. Events are then split so each
 * side sees a consistent gesture. Keys are routed through the quarantine and can be typed straight
 * into the live Flutter editor. A host method channel serves settings, file pickers and the
 * microphone permission, and a second channel carries screenshot requests guarded by generation
 * tickets. Nothing routes until Dart calls uiReady, and detach must precede the final teardown in
 * destroy.
 */
package com.lorberix.resa;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.lorberix.resa.cef.CefHost;
import com.lorberix.resamp.GameProcessPreferences;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.flutter.FlutterInjector;
import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every method here touches views, the engine or the main-looper handler, so callers are expected
 * to be on the UI thread; captureScreenshot enforces this explicitly.
 */
final class InGameFlutterHost {
    private static final String TAG = "ReSA-FlutterUI";
    private static final String CHANNEL = "ro.alynsampmobile.launcher/ingame_host";
    /**
     * Input policies as tracked on the Java side: syncInputMode uses GAMEPLAY whenever the native
     * mode is 0, keeps PASS_THROUGH when native reports it, and collapses every other native
     * policy value to CAPTURED.
     */
    private static final int POLICY_GAMEPLAY = 0;
    private static final int POLICY_PASS_THROUGH = 1;
    private static final int POLICY_CAPTURED = 2;
    /**
     * Request codes that let onPermissionsResult and onActivityResult recognise their own results;
     * the hosting activity's other requests must use different codes or their results would be
     * swallowed here.
     */
    private static final int MICROPHONE_REQUEST = 21061;
    private static final int CROSSHAIR_IMAGE_REQUEST = 21062;
    /**
     * Raw byte ceiling for a picked crosshair image; onActivityResult stops reading and replies
     * null as soon as the running total would pass it.
     */
    private static final int CROSSHAIR_IMAGE_MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Character ceiling for the base64 crosshair_image setting accepted by isWritablePreference,
     * separate from the raw byte ceiling above.
     */
    private static final int CROSSHAIR_IMAGE_MAX_LENGTH = 64 * 1024;
    /**
     * Limit for hud_style measured in UTF-8 bytes, not in Java chars, so multi-byte text reaches
     * it sooner.
     */
    private static final int HUD_STYLE_MAX_LENGTH = 32 * 1024;
    private static final int FONT_FILE_REQUEST = 21063;
    /**
     * Upper bound for a font pick; the per-request maxBytes sent by Dart is clamped into the range
     * 1 to this value and stored in fontFileMaxBytes.
     */
    private static final int FONT_FILE_MAX_BYTES = 12 * 1024 * 1024;
    private final Activity activity;
    private final View gameSurface;               // the game's own view
    private final Handler main = new Handler(Looper.getMainLooper());
    private final FlutterEngine engine;
    private final FlutterView flutterView;
    private final FlutterImeInsets imeInsets;
    private final PlatformPlugin platformPlugin;
    private final MethodChannel channel;
    private final MethodChannel captureChannel;
    /**
     * Maps each active pointer id to true when its gesture belongs to the Flutter view and false
     * when it belongs to the game surface; the choice is made once at the pointer's down and kept
     * until its up or a cancel.
     */
    private final SparseBooleanArray pointers = new SparseBooleanArray();
    /**
     * Pointer ids that went down on the native voice control; cancelFlutterPointers spares these
     * so a microphone hold survives a mode switch.
     */
    private final SparseBooleanArray voicePointers = new SparseBooleanArray();
    /**
     * Caps the microphone-finger trace at 16 lines; typedTrace, untypedTrace and hitTrace below
     * cap their own traces the same way.
     */
    private int voiceTrace = 0;
    private final SharedPreferences preferences;
    /**
     * At most one open Dart result per request kind; starting a new request resolves the stale one
     * first (false for the microphone, null for the pickers) so no Dart future is left waiting.
     */
    private MethodChannel.Result pendingMicrophone;
    private MethodChannel.Result pendingCrosshairImage;
    private MethodChannel.Result pendingFontFile;
    private int fontFileMaxBytes = FONT_FILE_MAX_BYTES;
    /**
     * Key state shared across the routing paths: blocksFlutter keeps a key from reaching Flutter,
     * observe decides whether an unowned key is consumed, and cancel or cancelKey drop held keys
     * when the input owner changes.
     */
    private final UiKeyQuarantine keys = new UiKeyQuarantine();
    /**
     * Identities (device id in the high 32 bits, key code in the low 32) of keys whose down was
     * committed as text, so their repeats are typed and their up is consumed instead of reaching
     * Flutter.
     */
    private final HashSet<Long> typedKeys = new HashSet<>();
    /**
     * Combining accent from a dead key, waiting to be merged with the next typed character; 0
     * means none is pending.
     */
    private int pendingAccent;
    /**
     * The single in-flight screenshot; captureScreenshot refuses a new request while this is set.
     */
    private CaptureRequest captureRequest;
    /**
     * Bumped by invalidateCapture; a CaptureTicket stays current only while this still equals the
     * value it recorded and captureActive is true. Both fields are volatile so a ticket checked
     * off the main thread sees the latest values.
     */
    private volatile long captureGeneration = 1L;
    private volatile boolean captureActive = true;
    /**
     * ready is set only by a successful uiReady and cleared by uiFailed or detach; closing is set
     * once by detach and gates nearly every entry point; destroyed makes destroy run once.
     */
    private boolean ready, closing, destroyed;
    /**
     * The mode, policy and spawn focus last applied by syncInputMode; the dispatch paths compare
     * them with the native values to notice a change and resync before routing.
     */
    private int acceptedMode, acceptedPolicy = POLICY_GAMEPLAY;
    private boolean acceptedSpawnFocus;
    /**
     * Private copy of the last dispatched touch, kept so a cancel can be synthesised for exactly
     * the pointers of the live gesture; it is recycled and replaced on every dispatch.
     */
    private MotionEvent lastEvent;
    /**
     * Connection from the latest onCreateInputConnection; liveConnectionTakesKeys is true only
     * when that editor reported TYPE_NULL, and both gate routing keys past the IME and typing keys
     * directly.
     */
    private InputConnection liveConnection;
    private boolean liveConnectionTakesKeys;
    private int typedTrace, untypedTrace;
    private int hitTrace;

    /**
     * Must run on the UI thread because it adds the Flutter view to the activity's content view.
     * The channel handlers are installed before the Dart entrypoint starts, so the first uiReady
     * from Dart always finds them.
     */
    InGameFlutterHost(Activity activity, View gameSurface, SharedPreferences preferences) {
        this.activity = activity;
        this.gameSurface = gameSurface;
        this.preferences = preferences;
        // The third argument disables automatic plugin registration for this engine; the renderer
        // flags come from overlayEngineArgs.
        engine = new FlutterEngine(activity, overlayEngineArgs(preferences), false);
        // The true argument makes the surface render transparently, so the game stays visible
        // wherever the overlay draws nothing.
        FlutterSurfaceView overlaySurface = new FlutterSurfaceView(activity, true);
        // The frame-rate vote is repeated on every size change, because the surface can be
        // recreated or resized after the first vote.
        overlaySurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                voteFrameRate(holder);
            }
            @Override public void surfaceChanged(
                    SurfaceHolder holder, int format, int width, int height) {
                Game.uiTrace("flutter surface " + width + "x" + height + " format="
                        + format);
                voteFrameRate(holder);
            }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {}
        });
        flutterView = new FlutterView(activity, overlaySurface) {
            @Override
            public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
                InputConnection connection = super.onCreateInputConnection(outAttrs);
                // Keeps the IME from switching to its full-screen extract editor, which would
                // cover the game.
                outAttrs.imeOptions |=
                        EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
                // Native mode is queried only while the UI is ready and not closing; before that,
                // owner is 0 and the editor attributes are left as Flutter set them.
                int owner = ready && !closing ? nativeInputMode() : 0;
                // In native modes 1 and 3, a text field with the visible-password variation loses
                // that variation and gains no-personalised-learning. For example, inputType 0x91
                // (text class 0x1 plus variation 0x90) becomes 0x1.
                if (owner == 1 || owner == 3) {
                    if ((outAttrs.inputType & EditorInfo.TYPE_MASK_CLASS)
                                    == EditorInfo.TYPE_CLASS_TEXT
                            && (outAttrs.inputType & EditorInfo.TYPE_MASK_VARIATION)
                                    == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                        outAttrs.inputType &= ~EditorInfo.TYPE_MASK_VARIATION;
                        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
                    }
                }
                Game.uiTrace("flutter input connection=" + (connection != null)
                        + " options=0x" + Integer.toHexString(outAttrs.imeOptions)
                        + " type=0x" + Integer.toHexString(outAttrs.inputType));
                // Recorded on every call, so typePhysicalKey and routePhysicalKeyPastIme always
                // act on the editor the IME is currently bound to.
                liveConnection = connection;
                liveConnectionTakesKeys = connection != null
                        && outAttrs.inputType == EditorInfo.TYPE_NULL;
                return connection;
            }

            @Override
            public boolean dispatchKeyEventPreIme(KeyEvent event) {
                // Runs before the IME sees the key; when routePhysicalKeyPastIme handles it, the
                // IME never receives it.
                if (routePhysicalKeyPastIme(event)) return true;
                return super.dispatchKeyEventPreIme(event);
            }
        };
        flutterView.setBackgroundColor(Color.TRANSPARENT);
        flutterView.attachToFlutterEngine(engine);
        imeInsets = new FlutterImeInsets(flutterView);
        // Dart's request to pop the system navigator is turned into a native back, and true tells
        // the plugin the pop was handled.
        platformPlugin = new PlatformPlugin(activity, engine.getPlatformChannel(),
                () -> {
                    Game.uiTrace("flutter popSystemNavigator");
                    nativeBack();
                    return true;
                });
        // Host calls (settings, pickers, permission, trace) use this channel; screenshots use
        // captureChannel, whose answers are only awaited, never served.
        channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(),
                CHANNEL);
        captureChannel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(),
                "ro.alynsampmobile/ingame_capture");
        flutterView.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Fires only when the bounds really change; a pending screenshot is dropped because
            // its requested size no longer matches the view.
            if (left != oldLeft || top != oldTop || right != oldRight
                    || bottom != oldBottom) {
                Game.uiTrace("flutter view " + left + "," + top + " "
                        + (right - left) + "x" + (bottom - top));
                invalidateCapture("game view resized");
            }
        });
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "uiReady":
                    // Ready only when the overlay is not closing and native reports it is
                    // attached. Input is synced either way so focus and pointer state match the
                    // new readiness, and Dart gets the outcome as the reply.
                    ready = !closing && nativeAttached();
                    syncInputMode();
                    if (ready) Log.i(TAG, "Flutter overlay attached to native UI ABI in game process");
                    result.success(ready);
                    break;
                case "uiFailed":
                    // Keep the touch/focus handoff fault-closed: no routing to Flutter
                    // until the UI reports ready again.
                    ready = false;
                    // The screenshot is voided and all pointers are cancelled so no gesture stays
                    // half delivered to a UI that just failed.
                    invalidateCapture("Flutter UI failed");
                    cancelPointers();
                    Log.e(TAG, "Flutter UI attachment/transport failed: " + call.arguments);
                    result.success(true);
                    break;
                case "setPreference": {
                    String key = call.argument("key");
                    Object value = call.argument("value");
                    // Malformed overlay input never reaches the cross-process store.
                    result.success(isWritablePreference(key, value)
                            && GameProcessPreferences.updateSetting(activity, key, value));
                    break;
                }
                case "getConfiguration": {
                    // accent_ramp falls back to "blue"; the other string values come through
                    // stringPreference and arrive as null when unset or stored with a non-string
                    // type.
                    Map<String, Object> values = new HashMap<>();
                    values.put("accent_ramp",
                            preferences.getString("accent_ramp", "blue"));
                    values.put("accent_rgba", stringPreference("accent_rgba"));
                    values.put("hud_style", stringPreference("hud_style"));
                    values.put("crosshair_image", stringPreference("crosshair_image"));
                    values.put("launcher_language",
                            preferences.getString("launcher_language", null));
                    result.success(values);
                    break;
                }
                case "setLanguage": {
                    String value = call.argument("code");
                    // Only a non-empty code of at most 16 characters is written; anything else
                    // replies false without touching the store.
                    result.success(value != null && !value.isEmpty() && value.length() <= 16
                            && GameProcessPreferences.updateSetting(
                                    activity, "launcher_language", value));
                    break;
                }
                case "pickCrosshairImage": {
                    // Android only opens the document picker and returns the selected bytes
                    MethodChannel.Result stale = pendingCrosshairImage;
                    if (stale != null) stale.success(null);
                    pendingCrosshairImage = result;
                    // CATEGORY_OPENABLE restricts the picker to documents that openInputStream can
                    // read in onActivityResult.
                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                    pick.setType("image/*");
                    pick.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        activity.startActivityForResult(pick, CROSSHAIR_IMAGE_REQUEST);
                        Game.uiTrace("crosshair image picker opened");
                    } catch (ActivityNotFoundException error) {
                        Log.w(TAG, "No image picker for the crosshair", error);
                        // With no picker installed, the slot is cleared and Dart gets null at once
                        // instead of waiting for a result that never comes.
                        pendingCrosshairImage = null;
                        result.success(null);
                    }
                    break;
                }
                case "fontDirectory":
                    // Only the path is returned; this method neither creates the directory nor
                    // checks that it exists.
                    result.success(new File(activity.getFilesDir(), "fonts").getAbsolutePath());
                    break;
                case "logDirectory": {
                    File logs = activity.getExternalFilesDir(null);
                    // getExternalFilesDir returns null when shared storage is unavailable, and
                    // Dart then receives null instead of a path.
                    result.success(logs != null ? new File(logs, "logcat").getAbsolutePath() : null);
                    break;
                }
                case "pickFontFile": {
                    MethodChannel.Result stale = pendingFontFile;
                    if (stale != null) stale.success(null);
                    // Examples: no maxBytes uses 12 MiB, 0 or a negative becomes 1, and 20 MiB is
                    // cut to 12 MiB. The value is stored per request and read back in
                    // onFontFileResult.
                    Integer requested = call.argument("maxBytes");
                    fontFileMaxBytes = requested == null ? FONT_FILE_MAX_BYTES
                            : Math.max(1, Math.min(requested, FONT_FILE_MAX_BYTES));
                    pendingFontFile = result;
                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                    // Any MIME type can be picked; the bytes are read as is and not checked to be
                    // a font here.
                    pick.setType("*/*");
                    pick.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        activity.startActivityForResult(pick, FONT_FILE_REQUEST);
                        Game.uiTrace("font file picker opened");
                    } catch (ActivityNotFoundException error) {
                        Log.w(TAG, "No file picker for the font", error);
                        pendingFontFile = null;
                        result.success(null);
                    }
                    break;
                }
                case "trace":
                    Object line = call.arguments;
                    // Only string lines of at most 240 characters are traced; anything else is
                    // dropped silently, and Dart always receives true.
                    if (line instanceof String && ((String) line).length() <= 240) {
                        Game.uiTrace("dart " + line);
                    }
                    result.success(true);
                    break;
                case "inputModeChanged":
                    syncInputMode();
                    result.success(true);
                    break;
                case "requestMicrophonePermission":
                    // If the permission is already held, Dart gets true immediately and no system
                    // dialog is shown.
                    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        result.success(true);
                        break;
                    }
                    // A repeated request resolves the earlier caller with false; the surviving
                    // result is answered in onPermissionsResult or detach.
                    MethodChannel.Result stale = pendingMicrophone;
                    if (stale != null) stale.success(false);
                    pendingMicrophone = result;
                    Game.uiTrace("microphone permission requested");
                    activity.requestPermissions(
                            new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_REQUEST);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });

        // addView appends the overlay as the last child of the content view, so it draws above the
        // game view that is already there.
        activity.<ViewGroup>findViewById(android.R.id.content).addView(flutterView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        String appBundlePath = FlutterInjector.instance().flutterLoader()
                .findAppBundlePath();
        // The entrypoint is started only after the view is attached and the channels are set up,
        // so Dart's first calls reach working handlers.
        engine.getDartExecutor().executeDartEntrypoint(
                new DartExecutor.DartEntrypoint(appBundlePath, "ingameMain"));
        // The engine starts out marked resumed and focused; onFocus, onPause and onResume keep
        // that state updated afterwards.
        engine.getLifecycleChannel().appIsResumed();
        engine.getLifecycleChannel().aWindowIsFocused();
    }

    // Renderer for the overlay engine: Skia below API 29, on the Adreno
    // generations needsSkia names, or when the setting asks for it; Impeller
    // otherwise. The setting can override the GPU choice either way.
    private static String[] overlayEngineArgs(SharedPreferences preferences) {
        // The GPU name is read before the engine exists, through a throwaway EGL context; null
        // means the query failed. Examples: API 28 with setting "impeller" gives Skia; API 30 with
        // "auto" on a matching GPU gives Skia; API 30 with "impeller" on that GPU gives Impeller.
        String renderer = queryGlRenderer();
        String mode = "auto";
        if (preferences != null) {
            try {
                mode = preferences.getString("overlay_renderer", "auto");
            } catch (ClassCastException error) {
                Log.w(TAG, "overlay_renderer is not a string", error);
            }
        }
        final boolean useSkia = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || "skia".equals(mode)
                || (!"impeller".equals(mode) && needsSkia(renderer));
        String report = "Overlay renderer: " + (useSkia ? "Skia" : "Impeller")
                + " for GPU " + renderer + " (setting " + mode
                + (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? ", API below 29" : "") + ")";
        Log.i(TAG, report);
        Game.uiTrace(report);
        // Failures in the crash reporter are swallowed so recording the renderer choice can never
        // stop the overlay from starting.
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(
                    "overlay_renderer", useSkia ? "skia" : "impeller");
        } catch (Throwable ignored) {
        }
        // null leaves the engine on its default flags; only the Skia choice adds an explicit flag.
        return useSkia ? new String[] {"--enable-impeller=false"} : null;
    }

    // Adreno 6xx and 8xx and later are rendered with Skia.
    private static boolean needsSkia(String renderer) {
        // The case-insensitive pattern takes the first three-digit number after the vendor word,
        // skipping any non-digits in between, and it must end on a word boundary. Examples: a
        // matched 650 gives true, 730 gives false, 840 gives true, and a four-digit number does
        // not match and gives false.
        if (renderer == null) return false;
        Matcher matcher = Pattern
                .compile("(?i)Adreno\\D*(\\d{3})\\b").matcher(renderer);
        if (!matcher.find()) return false;
        int generation = Integer.parseInt(matcher.group(1));
        return (generation >= 600 && generation < 700) || generation >= 800;
    }

    /**
     * Creates an EGL display, a GLES 2 context and a 1x1 pbuffer only to make a context current
     * and read GL_RENDERER. Every failure, thrown or returned, yields null, and the finally block
     * always unbinds and releases whatever was created, then terminates the display.
     */
    private static String queryGlRenderer() {
        EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display == EGL14.EGL_NO_DISPLAY
                    || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                return null;
            }
            int[] configAttributes = {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1,
                    count, 0) || count[0] < 1) {
                return null;
            }
            context = EGL14.eglCreateContext(display, configs[0],
                    EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                            EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (context == EGL14.EGL_NO_CONTEXT || surface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
                return null;
            }
            return GLES20.glGetString(GLES20.GL_RENDERER);
        } catch (Throwable e) {
            Log.w(TAG, "GL renderer query failed", e);
            return null;
        } finally {
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
                if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);
            }
        }
    }

    private String stringPreference(String key) {
        // Reads through getAll so a value stored with another type comes back as null instead of
        // throwing a ClassCastException.
        Object value = preferences.getAll().get(key);
        return value instanceof String ? (String) value : null;
    }

    // Only the keys the overlay UI declares, with small bounds, so this never
    // becomes a generic pipe into the settings store.
    static boolean isWritablePreference(String key, Object value) {
        // Only strings are accepted, for four keys. Examples: accent_ramp "blue" passes but "Blue"
        // fails; accent_rgba "FF8800CC" passes but a 7-digit value fails; hud_style is limited in
        // UTF-8 bytes; crosshair_image must be base64 characters within the length limit.
        if (key == null || !(value instanceof String)) return false;
        String text = (String) value;
        switch (key) {
            case "accent_ramp": return text.matches("[a-z]{1,16}");
            case "accent_rgba": return text.matches("[0-9A-Fa-f]{8}");
            case "hud_style":
                return text.getBytes(StandardCharsets.UTF_8).length
                        <= HUD_STYLE_MAX_LENGTH;
            case "crosshair_image":
                // 64 KiB of base64 is ~48 KiB of image data.
                return text.length() <= CROSSHAIR_IMAGE_MAX_LENGTH
                        && text.matches("[A-Za-z0-9+/=]*");
            default: return false;
        }
    }

    /**
     * Reports whether the overlay owns the physical keyboard as a whole; capturesKey makes the
     * per-key decision.
     */
    boolean capturesKeyboard() {
        if (!ready || closing) return false;
        // A focused spawn search also owns the physical keyboard
        return nativeInputMode() != 0 || nativeSpawnKeyboardFocused();
    }

    /**
     * With native mode 0, only spawn-search keys are captured, and only while that search is
     * focused. Otherwise every key is captured unless the policy is pass-through, where only panel
     * keys are; for example, W passes through but DPAD_UP is captured.
     */
    boolean capturesKey(KeyEvent event) {
        if (!ready || closing) return false;
        if (nativeInputMode() == 0) {
            return isSpawnKey(event.getKeyCode()) && nativeSpawnKeyboardFocused();
        }
        return nativeInputPolicy() != POLICY_PASS_THROUGH || isPanelKey(event.getKeyCode());
    }

    void captureScreenshot(long requestId, long sessionId, int width, int height,
                           CaptureCallback callback) {
        // Requires the UI thread. It fails immediately, through the callback, when the UI is not
        // ready, capture is paused, another request is in flight, the size is invalid, or the view
        // is empty, unfocused or no longer natively attached.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("capture requires UI thread");
        }
        if (!ready || closing || destroyed || !captureActive || captureRequest != null
                || !InGameScreenshot.validDimensions(width, height)
                || flutterView.getWidth() <= 0 || flutterView.getHeight() <= 0
                || !flutterView.hasWindowFocus() || !nativeAttached()) {
            callback.complete(null, null, "Flutter screenshot view unavailable or busy");
            return;
        }
        // The request records the current generation in its ticket; an invalidateCapture before
        // the reply makes that ticket stale.
        CaptureRequest request = new CaptureRequest(requestId, sessionId, width, height, callback);
        captureRequest = request;
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("requestId", requestId);
        arguments.put("sessionId", sessionId);
        // Dart must echo all five values back; the reply check below compares every one of them.
        arguments.put("generation", request.ticket.generation);
        arguments.put("width", width);
        arguments.put("height", height);
        Runnable timeout = () -> {
            // The slot is cleared only if it still holds this request, so a late timeout cannot
            // free a newer capture.
            if (captureRequest == request) captureRequest = null;
            request.finish(null, "Flutter screenshot timed out");
        };
        // Fails the request and frees the slot if Dart gives no answer within 10 s.
        main.postDelayed(timeout, 10_000L);
        captureChannel.invokeMethod("capture", arguments, new MethodChannel.Result() {
            private void finish(byte[] png, String failure) {
                // Removing the timeout here, together with request.finish clearing its callback,
                // makes the caller hear exactly one outcome whichever path arrives first.
                main.removeCallbacks(timeout);
                if (captureRequest == request) captureRequest = null;
                request.finish(png, failure);
            }

            @Override public void success(Object value) {
                // A reply is rejected when the ticket went stale in the meantime, for example
                // through a resize, a pause or a focus loss, or when native has detached.
                if (!(value instanceof Map) || !request.ticket.isCurrent()
                        || !nativeAttached()) {
                    finish(null, "Flutter screenshot owner changed");
                    return;
                }
                Map<?, ?> reply = (Map<?, ?>) value;
                Object image = reply.get("png");
                // Every echoed identifier must match, includesGame must be exactly Boolean false
                // (a missing value fails), and the PNG must be a non-empty byte array under the
                // fixed size limit.
                if (!numberEquals(reply.get("requestId"), requestId)
                        || !numberEquals(reply.get("sessionId"), sessionId)
                        || !numberEquals(reply.get("generation"),
                        request.ticket.generation)
                        || !numberEquals(reply.get("width"), width)
                        || !numberEquals(reply.get("height"), height)
                        || !Boolean.FALSE.equals(reply.get("includesGame"))
                        || !(image instanceof byte[]) || ((byte[]) image).length == 0
                        || ((byte[]) image).length > 83886080) {
                    finish(null, "invalid Flutter screenshot response");
                    return;
                }
                finish((byte[]) image, null);
            }

            @Override public void error(String code, String message, Object details) {
                finish(null, message == null ? "Flutter screenshot failed" : message);
            }

            @Override public void notImplemented() {
                finish(null, "Flutter screenshot is unavailable");
            }
        });
    }

    private static boolean numberEquals(Object value, long expected) {
        // The standard message codec decodes small integers as Integer and larger ones as Long, so
        // both are accepted; for example, Integer 1080 matches 1080L, while a Double never
        // matches.
        return (value instanceof Long || value instanceof Integer)
                && ((Number) value).longValue() == expected;
    }

    /**
     * Returns true when the key is consumed here. Unowned keys are consumed only when the
     * quarantine's observe says so. Owned keys are always consumed, though Escape, Back, F8 and
     * Tab in native mode 3 are never forwarded to Flutter.
     */
    boolean dispatchKey(KeyEvent event, boolean typeFallback) {
        // Volume keys stay with the system.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE) return false;
        // Resync first when the native input state moved since the last sync.
        if (ready && !closing && (nativeInputMode() != acceptedMode
                || nativeInputPolicy() != acceptedPolicy
                || nativeSpawnKeyboardFocused() != acceptedSpawnFocus)) {
            // The resync runs before capturesKey, so a key arriving just after a native mode
            // change is judged against the new owner.
            syncInputMode();
        }
        boolean owned = capturesKey(event);
        // Both quarantine calls run for every key, owned or not, so its record of held keys stays
        // complete for later cancels.
        boolean blocked = keys.blocksFlutter(event.getDeviceId(), event.getKeyCode(),
                event.getAction() == KeyEvent.ACTION_DOWN, event.getRepeatCount());
        boolean consume = (event.getAction() == KeyEvent.ACTION_DOWN
                || event.getAction() == KeyEvent.ACTION_UP)
                && keys.observe(event.getDeviceId(), event.getKeyCode(),
                event.getAction() == KeyEvent.ACTION_DOWN, event.getRepeatCount(), owned);
        if (!owned) return consume;
        if (!blocked && typeFallback && event.getKeyCode() != KeyEvent.KEYCODE_ESCAPE
                && event.getKeyCode() != KeyEvent.KEYCODE_BACK
                && event.getKeyCode() != KeyEvent.KEYCODE_F8
                && (event.getKeyCode() != KeyEvent.KEYCODE_TAB || acceptedMode != 3)) {
            // Direct typing is tried first; only keys it does not turn into text go to Flutter as
            // raw key events.
            if (typePhysicalKey(event)) return true;
            flutterView.dispatchKeyEvent(event);
        }
        return true;
    }

    private boolean routePhysicalKeyPastIme(KeyEvent event) {
        // Applies only to down and up events of non-system keys, and only while the live editor
        // takes raw keys. Such keys are re-dispatched through the activity and reported as
        // handled, so the IME never consumes them.
        if (!ready || closing || !liveConnectionTakesKeys || liveConnection == null
                || event.isSystem()) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        // Physical keys skip the IME only while a native owner holds input.
        if (nativeInputMode() == 0) return false;
        activity.dispatchKeyEvent(event);
        return true;
    }

    private boolean typePhysicalKey(KeyEvent event) {
        // Returns true only when the key was turned into text or was part of a typed key's down,
        // repeat or up; false lets dispatchKey hand the key to Flutter as a raw event.
        if (liveConnection == null || !liveConnectionTakesKeys || !flutterView.hasFocus()) {
            if (untypedTrace < 4 && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getUnicodeChar() > ' ') {
                untypedTrace++;
                Game.uiTrace("physical key for flutter mode=" + acceptedMode
                        + " connection=" + (liveConnection != null)
                        + " keyEditor=" + liveConnectionTakesKeys
                        + " focus=" + flutterView.hasFocus());
            }
            return false;
        }
        // Example: device 5 and key code 29 give (5 << 32) | 29 = 21474836509. The mask keeps a
        // key code from spilling into the device bits.
        long identity = ((long) event.getDeviceId() << 32)
                | (event.getKeyCode() & 0xffffffffL);
        // An up event is consumed only if its down was typed; otherwise it goes on to Flutter to
        // pair with a down Flutter saw.
        if (event.getAction() == KeyEvent.ACTION_UP) return typedKeys.remove(identity);
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // A repeat of a key whose down was not typed is left to Flutter; a repeat of a typed key
        // types its character again.
        if (event.getRepeatCount() != 0 && !typedKeys.contains(identity)) return false;
        // Ctrl and Meta chords, and left Alt without right Alt, are not typed as text.
        int controlMask = KeyEvent.META_CTRL_MASK | KeyEvent.META_META_MASK;
        // Right Alt alone, or right plus left, still yields a character, so AltGr-style layouts
        // can type their symbols.
        int unicode = (event.getMetaState() & controlMask) != 0
                        || ((event.getMetaState() & KeyEvent.META_ALT_LEFT_ON) != 0
                                && (event.getMetaState() & KeyEvent.META_ALT_RIGHT_ON) == 0)
                ? 0 : event.getUnicodeChar();
        boolean dead = (unicode & KeyCharacterMap.COMBINING_ACCENT) != 0;
        if (unicode == 0 || (!dead && (unicode < 0x20 || unicode == 0x7f))) {
            // Control characters and DEL clear a pending accent, but a modifier key such as Shift
            // does not, so Shift can be pressed between a dead key and the letter.
            if (!KeyEvent.isModifierKey(event.getKeyCode())) pendingAccent = 0;
            return false;
        }
        if (dead) {
            // A dead key types nothing yet. Its accent is stored, and its identity is kept so the
            // matching up is consumed.
            pendingAccent = unicode & KeyCharacterMap.COMBINING_ACCENT_MASK;
            typedKeys.add(identity);
            return true;
        }
        String text = new String(Character.toChars(unicode));
        if (pendingAccent != 0) {
            // Example: a dead acute followed by e gives é. When no combined character exists, the
            // accent is committed before the character.
            int combined = KeyEvent.getDeadChar(pendingAccent, unicode);
            text = combined != 0
                    ? new String(Character.toChars(combined))
                    : new String(Character.toChars(pendingAccent)) + text;
            pendingAccent = 0;
        }
        // A cursor position of 1 places the caret after the inserted text.
        liveConnection.commitText(text, 1);
        typedKeys.add(identity);
        if (typedTrace < 6) {
            typedTrace++;
            Game.uiTrace("physical key typed mode=" + acceptedMode
                    + " key=" + event.getKeyCode()
                    + " device=" + event.getDeviceId()
                    + " source=0x" + Integer.toHexString(event.getSource()));
        }
        return true;
    }

    boolean back() {
        // Back goes to native only while the overlay is ready and open; false lets the caller
        // handle it.
        return ready && !closing && nativeBack();
    }

    private void syncInputMode() {
        // Derives the requested policy from native state, then cancels what a change would orphan,
        // records the new state, and moves focus. Example: accepted CAPTURED in mode 2, requested
        // mode 0 gives GAMEPLAY; the touch lock then drops, so every pointer and every held key is
        // cancelled.
        if (closing) return;
        int requestedMode = nativeInputMode();
        int requestedPolicy = requestedMode == 0 ? POLICY_GAMEPLAY
                : nativeInputPolicy() == POLICY_PASS_THROUGH
                    ? POLICY_PASS_THROUGH : POLICY_CAPTURED;
        boolean spawnOwned = ready && requestedMode == 0
                && nativeSpawnKeyboardFocused();
        boolean requestedTouchLock = requestedPolicy == POLICY_CAPTURED;
        boolean activeTouchLock = acceptedPolicy == POLICY_CAPTURED;
        if (requestedTouchLock != activeTouchLock
                || (requestedTouchLock && requestedMode != acceptedMode)) {
            // Crossing the capture boundary cancels every pointer and every held key.
            cancelPointers();
            keys.cancel();
        } else if (requestedMode != acceptedMode) {
            // When the mode changes without crossing the capture boundary, only Flutter's fingers
            // are cancelled (voice holds are kept), and only navigation keys are dropped so a held
            // key does not act on the new panel.
            cancelFlutterPointers();
            int[] keyCodes = {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER,
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_PAGE_UP,
                    KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_MOVE_HOME,
                    KeyEvent.KEYCODE_MOVE_END, KeyEvent.KEYCODE_TAB};
            for (int keyCode : keyCodes) keys.cancelKey(keyCode);
        }
        if (requestedPolicy != acceptedPolicy) {
            Game.uiTrace("flutter input policy " + acceptedPolicy + " -> "
                    + requestedPolicy + " mode=" + requestedMode);
        }
        acceptedPolicy = requestedPolicy;
        if (spawnOwned != acceptedSpawnFocus) {
            // Spawn-search keys change owner when that focus flips, so their held state is dropped
            // to keep a down and its up on the same side.
            keys.cancelKey(KeyEvent.KEYCODE_DPAD_LEFT);
            keys.cancelKey(KeyEvent.KEYCODE_DPAD_RIGHT);
            keys.cancelKey(KeyEvent.KEYCODE_ENTER);
            keys.cancelKey(KeyEvent.KEYCODE_SPACE);
        }
        int previousMode = acceptedMode;
        if (requestedMode != previousMode) {
            // A typed key or pending accent from the old mode must not finish as text in the new
            // one.
            typedKeys.clear();
            pendingAccent = 0;
        }
        acceptedMode = requestedMode;
        acceptedSpawnFocus = spawnOwned;
        boolean overlayInput = requestedMode != 0;
        boolean previousOverlayInput = previousMode != 0;
        if (overlayInput != previousOverlayInput) {
            // The other host is told only when overlay input switches between none and some, not
            // on every change of mode.
            CefHost.setOverlayInput(overlayInput);
        }
        if (requestedMode == 0 && !spawnOwned) {
            if (requestedMode != previousMode) {
                Game.uiTrace("flutter mode " + previousMode + " -> 0");
            }
            // Nothing on the overlay owns input, so focus goes back to the game surface and the
            // soft keyboard is hidden.
            flutterView.clearFocus();
            gameSurface.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(flutterView.getWindowToken(), 0);
            return;
        }
        boolean focused = flutterView.requestFocus();
        if (requestedMode != previousMode) {
            Game.uiTrace("flutter mode " + previousMode + " -> " + requestedMode
                    + " focus=" + focused + "/" + flutterView.hasFocus());
        }
    }

    boolean dispatchTouch(MotionEvent event) {
        // Always returns true once ready, which consumes the event even when no pointer is
        // tracked.
        if (!ready || closing) return false;
        // Resync first when the native input state moved since the last sync.
        if (nativeInputMode() != acceptedMode
                || nativeInputPolicy() != acceptedPolicy) {
            syncInputMode();
        }
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        // A new first finger ends any gesture left open, for example after a missed up, by sending
        // cancels to both sides first.
        if (action == MotionEvent.ACTION_DOWN) cancelPointers();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int[] flutterLocation = new int[2];
            flutterView.getLocationOnScreen(flutterLocation);
            int[] decorLocation = new int[2];
            activity.getWindow().getDecorView().getLocationOnScreen(decorLocation);
            // The event's coordinates are relative to the decor view and are converted into
            // Flutter-view coordinates, then normalised. Example: decor at 0,0, overlay at 0,80
            // and 1000 px tall; a touch at y=580 gives y=500 and normalizedY=0.5.
            float x = event.getX(index) + decorLocation[0] - flutterLocation[0];
            float y = event.getY(index) + decorLocation[1] - flutterLocation[1];
            float normalizedX = x / Math.max(1, flutterView.getWidth());
            float normalizedY = y / Math.max(1, flutterView.getHeight());
            boolean flutter = nativeHitTest(normalizedX, normalizedY);
            pointers.put(event.getPointerId(index), flutter);
            // Voice-control membership is checked only for Flutter-owned pointers; any other down
            // clears a stale entry for the reused id.
            if (flutter && nativeVoiceControlAt(normalizedX, normalizedY)) {
                // One finger holds the microphone while any others keep using the UI
                voicePointers.put(event.getPointerId(index), true);
                if (voiceTrace < 16) {
                    voiceTrace++;
                    Game.uiTrace("microphone finger " + event.getPointerId(index)
                            + " down at " + normalizedX + "," + normalizedY);
                }
            } else voicePointers.delete(event.getPointerId(index));
            if (hitTrace < 512) {
                hitTrace++;
                Log.i(TAG, "touch down " + (flutter ? "flutter" : "game")
                        + " at " + normalizedX + "," + normalizedY
                        + " view=" + flutterView.getWidth() + "x" + flutterView.getHeight());
            }
        }
        // With no tracked pointer, for example a move after a system cancel, the event is
        // swallowed instead of reaching either side.
        if (pointers.size() == 0) return true;
        dispatchSubset(event, true, flutterView);
        dispatchSubset(event, false, gameSurface);
        // Copied before the pointer bookkeeping below, so a later cancel still covers the finger
        // that is being lifted.
        if (lastEvent != null) lastEvent.recycle();
        lastEvent = MotionEvent.obtain(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // The id is removed after dispatch, so the up still reaches the side that owned the
            // finger.
            pointers.delete(event.getPointerId(index));
            voicePointers.delete(event.getPointerId(index));
        }
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // A system cancel ends the gesture for every finger, a voice hold included
            if (action == MotionEvent.ACTION_CANCEL && voicePointers.size() > 0) {
                Game.uiTrace("system touch cancel ends the microphone finger");
            }
            pointers.clear();
            voicePointers.clear();
            lastEvent.recycle();
            lastEvent = null;
        }
        return true;
    }

    private void dispatchSubset(MotionEvent event, boolean flutter, View target) {
        // Builds an event with only this side's pointers, shifted into the target's coordinates,
        // and rewrites the action so the pointer indices stay consistent for that side.
        int actionTarget = -1;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            int id = event.getPointerId(i);
            if (pointers.indexOfKey(id) < 0 || pointers.get(id) != flutter) continue;
            if (i == event.getActionIndex()) actionTarget = count;
            count++;
        }
        if (count == 0) return;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        int[] targetLocation = new int[2];
        target.getLocationOnScreen(targetLocation);
        int[] decorLocation = new int[2];
        activity.getWindow().getDecorView().getLocationOnScreen(decorLocation);
        int offset = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            int id = event.getPointerId(i);
            if (pointers.indexOfKey(id) < 0 || pointers.get(id) != flutter) continue;
            properties[offset] = new MotionEvent.PointerProperties();
            coords[offset] = new MotionEvent.PointerCoords();
            event.getPointerProperties(i, properties[offset]);
            event.getPointerCoords(i, coords[offset]);
            coords[offset].x += decorLocation[0] - targetLocation[0];
            coords[offset].y += decorLocation[1] - targetLocation[1];
            offset++;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // Example: id0 on the game, id1 and id2 on Flutter, POINTER_DOWN for id2. Flutter gets
            // POINTER_DOWN with index 1 (1 << 8), while the game, which does not own the acting
            // pointer, gets MOVE. MOVE and CANCEL pass through unchanged.
            action = actionTarget < 0 ? MotionEvent.ACTION_MOVE
                    : count == 1 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN
                            | (actionTarget << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            action = actionTarget < 0 ? MotionEvent.ACTION_MOVE
                    : count == 1 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_POINTER_UP
                            | (actionTarget << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        }
        MotionEvent translated = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                action, count, properties, coords, event.getMetaState(), event.getButtonState(),
                event.getXPrecision(), event.getYPrecision(), event.getDeviceId(),
                event.getEdgeFlags(), event.getSource(), event.getFlags());
        // The translated event is recycled right after the synchronous dispatch; the target must
        // not keep it.
        target.dispatchTouchEvent(translated);
        translated.recycle();
    }

    boolean dispatchGenericMotion(MotionEvent event) {
        // Hover and scroll go to Flutter only where native hit-testing claims the point; false
        // leaves the event to the caller.
        if (!ready || closing) return false;
        return nativeHitTest(event.getX() / Math.max(1, flutterView.getWidth()),
                event.getY() / Math.max(1, flutterView.getHeight()))
                && flutterView.dispatchGenericMotionEvent(event);
    }

    private void cancelPointers() {
        // Sends a cancel covering every tracked pointer to both sides, then forgets them all.
        // setAction replaces the whole action, pointer index included, with a plain CANCEL.
        if (voicePointers.size() > 0) Game.uiTrace(
                "all fingers cancelled, the microphone finger with them (captured mode, focus or new gesture)");
        if (lastEvent != null) {
            lastEvent.setAction(MotionEvent.ACTION_CANCEL);
            dispatchSubset(lastEvent, true, flutterView);
            dispatchSubset(lastEvent, false, gameSurface);
            lastEvent.recycle();
            lastEvent = null;
        }
        pointers.clear();
        voicePointers.clear();
    }

    private void cancelFlutterPointers() {
        // Hide the microphone fingers from the cancel so their hold survives the switch.
        for (int voiceIndex = 0; voiceIndex < voicePointers.size(); voiceIndex++) {
            if (pointers.get(voicePointers.keyAt(voiceIndex), false)) {
                pointers.put(voicePointers.keyAt(voiceIndex), false);
            }
        }
        // Cancel the remaining Flutter fingers, then forget them.
        if (lastEvent != null) {
            MotionEvent cancel = MotionEvent.obtain(lastEvent);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            dispatchSubset(cancel, true, flutterView);
            cancel.recycle();
        }
        for (int index = pointers.size() - 1; index >= 0; index--) {
            // Iterating backwards keeps the indices still to be visited valid while entries are
            // deleted.
            if (pointers.valueAt(index)) pointers.delete(pointers.keyAt(index));
        }
        // Give the surviving microphone fingers back to Flutter.
        for (int voiceIndex = 0; voiceIndex < voicePointers.size(); voiceIndex++) {
            if (pointers.indexOfKey(voicePointers.keyAt(voiceIndex)) >= 0) {
                pointers.put(voicePointers.keyAt(voiceIndex), true);
            }
        }
        if (voicePointers.size() > 0) Game.uiTrace("flutter fingers cancelled on a mode switch; kept "
                + voicePointers.size() + " on the microphone");
    }

    void onFocus(boolean focused) {
        // Gaining focus resyncs input so focus and the keyboard follow native state; losing it
        // drops every pointer and held key so nothing stays pressed.
        if (closing) return;
        // A lost focus voids any pending screenshot.
        if (!focused) invalidateCapture("game lost focus");
        if (focused) {
            engine.getLifecycleChannel().aWindowIsFocused();
            syncInputMode();
        } else {
            cancelPointers();
            keys.cancel();
            engine.getLifecycleChannel().noWindowsAreFocused();
        }
    }

    void onResume() {
        // Re-enables capture after a pause; tickets issued before the pause stay stale, because
        // onPause already bumped the generation.
        if (!closing) {
            captureActive = true;
            engine.getLifecycleChannel().appIsResumed();
        }
    }

    private void voteFrameRate(SurfaceHolder holder) {
        // Needs API 30. Among display modes with the current physical resolution, it takes the
        // highest refresh rate that beats the current one by more than 0.5 Hz. Example: current 60
        // with 60, 90 and 120 modes gives a 120 Hz vote. Failures are only traced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            Surface surface = holder.getSurface();
            if (surface == null || !surface.isValid()) return;
            Display display = activity.getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            float frameRate = current.getRefreshRate();
            for (Display.Mode mode : display.getSupportedModes()) {
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight()
                        && mode.getRefreshRate() > frameRate + 0.5f) {
                    frameRate = mode.getRefreshRate();
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
                        Surface.CHANGE_FRAME_RATE_ALWAYS);
            } else {
                surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            }
            Game.displayTrace("Overlay surface frame rate vote: "
                            + frameRate + " Hz");
        } catch (Throwable failure) {
            Game.displayTrace("Overlay surface frame rate vote failed: " + failure);
        }
    }

    void setVisible(boolean visible) {
        if (closing) return;
        // GONE also removes the overlay from layout, not just from drawing; all state stays as it
        // is.
        flutterView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void onPause() {
        // Retire the Dart embedder lifecycle and all pointer and key state.
        if (closing) return;
        // captureActive goes false before invalidation, so the callback of the dropped request
        // already sees its ticket as stale.
        captureActive = false;
        invalidateCapture("game paused");
        cancelPointers();
        keys.cancel();
        engine.getLifecycleChannel().appIsInactive();
        engine.getLifecycleChannel().appIsPaused();
    }

    boolean onPermissionsResult(int requestCode, int[] grantResults) {
        // Returns true for the microphone request code even when no Dart call is waiting, and only
        // the first grant result is examined.
        if (requestCode != MICROPHONE_REQUEST) return false;
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Game.uiTrace("microphone permission " + (granted ? "granted" : "refused"));
        if (pendingMicrophone != null) {
            pendingMicrophone.success(granted);
            pendingMicrophone = null;
        }
        return true;
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true for both picker request codes; a null reply slot means the request was
        // already answered, for example by detach.
        if (requestCode == FONT_FILE_REQUEST) {
            onFontFileResult(resultCode, data);
            return true;
        }
        if (requestCode != CROSSHAIR_IMAGE_REQUEST) return false;
        MethodChannel.Result reply = pendingCrosshairImage;
        pendingCrosshairImage = null;
        Uri picked = data != null ? data.getData() : null;
        byte[] bytes = null;
        if (resultCode == Activity.RESULT_OK && picked != null) {
            // A selection above CROSSHAIR_IMAGE_MAX_BYTES returns nothing.
            try (InputStream input = activity.getContentResolver().openInputStream(picked)) {
                if (input != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] chunk = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(chunk)) > 0) {
                        if (out.size() + read > CROSSHAIR_IMAGE_MAX_BYTES) {
                            out = null;
                            break;
                        }
                        out.write(chunk, 0, read);
                    }
                    if (out != null) bytes = out.toByteArray();
                }
            } catch (IOException | SecurityException error) {
                Log.w(TAG, "Crosshair image was not readable", error);
            }
        }
        Game.uiTrace("crosshair image picked " + (bytes == null ? "none" : bytes.length + " bytes"));
        if (reply != null) reply.success(bytes);
        return true;
    }

    private void onFontFileResult(int resultCode, Intent data) {
        // The reply is a map of name, size and bytes, or null when nothing was picked or it could
        // not be opened. The name falls back to "font" when the provider gives none.
        MethodChannel.Result reply = pendingFontFile;
        pendingFontFile = null;
        Uri picked = data != null ? data.getData() : null;
        Map<String, Object> selected = null;
        if (resultCode == Activity.RESULT_OK && picked != null) {
            String name = "font";
            try (Cursor cursor = activity.getContentResolver().query(picked,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    String value = cursor.getString(0);
                    if (value != null && !value.isEmpty()) name = value;
                }
            } catch (RuntimeException error) {
                Log.w(TAG, "Font file name was not readable", error);
            }
            try (InputStream input = activity.getContentResolver().openInputStream(picked)) {
                if (input != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] chunk = new byte[64 * 1024];
                    boolean tooLarge = false;
                    int read;
                    long total = 0;
                    while ((read = input.read(chunk)) > 0) {
                        total += read;
                        // Over the limit, the map keeps name and size but has no bytes, and size
                        // counts only what was read. Example: with a 1 MiB limit and full 64 KiB
                        // reads, it stops at 1114112 bytes, 17 chunks.
                        if (total > fontFileMaxBytes) {
                            tooLarge = true;
                            break;
                        }
                        out.write(chunk, 0, read);
                    }
                    selected = new HashMap<>();
                    selected.put("name", name);
                    selected.put("size", total);
                    if (!tooLarge) selected.put("bytes", out.toByteArray());
                }
            } catch (IOException | SecurityException error) {
                Log.w(TAG, "Font file was not readable", error);
            }
        }
        Game.uiTrace("font file picked " + (selected == null ? "none"
                : selected.containsKey("bytes") ? ((byte[]) selected.get("bytes")).length + " bytes" : "too large"));
        if (reply != null) reply.success(selected);
    }

    void detach() {
        // Runs once. It answers all pending Dart calls and voids capture, sets closing so every
        // entry point goes quiet, releases pointers, and detaches native. It then asks Dart to
        // detach and destroys on Dart's reply or after 3 s, whichever comes first.
        if (closing) return;
        // Never leave a pending Dart future unresolved
        if (pendingMicrophone != null) {
            pendingMicrophone.success(false);
            pendingMicrophone = null;
        }
        if (pendingCrosshairImage != null) {
            pendingCrosshairImage.success(null);
            pendingCrosshairImage = null;
        }
        if (pendingFontFile != null) {
            pendingFontFile.success(null);
            pendingFontFile = null;
        }
        captureActive = false;
        invalidateCapture("game closed");
        closing = true;
        ready = false;
        cancelPointers();
        nativeDetach();
        channel.invokeMethod("detach", null, new MethodChannel.Result() {
            @Override public void success(Object value) { destroy(); }
            @Override public void error(String code, String message, Object details) {
                destroy();
            }
            @Override public void notImplemented() { destroy(); }
        });
        main.postDelayed(this::destroy, 3000);
    }

    private void destroy() {
        // Removing all main-thread callbacks drops the 3 s fallback and any screenshot timeout.
        // Lifecycle and insets are handled before the view leaves the engine, and the engine is
        // destroyed last.
        if (destroyed) return;
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        channel.setMethodCallHandler(null);
        engine.getLifecycleChannel().appIsDetached();
        imeInsets.dispose();
        flutterView.detachFromFlutterEngine();
        if (flutterView.getParent() instanceof ViewGroup) {
            ((ViewGroup) flutterView.getParent()).removeView(flutterView);
        }
        platformPlugin.destroy();
        engine.destroy();
    }

    /**
     * Snapshot of the capture generation handed to the callback; isCurrent later tells whether a
     * pause, detach, resize, focus loss or UI failure has happened since.
     */
    final class CaptureTicket {
        private final long generation;

        CaptureTicket(long generation) {
            this.generation = generation;
        }

        boolean isCurrent() {
            return captureActive && captureGeneration == generation;
        }
    }

    /**
     * Called at most once per request: a PNG with a null error, or a null PNG with an error text;
     * the ticket is null when the request is refused up front.
     */
    interface CaptureCallback {
        void complete(byte[] png, CaptureTicket ticket, String error);
    }

    /**
     * One screenshot request; clearing callback on the first finish makes later finishes from the
     * timeout, the reply or invalidation do nothing.
     */
    private final class CaptureRequest {
        final long id;
        final long session;
        final int width;
        final int height;
        final CaptureTicket ticket;
        CaptureCallback callback;

        CaptureRequest(long id, long session, int width, int height,
                       CaptureCallback callback) {
            this.id = id;
            this.session = session;
            this.width = width;
            this.height = height;
            this.callback = callback;
            ticket = new CaptureTicket(captureGeneration);
        }

        void finish(byte[] png, String error) {
            CaptureCallback current = callback;
            callback = null;
            if (current != null) current.complete(png, ticket, error);
        }
    }

    private void invalidateCapture(String failure) {
        // The generation is bumped before the in-flight request is finished, so its callback
        // already sees a stale ticket. The slot itself is freed later by the timeout or Dart's
        // reply.
        captureGeneration++;
        CaptureRequest current = captureRequest;
        if (current != null) current.finish(null, failure);
    }

    /**
     * Navigation and confirm keys that still reach Flutter under the pass-through policy, where
     * all other keys go to the game.
     */
    private static boolean isPanelKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_MOVE_HOME:
            case KeyEvent.KEYCODE_MOVE_END:
                return true;
            default:
                return false;
        }
    }

    // Keys a focused spawn search takes while gameplay owns input.
    private static boolean isSpawnKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_SPACE;
    }

    /**
     * Implemented in native code and bound through JNI; calling them before the providing library
     * is loaded throws UnsatisfiedLinkError.
     */
    private static native boolean nativeAttached();
    private static native int nativeInputMode();
    private static native int nativeInputPolicy();
    private static native boolean nativeHitTest(float normalizedX, float normalizedY);
    private static native boolean nativeBack();
    private static native boolean nativeVoiceControlAt(float normalizedX, float normalizedY);
    private static native void nativeDetach();
    private static native boolean nativeSpawnKeyboardFocused();
}
