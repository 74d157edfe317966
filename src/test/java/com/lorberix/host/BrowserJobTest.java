package com.lorberix.host;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** G8: the engine's browsers, created, loaded, talked to both ways, hidden, lost and destroyed. */
public class BrowserJobTest extends Device {
    @Test
    public void browsersCarryPagesForTheEngine() throws Exception {
        run(BRIDGE + "startGame {\"installRoot\":\"$FILES\"}", "call ro.alynsampmobile.launcher/ingame_host uiReady");
        write(new java.io.File(files(), "SAMP/cef/my hud.txt"), "local");
        assertHas(run("engine browser create 1 https://example.org/hud 600", "page 1 finished"),
                "page 1 <- load https://example.org/hud", "m.content=\"width=", "engine <- browser 1 loaded 200",
                "window.__resaCefBridge");
        assertHas(run("engine browser load 1 https://example.org/missing", "page 1 finished 404"),
                "engine <- browser 1 loaded 404");
        assertHas(run("engine browser emit 1 {\"type\":\"hi\"}", "page 1 emit {\"type\":\"clicked\"}",
                "page 1 focus 1", "page 1 hide 1"),
                "__resaCefDispatch(\"{\\\"type\\\":\\\"hi\\\"}\")", "engine <- browser 1 event {\"type\":\"clicked\"}",
                "engine <- browser 1 focus true", "engine <- browser 1 hide true");
        assertHas(run("page 1 fetch https://resa.local/my%20hud.txt", "page 1 fetch https://resa.local/%2e%2e/%2e%2e/x",
                "page 1 fetch https://example.org/a.png"),
                "text/plain local", "page fetch: 404", "the view loads it itself");
        assertHas(run("engine browser emit 1", "engine browser emit 7 {}"), "empty event dropped", "unknown browser 7");
        run("engine browser hide 1 1");
        assertHas(run("page 1 gone"), "engine <- browser 1 renderer gone", "page 1 <- load https://example.org/missing",
                "page 1 hidden");
        assertHas(run("engine browser destroy 1", "engine browser load 1 https://x"), "unknown browser 1");
        assertFalse(run("page 1 emit {}").contains("engine <-"));
    }
}
