package com.lorberix.host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LauncherJobsTest extends Device {
    @Test
    public void engineStatusComesFromTheBoundGameProcess() {
        String out = run(BRIDGE + "engineStatus", BRIDGE + "isGameAvailable");
        assertTrue(out, out.contains("success {\"state\":\"ready\",\"hostAbiVersion\":1,\"engineAbiVersion\":1,\"canStart\":true"));
        assertTrue(out, out.contains("success true"));
    }
}
