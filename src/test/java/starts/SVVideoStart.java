package starts;

import android.util.Log;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.client.rtmp.INetConnection;
import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.client.rtmp.NetConnection;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import rtmpandroid.sportvision.com.sv_juv_android_rtmp_player.SVVideo;

/**
 * The Unity host's part for the audio plug-in: connects to -Durl (rtmp://host:port/app/stream), on
 * Connect.Success creates SVVideo for the game object "AudioPlayer", calls Initialize() and plays the
 * stream into it; stops it after -Dseconds. The log shows the UnitySendMessage calls (tag UnityPlayer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, manifest = Config.NONE)
public class SVVideoStart {
    private static final String TAG = "SVVideoStart";

    @Test
    public void start() throws Exception {
        RealTime.printLog();
        final String url = System.getProperty("url");
        if (url == null) throw new IllegalArgumentException("-Durl=rtmp://host:port/app/stream is needed");
        // The same split as the URL: the part before the last slash is the connection, the part
        // after is the stream.
        final int slash = url.lastIndexOf('/');
        // Robolectric's decoder passes its input through; give it input buffers of a device's size.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> out.put(in)));

        final NetConnection nc = new NetConnection();
        // nginx-rtmp drops a connection that sends AMF3 values.
        nc.objectEncoding(ObjectEncoding.AMF0);
        // One-element arrays let the listener hand the player and stream back for the shutdown
        // below.
        final SVVideo[] video = new SVVideo[1];
        final INetStream[] ns = new INetStream[1];
        nc.addEventListener(new INetConnection.ListenerAdapter() {
            @Override public void onNetStatus(INetConnection source, Map<String, Object> info) {
                Log.i(TAG, "NetConnection: " + info.get("code"));
                if (INetConnection.CONNECT_SUCCESS.equals(info.get("code"))) {
                    // The player gets the whole URL, which is what its OnAudioStarted message
                    // names.
                    video[0] = new SVVideo(url, "AudioPlayer", true);
                    video[0].Initialize();
                    ns[0] = nc.createNetStream();
                    // The stream is played by its name after the last slash.
                    ns[0].play(video[0], url.substring(slash + 1));
                }
            }

            @Override public void onIOError(INetConnection source, String text) {
                Log.e(TAG, "IO error: " + text);
            }
        });
        nc.connect(url.substring(0, slash));
        RealTime.run();
        // The player is stopped before its stream and the connection close, and only if
        // Connect.Success arrived.
        if (video[0] != null) video[0].stop();
        if (ns[0] != null) ns[0].close();
        nc.close();
        Log.i(TAG, "done");
    }
}
