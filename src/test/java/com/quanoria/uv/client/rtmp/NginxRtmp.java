/*
 * Runs nginx with the RTMP module as a child process on loopback, using a temporary directory and
 * a port found free. ffmpeg and ffprobe child processes create, publish and inspect media. The
 * constructor writes the configuration, starts nginx, and polls until the port accepts a
 * connection. Every process launched through start() is recorded, and close() later destroys each
 * one and waits for it.
 */
package com.quanoria.uv.client.rtmp;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Debian's nginx with the RTMP module on 127.0.0.1 and a free port, with ffmpeg to make and publish media. */
public final class NginxRtmp implements AutoCloseable {

    /**
     * Holds the configuration, pid, logs, generated media, probe output and any recordings.
     */
    public final File dir;
    public final int port;
    private final List<Process> processes = new ArrayList<Process>();

    public NginxRtmp() throws Exception {
        dir = Files.createTempDirectory("nginx-rtmp").toFile();
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        File conf = new File(dir, "nginx.conf");
        Files.write(conf.toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off; master_process off; pid " + dir + "/nginx.pid; error_log " + dir + "/error.log;\n"
                + "events {}\nrtmp { server { listen 127.0.0.1:" + port + "; chunk_size 4096;\n"
                + "application live { live on; record off; allow publish 127.0.0.1; deny publish all; } } }\n")
                .getBytes(StandardCharsets.US_ASCII));
        // -p makes dir the prefix for relative paths, and -e sends early errors to the same log.
        start("nginx", "-c", conf.getPath(), "-p", dir.getPath() + "/", "-e", dir + "/error.log");
        // Retries every 50 ms; once i passes 100, after about 5 seconds, the last connect failure
        // is thrown.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    public String url(String path) {
        return "rtmp://127.0.0.1:" + port + "/" + path;
    }

    public Process start(String... command) throws Exception {
        // Output and errors share one log per process, named by how many processes came before,
        // for example out-0.log for nginx.
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out-" + processes.size() + ".log")).start();
        processes.add(p);
        return p;
    }

    /** Makes a FLV file with H.264 test pictures and an AAC tone. */
    public File media(int seconds) throws Exception {
        File f = new File(dir, "media.flv");
        Process p = start("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi",
                "-i", "sine=frequency=440:sample_rate=44100", "-t", String.valueOf(seconds), "-c:v", "libx264",
                "-preset", "ultrafast", "-g", "25", "-pix_fmt", "yuv420p", "-c:a", "aac", "-ac", "2", "-f", "flv", f.getPath());
        // Blocks until ffmpeg exits; any nonzero status throws.
        if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg failed");
        return f;
    }

    /** Publishes the file to live/name in real time, in a loop, until closed. */
    public void publish(File flv, String name) throws Exception {
        // -re paces input at real time, -stream_loop -1 repeats it endlessly, and -c copy skips
        // re-encoding; the process is not awaited.
        start("ffmpeg", "-v", "error", "-re", "-stream_loop", "-1", "-i", flv.getPath(), "-c", "copy", "-f", "flv", url("live/" + name));
    }

    /** @return the codec names of the streams ffprobe finds in the file or URL */
    public String probe(String input) throws Exception {
        File out = new File(dir, "probe.txt");
        Process p = new ProcessBuilder(Arrays.asList("ffprobe", "-v", "error", "-show_entries", "stream=codec_name",
                "-of", "csv=p=0", input)).redirectErrorStream(true).redirectOutput(out).start();
        // After 20 seconds the probe is killed, and whatever it wrote by then is read.
        if (!p.waitFor(20, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        // Trims the final newline and joins lines with spaces; for example "h264\naac\n" becomes
        // "h264 aac".
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim().replace('\n', ' ');
    }

    @Override
    public void close() throws Exception {
        for (Process p : processes) {
            // Each process is destroyed and awaited in start order.
            p.destroy();
            p.waitFor();
        }
    }
}
