/*
 * Mirrors one remote game process's lifecycle from the status maps it reports, in the shape made
 * by AndroidEngineLifecycle.Snapshot.toMap. accept binds the first valid process name and drops
 * stale or mismatched reports. died retires that name and freezes a terminal state, and snapshot
 * turns the mirrored values into a status map; all methods lock the instance.
 */
package com.lorberix.resamp;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class AndroidGameProcessState {
  private String process;
  /**
   * accept refuses these names for good, so late reports from a dead process are dropped.
   */
  private final Set<String> retiredProcesses = new HashSet<>();
  private boolean connected;
  /**
   * Set once the bound process reports a state other than ready, meaning its one start is used.
   */
  private boolean consumed;
  private boolean hasRun;
  private Integer lastExitCode;
  private Map<String, Object> remote = new LinkedHashMap<>();
  /**
   * Starts at -1 so any report with revision 0 or more passes the ordering check.
   */
  private long revision = -1;

  private String terminalState = "unknown";

  public synchronized boolean accept(String nextProcess, Map<String, Object> status) {
    if (nextProcess == null || nextProcess.isEmpty() || retiredProcesses.contains(nextProcess)) return false;
    if (process != null && !process.equals(nextProcess)) return false;
    // Integer.equals matches only an Integer, so a version sent as a Long is rejected; a map with
    // engineAbiVersion 0, as sent when the engine is unlinked, fails here too.
    Number abiVersion = AndroidEngineLifecycle.HOST_ABI_VERSION;
    if (!abiVersion.equals(status.get("hostAbiVersion")) ||
        !abiVersion.equals(status.get("engineAbiVersion"))) return false;
    Object revisionValue = status.get("revision");
    if (!(revisionValue instanceof Number)) return false;
    long nextRevision = ((Number) revisionValue).longValue();
    // Equal revisions pass, so a repeated report refreshes the copy; only older ones are dropped.
    if (nextRevision < revision) return false;
    process = nextProcess;
    revision = nextRevision;
    connected = true;
    remote = new LinkedHashMap<>(status);
    // The first report outside ready marks the start as used and clears the exit code kept from
    // earlier.
    if (!"ready".equals(String.valueOf(remote.get("state"))) && !consumed) {
      consumed = true;
      lastExitCode = null;
    }
    hasRun |= Boolean.TRUE.equals(remote.get("hasRun"));
    Object exitCode = remote.get("lastExitCode");
    if (exitCode instanceof Number) lastExitCode = ((Number) exitCode).intValue();
    return true;
  }

  public synchronized void disconnected() {
    connected = false;
  }

  public synchronized boolean died(String deadProcess) {
    if (process == null || !process.equals(deadProcess)) return false;
    retiredProcesses.add(process);
    process = null;
    connected = false;
    // Example: consumed with exit code 0 gives stopped, consumed with code 1 or none gives failed,
    // and never consumed gives ready.
    terminalState = consumed ? (Integer.valueOf(0).equals(lastExitCode) ? "stopped" : "failed") : "ready";
    hasRun |= consumed;
    consumed = false;
    remote.clear();
    // Reset so reports from the next process pass the revision check afresh.
    revision = -1;
    return true;
  }

  public synchronized String process() {
    return process;
  }

  public synchronized boolean canStart() {
    return connected && process != null && !consumed && "ready".equals(remote.get("state")) &&
        Boolean.TRUE.equals(remote.get("canStart"));
  }

  public synchronized Map<String, Object> snapshot() {
    Map<String, Object> status = new LinkedHashMap<>();
    // Unbound uses the frozen terminalState; bound but disconnected shows stopping if the start
    // was used, else unknown; otherwise the reported state is shown.
    String lifecycleState =
      process == null ? terminalState : !connected ? (consumed ? "stopping" : "unknown")
        : String.valueOf(remote.get("state"));
    // While the process is still bound, a used start that reports ready or an end state shows as
    // stopping until died confirms it.
    if (consumed && process != null && ("stopped".equals(lifecycleState) ||
        "failed".equals(lifecycleState) ||
        "ready".equals(lifecycleState))) {
      lifecycleState = "stopping";
    }
    status.put("state", lifecycleState);
    status.put("hostAbiVersion", AndroidEngineLifecycle.HOST_ABI_VERSION);
    status.put("engineAbiVersion", AndroidEngineLifecycle.ENGINE_ABI_VERSION);
    status.put("canStart", canStart());
    status.put("canStop", Boolean.FALSE);
    status.put("hasRun", hasRun);
    if (lastExitCode != null) status.put("lastExitCode", lastExitCode);
    return status;
  }
}
