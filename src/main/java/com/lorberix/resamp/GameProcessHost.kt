/*
 * Keeps one process-wide client that binds to GameProcessService, runs a HELLO handshake and then
 * forwards queued requests as Messages. Each Message carries a request id in arg1 and the current
 * epoch in its payload. Replies arrive on the incoming Messenger and update
 * AndroidGameProcessState. A reply completes its pending request only when the state accepts the
 * reporting process. Each bind gets a new epoch, so callbacks and replies from older connections
 * are ignored. Requests must be made on the main thread, and service callbacks, death notices and
 * replies are handled there too.
 */
package com.lorberix.resamp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

/** UI-process client for the game process service, talking to it over a bound Messenger. */
class GameProcessHost private constructor(private val context: Context) {
    companion object {
        @Volatile
        private var instance: GameProcessHost? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second check inside the lock stops two threads from both creating one. The
         * application context is kept so the singleton does not hold whatever context first called
         * get().
         */
        fun get(context: Context): GameProcessHost =
            instance ?: synchronized(this) {
                instance ?: GameProcessHost(context.applicationContext).also { instance = it }
            }
    }

    private val state = AndroidGameProcessState()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Service replies are handled here on the main looper; returning true marks each message as
     * handled.
     */
    private val incoming = Messenger(Handler(Looper.getMainLooper()) {
        receive(it)
        true
    })

    /**
     * epoch stays 0 until send() stamps it with the connection epoch, which marks the request as
     * sent so later flushes skip it.
     */
    private class Request(val code: Int, val payload: Bundle, val callback: (Bundle?, String?) -> Unit) {
        var epoch = 0
    }
    /**
     * Ties a binder to the epoch it arrived under. nonce is filled by a reply carrying a process
     * id, and it is what died() reports to the state.
     */
    private class Binding(val epoch: Int, val binder: IBinder) {
        var nonce: String? = null
    }

    /**
     * Insertion order is kept, so the flush after the handshake sends waiting requests in the
     * order they were made.
     */
    private val pending = linkedMapOf<Int, Request>()
    /**
     * A reply's arg1 is looked up in pending with this id.
     */
    private var nextRequest = 1
    private var connection: ServiceConnection? = null
    private var remote: Messenger? = null
    private var binding: Binding? = null
    /**
     * Incremented on each bind; replies and connection callbacks from an older value are dropped.
     */
    private var epoch = 0
    /**
     * True only between a successful HELLO reply and the next detach(); until then, requests wait
     * in pending.
     */
    private var ready = false

    fun snapshot(): Map<String, Any?> = state.snapshot()

    fun processNonce(): String? = state.process()

    fun request(
        code: Int,
        payload: Bundle = Bundle(),
        callback: (Bundle?, String?) -> Unit,
    ) {
        // Throws IllegalStateException off the main thread, because the maps and counters here
        // have no locking.
        check(Looper.myLooper() == Looper.getMainLooper())
        val id = nextRequest++
        pending[id] = Request(code, payload, callback)
        // Each request has its own 15 s deadline. If a reply or failure already removed the entry,
        // remove returns null and the timer does nothing, so a callback fires at most once.
        handler.postDelayed({
            pending.remove(id)?.callback(null, "Game process did not answer")
        }, 15_000)
        // Before the handshake, the request only waits; connect() returns early while a bind
        // exists, and a HELLO success flushes every waiting id.
        if (ready) send(id) else connect()
    }

    fun status(callback: (Map<String, Any?>) -> Unit) {
        // The reply is ignored: the result comes from snapshot(), which receive() refreshes from
        // any reply's status. On error or timeout, the last known snapshot is returned.
        request(GameProcessService.STATUS) { _, _ ->
            callback(snapshot())
        }
    }

    fun prepareStart(values: Bundle, callback: (Boolean) -> Unit) {
        val message = Bundle().apply { putBundle("values", values) }
        // True only with no error and an ok flag set in the reply; a missing reply gives false.
        request(GameProcessService.PREPARE_START, message) { response, error ->
            callback(error == null && response?.getBoolean("ok") == true)
        }
    }

    fun abortStart() {
        // Without a known process nonce, nothing is sent; otherwise the nonce goes out as
        // expected_process.
        val expected = processNonce() ?: return
        val message = Bundle().apply {
            putString("expected_process", expected)
        }
        request(GameProcessService.ABORT_START, message) { _, _ -> }
    }

    private fun connect() {
        // At most one bind at a time; a call while binding or bound returns here.
        if (connection != null) return
        // The connection object captures this generation, and once epoch moves on, its callbacks
        // return early.
        val generation = ++epoch
        val value = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                if (generation != epoch) return
                val owned = Binding(generation, service)
                binding = owned
                remote = Messenger(service)
                try {
                    // Death notices arrive on a binder thread, so they are posted to the main
                    // looper. If linking or the handshake throws, the binding is treated as dead.
                    service.linkToDeath({ handler.post { died(owned) } }, 0)
                    hello()
                } catch (_: Throwable) {
                    died(owned)
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                if (generation != epoch) return
                // detach() cleared connection, so connect() starts a fresh bind with a new epoch
                // after the waiters fail.
                state.disconnected()
                detach()
                failPending("Game process connection was interrupted")
                connect()
            }

            override fun onBindingDied(name: ComponentName) {
                if (generation != epoch) return
                state.disconnected()
                detach()
                failPending("Game process binding ended")
                connect()
            }

            override fun onNullBinding(name: ComponentName) {
                // Unlike the two cases above, this does not call connect(); a later request()
                // starts a new bind.
                if (generation != epoch) return
                detach()
                failPending("Game process service is unavailable")
            }
        }
        connection = value
        try {
            // A false return means no connection was made, so connection is cleared to let a later
            // request try again.
            if (!context.bindService(Intent(context, GameProcessService::class.java), value, Context.BIND_AUTO_CREATE)) {
                connection = null
                failPending("Could not bind the game process")
            }
        } catch (throwable: Throwable) {
            connection = null
            failPending(throwable.message ?: "Could not bind the game process")
        }
    }

    private fun hello() {
        // Drops any earlier HELLO still waiting, without calling it back, so only one handshake is
        // outstanding.
        pending.entries.removeAll { it.value.code == GameProcessService.HELLO }
        val id = nextRequest++
        pending[id] = Request(GameProcessService.HELLO, Bundle()) { _, error ->
            if (error == null) {
                ready = true
                // Keys are copied first because send() can remove entries on failure. send() skips
                // ids already stamped with an epoch, so nothing is resent.
                pending.keys.toList().forEach(::send)
            } else {
                // A failed handshake drops the connection, so the next request binds again.
                detach()
                failPending(error)
            }
        }
        // If this fires, the HELLO callback gets an error, which detaches and fails every waiting
        // request.
        handler.postDelayed({
            pending.remove(id)?.callback(null, "Game process handshake timed out")
        }, 15_000)
        send(id)
    }

    private fun send(id: Int) {
        // Ids that are gone, already sent or waiting for a remote are skipped; the handshake flush
        // sends the waiting ones later.
        val item = pending[id] ?: return
        if (item.epoch != 0) return
        val target = remote ?: return
        item.epoch = epoch
        // receive() accepts only payloads carrying the current epoch, so replies tied to an older
        // connection are dropped.
        item.payload.putInt("epoch", epoch)
        try {
            // arg1 carries the request id back, and replyTo routes the answer to incoming.
            val message = Message.obtain(null, item.code, id, 0)
            message.data = item.payload
            message.replyTo = incoming
            target.send(message)
        } catch (_: Throwable) {
            // A failed send means the process is no longer reachable; fail only this request and
            // drop the connection, so the next request binds again.
            pending.remove(id)?.callback?.invoke(null, "Game process request could not be delivered")
            state.disconnected()
            detach()
        }
    }

    private fun receive(message: Message) {
        val payload = message.data
        // A missing epoch reads as 0, while epoch is at least 1 once connect() has run, so such
        // messages are ignored.
        if (payload.getInt("epoch") != epoch) return
        val owner = binding ?: return
        val nonce = payload.getString("process") ?: return
        val raw = payload.getBundle("status") ?: return
        owner.nonce = nonce
        // Null values are dropped before the status reaches the state.
        val status = GameProcessPreferences.toMap(raw)
            .mapNotNull { (key, value) -> value?.let { key to it } }
            .toMap()
        val accepted = state.accept(nonce, status)
        // A message from the process the state already tracks is trusted even when accept()
        // returns false.
        val trusted = accepted || state.process() == nonce
        // A reply is applied to the state before this check, but only a REPLY from a process
        // the state accepts completes a request.
        if (!trusted || message.what != GameProcessService.REPLY) return
        // The whole payload and its error string, if any, go to the callback.
        pending.remove(message.arg1)?.callback?.invoke(payload, payload.getString("error"))
    }

    private fun died(owner: Binding) {
        // state.died is called only if this binding learned a nonce; removedCurrent is true only
        // when it returns true.
        val removedCurrent = owner.nonce?.let(state::died) == true
        // Only the binding in use tears down and reconnects; a death from an older binding leaves
        // the current connection alone.
        if (binding == owner) {
            detach()
            failPending("Game process ended")
            connect()
        } else if (removedCurrent && remote != null && !ready) {
            // The ended process was the current one while another connection is still open;
            // repeat the handshake on that connection.
            hello()
        }
    }

    private fun detach() {
        connection?.let {
            // Errors from unbindService are ignored so the fields below are always reset.
            try { context.unbindService(it) } catch (_: Throwable) {}
        }
        connection = null
        binding = null
        remote = null
        ready = false
    }

    private fun failPending(error: String) {
        // The list is copied and the map cleared before calling back, so a callback that calls
        // request() adds to a fresh map and is not failed here.
        val waiters = pending.values.toList()
        pending.clear()
        waiters.forEach { it.callback(null, error) }
    }
}
