/*
 * Reads the real assets settings.json through Robolectric's application, so it checks the same
 * section ids that the notification tests play: 12, 20, 21 and 30.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void sectionsReadTheirOwnSettings() {
        // Section 12 is plain audio with the notification player on, while 30 turns it off.
        assertEquals(SettingsConstants.ModuleType.AUDIO, Settings.getGbsettingsSectionsType("12"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("12"));
        assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("30"));

        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("20"));
        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("20"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("21"));
    }

    @Test
    public void aMissingSectionReadsAsNoTypeAndFalse() {
        // The notification passes "null" for a track without a section id.
        assertNull(Settings.getGbsettingsSectionsType("null"));
        // A null id and the unknown id 99 both find no section and read false.
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer(null));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("99"));
    }
}
