package com.lorberix.host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** A booted device with the launcher running, driven through the start's console. */
@RunWith(RobolectricTestRunner.class)
public abstract class Device {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    protected Console console;

    @Before
    public void boot() throws Exception {
        console = new Console(new PrintStream(bytes, true, StandardCharsets.UTF_8)).start(tombstone());
    }

    protected byte[] tombstone() {
        return null;
    }

    /** Runs console lines and returns what they printed. */
    protected String run(String... lines) {
        bytes.reset();
        for (String line : lines) console.exec(line);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    protected static final String BRIDGE = "call ro.alynsampmobile.launcher/bridge ";
}
