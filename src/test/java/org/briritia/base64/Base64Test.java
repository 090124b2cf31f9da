/*
 * Checks Base64.encode against fixed strings and against java.util.Base64. It covers full groups,
 * the one- and two-byte tails padded with "=", empty input, and bytes above 0x7F. In line-break
 * mode the output matches the MIME encoder plus a trailing CRLF.
 */
package org.briritia.base64;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;

public class Base64Test {
    private static String encode(String text, boolean lineBreaks) {
        return new String(Base64.encode(text.getBytes(StandardCharsets.ISO_8859_1), lineBreaks), StandardCharsets.US_ASCII);
    }

    @Test
    public void encodesWithPaddingAndLineBreaks() {
        assertEquals("TWFu", encode("Man", false));
        assertEquals("TWE=", encode("Ma", false));
        assertEquals("TQ==", encode("M", false));
        assertEquals("", encode("", false));
        assertEquals("//79", encode("\u00ff\u00fe\u00fd", false));

        // a line break after every 76 characters and at the end
        byte[] raw = new byte[100];
        // The fixed seed keeps the bytes the same on every run; 100 bytes encode to 136
        // characters, so one break falls after character 76 and one at the end.
        new Random(3).nextBytes(raw);
        String mime = java.util.Base64.getMimeEncoder().encodeToString(raw) + "\r\n";
        assertEquals(mime, new String(Base64.encode(raw, true), StandardCharsets.US_ASCII));
        assertEquals("TWFu\r\n", encode("Man", true));
        // The instance method encode(byte[]) adds no line breaks, matching the basic encoder.
        assertEquals(java.util.Base64.getEncoder().encodeToString(raw),
                new String(new Base64().encode(raw), StandardCharsets.US_ASCII));
    }
}
