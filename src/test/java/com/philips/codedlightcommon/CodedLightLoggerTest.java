/*
 * Checks CodedLightLogger's level gate against Robolectric's captured log: at the default level
 * nothing is written, and at INFO messages are formatted and written under their tag.
 */
package com.philips.codedlightcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CodedLightLoggerTest {

    @Test
    public void infoPubLogsOnlyAtInfo() {
        // The default level writes nothing.
        CodedLightLogger.infoPub("Logger", "frame %d", 1);
        assertTrue(ShadowLog.getLogsForTag("Logger").isEmpty());
        try {
            CodedLightLogger.setLogLevel(CodedLightLogger.LogLevel.INFO);
            CodedLightLogger.infoPub("Logger", "frame %d", 2);
        } finally {
            // The level is static, so it is reset to OFF even when logging throws, keeping other
            // tests quiet.
            CodedLightLogger.setLogLevel(CodedLightLogger.LogLevel.OFF);
        }
        assertEquals("frame 2", ShadowLog.getLogsForTag("Logger").get(0).msg);
    }

    @Test
    public void logLevelFromValueThrowsOnUnknownValues() {
        assertSame(CodedLightLogger.LogLevel.INFO, CodedLightLogger.LogLevel.Companion.fromValue(1));
        assertSame(CodedLightLogger.LogLevel.OFF, CodedLightLogger.LogLevel.Companion.fromValue(2));
        // 0 maps to no level.
        assertThrows(IllegalArgumentException.class, () -> CodedLightLogger.LogLevel.Companion.fromValue(0));
    }
}
