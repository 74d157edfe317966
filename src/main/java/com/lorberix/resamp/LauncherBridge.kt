/*
 * Dispatches Flutter method-channel calls by name to handlers that answer through a
 * MethodChannel.Result, and wraps every handler in one try/catch that reports "bridge_failed".
 * Preference reads, writes and launch admission go as typed Bundles to GameProcessHost and are
 * answered from its asynchronous callbacks. Log, share, gallery, picker and folder calls work on
 * files under the external files directory and on Android intents. The document picker and the
 * gallery and microphone prompts park their Result in a pending field, so the owning activity must
 * set `activity` and route its results into handleActivityResult and handlePermissionsResult. A
 * newer request of the same kind answers the older parked Result with false or null before
 * replacing it.
 */
package com.lorberix.resamp

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.text.Charsets

/**
 * Method-channel handler for the Flutter launcher shell. Engine state, launch
 * admission and preferences go through GameProcessHost.
 */
class LauncherBridge(private val context: Context) : MethodChannel.MethodCallHandler {

    /** Activity used for permission prompts, the document picker and launches. */
    var activity: Activity? = null

    /** The file-picker call awaiting onActivityResult (there is always at most one). */
    private var pendingPick: MethodChannel.Result? = null
    /**
     * Microphone prompt awaiting handlePermissionsResult; answered with false if a newer request
     * replaces it.
     */
    private var pendingMicrophonePermission: MethodChannel.Result? = null
    /** Pending gallery copy, its result channel and the source path (permission prompt in flight). */
    private var pendingGallerySave: Pair<MethodChannel.Result, String>? = null

    /**
     * Obtained once per bridge; every engine-process request below replies through its callbacks,
     * possibly after onMethodCall has already returned.
     */
    private val gameHost: GameProcessHost = GameProcessHost.get(context)

    /** The game's activity class, resolved by reflection. Null when the build ships
     *  without it (the game launch is then reported as unavailable). */
    private fun gameClass(): Class<*>? = try {
        // Looked up on every call rather than cached, so each launch attempt repeats the
        // reflection lookup.
        Class.forName(GAME_ACTIVITY)
    } catch (_: ClassNotFoundException) {
        null
    }

    /**
     * Any Throwable thrown synchronously by a handler becomes a "bridge_failed" error; exceptions
     * raised later inside asynchronous gameHost callbacks run outside this try and are not caught
     * here.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            // engineStatus passes the host's status map through unchanged; isGameAvailable answers
            // true only when its "canStart" entry is exactly Boolean true; stopGame always answers
            // false without contacting the engine.
            when (call.method) {
                "engineStatus" -> gameHost.status(result::success)
                "isGameAvailable" -> gameHost.status { result.success(it["canStart"] == true) }
                "stopGame" -> result.success(false)
                "startGame" -> startGame(call, result)
                "prefsGetAll" -> processValues(GameProcessService.PREFS_GET, result)
                "prefsSet" -> prefsSet(call, result)
                "prefsRemove" -> processPreference(GameProcessService.PREFS_REMOVE, call, result)
                "installationClaim" -> processValues(GameProcessService.CLAIM, result)
                // -- handoffs, logs, diagnostics --
                "crashOccurred" -> result.success(crashFlag().exists())
                "clearCrashFlag" -> result.success(crashFlag().delete() || !crashFlag().exists())
                "logFiles" -> result.success(
                    logFiles().map { it.absolutePath })
                "readLog" -> result.success(readLog(call))
                "clearLogs" -> result.success(clearLogs())
                "shareFiles" -> shareFiles(call, result)
                "shareText" -> shareText(call, result)
                // Public-picture copy into Pictures/ReSA Multiplayer.
                "saveToGallery" -> saveToGallery(call, result)
                // -- mods, imports, notifications, launcher & ALLoader folders --
                "alLoaderDir" -> result.success(ALAssets.rootDir(context)?.absolutePath)
                "externalFilesDir" -> result.success(context.getExternalFilesDir(null)?.absolutePath)
                "externalMediaDir" -> {
                    // Takes the first external media directory; null when the array is empty or
                    // its first entry is null.
                    result.success(context.externalMediaDirs.firstOrNull()?.absolutePath)
                }
                "prepareAlLoader" -> result.success(ALAssets.prepare(context))
                "appVersion" -> result.success(appVersion())
                "pickFile" -> pickFile(result)
                "copyUriTo" -> copyUriTo(call, result)
                "ensureNotificationPermission" -> result.success(ensureNotificationPermission())
                "requestMicrophonePermission" -> requestMicrophonePermission(result)
                "downloadNoticeStart" -> {
                    // A missing title falls back to "Downloading", and the call answers true once
                    // DownloadNotice.start returns.
                    DownloadNotice.start(context, call.argument<String>("title") ?: "Downloading")
                    result.success(true)
                }
                "downloadNoticeUpdate" -> {
                    // A missing progress becomes -1; a Double such as 42.7 is truncated to 42 by
                    // toInt().
                    val pct = call.argument<Number>("progress")?.toInt() ?: -1
                    DownloadNotice.update(context, call.argument<String>("title") ?: "Downloading", pct)
                    result.success(true)
                }
                "downloadNoticeStop" -> {
                    DownloadNotice.stop(context)
                    result.success(true)
                }
                "openFolder" -> openFolder(call, result)
                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            // Logged with the method name so failures of different channel calls can be told
            // apart.
            Log.e(TAG, "${call.method} failed", t)
            // No details object is sent, and t.message may itself be null.
            result.error("bridge_failed", t.message, null)
        }
    }

    /** Request an engine-process preference snapshot. */
    private fun processValues(messageType: Int, result: MethodChannel.Result) {
        // Serves both PREFS_GET and CLAIM: the reply's "values" bundle is converted by
        // GameProcessPreferences.toMap, and an error string or a reply lacking that bundle yields
        // a "game_process" error.
        gameHost.request(messageType) { data, error ->
            val values = data?.getBundle("values")
            if (error != null || values == null) {
                result.error("game_process", error ?: "Missing process values", null)
            } else {
                result.success(GameProcessPreferences.toMap(values))
            }
        }
    }

    /** Mutate one engine-process preference key without crossing a process handle. */
    private fun processPreference(
            messageType: Int,
            call: MethodCall,
            result: MethodChannel.Result
    ) {
        // A missing key answers false rather than an error, as prefsSet does.
        val key = call.argument<String>("key") ?: run {
            result.success(false)
            return
        }
        val data = Bundle().apply {
            putString("key", key)
        }
        // True only when a reply exists and its "ok" flag is true; a null reply counts as false,
        // not as an error.
        gameHost.request(messageType, data) { reply, error ->
            if (error != null) {
                result.error("game_process", error, null)
                return@request
            }
            result.success(reply?.getBoolean("ok") == true)
        }
    }

    /**
     * Write one typed shared preference. Accepts the Flutter bridge's generic
     * key/value/type argument shape, where value may be an Int or Double.
     */
    private fun prefsSet(call: MethodCall, result: MethodChannel.Result) {
        // Every malformed argument (missing key or value, unknown type, or a value whose runtime
        // type does not fit the declared type) answers false without contacting the engine
        // process.
        val key = call.argument<String>("key") ?: run {
            result.success(false); return
        }
        val value = call.argument<Any>("value") ?: run {
            result.success(false); return
        }
        val data = Bundle().apply { putString("key", key) }
        // The type string picks the Bundle setter: "int" with 3.9 stores 3, "float" with Int 2
        // stores 2.0f, while "bool" with a Number and "string" with a non-String are rejected.
        when (call.argument<String>("type")) {
            "string" -> data.putString("value", value as? String ?: run {
                result.success(false); return
            })
            "int" -> data.putInt("value", (value as? Number)?.toInt() ?: run {
                result.success(false); return
            })
            "bool" -> data.putBoolean("value", value as? Boolean ?: run {
                result.success(false); return
            })
            "float" -> data.putFloat("value", (value as? Number)?.toFloat() ?: run {
                result.success(false); return
            })
            else -> {
                result.success(false)
                return
            }
        }
        // Reached only once data holds both "key" and a typed "value"; the reply is read the same
        // way as in processPreference.
        gameHost.request(GameProcessService.PREFS_SET, data) { reply, error ->
            if (error != null) {
                result.error("game_process", error, null)
                return@request
            }
            result.success(reply?.getBoolean("ok") == true)
        }
    }

    /** Resolve a caller-supplied root only when it is Android's exact private engine root. */
    private fun validatedHandoffRoot(call: MethodCall): File? {
        // Both sides are canonicalised, so ".." segments and symlinks are resolved before
        // comparing; the supplied path must resolve to exactly the external files directory, and a
        // subdirectory such as files/mods is rejected.
        val raw = (call.argument<String>("installRoot") ?: return null).trim()
        // A blank argument is treated like a missing one, and startGame then reports invalid_root.
        if (raw.isEmpty()) return null
        // Without external storage there is nothing to compare against, so the root is rejected.
        val external = context.getExternalFilesDir(null) ?: return null
        return try {
            val host = external.canonicalFile
            val supplied = File(raw).canonicalFile
            host.takeIf { supplied == it }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Both the game class and a matching install root are required before any payload is built;
     * either failing answers an error and nothing is launched.
     */
    private fun startGame(call: MethodCall, result: MethodChannel.Result) {
        val gameClass = gameClass() ?: run {
            result.error("game_missing", "This build has no ReSA game activity.", null)
            return
        }
        validatedHandoffRoot(call) ?: run {
            result.error(
                "invalid_root",
                "The supplied game-files root does not match Android's engine directory.",
                null,
            )
            return
        }
        // server_ip and server_port are put into the payload only when supplied, and a missing
        // host alone decides offline_mode.
        val server = call.argument<String>("host")
        val port = call.argument<Number>("port")?.toInt()
        val payload = Bundle().apply {
            call.argument<String>("nickname")?.let { putString("nick_name", it) }
            server?.let { putString("server_ip", it) }
            port?.let { putInt("server_port", it) }
            // The password key is always present, holding an empty string when the argument is
            // absent.
            putString("server_password", call.argument<String>("password") ?: "")
            // Offline mode when no server host was given.
            putBoolean("offline_mode", server == null)
            call.argument<String>("serverName")?.let { putString("last_server_name", it) }
        }
        // Missing session values give an empty token and expiry 0 rather than aborting the launch.
        val sessionToken = call.argument<String>("sessionToken") ?: ""
        val sessionExpiresAt = call.argument<Number>("sessionExpiresAt")?.toLong() ?: 0L

        // An attached MainActivity launches the engine itself.
        val startedActivity = activity
        // With MainActivity attached, the launch is delegated and its Boolean callback answers the
        // call; the intent and prepareStart path below are then skipped.
        if (startedActivity is MainActivity) {
            startedActivity.launchEngine(sessionToken, sessionExpiresAt, payload) { launched ->
                result.success(launched)
            }
            return
        }

        // Otherwise: admit the start with the game process first, then start.
        val intent = Intent(context, gameClass).apply {
            putExtra("extra_check", LAUNCH_CHECK)
            putExtra("alyn_session", sessionToken)
            putExtra("alyn_session_exp", sessionExpiresAt)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Admission must succeed before startActivity; a false answer becomes "engine_busy" and no
        // activity is started.
        gameHost.prepareStart(payload) { ok ->
            if (!ok) {
                result.error("engine_busy", "The ReSA game process is not ready.", null)
                return@prepareStart
            }
            intent.putExtra("resa_game_process", gameHost.processNonce())
            try {
                // Started from `context` rather than `activity`; FLAG_ACTIVITY_NEW_TASK lets this
                // work when context is not an activity.
                context.startActivity(intent)
                result.success(true)
            } catch (t: Throwable) {
                // abortStart pairs with the successful prepareStart when the activity cannot be
                // started, before the error is answered.
                gameHost.abortStart()
                result.error("game_missing", t.message, null)
            }
        }
    }

    /** Marker file signalling that the game crashed. */
    private fun crashFlag(): File = File(context.getExternalFilesDir(null), ".crash_occurred")

    /** Directory holding the captured logs. */
    private fun logDir(): File = File(context.getExternalFilesDir(null), "logcat")

    private fun logFiles(): List<File> {
        // Returns an empty list when logcat is missing or is not a directory.
        val dir = logDir()
        if (!dir.isDirectory) return emptyList<File>()

        // Fixed report order: engine log, reduced debug trace, Flutter shell log,
        // then timestamped crash reports from newest to oldest.
        val engine = File(dir, "client.log").takeIf { it.isFile }
        // Can write resa_debug_recent.log as a side effect, so merely listing logs may create or
        // overwrite that file.
        val debug = shareableDebugLog(dir)
        val flutter = File(dir, "flutter.log").takeIf { it.isFile }
        // listFiles returns null on an I/O error; that case contributes no crash reports instead
        // of failing the whole list.
        val crashes = dir.listFiles { _, n -> n.startsWith("crash_") && n.endsWith(".log") }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()
        // listOfNotNull drops absent fixed files, so the list holds 0 to 3 fixed entries followed
        // by every crash report.
        return listOfNotNull(engine, debug, flutter) + crashes
    }

    /**
     * Returns resa_debug.log untouched when at most 8 MB. Larger logs are copied
     * as their last 8 MB, starting at a line boundary, into resa_debug_recent.log.
     * Null when the log is missing or the copy fails.
     */
    private fun shareableDebugLog(dir: File): File? {
        // An absent or non-regular resa_debug.log yields null.
        val source = File(dir, "resa_debug.log").takeIf { it.isFile } ?: return null
        // A file of exactly 8,388,608 bytes still counts as small and is returned as is.
        if (source.length() <= READ_LOG_LIMIT) return source

        // Each call on a large log overwrites any earlier copy.
        val recent = File(dir, "resa_debug_recent.log")
        return try {
            RandomAccessFile(source, "r").use { reader ->
                reader.seek(source.length() - READ_LOG_LIMIT)
                // For a 10 MB log (10,485,760 bytes) the read starts at byte 2,097,152 and fills
                // the 8 MB buffer to the end of the file.
                val bytes = ByteArray(READ_LOG_LIMIT.toInt())
                reader.readFully(bytes)

                // Start the copy at the first full line.
                val firstNewline = bytes.indexOf('\n'.code.toByte())
                // With no newline in the window the whole 8 MB is kept; otherwise bytes up to and
                // including the first '\n' are dropped, so a newline at index 40 writes from byte
                // 41 onward.
                val offset = if (firstNewline < 0) 0 else firstNewline + 1
                FileOutputStream(recent).use { it.write(bytes, offset, bytes.size - offset) }
            }
            recent
        } catch (_: Exception) {
            // client.log, crashes, and flutter.log remain shareable if this
            // optional field-log preparation cannot finish.
            null
        }
    }

    /**
     * Contents of one of logFiles()'s paths as UTF-8 text, tail-capped. The path
     * is validated against logDir() by canonical prefix, so a crafted path from
     * Flutter cannot read other app storage.
     */
    private fun readLog(call: MethodCall): String? {
        // Returns null for a missing or rejected path, so Flutter can tell a refused read from an
        // empty log, which yields "".
        val path = call.argument<String>("path") ?: return null
        // Default cap is 262144 bytes (256 KB); a negative maxBytes is raised to 0, which turns
        // any non-empty file into just the truncation banner.
        val cap = (call.argument<Number>("maxBytes")?.toLong() ?: 262144L).coerceAtLeast(0L)
        val file = File(path).canonicalFile
        val dir = logDir().canonicalFile
        // The separator suffix stops a sibling such as logcat2 from matching the logcat prefix,
        // and the isFile test excludes the directory itself; the comparison ignores case.
        if (!file.isFile || !file.path.startsWith(dir.path + File.separator, ignoreCase = true)) {
            return null
        }
        // Within the cap the whole file is decoded with readText, which defaults to UTF-8.
        if (file.length() <= cap) return file.readText()
        // skip() moves past length minus cap bytes: a 300 KB file with the default cap skips 44 KB
        // and decodes the last 256 KB.
        val tail = file.inputStream().use { stream ->
            stream.skip(file.length() - cap)
            val bytes = stream.readBytes()
            String(bytes, Charsets.UTF_8)
        }
        // The banner shows the cap in whole KB, so 262144 appears as 256 KB and any cap under 1024
        // appears as 0 KB.
        return "[…truncated to the last ${cap / 1024} KB…]\n\n$tail"
    }

    /** Deletes the crash flag, crash logs and debug-log copies and empties
     *  resa_debug.log. Returns whether everything was cleared. */
    private fun clearLogs(): Boolean {
        // Starts from whether the crash flag is gone; a flag that was already absent counts as
        // cleared.
        var cleared = crashFlag().let { it.delete() || !it.exists() }
        val dir = logDir()
        // With no logcat directory, only the crash-flag outcome is reported.
        if (!dir.isDirectory) {
            return cleared
        }

        // listFiles returning null makes the whole call report false at once, before
        // resa_debug.log is truncated or its copies are deleted.
        dir.listFiles { _, n -> n.startsWith("crash_") && n.endsWith(".log") }?.forEach {
            // A file that disappeared between listing and delete still counts as cleared.
            if (!it.delete() && it.exists()) cleared = false
        } ?: return false

        // The active debug log is truncated in place; its copies are deleted.
        val debug = File(dir, "resa_debug.log")
        if (debug.isFile) {
            try {
                // The log is emptied in place rather than removed; failing to open or resize it
                // only marks the result false.
                RandomAccessFile(debug, "rw").use { it.setLength(0L) }
            } catch (_: Exception) {
                cleared = false
            }
        }
        // Both names are tried even when absent, and a missing file counts as cleared.
        listOf("resa_debug.old.log", "resa_debug_recent.log").forEach { name ->
            val archive = File(dir, name)
            if (!archive.delete() && archive.exists()) cleared = false
        }
        return cleared
    }

    /** Open the Android share sheet over FileProvider URIs for the given files. */
    private fun shareFiles(call: MethodCall, result: MethodChannel.Result) {
        // Missing or non-file paths are skipped silently; an error is returned only when none
        // remain.
        val uris = ArrayList<Uri>()
        for (path in call.argument<List<String>>("paths") ?: emptyList<String>()) {
            val file = File(path)
            if (!file.isFile) {
                continue
            }
            try {
                uris.add(FileProvider.getUriForFile(
                    context, "${context.packageName}.fileprovider", file))
            } catch (_: IllegalArgumentException) {
                // Path outside the provider's shared roots: skipped, never thrown.
            }
        }
        if (uris.isEmpty()) {
            result.error("no_files", "Nothing to share.", null)
            return
        }
        val title = call.argument<String>("title") ?: "Logs"
        // One file uses ACTION_SEND with a single EXTRA_STREAM; two or more use
        // ACTION_SEND_MULTIPLE with a list of URIs.
        val send = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).apply {
            // Every stream is labelled text/plain, whatever the files actually contain.
            type = "text/plain"
            if (uris.size == 1) {
                putExtra(Intent.EXTRA_STREAM, uris[0])
            } else {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
            putExtra(Intent.EXTRA_SUBJECT, title)
            // The read grant lets the receiving app open the FileProvider content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, title)
        val launchFrom = activity
        // Launching from the activity keeps the chooser in its task; the context fallback needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (launchFrom != null) {
            launchFrom.startActivity(chooser)
        } else {
            context.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // True means the chooser was started, not that anything was shared.
        result.success(true)
    }

    /** Opens a plain-text share sheet; false when there is no text. */
    private fun shareText(call: MethodCall, result: MethodChannel.Result) {
        // Null and empty text both answer false before any intent is built.
        val text = call.argument<String>("text") ?: run {
            result.success(false)
            return
        }
        if (text.isEmpty()) {
            result.success(false)
            return
        }
        val title = call.argument<String>("title") ?: ""
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            if (title.isNotEmpty()) {
                putExtra(Intent.EXTRA_SUBJECT, title)
            }
        }
        // An empty title is passed as null, so the chooser uses its default heading.
        val chooser = Intent.createChooser(send, title.ifEmpty { null })
        val launchFrom = activity
        if (launchFrom != null) {
            launchFrom.startActivity(chooser)
        } else {
            context.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        result.success(true)
    }

    /** Copy an app-private captured image into the public Pictures gallery. */
    private fun saveToGallery(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")
        // Only an existing regular file is accepted; a missing path answers false.
        if (path == null || !File(path).isFile) {
            result.success(false)
            return
        }
        // Below Android 10 the shared collection needs WRITE_EXTERNAL_STORAGE;
        // ask once, then copy when granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A prompt needs an activity; without one the save answers false instead of waiting.
            val host = activity ?: run {
                result.success(false)
                return
            }
            // A save already waiting on the prompt is answered false and replaced, so only the
            // newest request is copied after a grant.
            pendingGallerySave?.first?.success(false)
            pendingGallerySave = result to path
            ActivityCompat.requestPermissions(
                    host, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_GALLERY)
            return
        }
        // On Android 10+ or with the permission already held, the copy runs immediately on the
        // calling thread.
        result.success(copyToGallery(File(path)))
    }

    /** One public-collection copy: MediaStore IS_PENDING protocol on Android 10+,
     *  direct file write plus index scan below. */
    private fun copyToGallery(file: File): Boolean {
        return try {
            // The extension is matched case-insensitively; anything other than png or webp,
            // including no extension, is labelled image/jpeg.
            val mime = when (file.extension.lowercase(Locale.ROOT)) {
                "png" -> "image/png"
                "webp" -> "image/webp"
                else -> "image/jpeg"
            }
            // Android 10+ path: insert a pending row, stream the bytes into it, then clear
            // IS_PENDING.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                    put(MediaStore.Images.Media.MIME_TYPE, mime)
                    put(
                            MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/" + GALLERY_ALBUM)
                    // IS_PENDING 1 keeps the row hidden from other apps until the copy completes.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                // A null insert becomes an exception, so the outer catch logs it and returns
                // false.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        ?: throw IllegalStateException("MediaStore insert refused")
                try {
                    resolver.openOutputStream(uri)?.use { out ->
                        file.inputStream().use { it.copyTo(out) }
                    } ?: throw IllegalStateException("no output stream")
                    // values is reused for the update, so it is cleared first so that only
                    // IS_PENDING 0 is sent.
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                    true
                } catch (t: Throwable) {
                    resolver.delete(uri, null, null) // never keep a half-pending row
                    // Rethrown after the cleanup so the outer catch logs it and returns false.
                    throw t
                }
            } else {
                @Suppress("DEPRECATION")
                val dir = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        GALLERY_ALBUM)
                // The album directory is created on first use; failing to create it aborts the
                // copy.
                if (!dir.isDirectory && !dir.mkdirs()) throw IllegalStateException("cannot create ${dir.path}")
                val out = File(dir, file.name)
                // A file with the same name already in the album is overwritten.
                file.copyTo(out, overwrite = true)
                // scanFile runs asynchronously with no callback, so true is returned before
                // indexing completes.
                MediaScannerConnection.scanFile(context, arrayOf(out.path), arrayOf(mime), null)
                true
            }
        } catch (t: Throwable) {
            Log.e(TAG, "gallery save failed", t)
            false
        }
    }

    private fun requestMicrophonePermission(result: MethodChannel.Result) {
        // An already granted permission answers true at once; otherwise the result is parked until
        // handlePermissionsResult.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            result.success(true)
            return
        }
        // With no activity to show the prompt, the call answers false.
        val host = activity ?: run {
            result.success(false)
            return
        }
        // An earlier unanswered prompt is answered false before this one replaces it.
        pendingMicrophonePermission?.success(false)
        pendingMicrophonePermission = result
        ActivityCompat.requestPermissions(host, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MICROPHONE)
    }

    /** Activity callback for the two Flutter permission prompts this bridge opens. */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        // Only the first grant entry is read; an empty array, which Android delivers when the
        // request is interrupted, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        // REQUEST_NOTIFICATIONS falls through to else, so notification prompt results are reported
        // as not handled here.
        when (requestCode) {
            REQUEST_GALLERY -> {
                // A gallery result with nothing pending is still claimed (true) and ignored.
                val (result, path) = pendingGallerySave ?: return true
                pendingGallerySave = null
                // The copy runs only when granted; a denial answers false without touching the
                // file.
                result.success(granted && copyToGallery(File(path)))
                return true
            }
            REQUEST_MICROPHONE -> {
                // A microphone result with nothing pending is claimed and ignored through the safe
                // call.
                pendingMicrophonePermission?.success(granted)
                pendingMicrophonePermission = null
                return true
            }
            else -> return false
        }
    }

    /** POST_NOTIFICATIONS is a runtime permission only on Android 13+. */
    private fun ensureNotificationPermission(): Boolean {
        // Below Android 13 no runtime prompt exists, so true is returned without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return true
        // The prompt is fired without waiting: this call answers false even if the user grants it
        // afterwards, and a later grant is seen only by a later call.
        activity?.let {
            ActivityCompat.requestPermissions(
                it, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
        return false
    }

    /**
     * Resolves an application-owned folder to a GameFilesDocumentsProvider row and
     * opens it by document URI, falling back to the provider's "mods" root.
     */
    private fun openFolder(call: MethodCall, result: MethodChannel.Result) {
        // The directory is created if absent before lookup; mkdirs' return value is ignored, so an
        // existing directory passes.
        val dir = File(call.argument<String>("path") ?: "").also { it.mkdirs() }
        // Folders the provider cannot map yield no document id and answer false without starting
        // any intent.
        val documentId = GameFilesDocumentsProvider.documentIdFor(context, dir) ?: run {
            result.success(false)
            return
        }
        val authority = GameFilesDocumentsProvider.authority(context)
        // Targets are tried in order: the folder's own document URI, then the provider's "mods"
        // root.
        val targets = listOf(
            DocumentsContract.buildDocumentUri(authority, documentId) to "vnd.android.document/directory",
            DocumentsContract.buildRootUri(authority, "mods") to "vnd.android.document/root",
        )

        for ((uri, type) in targets) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, type)
                // The prefix and write grants extend the viewer's access to URIs below the opened
                // one.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                        or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // ActivityNotFoundException moves on to the next target silently, while
            // SecurityException is logged first; NEW_TASK covers the case where context is not an
            // activity.
            try {
                (activity ?: context).startActivity(intent)
                result.success(true)
                return
            } catch (_: ActivityNotFoundException) {
            } catch (e: SecurityException) {
                // Keep trying the row URI and root URI before giving up.
                Log.w(TAG, "openFolder: $uri refused", e)
            }
        }
        // Reached only when both targets had no handler or were refused.
        result.success(false)
    }

    private fun appVersion(): Map<String, Any> {
        // Reads the app's own package; on API 28+ longVersionCode is used, and older releases
        // widen the int versionCode.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        return mapOf("name" to (info.versionName ?: ""), "code" to code, "package" to context.packageName)
    }

    /** Opens the system document picker and returns a content:// URI plus display
     *  metadata. */
    private fun pickFile(result: MethodChannel.Result) {
        // Without an activity the picker cannot open, and the call answers null.
        val host = activity ?: run {
            result.success(null)
            return
        }
        // A previous pick still waiting is answered null so it is not left hanging.
        pendingPick?.success(null)
        pendingPick = result
        try {
            host.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }, REQUEST_PICK_FILE)
        } catch (t: Throwable) {
            Log.w(TAG, "no document picker", t)
            // Clearing pendingPick before answering keeps a late handleActivityResult from
            // answering this Result a second time.
            pendingPick = null
            result.success(null)
        }
    }

    /** Called by MainActivity with activity results; true when the request was ours. */
    fun handleActivityResult(requestCode: Int, data: Intent?): Boolean {
        // Other request codes are left for the caller to handle.
        if (requestCode != REQUEST_PICK_FILE) {
            return false
        }
        // Our request code with no pending pick is still claimed, so it is consumed rather than
        // passed on.
        val result = pendingPick ?: return true
        pendingPick = null
        val uri = data?.data
        // A cancelled pick arrives without data and answers null; otherwise the map carries uri,
        // name and size, with -1 for an unknown size.
        if (uri == null) {
            result.success(null)
            return true
        }
        // Keep the opaque Android URI; copying is a separate explicit step (copyUriTo).
        result.success(mapOf("uri" to uri.toString(), "name" to displayName(uri), "size" to sizeOf(uri)))
        return true
    }

    /**
     * Uses the provider's DISPLAY_NAME; a failed query or missing column falls back to the text
     * after the last '/' in the URI's last path segment, or "file" when there is none.
     */
    private fun displayName(uri: Uri): String {
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && cursor.moveToFirst()) return cursor.getString(column)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "display name failed", t)
        }
        return uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    }

    /**
     * -1 marks an unknown size: no cursor, no SIZE column, a null size value, or a failed query.
     */
    private fun sizeOf(uri: Uri): Long {
        return try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (column >= 0 && cursor.moveToFirst() && !cursor.isNull(column)) cursor.getLong(column) else -1L
            } ?: -1L
        } catch (t: Throwable) {
            Log.w(TAG, "size lookup failed", t)
            -1L
        }
    }

    private fun copyUriTo(call: MethodCall, result: MethodChannel.Result) {
        val sourceArg = call.argument<String>("uri")
        val targetArg = call.argument<String>("target")
        // Both uri and target are required; either missing answers false.
        if (sourceArg == null || targetArg == null) {
            result.success(false)
            return
        }
        val target = File(targetArg)
        // The temporary file sits beside the target as target plus ".part", so the final rename
        // stays within one directory.
        val tmp = File("$targetArg.part")
        // Copy into a .part file first, then replace the target with it.
        val input = try {
            // Parent directories are created before the source is opened; a failure here or while
            // opening the URI deletes any leftover .part and answers false.
            target.parentFile?.mkdirs()
            context.contentResolver.openInputStream(Uri.parse(sourceArg))
        } catch (t: Throwable) {
            Log.w(TAG, "copy failed", t)
            tmp.delete()
            result.success(false)
            return
        }
        // openInputStream can return null; that answers false before any .part file is written.
        if (input == null) {
            result.success(false)
            return
        }
        try {
            // Copies in 64 KB chunks, overwriting any existing .part file.
            input.use { src -> tmp.outputStream().use { dst -> src.copyTo(dst, 65536) } }
            // An existing target is deleted before the rename; if deletion fails, the new data is
            // discarded and false is returned.
            if (target.exists() && !target.delete()) {
                tmp.delete()
                result.success(false)
                return
            }
            // The answer is whatever renameTo reports.
            result.success(tmp.renameTo(target))
        } catch (t: Throwable) {
            Log.w(TAG, "copy failed", t)
            tmp.delete()
            result.success(false)
        }
    }

    companion object {
        const val CHANNEL = "ro.alynsampmobile.launcher/bridge"
        private const val TAG = "ReSALauncherBridge"
        /**
         * Put as the "extra_check" extra on the launch intent that startGame builds itself.
         */
        const val LAUNCH_CHECK = "alynsampmobile1337"
        // Builds without the game module lack this class, so it stays optional.
        private const val GAME_ACTIVITY = "com.lorberix.resa.Game"
        /**
         * Request codes tag the picker result (16833) and the notification, microphone and gallery
         * prompts (8801 to 8803); they must stay distinct for the two handlers to tell them apart.
         */
        private const val REQUEST_PICK_FILE = 16833
        private const val REQUEST_NOTIFICATIONS = 8801
        private const val REQUEST_MICROPHONE = 8802
        private const val REQUEST_GALLERY = 8803
        /**
         * Album folder under Pictures, used both as the MediaStore RELATIVE_PATH suffix and as the
         * legacy directory name.
         */
        private const val GALLERY_ALBUM = "ReSA Multiplayer"
        /** Largest tail of resa_debug.log that is shared. */
        private const val READ_LOG_LIMIT = 8L * 1024 * 1024
    }
}
