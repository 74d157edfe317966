package com.lorberix.resamp

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Prepares the writable mods folder and unpacks the bundled lib assets.
 *
 * The lib is installed into the app's external files dir. A version stamp plus
 * a manifest of (path, size) pairs gates re-extraction, so the lib is rewritten
 * only when the stamp differs or a listed file is missing or size-mismatched.
 */
object ALAssets {

    private const val TAG = "ReSAALLoader"
    private const val ROOT = "mods/AL Loader" // hardcoded folder structure
    private const val ASSET_LIB = "al_loader/lib"       // assets/al_loader/lib/
    private const val ASSET_META = "al_loader_meta"      // assets/al_loader_meta/{lib_version,lib_manifest}
    private const val STAMP = ".al_lib_version"
    // Entries retired from the lib; deleted before each re-extraction.
    private val RETIRED = listOf("MoonMonet", "monethook.lua")

    /** Root "mods/AL Loader" in the app's external files dir, or null if unavailable. */
    fun rootDir(context: Context): File? {
        // getExternalFilesDir returns null when shared storage isn't available, so callers must
        // handle a null root.
        val base = context.getExternalFilesDir(null) ?: return null
        return File(base, ROOT)
    }

    /**
     * Creates scripts/ and lib/ under the root and ensures lib/ is fresh for the
     * running build. Returns true only when the folders exist and the lib is
     * current or was extracted successfully.
     */
    fun prepare(context: Context): Boolean {
        val root = rootDir(context) ?: return false
        val libDir = File(root, "lib")

        // scripts/ and lib/.
        for (dir in listOf(File(root, "scripts"), libDir)) {
            // The exists check comes first because mkdirs returns false for a directory that is
            // already there.
            if (!dir.exists() && !dir.mkdirs()) return false
        }

        // Without a readable version asset the lib is never treated as current. It is re-extracted
        // on every call and no stamp is written.
        val version = readAsset(context.assets, "$ASSET_META/lib_version")?.trim()
        val manifest = readAsset(context.assets, "$ASSET_META/lib_manifest")
        // Nothing to do when the installed lib already matches this build.
        if (version != null && isCurrent(libDir, version, manifest)) return true

        return try {
            // Retired entries are removed first so they don't linger beside the freshly copied
            // files.
            for (obsolete in RETIRED) File(libDir, obsolete).deleteRecursively()
            extractDir(context.assets, ASSET_LIB, libDir)
            // The stamp is written only after every file has been copied, so a failed extraction
            // never records the new version.
            if (version != null) File(libDir, STAMP).writeText(version)
            true
        } catch (t: Throwable) {
            Log.e(TAG, "lib extraction failed", t)
            false
        }
    }

    /**
     * True when lib/ already holds the current lib: the version stamp matches
     * and every asset listed in the manifest exists on disk with the recorded
     * size. False on any mismatch. The manifest lines are
     * `<path relative to lib/>\t<size in bytes>`.
     */
    private fun isCurrent(libDir: File, version: String, manifest: String?): Boolean {
        return try {
            val stamp = File(libDir, STAMP).takeIf { it.isFile }?.readText()?.trim()
            if (stamp != version) return false
            // A missing or empty manifest makes this true on the stamp alone.
            manifest.orEmpty().lineSequence()
                .filter { it.isNotBlank() }
                .all { line ->
                    val tab = line.lastIndexOf('\t')
                    // A line with no tab or an empty path fails the check. For example,
                    // "a/b.lua\t120" checks a/b.lua for 120 bytes. A size that isn't a number
                    // throws and ends in the catch.
                    if (tab <= 0) return@all false
                    val file = File(libDir, line.substring(0, tab))
                    file.isFile && file.length() == line.substring(tab + 1).trim().toLong()
                }
        } catch (t: Throwable) {
            false // any doubt about the installed files means re-extract
        }
    }

    /** Null when the asset can't be read. */
    private fun readAsset(assets: AssetManager, path: String): String? = try {
        assets.open(path).bufferedReader().use { it.readText() }
    } catch (_: Throwable) {
        null
    }

    /** Copies an asset subtree to [dest], mirroring assets/<path> to <dest>/<path>. */
    private fun extractDir(assets: AssetManager, path: String, dest: File) {
        val names = assets.list(path)
        if (names.isNullOrEmpty()) {
            // No children: treat the path as a file and copy it.
            assets.open(path).use { input ->
                dest.parentFile?.mkdirs()
                // Copies in 16 KiB chunks and overwrites any file already at dest.
                dest.outputStream().use { output -> input.copyTo(output, 16 * 1024) }
            }
        } else {
            if (!dest.exists() && !dest.mkdirs()) throw IOException("mkdir failed: ${dest.absolutePath}")
            for (name in names) extractDir(assets, "$path/$name", File(dest, name))
        }
    }
}
