package com.akamai.media.decoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test media made by Debian's ffmpeg in a temporary folder, and ffprobe's view of it. */
public class TestMedia {
    private static File dir;

    /** Runs ffmpeg with args (output names relative to the folder) unless name exists yet. */
    public static synchronized File make(String name, String... args) throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("a2media").toFile();
            dir.deleteOnExit();
        }
        File out = new File(dir, name);
        if (!out.exists()) {
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
            cmd.addAll(Arrays.asList(args));
            run(cmd);
        }
        return out;
    }

    /** Four-second H.264 320x240 25 fps + AAC 44.1 kHz stereo VOD in two 2 s segments. */
    public static File[] segments() throws Exception {
        make("seg1.ts", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i",
                "sine=frequency=440:sample_rate=44100", "-t", "4", "-c:v", "libx264", "-g", "25",
                "-pix_fmt", "yuv420p", "-c:a", "aac", "-ac", "2", "-f", "hls", "-hls_time", "2",
                "-hls_list_size", "0", "-hls_segment_filename", "seg%d.ts", "media.m3u8");
        return new File[] {new File(dir, "seg0.ts"), new File(dir, "seg1.ts")};
    }

    /** ffprobe's packets of one stream type ("v" or "a") as {pts in 90 kHz units, size}. */
    public static List<long[]> packets(File file, String stream) throws Exception {
        List<long[]> packets = new ArrayList<>();
        for (String line : run(Arrays.asList("ffprobe", "-v", "error", "-select_streams", stream,
                "-show_entries", "packet=pts,size", "-of", "csv=p=0", file.getPath())).split("\n")) {
            String[] f = line.split(",");
            if (f.length >= 2) {
                packets.add(new long[] {Long.parseLong(f[0]), Long.parseLong(f[1])});
            }
        }
        return packets;
    }

    private static String run(List<String> cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException(cmd + ": " + out);
        }
        return out;
    }
}
