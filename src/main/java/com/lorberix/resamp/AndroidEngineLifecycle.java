/*
 * Tracks one engine run for the whole process as a static state machine: a start moves READY to
 * STARTING, RUNNING and SUSPENDED alternate, and the run ends in STOPPING and STOPPED or in
 * FAILED. No method ever sets READY again, and hasRun stays true once set, so the start path can
 * succeed only once. Every transition raises revision and calls the observer. status exports the
 * current values as a Snapshot whose toMap output is what AndroidGameProcessState.accept reads.
 */
package com.lorberix.resamp;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AndroidEngineLifecycle {
  public static final int HOST_ABI_VERSION = 1;
  public static final int ENGINE_ABI_VERSION = 1;

  private enum State {
    READY("ready"),
    STARTING("starting"),
    RUNNING("running"),
    SUSPENDED("suspended"),
    STOPPING("stopping"),
    STOPPED("stopped"),
    FAILED("failed");

    final String token;

    State(String token) {
      this.token = token;
    }
  }

  /**
   * Shared static state, read and written only inside synchronized static methods, so the class
   * monitor guards it.
   */
  private static State state = State.READY;
  private static long revision = 0;
  private static boolean hasRun = false;
  private static boolean activityCreated = false;
  private static Integer lastExitCode = null;
  private static Runnable observer;

  private AndroidEngineLifecycle() {}

  public static synchronized void setObserver(Runnable nextObserver) {
    observer = nextObserver;
  }

  /**
   * Called only from synchronized methods, so the observer runs while the class monitor is held.
   * Each call raises revision by one, so a reader can spot any change, including a repeated
   * markRunning that leaves the state RUNNING.
   */
  private static void changed() {
    revision += 1;
    Runnable next = observer;
    if (next != null) next.run();
  }

  /**
   * Succeeds only with confirmation, from READY, before any run; otherwise it returns false and
   * changes nothing.
   */
  public static synchronized boolean tryBeginStart(boolean dataSafetyConfirmed) {
    if (!dataSafetyConfirmed || state != State.READY || hasRun) return false;
    state = State.STARTING;
    lastExitCode = null;
    changed();
    return true;
  }

  /**
   * Grants the activity slot once per start: the first call during STARTING returns true, and
   * later calls return false because activityCreated stays set.
   */
  public static synchronized boolean claimGameActivity() {
    if (state != State.STARTING || activityCreated || hasRun) return false;
    activityCreated = true;
    return true;
  }

  public static synchronized boolean hasGameActivity() {
    return activityCreated;
  }

  /**
   * Fails only a start nobody has claimed; after claimGameActivity succeeds this returns false and
   * leaves the state alone.
   */
  public static synchronized boolean abortUnclaimedStart(int exitCode) {
    if (state != State.STARTING || activityCreated || hasRun) return false;
    markStartFailed(exitCode);
    return true;
  }

  /**
   * Same entry check as tryBeginStart, but with no confirmation flag, and lastExitCode is left as
   * it is.
   */
  public static synchronized void markGameCreating() {
    if (state != State.READY || hasRun) return;
    state = State.STARTING;
    changed();
  }

  /**
   * RUNNING is accepted as a source, so repeated calls still bump revision and notify; READY,
   * STOPPING, STOPPED and FAILED are ignored.
   */
  public static synchronized void markRunning() {
    if (state != State.STARTING && state != State.SUSPENDED && state != State.RUNNING) return;
    state = State.RUNNING;
    hasRun = true;
    changed();
  }

  public static synchronized void markSuspended() {
    if (state != State.RUNNING) return;
    state = State.SUSPENDED;
    changed();
  }

  /**
   * Allowed from STARTING, RUNNING, SUSPENDED or STOPPING; after STOPPED or FAILED it does
   * nothing.
   */
  public static synchronized void markStopping() {
    if (!ownsGameFilesLocked()) return;
    state = State.STOPPING;
    changed();
  }

  public static synchronized void markStopped(int exitCode) {
    if (!ownsGameFilesLocked()) return;
    state = State.STOPPED;
    hasRun = true;
    lastExitCode = exitCode;
    changed();
  }

  /**
   * Only STARTING can fail; for example, a call during RUNNING changes nothing.
   */
  public static synchronized void markStartFailed(int exitCode) {
    if (state != State.STARTING) return;
    state = State.FAILED;
    hasRun = true;
    lastExitCode = exitCode;
    changed();
  }

  public static synchronized boolean ownsGameFiles() {
    return ownsGameFilesLocked();
  }

  public static synchronized boolean canStart(boolean engineEnabled) {
    return engineEnabled && state == State.READY && !hasRun;
  }

  /**
   * With the engine unlinked, the state token is replaced and engineAbiVersion is 0, which accept
   * rejects. canStop is false in both branches.
   */
  public static synchronized Snapshot status(boolean engineEnabled) {
    if (!engineEnabled) {
      return new Snapshot("engine-not-linked", HOST_ABI_VERSION, 0, false, false, hasRun, lastExitCode, revision);
    }
    return new Snapshot(
      state.token,
      HOST_ABI_VERSION,
      ENGINE_ABI_VERSION,
      state == State.READY && !hasRun,
      false,
      hasRun,
      lastExitCode,
      revision);
  }

  private static boolean ownsGameFilesLocked() {
    return
      state == State.STARTING ||
      state == State.RUNNING ||
      state == State.SUSPENDED ||
      state == State.STOPPING;
  }

  public static final class Snapshot {
    public final String state;
    public final int hostAbiVersion;
    public final int engineAbiVersion;
    public final boolean canStart;
    public final boolean canStop;
    public final boolean hasRun;
    public final Integer lastExitCode;
    public final long revision;

    private Snapshot(
        String state, int hostAbiVersion, int engineAbiVersion, boolean canStart,
        boolean canStop, boolean hasRun, Integer lastExitCode, long revision) {
      this.state = state;
      this.hostAbiVersion = hostAbiVersion;
      this.engineAbiVersion = engineAbiVersion;
      this.canStart = canStart;
      this.canStop = canStop;
      this.hasRun = hasRun;
      this.lastExitCode = lastExitCode;
      this.revision = revision;
    }

    /**
     * Keys keep insertion order; lastExitCode is left out when null rather than stored as null.
     */
    public Map<String, Object> toMap() {
      Map<String, Object> status = new LinkedHashMap<>();
      status.put("state", state);
      status.put("hostAbiVersion", hostAbiVersion);
      status.put("engineAbiVersion", engineAbiVersion);
      status.put("canStart", canStart);
      status.put("canStop", canStop);
      status.put("hasRun", hasRun);
      if (lastExitCode != null) status.put("lastExitCode", lastExitCode);
      status.put("revision", revision);
      return status;
    }
  }
}
