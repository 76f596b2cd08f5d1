package com.akamai.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AMPConfigTest {
    @Test
    public void optionalAttributesMayBeLeftOut() {
        AMPConfig config = new AMPConfig("http://127.0.0.1:1/config.xml", "<player><view><element/>"
                + "<element id=\"replayBtn\"/></view><branding><title>Clip</title></branding></player>");
        assertTrue(config.getShowReplayButton());
        assertTrue(config.getShowClipTitle()); // no show_feature_bar: the title is shown
        assertEquals("Clip", config.getClipTitle());
    }
}
