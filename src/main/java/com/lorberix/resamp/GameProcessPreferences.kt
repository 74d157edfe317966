/*
 * Stores game settings in two SharedPreferences files, a client store and an engine store, and
 * keeps them in step. migrate() runs once, guarded by a flag in a third store. It fills the client
 * store from a legacy JSON file and then from the engine store, never overwriting keys already
 * present. updateSetting() writes one key to both stores, and prepareLaunch() writes launch values
 * to the client store and then copies the whole client store over the engine store. put() is the
 * shared type switch deciding what can be stored, while toBundle and toMap convert between maps
 * and Bundles.
 */
package com.lorberix.resamp

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import org.json.JSONObject
import java.io.File

/** Settings shared by the launcher and the game, kept in SharedPreferences. */
object GameProcessPreferences {
    private const val CLIENT = "client_settings"
    private const val ENGINE = "resa_samp"
    private const val STATE = "resa_launcher_state"
    /**
     * Once this is true in STATE, migrate() does nothing; it is set only after the client writes
     * commit.
     */
    private const val MIGRATED = "flutter_raw_settings_migrated_v1"

    private fun client(context: Context) = context.getSharedPreferences(CLIENT, Context.MODE_PRIVATE)
    private fun engine(context: Context) = context.getSharedPreferences(ENGINE, Context.MODE_PRIVATE)

    fun migrate(context: Context) {
        val state = context.getSharedPreferences(STATE, Context.MODE_PRIVATE)
        if (state.getBoolean(MIGRATED, false)) return
        // Keys already in the client store are never overwritten. The JSON is applied before the
        // engine store, so for a key in both, the JSON value wins.
        val existing = client(context).all.toMutableMap()
        val writer = client(context).edit()
        val legacy = File(context.getExternalFilesDir(null), "client_settings.json")
        if (legacy.isFile) {
            try {
                // JSON numbers come back as Int, Long or Double, and put() narrows doubles to
                // Float. Nested objects and arrays are not stored.
                val root = JSONObject(legacy.readText(Charsets.UTF_8))
                val keys = root.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (key !in existing && !root.isNull(key)) {
                        val value = root.get(key)
                        // A value put can't store leaves the key to the engine store.
                        if (put(writer, key, value)) existing[key] = value
                    }
                }
            } catch (throwable: Throwable) {
                // A malformed file is logged and skipped; entries staged before the error stay in
                // writer, and the engine copy and flag still follow.
                Log.w("ReSAGamePreferences", "Legacy JSON settings were not readable", throwable)
            }
        }
        engine(context).all.forEach { (key, value) ->
            if (key !in existing) put(writer, key, value)
        }
        // If commit fails, the flag stays unset and the whole migration runs again on the next
        // call.
        if (writer.commit()) state.edit().putBoolean(MIGRATED, true).commit()
    }

    /**
     * Returns false for types SharedPreferences can't hold, and null removes the key. Sets and
     * lists keep only their String elements, so ["a", 1, "a"] is stored as {"a"}.
     */
    private fun put(writer: SharedPreferences.Editor, key: String, value: Any?): Boolean = when (value) {
        null -> { writer.remove(key); true }
        is Boolean -> { writer.putBoolean(key, value); true }
        is Int -> { writer.putInt(key, value); true }
        is Long -> { writer.putLong(key, value); true }
        is Float -> { writer.putFloat(key, value); true }
        is Double -> { writer.putFloat(key, value.toFloat()); true }
        is String -> { writer.putString(key, value); true }
        is Set<*> -> { writer.putStringSet(key, value.filterIsInstance<String>().toSet()); true }
        is List<*> -> { writer.putStringSet(key, value.filterIsInstance<String>().toSet()); true }
        else -> false
    }

    /** Writes one setting to both the client and the engine store. */
    @JvmStatic
    @Synchronized
    fun updateSetting(context: Context, key: String, value: Any?): Boolean {
        val client = client(context).edit()
        val legacy = engine(context).edit()
        // && short-circuits, so a value the client store refuses is never staged for the engine
        // store, and neither editor commits.
        val staged = put(client, key, value) && put(legacy, key, value)
        if (!staged) return false
        // Both commits run regardless of each other; true means both stores saved.
        val clientSaved = client.commit()
        val legacySaved = legacy.commit()
        return clientSaved && legacySaved
    }

    /** Writes the launch values to the client store, then copies the client store into the engine store. */
    @Synchronized
    fun prepareLaunch(context: Context, values: Bundle): Boolean {
        val client = client(context).edit()
        val launchKeys = listOf("nick_name", "server_ip", "server_port", "server_password", "offline_mode", "last_server_name")
        // Keys absent from values keep their stored value. An unstorable value returns false
        // before anything is committed.
        for (key in launchKeys) if (values.containsKey(key) && !put(client, key, values.get(key))) return false
        if (!client.commit()) return false
        val legacy = engine(context).edit()
        // Values put() can't store are skipped. Engine keys missing from the client store are
        // kept, since the editor only adds and replaces.
        client(context).all.forEach { (key, value) -> put(legacy, key, value) }
        return legacy.commit()
    }

    /** Reads the client settings as a Bundle. */
    fun all(context: Context): Bundle = toBundle(client(context).all)

    /**
     * Unlike put(), Doubles stay doubles, and sets become ArrayLists of their strings; any other
     * type, including null, is left out.
     */
    fun toBundle(values: Map<String, Any?>): Bundle = Bundle().apply {
        for ((key, value) in values) when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            is Double -> putDouble(key, value)
            is String -> putString(key, value)
            is Set<*> -> putStringArrayList(key, ArrayList(value.filterIsInstance<String>()))
            is List<*> -> putStringArrayList(key, ArrayList(value.filterIsInstance<String>()))
        }
    }

    /**
     * Each key maps to its stored value, so a Bundle from toBundle comes back as the same map,
     * except that string sets return as lists.
     */
    fun toMap(values: Bundle): Map<String, Any?> =
        values.keySet().associateWith(values::get)
}
