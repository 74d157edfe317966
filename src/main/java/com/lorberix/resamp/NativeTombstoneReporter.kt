/*
 * On Android S and later, a background thread reads up to eight recent exit records for this
 * package and skips any at or before a timestamp kept in shared preferences. For native crashes of
 * a process whose name ends in ":game", it reads the trace bytes and decodes them into a Tombstone
 * with a small protobuf wire reader. It then posts a text breadcrumb and a synthetic non-fatal
 * exception to Crashlytics. Decoding runs from Proto.fields through Tombstone.parse and its
 * helpers into Cause, Heap and Frame objects, and Frame turns into the StackTraceElements of that
 * exception.
 */
package com.lorberix.resamp

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Surfaces NATIVE crashes from the previous run to Crashlytics.
 *
 * This reads `ActivityManager.getHistoricalProcessExitReasons` on the next
 * launch, and for each native exit of the `:game` process:
 *   - reason == REASON_CRASH_NATIVE: parse the tombstone, log its text into
 *     Crashlytics + record it as a non-fatal exception.
 */
object NativeTombstoneReporter {
    private const val PREFS = "resa_tombstones"
    // Don't re-report a crash we've already posted. Key by the newest
    // checked timestamp; later launches only look at newer exits.
    private const val LAST = "last_timestamp"
    private const val TAG = "ReSATombstone"

    /**
     * Returns at once. Any Throwable from report, including a truncated-varint failure while
     * parsing, is logged as a warning and dropped, so the caller never sees it.
     */
    fun reportPreviousCrash(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // Run off the main thread.
        Thread({
            try { report(context) }
            catch (t: Throwable) { Log.w(TAG, "tombstone report failed", t) }
        }, "ReSA.Tombstone").start()
    }

    private fun report(context: Context) {
        // The version is checked again so report stays guarded even if it is called without going
        // through reportPreviousCrash.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val activityManager = context.getSystemService(ActivityManager::class.java) ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Reads 0 on the first run, so every returned exit counts as new.
        val lastSeen = prefs.getLong(LAST, 0L)

        // A pid of 0 asks for exits of every process of the package, and at most 8 records are
        // returned.
        val entries = activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 8)
        var newest = lastSeen
        // Sorting oldest first makes the crashes reach Crashlytics in the order they happened.
        for (exit in entries.sortedBy { it.timestamp }) {
            if (exit.timestamp <= lastSeen) continue
            // The watermark advances before the reason and process filters, so skipped exits are
            // also marked seen. For example, with lastSeen 100, an ANR at 120 and a native crash
            // at 150 leave newest at 150, and neither is looked at again.
            newest = maxOf(newest, exit.timestamp)
            if (exit.reason != ApplicationExitInfo.REASON_CRASH_NATIVE) continue
            // Only the `:game` process is reported.
            if (!exit.processName.endsWith(":game")) continue

            // An exit without a trace stream is skipped but still counts toward newest; use closes
            // the stream after reading.
            val bytes = exit.traceInputStream?.use { it.readBytes() } ?: continue
            send(Tombstone.parse(bytes), exit.timestamp)
        }
        // This is only reached if the loop finishes. If parsing throws partway, the watermark is
        // not saved and the same exits are examined again on the next launch.
        if (newest != lastSeen) prefs.edit().putLong(LAST, newest).apply()
    }

    private fun send(tombstone: Tombstone, timestamp: Long) {
        // Keep the whole thing as a breadcrumb...
        val line = tombstone.describe()
        Log.i(TAG, line)
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.log(line)

        // ...and ALSO record a non-fatal, named after the first cause,
        // the abort message or the signal.
        val firstCause = tombstone.causes.firstOrNull()
        // The title falls back in order: first cause text, then abort message, then signal name.
        // If the signal message was absent, the name is an empty string.
        val title = firstCause?.text?.takeIf { it.isNotEmpty() }
            ?: tombstone.abortMessage.takeIf { it.isNotEmpty() }
            ?: tombstone.signalName
        // Deallocation frames are chosen only when the first cause carries heap data and no
        // crashing-thread frames were found. If both are empty, the exception has an empty stack
        // trace.
        val synthetic = RuntimeException(
            "TOMBSTONE $title (crash at $timestamp)").apply {
            // Use the deallocation frames when the crashing thread has none,
            // otherwise the crashing thread's frames.
            stackTrace = (
                firstCause?.heap?.deallocation?.takeIf { tombstone.crashFrames.isEmpty() }
                  ?: tombstone.crashFrames
            ).take(MAX_FRAMES).map(Frame::element).toTypedArray()
        }
        // Each reported exit produces one breadcrumb and one non-fatal.
        crashlytics.recordException(synthetic)
    }

    /**
     * Caps every frame list, both in the text description and in the synthetic stack trace.
     */
    private const val MAX_FRAMES = 24

    private class Tombstone {
        var tid: Long = 0
        var signalName: String = ""
        var signalCode: String = ""
        /**
         * -1 marks "not present", so describe leaves out the fault part.
         */
        var faultAddress: Long = -1
        var abortMessage: String = ""
        val causes = ArrayList<Cause>()
        var crashFrames: List<Frame> = emptyList()
        var crashThreadName: String = ""

        fun describe(): String {
            val sb = StringBuilder()
            sb.append("TOMBSTONE ").append(signalName).append(' ').append(signalCode)
            // For example, a faultAddress of 4096 appends " fault=0x1000".
            if (faultAddress >= 0) sb.append(" fault=0x").append(faultAddress.toString(16))
            sb.append('\n')
            if (abortMessage.isNotEmpty()) sb.append("abort: ").append(abortMessage).append('\n')
            causes.forEach { c ->
                sb.append("cause: ").append(c.text).append('\n')
                c.heap?.let {
                    sb.append("heap 0x").append(it.address.toString(16))
                        .append(" size ").append(it.size).append('\n')
                    appendFrames(sb, "allocated by tid ${it.allocTid}", it.allocation)
                    appendFrames(sb, "freed by tid ${it.freeTid}", it.deallocation)
                }
            }
            appendFrames(sb, "crashing thread $tid \"$crashThreadName\"", crashFrames)
            return sb.toString()
        }

        /**
         * An empty list writes nothing, not even the label. Frames are numbered from #0, and at
         * most MAX_FRAMES are written.
         */
        private fun appendFrames(sb: StringBuilder, label: String, frames: List<Frame>) {
            if (frames.isEmpty()) return
            sb.append(label).append(":\n")
            frames.take(MAX_FRAMES).forEachIndexed { i, f -> sb.append("  #").append(i).append(' ').append(f).append('\n') }
        }

        companion object {
            // Field numbers read here:
            //   tombstone: tid=6, signal=10, abort message=14, causes=15, threads=16.
            //   signal: name=2, code=4, fault address=9.
            //   cause: text=1, nested message=2 whose field 3 is the heap.
            //   heap: address=1, size=2, alloc tid=3, allocation frames=4,
            //         free tid=5, deallocation frames=6.
            //   thread: id=1, name=2, frames=4.
            //   frame: rel pc=1, function=4, function offset=5, file=6.
            fun parse(bytes: ByteArray): Tombstone {
                val tombstone = Tombstone()
                // Threads are collected by id because a field-16 entry can come before or after
                // field 6. The crashing thread is matched only after the whole message has been
                // read.
                val threads = HashMap<Long, Pair<String, List<Frame>>>()
                Proto(bytes).fields { field, v ->
                    when (field) {
                        6 -> tombstone.tid = v.long
                        10 -> v.message.fields { f, sig ->
                            when (f) { 2 -> tombstone.signalName = sig.string
                                       4 -> tombstone.signalCode = sig.string
                                       9 -> tombstone.faultAddress = sig.long }
                        }
                        14 -> tombstone.abortMessage = v.string
                        15 -> tombstone.causes += parseCause(v.message)
                        16 -> {
                            // Each field-16 entry is read as a pair: field 1 is the id and field 2
                            // is a nested message holding the name and frames. If the id is
                            // missing it stays -1, and an entry without field 2 is dropped.
                            var tid = -1L
                            var thread: Pair<String, List<Frame>>? = null
                            v.message.fields { f, th ->
                                when (f) { 1 -> tid = th.long
                                           2 -> thread = parseThread(th.message) }
                            }
                            thread?.let { threads[tid] = it }
                        }
                    }
                }
                // When no thread id equals tid, the name stays empty and crashFrames stays empty.
                threads[tombstone.tid]?.let {
                    tombstone.crashThreadName = it.first
                    tombstone.crashFrames = it.second
                }
                return tombstone
            }

            private fun parseCause(c: Proto): Cause {
                var text = ""
                var heap: Heap? = null
                c.fields { f, v ->
                    when (f) {
                        1 -> text = v.string
                        // Only field 3 of the nested message is read. If it appears more than
                        // once, the last heap wins.
                        2 -> v.message.fields { nestedField, nested ->
                            if (nestedField == 3) heap = parseHeap(nested.message)
                        }
                    }
                }
                return Cause(text, heap)
            }

            private fun parseHeap(h: Proto): Heap {
                var addr = 0L; var size = 0L; var allocTid = 0L; var freeTid = 0L
                val alloc = ArrayList<Frame>(); val dealloc = ArrayList<Frame>()
                // Repeated fields 4 and 6 append frames in wire order. For scalar fields the last
                // occurrence wins, and a missing one stays 0.
                h.fields { f, v ->
                    when (f) {
                        1 -> addr = v.long
                        2 -> size = v.long
                        3 -> allocTid = v.long
                        4 -> alloc += parseFrame(v.message)
                        5 -> freeTid = v.long
                        6 -> dealloc += parseFrame(v.message)
                    }
                }
                return Heap(addr, size, allocTid, alloc, freeTid, dealloc)
            }

            private fun parseThread(t: Proto): Pair<String, List<Frame>> {
                var name = ""
                val frames = ArrayList<Frame>()
                // Field 1 is ignored here because the thread id comes from the enclosing entry.
                t.fields { f, v ->
                    when (f) {
                        2 -> name = v.string
                        4 -> frames += parseFrame(v.message)
                    }
                }
                return name to frames
            }

            private fun parseFrame(f: Proto): Frame {
                var relPc = 0L; var fn = ""; var off = 0L; var file = ""
                // Missing fields keep 0 or the empty string, and Frame.element then falls back to
                // the hex pc.
                f.fields { field, v ->
                    when (field) {
                        1 -> relPc = v.long
                        4 -> fn = v.string
                        5 -> off = v.long
                        6 -> file = v.string
                    }
                }
                return Frame(relPc, fn, off, file)
            }
        }
    }

    private class Cause(val text: String, val heap: Heap?)
    private class Heap(val address: Long, val size: Long,
                       val allocTid: Long, val allocation: List<Frame>,
                       val freeTid: Long, val deallocation: List<Frame>)
    private class Frame(val relPc: Long, val function: String, val functionOffset: Long,
                        val file: String) {
        /**
         * Class and file name are both the path's last segment. For example, file
         * "/system/lib64/libc.so" with function "abort" at offset 164 gives class "libc.so" and
         * method "abort+164". The offset is written in decimal here.
         */
        fun element(): StackTraceElement {
            val cls = file.substringAfterLast('/')
            val method = if (function.isNotEmpty())
                "$function+$functionOffset" else "0x" + relPc.toString(16)
            // Mask rel_pc to a non-negative int for the line number.
            return StackTraceElement(cls, method, cls, (relPc and 0x7FFFFFFFL).toInt())
        }
        override fun toString(): String {
            val cls = file.substringAfterLast('/')
            val off = relPc.toString(16)
            // The pc is written in hex here, for example "libc.so+0x4a2c abort+164".
            return if (function.isNotEmpty()) "$cls+0x$off $function+$functionOffset"
            else "$cls+0x$off"
        }
    }

    /**
     * Minimal proto-wire iterator. Supports varint (type 0) and length-
     * delimited (type 2); 32/64-bit types are skipped by advancing their
     * fixed lengths. Nested messages parse via a [Proto] wrapping the
     * length-delimited slice.
     */
    private class Proto(private val bytes: ByteArray,
                        private val start: Int = 0,
                        private val end: Int = bytes.size) {
        /**
         * For a varint, long holds the value and from..to is 0..0, so string is empty and message
         * has no fields. For a length-delimited field, long is 0 and from..to is the payload slice
         * of the shared array.
         */
        class Value(private val bytes: ByteArray, val long: Long,
                    private val from: Int, private val to: Int) {
            val string: String get() = String(bytes, from, to - from, Charsets.UTF_8)
            val message: Proto get() = Proto(bytes, from, to)
        }

        /**
         * Each key varint splits into a field number (key >>> 3) and a wire type (key & 7), and
         * the callback runs once for each varint or length-delimited field in order.
         */
        fun fields(callback: (Int, Value) -> Unit) {
            var i = start
            // Reads little-endian 7-bit groups; for example, bytes 0x96 0x01 give 0x16 | (1 << 7)
            // = 150. It throws if it runs past end, or if an eleventh byte still has its
            // continuation bit set.
            fun varint(): Long {
                var result = 0L; var shift = 0
                while (true) {
                    if (i >= end || shift >= 64) throw IllegalStateException("truncated varint")
                    val b = bytes[i++].toInt()
                    result = result or ((b and 0x7F).toLong() shl shift)
                    if (b and 0x80 == 0) return result
                    shift += 7
                }
            }
            while (i < end) {
                val key = varint()
                val field = (key ushr 3).toInt()
                // Wire types other than 0, 1, 2 and 5 end the walk quietly, and so do skips past
                // end. Fields already delivered to the callback are kept.
                when ((key and 0x7).toInt()) {
                    0 -> callback(field, Value(bytes, varint(), 0, 0))
                    1 -> { i += 8; if (i > end) return }
                    2 -> {
                        val len = varint().toInt()
                        // A length that turns negative after toInt, or a slice that would overrun
                        // end, stops the walk instead of throwing.
                        if (len < 0 || i + len > end) return
                        callback(field, Value(bytes, 0, i, i + len)); i += len
                    }
                    5 -> { i += 4; if (i > end) return }
                    else -> return
                }
            }
        }
    }
}
