package rtmp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** FLV files made by ffmpeg, and ffprobe's view of a file. */
public final class TestMedia {

    private TestMedia() {
    }

    /** An FLV file of the given length: H.264 + AAC, or AAC alone. */
    public static File flv(File dir, boolean video, int seconds) throws Exception {
        // The name depends only on the video flag, so a second call with the same folder and flag
        // overwrites the first file ("-y").
        final File file = new File(dir, video ? "av.flv" : "a.flv");
        // The lavfi sources never end; "-t" cuts them. "-g 25" at rate 25 puts a key frame every
        // second, so 7 seconds hold 175 video frames.
        run(video ? new String[] { "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "" + seconds, "-c:v", "libx264",
                "-preset", "ultrafast", "-g", "25", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "flv", file.getPath() }
                : new String[] { "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                        "sine=frequency=440:sample_rate=44100", "-t", "" + seconds, "-c:a", "aac", "-f", "flv",
                        file.getPath() });
        return file;
    }

    /** Packets ffprobe reads from the stream ("a" or "v"); codec configs are not packets. */
    public static int packets(File file, String stream) throws Exception {
        final String out = run("ffprobe", "-v", "error", "-select_streams", stream, "-count_packets", "-show_entries",
                "stream=nb_read_packets", "-of", "csv=p=0", file.getPath()).trim();
        // No packets in the chosen stream gives empty output, which counts as 0 rather than
        // failing to parse.
        return out.isEmpty() ? 0 : Integer.parseInt(out);
    }

    /** Runs a command and returns its standard output; fails on a non-zero exit. */
    public static String run(String... command) throws IOException, InterruptedException {
        // Standard error goes to the console; only standard output is returned. All of it is read
        // before waitFor, so a full pipe cannot stall the child.
        final Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " exited with " + process.exitValue());
        }
        return out;
    }
}
