// The start: runs the app under Robolectric (the Android host) with the console on standard input.
// Arguments: [--tombstone <file>] has the system hold a previous native crash of ":game" with that
// tombstone's bytes.
package com.lorberix.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class Start {
    public static void main(String[] args) {
        if (args.length == 2 && args[0].equals("--tombstone")) System.setProperty("resa.tombstone", args[1]);
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            new Console(System.out).start(Console.readFile(System.getProperty("resa.tombstone")))
                    .run(new BufferedReader(new InputStreamReader(System.in)));
        }
    }
}
