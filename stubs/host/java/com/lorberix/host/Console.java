// The start's console: it stands in for Android (the host) and for the Dart side of both Flutter
// engines. It does the system's part (binds the game process service, launches the activities the
// app starts, delivers results, touches and keys) and reads one command a line.
package com.lorberix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import com.lorberix.resa.Game;
import com.lorberix.resa.cef.CefWebView;
import com.lorberix.resamp.DownloadService;
import com.lorberix.resamp.GameFilesDocumentsProvider;
import com.lorberix.resamp.GameProcessService;
import com.lorberix.resamp.MainActivity;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Console {
    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> launcher;
    private ActivityController<Game> game;
    private ProcessBinder gameProcess;
    private ShadowActivity.IntentForResult pendingResult;
    private ShadowActivity.IntentForResult pendingPermission;
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private final Map<Integer, float[]> fingers = new LinkedHashMap<>();
    private long touchDown;
    private final Map<Integer, String> notices = new HashMap<>();

    public Console(PrintStream out) {
        this.out = out;
        Engine.out = out;
        ShadowLog.stream = out;
    }

    /**
     * The fresh processes that Android gives a new run: the static state of the app's classes, of
     * the Flutter stand-in and of the engine stand-in starts over (tests run one after another in
     * one JVM).
     */
    private static void freshProcesses() throws ReflectiveOperationException {
        set("com.lorberix.resamp.GameProcessHost", "instance", null);
        set("com.lorberix.resamp.JoinLinkInbox", "pending", null);
        set("com.lorberix.resamp.DownloadService", "wanted", false);
        set("com.lorberix.resamp.DownloadService", "instance", null);
        ((List<?>) get("io.flutter.embedding.engine.dart.DartExecutor", "LIVE")).clear();
        freshGameProcess();
    }

    /** The static state of a new ":game" process: the lifecycle, the process nonce, the engine's side. */
    private static void freshGameProcess() throws ReflectiveOperationException {
        set("com.lorberix.resamp.GameProcessService", "processNonce", java.util.UUID.randomUUID().toString());
        set("com.lorberix.resamp.AndroidEngineLifecycle", "state", Enum.valueOf(
                (Class) Class.forName("com.lorberix.resamp.AndroidEngineLifecycle$State"), "READY"));
        set("com.lorberix.resamp.AndroidEngineLifecycle", "revision", 0L);
        set("com.lorberix.resamp.AndroidEngineLifecycle", "hasRun", false);
        set("com.lorberix.resamp.AndroidEngineLifecycle", "activityCreated", false);
        set("com.lorberix.resamp.AndroidEngineLifecycle", "lastExitCode", null);
        set("com.lorberix.resamp.InstallationClaim", "cachedCert", null);
        set("com.lorberix.alloader.InputSystem", "mActivity", null);
        set("com.lorberix.alloader.InputSystem", "mEditText", null);
        set("com.lorberix.alloader.InputSystem", "mText", "");
        set("com.lorberix.alloader.InputSystem", "mKeyboardPollerStarted", false);
        ((java.util.concurrent.atomic.AtomicInteger) get("com.lorberix.alloader.InputSystem", "mStatus")).set(-3);
        ((Map<?, ?>) get("com.lorberix.resa.cef.CefHost", "views")).clear();
        Engine.reset();
    }

    private static java.lang.reflect.Field field(String type, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(String type, String name, Object value) throws ReflectiveOperationException {
        field(type, name).set(null, value);
    }

    private static Object get(String type, String name) throws ReflectiveOperationException {
        return field(type, name).get(null);
    }

    /** Android's part at boot: the tombstone it kept, the service binding, the launcher. */
    public Console start(byte[] tombstone) throws ReflectiveOperationException {
        freshProcesses();
        DartExecutor.dart = this::toDart;
        if (tombstone != null) {
            ActivityManager am = app.getSystemService(ActivityManager.class);
            ShadowActivityManager shadow = shadowOf(am);
            shadow.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                    .setProcessName(app.getPackageName() + ":game")
                    .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                    .setTimestamp(System.currentTimeMillis())
                    .setTraceInputStream(new java.io.ByteArrayInputStream(tombstone))
                    .build());
        }
        ShadowEnvironment.addExternalDir("emulated/0");
        startGameProcess();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        launcher = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)).setup();
        settle();
        return this;
    }

    /** A new ":game" process with its game process service, which the launcher's next bind reaches. */
    private void startGameProcess() {
        Intent bind = new Intent(app, GameProcessService.class);
        // The launcher gets the service's local interface from this binder, so its calls run in
        // the same JVM. On Android the ":game" process is separate and calls cross a binder.
        gameProcess = new ProcessBinder(Robolectric.buildService(GameProcessService.class, bind).create().get(), bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, GameProcessService.class), gameProcess);
    }

    /** The ":game" process ended: the launcher's binder to it dies, and a new process takes its place. */
    private void gameProcessEnded() {
        ShadowProcess.clearKilledProcesses();
        try {
            // What the process still had queued, such as its unclaimed-start timer, ends with it.
            ((android.os.Handler) field(GameProcessService.class.getName(), "handler").get(gameProcess.process))
                    .removeCallbacksAndMessages(null);
            freshGameProcess();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ProcessBinder dead = gameProcess;
        startGameProcess();
        out.println("system: process :game ended");
        // Death recipients run synchronously on the console's thread, after the new process is
        // ready. Android delivers binderDied on a binder thread.
        dead.died();
    }

    /** The game process's binder as the launcher holds it: its death recipients run when the process ends. */
    private static final class ProcessBinder extends Binder {
        final GameProcessService process;
        private final IBinder service;
        private final List<IBinder.DeathRecipient> recipients = new ArrayList<>();

        ProcessBinder(GameProcessService process, Intent bind) {
            this.process = process;
            this.service = process.onBind(bind);
        }

        @Override public IInterface queryLocalInterface(String descriptor) {
            return service.queryLocalInterface(descriptor);
        }

        @Override public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            recipients.add(recipient);
        }

        @Override public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
            return recipients.remove(recipient);
        }

        void died() {
            for (IBinder.DeathRecipient recipient : new ArrayList<>(recipients)) recipient.binderDied();
        }
    }

    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            out.println("> " + line);
            exec(line);
        }
    }

    /** Runs one command line, then lets the main looper and the system catch up. */
    public void exec(String line) {
        // $FILES stands for the game files folder (Android's external files directory).
        line = line.replace("$FILES", String.valueOf(app.getExternalFilesDir(null)));
        String[] words = line.trim().split("\\s+");
        try {
            command(words, line.trim());
        } catch (Exception e) {
            out.println("console: " + e);
        }
        settle();
    }

    private static String rest(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private void command(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "call": {
                String channel = w[1], method = w[2], json = rest(line, 3);
                MethodChannel.MethodCallHandler handler = DartExecutor.handlerFor(channel);
                if (handler == null) {
                    out.println("no handler on " + channel);
                    return;
                }
                Object args = json.isEmpty() ? null : fromJson(new JSONTokener(json).nextValue());
                handler.onMethodCall(new MethodCall(method, args), printer());
                return;
            }
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1])));
                return;
            case "pick":
                pick(w[1].equals("none") ? null : new File(rest(line, 1)));
                return;
            case "permission":
                permission(w[1].equals("grant"));
                return;
            case "link":
                launcher.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(w[1])));
                return;
            case "query":
                query(Uri.parse(w[1]));
                return;
            case "read":
                try (InputStream input = app.getContentResolver().openInputStream(Uri.parse(w[1]))) {
                    out.println("read " + new String(input.readAllBytes(), StandardCharsets.UTF_8));
                }
                return;
            case "touch":
                touch(w[1], Float.parseFloat(w[2]), Float.parseFloat(w[3]), w.length > 4 ? Integer.parseInt(w[4]) : 0);
                return;
            case "key":
                key(w[1].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, Integer.parseInt(w[2]),
                        w.length > 3 ? Integer.parseInt(w[3]) : 0);
                return;
            case "editor":
                editor(w[1]);
                return;
            case "type":
                connection().commitText(rest(line, 1), 1);
                return;
            case "ime":
                ime(w[1]);
                return;
            case "engine":
                engine(w, line);
                return;
            case "system":
                // The user leaves the game for another app and comes back.
                if (w[1].equals("pause")) paused(game.windowFocusChanged(false).pause().stop().get(), true);
                else paused(game.restart().resume().windowFocusChanged(true).get(), false);
                return;
            case "launch":
                // Some other app starts the game activity directly, with no admission.
                launchGame(new Intent(app, Game.class));
                return;
            case "page":
                page(Integer.parseInt(w[1]), w[2], rest(line, 3));
                return;
            default:
                out.println("unknown command " + w[0]);
        }
    }

    private MethodChannel.Result printer() {
        return new MethodChannel.Result() {
            @Override public void success(Object result) {
                out.println("success " + toJson(result));
            }

            @Override public void error(String code, String message, Object details) {
                out.println("error " + code + " " + message);
            }

            @Override public void notImplemented() {
                out.println("notImplemented");
            }
        };
    }

    /** The Dart side of both engines: it prints what Java sends and answers the overlay's capture. */
    private void toDart(DartExecutor from, String channel, String method, Object arguments,
            MethodChannel.Result result) {
        out.println("dart <- " + channel + " " + method + " " + toJson(arguments));
        if (result == null) return;
        if (!"capture".equals(method)) {
            result.notImplemented();
            return;
        }
        Map<?, ?> request = (Map<?, ?>) arguments;
        FlutterView view = views(game.get(), FlutterView.class).get(0);
        int width = (Integer) request.get("width"), height = (Integer) request.get("height");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(width / (float) Math.max(1, view.getWidth()), height / (float) Math.max(1, view.getHeight()));
        view.draw(canvas);
        // The overlay's own UI is drawn where the engine says it is: a translucent green panel.
        if (Engine.ui != null) {
            android.graphics.Paint panel = new android.graphics.Paint();
            panel.setColor(0x8000C000);
            canvas.drawRect(Engine.ui.left * view.getWidth(), Engine.ui.top * view.getHeight(),
                    Engine.ui.right * view.getWidth(), Engine.ui.bottom * view.getHeight(), panel);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Map<String, Object> reply = new HashMap<>();
        request.forEach((key, value) -> reply.put(String.valueOf(key), value));
        reply.put("includesGame", false);
        reply.put("png", png.toByteArray());
        result.success(reply);
    }

    private Activity front() {
        if (game != null && !game.get().isDestroyed() && !game.get().isFinishing()) return game.get();
        return launcher.get();
    }

    /** Runs what is due on the main looper, then starts what the app asked the system for. */
    public void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Launcher and game share one JVM here, so a kill of this pid is taken as the ":game"
            // process ending while the launcher lives on. On Android, killing a process's own pid
            // ends that process.
            boolean more = ShadowProcess.wasKilled(android.os.Process.myPid());
            if (more) gameProcessEnded();
            for (ShadowActivity.IntentForResult started; (started = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
                more = true;
                startActivity(started);
            }
            // Activities started without a result are taken off the queue and dropped, neither
            // printed nor launched, where Android would start them.
            while (shadowOf(app).getNextStartedActivity() != null) {
                more = true;
            }
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                more = true;
                startService(service);
            }
            notices();
            if (game != null) Engine.pages(views(game.get(), CefWebView.class));
            // A finishing game activity is paused, stopped and destroyed, and the launcher
            // resumed, all within this settle round.
            if (game != null && game.get().isFinishing() && !game.get().isDestroyed()) {
                more = true;
                game.pause().stop().destroy();
                paused(launcher.restart().resume().windowFocusChanged(true).get(), false);
            }
            if (!more) return;
        }
    }

    private void startActivity(ShadowActivity.IntentForResult started) {
        Intent intent = started.intent;
        out.println("system: activity " + describe(intent));
        ComponentName component = intent.getComponent();
        if (component != null && component.getClassName().equals(Game.class.getName())) {
            launchGame(intent);
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            pendingPermission = started;
        } else if (started.requestCode >= 0) {
            pendingResult = started;
        }
    }

    /** The launcher goes to the background under the game. */
    private void launchGame(Intent intent) {
        paused(launcher.windowFocusChanged(false).pause().stop().get(), true);
        game = Robolectric.buildActivity(Game.class, intent).setup().windowFocusChanged(true);
    }

    /**
     * Android's activity thread marks an activity's record paused and resumed as it pauses and
     * resumes it; Robolectric's controller does not, so the console does.
     */
    private static void paused(Activity activity, boolean paused) {
        try {
            Class<?> thread = Class.forName("android.app.ActivityThread");
            java.lang.reflect.Field records = thread.getDeclaredField("mActivities");
            records.setAccessible(true);
            for (Object record : ((Map<?, ?>) records.get(thread.getMethod("currentActivityThread").invoke(null))).values()) {
                java.lang.reflect.Field owner = record.getClass().getDeclaredField("activity");
                owner.setAccessible(true);
                if (owner.get(record) != activity) continue;
                java.lang.reflect.Field flag = record.getClass().getDeclaredField("paused");
                flag.setAccessible(true);
                flag.setBoolean(record, paused);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startService(Intent intent) {
        // A start of the game process service is only printed. The service was already created and
        // bound by startGameProcess.
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(GameProcessService.class.getName())) {
            out.println("system: bound " + describe(intent));
            return;
        }
        // Any other service is only printed, except DownloadService, and is never created, unlike
        // Android.
        out.println("system: service " + describe(intent));
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
            // Each start builds a new DownloadService with start id 1, where Android delivers
            // later starts to the running instance with rising ids.
            Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        }
    }

    private void notices() {
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        Map<Integer, String> now = new HashMap<>();
        for (android.service.notification.StatusBarNotification posted : nm.getActiveNotifications()) {
            Notification n = posted.getNotification();
            Bundle extras = n.extras;
            now.put(posted.getId(), extras.getCharSequence(Notification.EXTRA_TITLE) + " progress="
                    + (extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? "indeterminate"
                    : extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX)));
        }
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            if (!e.getValue().equals(notices.get(e.getKey()))) out.println("system: notification " + e.getKey() + " " + e.getValue());
        }
        for (Integer id : notices.keySet()) if (!now.containsKey(id)) out.println("system: notification " + id + " removed");
        notices.clear();
        notices.putAll(now);
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) text.append(" ").append(intent.getComponent().getShortClassName());
        if (intent.getData() != null) text.append(" ").append(intent.getData());
        if (intent.getType() != null) text.append(" type=").append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(" ").append(key).append("=")
                        .append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                                : value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
            }
        }
        return text.toString();
    }

    private void pick(File file) {
        ShadowActivity.IntentForResult request = pendingResult;
        pendingResult = null;
        if (request == null) {
            out.println("no picker open");
            return;
        }
        Intent data = null;
        if (file != null) {
            String id = GameFilesDocumentsProvider.Companion.documentIdFor(app, file);
            data = new Intent().setData(id != null ? android.provider.DocumentsContract.buildDocumentUri(
                    GameFilesDocumentsProvider.Companion.authority(app), id) : Uri.fromFile(file));
        }
        shadowOf(front()).callOnActivityResult(request.requestCode,
                file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** The user answers the permission prompt: its result reaches the activity that asked. */
    private void permission(boolean grant) {
        ShadowActivity.IntentForResult prompt = pendingPermission;
        pendingPermission = null;
        if (prompt == null) {
            out.println("no permission prompt open");
            return;
        }
        String[] names = prompt.intent.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        // One answer is given for every permission the prompt asked, where Android's dialog can
        // answer each separately.
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app).grantPermissions(names);
        Intent data = new Intent().putExtra(PERMISSION_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(front()).internalCallDispatchActivityResult("@android:requestPermissions:",
                prompt.requestCode, Activity.RESULT_OK, data);
    }

    private void query(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor == null) {
                out.println("query: no rows");
                return;
            }
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder("row");
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(" ").append(cursor.getColumnName(i)).append("=").append(cursor.getString(i));
                }
                out.println(row);
            }
        }
    }

    private void touch(String what, float x, float y, int pointer) {
        long now = SystemClock.uptimeMillis();
        int action;
        if (what.equals("down")) {
            fingers.put(pointer, new float[] {x, y});
            if (fingers.size() == 1) touchDown = now;
        } else if (fingers.containsKey(pointer)) {
            fingers.put(pointer, new float[] {x, y});
        }
        int index = new ArrayList<>(fingers.keySet()).indexOf(pointer);
        switch (what) {
            case "down":
                action = fingers.size() == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN
                        | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                break;
            case "up":
                action = fingers.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP
                        | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                break;
            case "cancel":
                action = MotionEvent.ACTION_CANCEL;
                break;
            default:
                action = MotionEvent.ACTION_MOVE;
        }
        int count = fingers.size();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        int i = 0;
        for (Map.Entry<Integer, float[]> finger : fingers.entrySet()) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = finger.getKey();
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = finger.getValue()[0];
            coords[i].y = finger.getValue()[1];
            i++;
        }
        MotionEvent event = MotionEvent.obtain(touchDown, now, action, count, properties, coords,
                0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        front().dispatchTouchEvent(event);
        event.recycle();
        if (what.equals("up")) fingers.remove(pointer);
        if (what.equals("cancel")) fingers.clear();
    }

    private void key(int action, int keyCode, int meta) {
        long now = SystemClock.uptimeMillis();
        // Each event has repeat count 0 and device id 1, so a key held down never repeats as it
        // can on Android.
        KeyEvent event = new KeyEvent(now, now, action, keyCode, 0, meta, 1, 0, 0,
                android.view.InputDevice.SOURCE_KEYBOARD);
        // As the window delivers a key: the focused views see it before the IME, then the activity.
        View decor = front().getWindow().getDecorView();
        if (!decor.dispatchKeyEventPreIme(event)) front().dispatchKeyEvent(event);
    }

    private InputConnection connection;
    private View connected;

    /** The input connection the keyboard holds on the focused view, made as the IME makes it. */
    private InputConnection connection() {
        View focused = front().getWindow().getDecorView().findFocus();
        if (focused == null) throw new IllegalStateException("no focused view");
        if (focused != connected || connection == null) {
            connected = focused;
            connection = focused.onCreateInputConnection(new EditorInfo());
        }
        if (connection == null) throw new IllegalStateException("the focused view takes no text");
        return connection;
    }

    private void editor(String kind) {
        FlutterView view = views(game.get(), FlutterView.class).get(0);
        view.setEditor(kind.equals("raw") ? Integer.valueOf(InputType.TYPE_NULL)
                : kind.equals("text") ? Integer.valueOf(InputType.TYPE_CLASS_TEXT) : null);
        connected = null;
        if (!kind.equals("none") && view.hasFocus()) connection();
    }

    private void ime(String what) {
        if (what.equals("done")) {
            connection().performEditorAction(EditorInfo.IME_ACTION_DONE);
        } else {
            Engine.imeHidden(front());
        }
    }

    /** The views of a type in the window's tree, in drawing order. */
    static <T> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private void engine(String[] w, String line) throws Exception {
        switch (w[1]) {
            case "mode":
                Engine.mode = Integer.parseInt(w[2]);
                Engine.policy = w.length > 3 ? Integer.parseInt(w[3]) : Engine.policy;
                return;
            case "spawn":
                Engine.spawnFocus = w[2].equals("1");
                return;
            case "ui":
            case "voice": {
                RectF region = w[2].equals("none") ? null : new RectF(Float.parseFloat(w[2]),
                        Float.parseFloat(w[3]), Float.parseFloat(w[4]), Float.parseFloat(w[5]));
                if (w[1].equals("ui")) Engine.ui = region;
                else Engine.voice = region;
                return;
            }
            case "screenshot": {
                int width = Integer.parseInt(w[2]), height = Integer.parseInt(w[3]);
                boolean layers = w.length > 5 && w[5].equals("layers");
                long id = Engine.nextScreenshotId();
                out.println("engine -> screenshot " + id);
                java.lang.reflect.Method save = Game.class.getDeclaredMethod("saveScreenshot", long.class,
                        long.class, byte[].class, int.class, int.class, String.class, boolean.class);
                save.setAccessible(true);
                save.invoke(game.get(), id, 1L, Engine.frame(Math.max(0, width), Math.max(0, height)),
                        width, height, w[4], layers);
                // The frame is encoded off the main thread; the engine hears back when it is done.
                for (int i = 0; i < 100 && !Engine.completed.contains(id); i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                return;
            }
            case "browser":
                Engine.browser(w, line);
                return;
            case "input":
                Engine.inputCommand(w, line, out);
                return;
            case "quit":
                game.get().finish();
                return;
            default:
                out.println("unknown engine command " + w[1]);
        }
    }

    private void page(int browserId, String what, String argument) {
        WebView view = game == null ? null : Engine.browserView(game.get(), browserId);
        if (view == null) {
            out.println("no page " + browserId);
            return;
        }
        Object bridge = shadowOf(view).getJavascriptInterface("__resaCefBridge");
        try {
            switch (what) {
                case "emit":
                    bridge.getClass().getMethod("emit", String.class).invoke(bridge, argument);
                    return;
                case "focus":
                case "hide":
                    bridge.getClass().getMethod(what.equals("focus") ? "setFocus" : "hide", boolean.class)
                            .invoke(bridge, argument.equals("1"));
                    return;
                case "finished":
                    if (!argument.isEmpty() && !argument.equals("200")) {
                        Engine.httpError(view, Integer.parseInt(argument));
                    }
                    shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
                    return;
                case "fetch": {
                    // The renderer asks for one of the page's resources.
                    Engine.Request request = new Engine.Request(argument);
                    android.webkit.WebResourceResponse response =
                            shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request);
                    if (response == null) out.println("page fetch: the view loads it itself");
                    else out.println("page fetch: " + response.getStatusCode() + " " + response.getMimeType() + " "
                            + new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
                    return;
                }
                case "gone":
                    shadowOf(view).getWebViewClient().onRenderProcessGone(view, Engine.goneDetail());
                    return;
                default:
                    out.println("unknown page command " + what);
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    static String toJson(Object value) {
        if (value == null) return "null";
        if (value instanceof byte[]) return "\"<" + ((byte[]) value).length + " bytes>\"";
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (text.length() > 1) text.append(",");
                text.append(JSONObject.quote(String.valueOf(e.getKey()))).append(":").append(toJson(e.getValue()));
            }
            return text.append("}").toString();
        }
        if (value instanceof Collection) {
            StringBuilder text = new StringBuilder("[");
            for (Object item : (Collection<?>) value) {
                if (text.length() > 1) text.append(",");
                text.append(toJson(item));
            }
            return text.append("]").toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(value);
    }

    static byte[] readFile(String path) throws IOException {
        return path == null ? null : Files.readAllBytes(new File(path).toPath());
    }
}
