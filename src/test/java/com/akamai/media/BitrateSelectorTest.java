/*
 * Checks BitrateSelector's choices over three variants given out of order. measure feeds one
 * bandwidth reading and then completes any switch, so each assertion sees exactly one decision. In
 * automatic mode the selector moves by measured bandwidth and penalises a drop. A manual choice is
 * taken whatever the measurement says.
 */
package com.akamai.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.akamai.media.hls.HlsClient;
import com.akamai.media.hls.VariantItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitrateSelectorTest {
    /**
     * Every variant has the same size and codecs, so only the bitrate tells them apart.
     */
    private static VariantItem video(int bitrate) {
        return new VariantItem(bitrate, 320, 240, "AVC-H.264", "Baseline", "AAC-LC");
    }

    private static boolean measure(BitrateSelector selector, int bandwidth) {
        // The needed-switch answer is kept, and doSwitchBitrate then applies the switch so the
        // next reading starts from the new index.
        boolean switched = selector.isBitrateSwitchNeeded("seg", bandwidth);
        selector.doSwitchBitrate("seg", 0);
        return switched;
    }

    @Test
    public void choicesFollowTheMeasuredBandwidthAndPenaliseDrops() {
        VariantItem[] variants = {video(1500000), video(300000), video(800000)};
        BitrateSelector selector = new BitrateSelector(new HlsClient(null), variants, 2000000, 0, 1000000);
        selector.setManualBitrateSwitching(false); // as the view sets it by default
        // The indices follow ascending bitrate, not array order: 300 k is 0, 800 k is 1 and 1.5 M
        // is 2, so the 800 k start is index 1.
        assertEquals(800000, selector.getStartingBitrate());
        assertEquals(1, selector.getCurrentBitrate());
        // 800000 plus 10 % is 880000, and 850000 falls short of that.
        assertTrue(measure(selector, 850000)); // under 10 % headroom: one down
        assertEquals(0, selector.getCurrentBitrate());
        assertTrue(measure(selector, 2000000)); // room for 1.5 M
        assertEquals(2, selector.getCurrentBitrate());
        assertTrue(measure(selector, 1600000)); // dropping from 1.5 M penalises it once
        assertEquals(1, selector.getCurrentBitrate());
        // After the penalty, the first 2 Mbps reading does not return to 1.5 M; only the second
        // one does.
        assertFalse(measure(selector, 2000000));
        assertTrue(measure(selector, 2000000));
        assertEquals(2, selector.getCurrentBitrate());
        assertFalse(measure(selector, 5000000)); // nothing above 1.5 M within the maximum
    }

    @Test
    public void aManualChoiceReachesTheLowestVariant() {
        VariantItem[] variants = {video(1500000), video(300000), video(800000)};
        BitrateSelector selector = new BitrateSelector(new HlsClient(null), variants, 2000000, 0, 1000000);
        assertEquals(1, selector.getCurrentBitrate());
        // Manual switching is not turned off here, so index 0 is taken even though the next
        // reading is 5 Mbps.
        selector.setBitrateToPlay(0);
        assertTrue(measure(selector, 5000000)); // manual switching ignores the measurement
        assertEquals(0, selector.getCurrentBitrate());
    }
}
