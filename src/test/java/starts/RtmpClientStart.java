/*
 * Plays one RTMP stream into an FLV file from a Robolectric test. The URL is split at its last
 * slash into the connection address and the stream name, and the connection is opened. Only when
 * the connection listener sees CONNECT_SUCCESS does it create the NetStream, attach a status
 * logger and start play. The test thread then hands control to RealTime.run(). When that returns,
 * it closes the stream, if one was made, and then the connection.
 */
package starts;

import android.util.Log;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.client.rtmp.INetConnection;
import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.client.rtmp.NetConnection;
import com.quanoria.uv.client.rtmp.video.FlvVideo;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The RTMP library's example: connects to -Durl (rtmp://host:port/app/stream), plays the stream
 * into new FlvVideo(-Dout) for -Dseconds, then closes; the log shows the status codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, manifest = Config.NONE)
public class RtmpClientStart {
    private static final String TAG = "RtmpClientStart";

    @Test
    public void start() throws Exception {
        RealTime.printLog();
        final String url = System.getProperty("url");
        if (url == null) throw new IllegalArgumentException("-Durl=rtmp://host:port/app/stream is needed");
        final String out = System.getProperty("out", "rtmp-client.flv");
        final int slash = url.lastIndexOf('/');
        final String streamName = url.substring(slash + 1);

        final NetConnection nc = new NetConnection();
        // nginx-rtmp drops a connection that sends AMF3 values.
        nc.objectEncoding(ObjectEncoding.AMF0);
        // A one-element array lets the anonymous listener store the stream while the local stays
        // effectively final. The test reads it after RealTime.run() so it can close the stream.
        final INetStream[] ns = new INetStream[1];
        nc.addEventListener(new INetConnection.ListenerAdapter() {
            @Override public void onNetStatus(INetConnection source, Map<String, Object> info) {
                Log.i(TAG, "NetConnection: " + info.get("code"));
                // Any other code, such as a failed or closed connection, is only logged. In that
                // case ns[0] stays null and the close at the end is skipped.
                if (INetConnection.CONNECT_SUCCESS.equals(info.get("code"))) {
                    try {
                        ns[0] = nc.createNetStream();
                        ns[0].addEventListener(new INetStream.IListener() {
                            @Override public void onNetStatus(INetStream source, Map<String, Object> info) {
                                Log.i(TAG, "NetStream: " + info.get("code"));
                            }
                        });
                        ns[0].play(new FlvVideo(out), streamName);
                        Log.i(TAG, "playing " + streamName + " into " + out);
                    } catch (Exception e) {
                        // A failure in createNetStream or play is logged here and is not thrown
                        // from the callback. If the failure came after createNetStream, ns[0] is
                        // already set and is still closed at the end.
                        Log.e(TAG, "play failed", e);
                    }
                }
            }

            @Override public void onIOError(INetConnection source, String text) {
                Log.e(TAG, "IO error: " + text);
            }

            @Override public void onAsyncError(INetConnection source, String text, Exception error) {
                Log.w(TAG, "async error: " + text + " " + error);
            }
        });
        Log.i(TAG, "connecting to " + url.substring(0, slash));
        nc.connect(url.substring(0, slash));
        RealTime.run();
        // The stream is closed before the connection it was created on.
        if (ns[0] != null) ns[0].close();
        nc.close();
        Thread.sleep(500);
        Log.i(TAG, "done");
    }
}
