package com.lorberix.host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** A booted device with the launcher running, driven through the start's console. */
@RunWith(RobolectricTestRunner.class)
public abstract class Device {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    protected Console console;

    @Before
    public void boot() throws Exception {
        beforeBoot(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath()));
        console = new Console(new PrintStream(bytes, true, StandardCharsets.UTF_8)).start(tombstone());
    }

    /** What the device holds before the app starts; files is the game files folder. */
    protected void beforeBoot(File files) throws Exception {
    }

    protected byte[] tombstone() {
        return null;
    }

    /** Runs console lines and returns what they printed. */
    protected String run(String... lines) {
        int from = all().length();
        for (String line : lines) console.exec(line);
        return all().substring(from);
    }

    /** All that the device printed since it booted. */
    protected String all() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Fails unless the text holds each of the parts. */
    protected static void assertHas(String text, String... parts) {
        for (String part : parts) {
            if (!text.contains(part)) throw new AssertionError("missing <" + part + "> in:\n" + text);
        }
    }

    /** Waits up to five seconds for the device to print the text (work off the main thread). */
    protected String await(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !all().contains(text); i++) Thread.sleep(50);
        assertHas(all(), text);
        return all();
    }

    protected File files() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    protected static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected static final String BRIDGE = "call ro.alynsampmobile.launcher/bridge ";
}
