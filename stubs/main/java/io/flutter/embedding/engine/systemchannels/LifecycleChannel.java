// Stand-in for Flutter's LifecycleChannel: each state goes to the Dart side on "flutter/lifecycle".
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;

public class LifecycleChannel {
    private final BinaryMessenger messenger;

    public LifecycleChannel(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    private void send(String state) {
        messenger.send("flutter/lifecycle", state, null, null);
    }

    public void appIsResumed() { send("AppLifecycleState.resumed"); }

    public void appIsInactive() { send("AppLifecycleState.inactive"); }

    public void appIsPaused() { send("AppLifecycleState.paused"); }

    public void appIsDetached() { send("AppLifecycleState.detached"); }

    /**
     * Flutter's own channel sends a lifecycle state here, not the word focused.
     */
    public void aWindowIsFocused() { send("focused"); }

    public void noWindowsAreFocused() { send("unfocused"); }
}
