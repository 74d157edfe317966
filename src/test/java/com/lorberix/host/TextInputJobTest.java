package com.lorberix.host;

import org.junit.Test;

/** G9: the mod loader's text input on the running game, through the engine's calls and the keyboard. */
public class TextInputJobTest extends Device {
    private void startGame() {
        run(BRIDGE + "startGame {\"installRoot\":\"$FILES\"}");
    }

    @Test
    public void textIsStartedTypedReadChangedSelectedAndFinished() {
        startGame();
        assertHas(run("engine input status", "engine input start hello world 5", "wait 50", "engine input status",
                "type !!", "engine input status", "engine input text", "engine input status"),
                "input status -3\n", "input status 1\n", "input status 2\n", "input text \"hello!! world\"\n",
                "input status 1\n");
        assertHas(run("engine input set replaced", "engine input text", "engine input status"),
                "input text \"replaced\"", "input status 1");
        assertHas(run("engine input select 2 40", "engine input selection"), "input selection 2 8");
        assertHas(run("ime done", "engine input status"), "input status -2");
        assertHas(run("engine input start again multiline", "wait 50", "ime hide", "wait 100", "engine input status"),
                "input status -1");
    }

    @Test
    public void statusMovesOnlyForwardFromActive() {
        startGame();
        run("engine input start a", "wait 50");
        // The user's cursor move is new input; a programmatic selection is not.
        assertHas(run("engine input select 0 0", "engine input status"), "input status 1");
        assertHas(run("type b", "engine input end -3", "engine input status"), "input status -3");
        // An edit after the end cannot bring the input back.
        assertHas(run("engine input set late", "engine input status"), "input status -3");
        assertHas(run("engine input start abc 99", "wait 50", "engine input selection"), "input selection 3 3");
    }
}
