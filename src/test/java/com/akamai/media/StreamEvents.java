/*
 * A listener that turns each IStreamPropertiesChange callback into a short string in a
 * synchronized list, which callbacks may add to while a test reads it. await polls that list every
 * 10 ms for up to 30 s. If the wanted event never arrives, it fails and shows the events seen so
 * far.
 */
package com.akamai.media;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records what a codec helper reports, one word per callback. */
class StreamEvents implements IStreamPropertiesChange {
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Video events keep width, height and bitrate but drop fps.
     */
    public int onVideoPropertiesChange(int w, int h, int fps, int bitrate) { return add("video " + w + "x" + h + " " + bitrate); }
    /**
     * Audio events keep the channels and rate but drop the profile.
     */
    public int onAudioPropertiesChange(int channels, int rate, int profile) { return add("audio " + channels + " " + rate); }
    public int onStartBuffering() { return add("buffering"); }
    public int onEndBuffering() { return add("buffered"); }
    public int onPlaybackFinished() { return add("finished"); }
    public int onError() { return add("error"); }

    private int add(String event) {
        events.add(event);
        // Every callback returns 0.
        return 0;
    }

    void await(String event) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !events.contains(event) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }
}
