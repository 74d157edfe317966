/*
 * Decides which key events are kept from Flutter by tracking each press per device and key code,
 * packed into one long with the device id in the high 32 bits. observe is fed every event and
 * reports whether it belongs to a blocked press. blocksFlutter separately rejects repeats for keys
 * whose down was not seen, and the repeats and key-up of presses marked at a boundary. cancel and
 * cancelKey mark held keys, so the rest of their press stays blocked until release.
 */
package com.lorberix.resa;

import java.util.HashSet;
import java.util.Set;

/** Device-and-key filter deciding which key events are kept from Flutter. */
final class UiKeyQuarantine {
    /**
     * Keys whose down was observed and that are not yet released.
     */
    private final Set<Long> held = new HashSet<>();
    private final Set<Long> blocked = new HashSet<>();
    /**
     * Keys held when cancel ran or first seen as a repeat; their repeats and key-up are blocked,
     * but a fresh press with repeat count 0 passes.
     */
    private final Set<Long> boundaryHeld = new HashSet<>();

    boolean blocksFlutter(int deviceId, int keyCode, boolean down,
            int repeatCount) {
        long key = ((long) deviceId << 32) | (keyCode & 0xFFFFFFFFL);
        return boundaryHeld.contains(key)
                && (!down || repeatCount != 0)
                || down && repeatCount != 0 && !held.contains(key);
    }

    boolean observe(int deviceId, int keyCode, boolean down,
            int repeatCount, boolean consumedByGame) {
        long key = ((long) deviceId << 32) | (keyCode & 0xFFFFFFFFL);
        if (!down) {
            held.remove(key);
            boundaryHeld.remove(key);
            // A key-up returns true only when its press was blocked, and all marks for the key are
            // then forgotten.
            return blocked.remove(key);
        }
        // A fresh press clears old marks, while a repeat for an unseen key means its down was
        // missed, so it is blocked.
        if (repeatCount == 0) {
            blocked.remove(key);
            boundaryHeld.remove(key);
        } else if (!held.contains(key)) {
            blocked.add(key);
            boundaryHeld.add(key);
        }
        held.add(key);
        if (consumedByGame) blocked.add(key);
        return blocked.contains(key);
    }

    void cancel() {
        blocked.addAll(held);
        boundaryHeld.addAll(held);
    }

    void cancelKey(int keyCode) {
        // (int) key keeps the low 32 bits, so this key code is matched on every device.
        for (long key : held) if ((int) key == keyCode) {
            blocked.add(key);
            boundaryHeld.add(key);
        }
    }
}
