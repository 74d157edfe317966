package com.lorberix.host;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The game process's jobs G1 to G6, from a startGame on the launcher as the app joins them. */
public class GameJobsTest extends Device {
    private static final String HOST = "call ro.alynsampmobile.launcher/ingame_host ";
    private static final String START = BRIDGE + "startGame {\"installRoot\":\"$FILES\",\"sessionToken\":\"tok\"}";

    private String startGame() {
        return run(START, HOST + "uiReady");
    }

    @Test
    public void gameRunsPausesResumesAndStopsWhileTheLauncherWatches() {
        assertHas(run("launch game", BRIDGE + "engineStatus"), "Game start refused", "\"state\":\"ready\"");
        assertHas(startGame(), "engine <- start session=tok", "success true");
        assertHas(run(BRIDGE + "engineStatus"), "\"state\":\"running\"");
        assertHas(run("system pause", BRIDGE + "engineStatus"), "engine <- pause", "\"state\":\"suspended\"");
        assertHas(run("system resume", BRIDGE + "engineStatus"), "engine <- resume", "\"state\":\"running\"");
        // The run's end ends the game process: a new one is ready for the next start.
        assertHas(run("engine quit", BRIDGE + "engineStatus"), "engine <- detach", "engine <- stop",
                "system: process :game ended", "\"state\":\"ready\"", "\"hasRun\":true,\"lastExitCode\":0");
        assertHas(startGame(), "success true", "engine <- start session=tok");
    }

    @Test
    public void overlayChannelAnswersWithinItsBounds() {
        startGame();
        assertHas(run(HOST + "setPreference {\"key\":\"accent_ramp\",\"value\":\"green\"}",
                HOST + "setPreference {\"key\":\"accent_ramp\",\"value\":\"Green!\"}",
                HOST + "setLanguage {\"code\":\"ro\"}", HOST + "setLanguage {\"code\":\"a-language-code-too-long\"}",
                HOST + "getConfiguration", HOST + "fontDirectory", HOST + "logDirectory", HOST + "trace \"from dart\""),
                "success true\nsuccess false\nsuccess true\nsuccess false\n",
                "\"launcher_language\":\"ro\"", "\"accent_ramp\":\"green\"", "files\\/fonts\"", "logcat\"",
                "I/ReSA-UI: dart from dart");
        assertHas(run(BRIDGE + "prefsGetAll"), "\"accent_ramp\":\"green\"");
    }

    @Test
    public void crosshairAndFontFilesArePicked() throws Exception {
        startGame();
        write(new java.io.File(files(), "font.ttf"), "0123456789");
        assertHas(run(HOST + "pickCrosshairImage", "pick $FILES/font.ttf"), "image/*", "success \"<10 bytes>\"");
        assertHas(run(HOST + "pickFontFile {\"maxBytes\":4}", "pick $FILES/font.ttf"), "\"size\":10", "font file picked too large");
        assertHas(run(HOST + "pickFontFile", "pick none"), "success null");
    }

    @Test
    public void overlayAsksForTheMicrophone() {
        startGame();
        assertHas(run(HOST + "requestMicrophonePermission", "permission deny"), "RECORD_AUDIO", "success false");
        assertHas(run(HOST + "requestMicrophonePermission", "permission grant"), "success true");
    }

    @Test
    public void touchesSplitBetweenOverlayAndGame() {
        // Until the overlay is ready, a touch on its region reaches the game.
        String early = run(START, "engine ui 0 0 0.5 1", "touch down 10 10 0", "touch up 10 10 0");
        assertHas(early, "engine <- touch 0 pointer=0 at 10,10");
        assertFalse(early, early.contains("flutter/pointer"));
        run(HOST + "uiReady");
        String out = run("touch down 10 10 0", "touch down 300 100 1", "touch up 300 100 1", "touch up 10 10 0");
        assertHas(out, "dart <- flutter/pointer ACTION_DOWN \"0@10,10\"", "engine <- touch 0 pointer=1 at 300,100",
                "engine <- touch 1 pointer=1", "dart <- flutter/pointer ACTION_UP \"0@10,10\"");
        assertFalse(out, out.contains("pointer=0"));
        // Losing the window's focus ends the overlay's gesture.
        assertHas(run("touch down 10 10 0", "system pause"), "dart <- flutter/pointer ACTION_CANCEL", "unfocused");
    }

    @Test
    public void keysGoToTheOverlayWhileItHoldsInputAndAreTypedIntoItsEditor() {
        startGame();
        assertHas(run("key down 29", "key up 29"), "engine <- key down 29");
        run("engine mode 1 2", HOST + "inputModeChanged", "editor raw");
        String out = run("key down 30 1", "key up 30 1", "type hi");
        assertHas(out, "dart <- flutter/textinput commit \"B\"", "dart <- flutter/textinput commit \"hi\"");
        assertFalse(out, out.contains("engine <- key"));
        assertHas(run("key down 4", "key up 4"), "engine <- back");
    }
}
