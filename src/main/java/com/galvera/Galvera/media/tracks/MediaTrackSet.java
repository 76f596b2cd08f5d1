/*
 * Keeps one replay's tracks and its extra information in a folder. The constructor loads info.json
 * into extraInfo, and addExtraInfo merges keys and rewrites the file. Track paths are derived from
 * the folder and the TrackType name.
 */
package com.galvera.Galvera.media.tracks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** One replay's folder: a file per track, and extra information kept in info.json. */
public final class MediaTrackSet {
    private final File dir;
    public JSONObject extraInfo;

    public MediaTrackSet(File dir) {
        this.dir = dir;
        this.extraInfo = new JSONObject();
        final File info = infoFile();
        if (info.exists()) {
            try (InputStream in = new FileInputStream(info)) {
                // Sized by the file's length; the loop repeats short reads, stops early at end of
                // file and parses only the bytes read.
                final byte[] data = new byte[(int) info.length()];
                int read = 0;
                while (read < data.length) {
                    final int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                this.extraInfo = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                // An unreadable info.json leaves the extra information empty.
            }
        }
    }

    private File infoFile() {
        return new File(this.dir, "info.json");
    }

    /** Merges the keys into extraInfo and saves it. */
    public void addExtraInfo(JSONObject info) throws JSONException, IOException {
        final Iterator<String> keys = info.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // A key already present is overwritten by the new value.
            this.extraInfo.put(key, info.get(key));
        }
        // The whole merged object replaces the file's contents.
        try (OutputStream out = new FileOutputStream(infoFile())) {
            out.write(this.extraInfo.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public String getTrackPath(TrackType type) {
        // For example, CAMERA_TRIMMED maps to camera_trimmed.mp4 in the folder.
        return new File(this.dir, type.name().toLowerCase() + ".mp4").getPath();
    }

    public boolean deleteTrack(TrackType type) {
        // False when the file was not there or could not be deleted.
        return new File(getTrackPath(type)).delete();
    }
}
