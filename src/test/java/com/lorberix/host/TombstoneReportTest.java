/*
 * Checks that a native crash of the ":game" process, kept by the system, is read and reported once
 * as a Crashlytics non-fatal. The tombstone() override supplies the system's trace, which the
 * console registers at boot as a native-crash exit record of ":game". The trace is hand-encoded in
 * protobuf wire format by field, varint and join.
 */
package com.lorberix.host;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** L17: a native crash of ":game" that the system kept is parsed and sent to Crashlytics once. */
public class TombstoneReportTest extends Device {
    private static byte[] field(int number, Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (value instanceof Long) {
            // A Long becomes a varint field, with tag number<<3 and wire type 0. For example,
            // field(6, 7L) gives the bytes 0x30 0x07.
            varint(out, number << 3);
            varint(out, (Long) value);
        } else {
            byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
            // Strings (as UTF-8) and byte arrays get wire type 2 with a length prefix, so nested
            // messages are just their encoded bytes.
            varint(out, number << 3 | 2);
            varint(out, bytes.length);
            out.writeBytes(bytes);
        }
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        // Seven bits at a time, lowest first, with the top bit set on all but the last byte. For
        // example, 0x4a2c is written as 0xAC 0x94 0x01.
        for (; value >= 0x80; value >>>= 7) out.write((int) (value & 0x7F) | 0x80);
        out.write((int) value);
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    @Override
    protected byte[] tombstone() {
        // These four fields must come out as "#0 libc.so+0x4a2c abort+12" in the report.
        byte[] frame = join(field(1, 0x4a2cL), field(4, "abort"), field(5, 12L), field(6, "/system/lib64/libc.so"));
        byte[] thread = join(field(1, 7L), field(2, "GameThread"), field(4, frame));
        return join(field(16, join(field(1, 7L), field(2, thread))), field(6, 7L),
                field(10, join(field(2, "SIGSEGV"), field(4, "SEGV_MAPERR"), field(9, 0xdeadL))),
                field(15, field(1, "null pointer dereference")));
    }

    @Test
    public void previousNativeCrashIsSentToCrashlytics() throws Exception {
        // All lines arrive with the single non-fatal, which the test waits for.
        assertHas(await("non-fatal"), "Crashlytics: log TOMBSTONE SIGSEGV SEGV_MAPERR fault=0xdead",
                "cause: null pointer dereference", "crashing thread 7 \"GameThread\"", "#0 libc.so+0x4a2c abort+12",
                "TOMBSTONE null pointer dereference (crash at");
    }
}
