/*
 * Checks the static start-and-run rules of AndroidEngineLifecycle in the game process. It also
 * checks how AndroidGameProcessState in the launcher accepts or refuses status maps, keyed by the
 * name of the process that sent them. The second test feeds status maps built from a real
 * snapshot, and the order of the calls is the point of both tests.
 */
package com.lorberix.resamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorberix.host.Device;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The transitions the game process's admission and the launcher's view of it rest on. */
public class GameProcessRulesTest extends Device {
    private static Map<String, Object> status(String state, long revision, Object abi) {
        // Starts from a real snapshot's map and overrides only state, revision and the engine ABI
        // value.
        Map<String, Object> status = new HashMap<>(AndroidEngineLifecycle.status(true).toMap());
        status.put("state", state);
        status.put("revision", revision);
        status.put("engineAbiVersion", abi);
        return status;
    }

    @Test
    public void engineRunsOnceFromAnAdmittedClaimedStart() {
        // A start that is not admitted is refused. The admitted start is taken once, and a repeat
        // is refused.
        assertFalse(AndroidEngineLifecycle.tryBeginStart(false));
        assertTrue(AndroidEngineLifecycle.tryBeginStart(true));
        assertFalse(AndroidEngineLifecycle.tryBeginStart(true));
        // The game activity can claim the start only once. Once claimed, the start is no longer
        // aborted as unclaimed.
        assertTrue(AndroidEngineLifecycle.claimGameActivity());
        assertFalse(AndroidEngineLifecycle.claimGameActivity());
        assertFalse(AndroidEngineLifecycle.abortUnclaimedStart(-1));
        // Suspending before the engine runs is ignored, so the state stays starting.
        AndroidEngineLifecycle.markSuspended();
        assertEquals("starting", AndroidEngineLifecycle.status(true).state);
        AndroidEngineLifecycle.markRunning();
        AndroidEngineLifecycle.markSuspended();
        assertEquals("suspended", AndroidEngineLifecycle.status(true).state);
        AndroidEngineLifecycle.markStopping();
        // The first exit code, 0, is kept, and the later markStopped(5) does not replace it.
        AndroidEngineLifecycle.markStopped(0);
        AndroidEngineLifecycle.markStopped(5);
        AndroidEngineLifecycle.Snapshot end = AndroidEngineLifecycle.status(true);
        assertEquals("stopped", end.state);
        assertEquals(Integer.valueOf(0), end.lastExitCode);
        // Once stopped, the process never allows another start. Without a linked engine, the state
        // reads engine-not-linked.
        assertFalse(AndroidEngineLifecycle.canStart(true));
        assertEquals("engine-not-linked", AndroidEngineLifecycle.status(false).state);
    }

    @Test
    public void launcherMirrorsOneProcessAndShowsItsEndOnlyWhenItDies() {
        AndroidGameProcessState state = new AndroidGameProcessState();
        // The first status, with the ABI as the Long 1L, is refused. The next, with the Integer 1
        // at revision 2, is taken.
        assertFalse(state.accept("a", status("ready", 1, 1L)));
        assertTrue(state.accept("a", status("ready", 2, 1)));
        assertTrue(state.canStart());
        // A second process "b" is refused while "a" is mirrored, and "a" is refused for revision 1
        // after revision 2.
        assertFalse(state.accept("b", status("ready", 3, 1)));
        assertFalse(state.accept("a", status("running", 1, 1)));
        assertTrue(state.accept("a", status("stopped", 3, 1)));
        // A stopped report shows as stopping and blocks starts until the process actually dies.
        assertEquals("stopping", state.snapshot().get("state"));
        assertFalse(state.canStart());
        assertTrue(state.died("a"));
        // The death turns the state to failed. "a" is then refused even with a fresh revision 0,
        // while a new process "c" is taken at revision 0.
        assertEquals("failed", state.snapshot().get("state"));
        assertFalse(state.accept("a", status("ready", 0, 1)));
        assertTrue(state.accept("c", status("ready", 0, 1)));
        assertTrue(state.canStart());
        // Every dead process stays refused, not only the last one.
        assertTrue(state.died("c"));
        assertFalse(state.accept("a", status("ready", 4, 1)));
    }
}
