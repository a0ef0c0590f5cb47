/*
 * Feeds board text to the static SshDeviceConfigurator.parseProperties and checks the resulting
 * Properties. Quoted and numeric $ assignments are read without quotes or semicolons, while
 * $secret and the bare board_id line are left out. With the legacy flag, $board_features=3 yields
 * feature_mimo, feature_ap and feature_outdoor all 1, and board_integrated_radio is 0. Without the
 * flag, no feature_ap is set, and board_integrated_radio becomes 1 when radio1_board names the
 * board's own short name. Text without a short name throws IllegalArgumentException.
 */
package com.alvavia.service.device.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

/**
 * The board facts the configuration editor reads from the device (/etc/board.inc lines, SshDeviceConfigurator.getConfig):
 * which lines count, and what legacy (3.x) boards derive from their feature bits.
 */
public class SshDeviceConfiguratorTest {

    /**
     * Mixes quoted strings, plain numbers, a dropped $ key and a line without $.
     */
    private static final String BOARD = "<?\n$board_shortname = \"N5N\";\n$board_name=\"NanoStation M5\";\n"
            + "$radio1_chains=2;\n$board_features=3;\n$ccode=840;\n$secret=\"x\";\nboard_id=1\n?>\n";

    @Test
    public void readsTheBoardLinesAndDerivesLegacyFeatures() {
        Properties legacy = SshDeviceConfigurator.parseProperties(BOARD, true);
        assertEquals("N5N", legacy.getProperty("board_shortname"));
        assertEquals("NanoStation M5", legacy.getProperty("board_name"));
        assertEquals("2", legacy.getProperty("radio1_chains"));
        assertEquals("840", legacy.getProperty("ccode"));
        assertNull(legacy.getProperty("secret"));
        assertNull(legacy.getProperty("board_id"));
        assertEquals("1", legacy.getProperty("feature_mimo"));
        assertEquals("1", legacy.getProperty("feature_ap"));
        assertEquals("1", legacy.getProperty("feature_outdoor"));
        assertEquals("0", legacy.getProperty("board_integrated_radio"));

        Properties current = SshDeviceConfigurator.parseProperties(BOARD + "$radio1_board=\"N5N\";\n", false);
        assertFalse(current.containsKey("feature_ap"));
        assertEquals("1", current.getProperty("board_integrated_radio"));

        try {
            SshDeviceConfigurator.parseProperties("$board_name=\"x\";\n", false);
            fail("a board without its short name");
        } catch (IllegalArgumentException expected) {
        }
    }
}
