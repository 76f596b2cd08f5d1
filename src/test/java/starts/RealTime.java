package starts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** What every *Start shares: the log on the console, and the main looper run in real time for -Dseconds. */
public final class RealTime {
    private RealTime() {
    }

    /** Prints every log line to the console from now on. */
    public static void printLog() {
        ShadowLog.stream = System.out;
    }

    /** Runs the main looper's tasks as they fall due, in real time, for -Dseconds (default 15). */
    public static void run() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long last = System.currentTimeMillis();
        // "-Dseconds" is read as an integer system property: the default 15 gives 15000 ms.
        long end = last + Integer.getInteger("seconds", 15) * 1000L;
        while (last < end) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            // Advances the looper by the time actually passed, so delayed tasks run about when
            // they fall due.
            main.idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
