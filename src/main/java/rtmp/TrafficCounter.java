/*
 * Keeps two byte counters, one per direction, and fires listener events when their totals cross
 * thresholds. Each ByteCounter holds a bulk total fed by addRead and addWritten and a progress
 * total fed by addReadProgress and addWriteProgress, each with its own next threshold advancing by
 * a common interval. The inner stream wrappers feed these: the ReadCounting and WriteCounting
 * streams add progress only, and the Dual streams add to both totals. Instances made with the copy
 * constructor share the counters and the sharing list but keep their own listener, so one crossing
 * notifies every listener in the group.
 */
package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts inbound and outbound bytes on two separate tracks, bulk bytes and progress, and reports
 * to its listener, and to those of the copies sharing its counters, each time a track crosses its
 * next threshold.
 */
public class TrafficCounter implements TransportStats {

    /**
     * Shared no-op listener; setListener(null) restores it, so listener is never null and the
     * notify loops need no null check.
     */
    private static final TransportStatsListener defaultListener = new NullListener();

    private final ByteCounter readCounter;
    private final ByteCounter writeCounter;

    private TransportStatsListener listener = defaultListener;

    /** The instances sharing these counters, this one included; each one's listener is told. */
    private final List<TrafficCounter> sharing;

    public TrafficCounter() {
        // Both intervals default to 131072 bytes.
        this(128 * 1024, 128 * 1024);
    }

    public TrafficCounter(int readCounterInterval, int writeCounterInterval) {
        readCounter = new ByteCounter(true, readCounterInterval);
        writeCounter = new ByteCounter(false, writeCounterInterval);
        // A copy-on-write list lets the notify loops iterate while another thread adds a copy
        // without a ConcurrentModificationException; nothing in this class removes an entry.
        sharing = new CopyOnWriteArrayList<TrafficCounter>();
        sharing.add(this);
    }

    /** Shares the read and write counters of the given instance. */
    public TrafficCounter(TrafficCounter that) {
        // Copies take the counter objects themselves, not their values, so traffic recorded
        // through any member of the group updates one total.
        this.readCounter = that.readCounter;
        this.writeCounter = that.writeCounter;
        this.sharing = that.sharing;
        sharing.add(this);
    }

    @Override
    public long getReadBytes() {
        return readCounter.bytes;
    }

    public void addRead(long bytes) {
        readCounter.updateBytes(bytes);
    }

    @Override
    public void setListener(TransportStatsListener listener) {
        this.listener = (listener == null ? defaultListener : listener);
    }

    @Override
    public void setInterval(boolean inbound, long interval) {
        // Only the interval changes and the scheduled thresholds stay: with interval 100 and next
        // threshold 200, setting 50 still fires first at 200, then at 250.
        if (inbound) {
            readCounter.interval = interval;
        } else {
            writeCounter.interval = interval;
        }
    }

    @Override
    public long getWriteBytes() {
        return writeCounter.bytes;
    }

    public void addWritten(long bytes) {
        writeCounter.updateBytes(bytes);
    }

    @Override
    public final long getReadCount() {
        return readCounter.progress;
    }

    public void addReadProgress(long bytes) {
        readCounter.updateProgress(bytes);
    }

    @Override
    public final long getWriteCount() {
        return writeCounter.progress;
    }

    public void addWriteProgress(long bytes) {
        writeCounter.updateProgress(bytes);
    }

    public void resetListener() {
        setListener(null);
    }

    /**
     * Non-static, so the notify loops reach the enclosing instance's sharing list, which the copy
     * constructor makes the same object for the whole group.
     */
    final class ByteCounter {

        private final boolean inbound;

        /** The next threshold in bytes for the bulk of data, triggering an event callback. */
        private long nextBytesThreshold;

        /** The interval in bytes between consecutive event callbacks. */
        private long interval;

        /** The next threshold in bytes for the progress of data, triggering an event callback. */
        private long nextProgressThreshold;

        /** The total number of bytes counted as bulk data. */
        private long bytes;

        /** The total number of bytes counted as progress. */
        private long progress;

        public ByteCounter(boolean inbound, long interval) {
            this.inbound = inbound;
            this.interval = interval;
            this.nextBytesThreshold = interval;
            this.nextProgressThreshold = interval;
        }

        public void updateProgress(long bytes) {
            progress += bytes;

            // Returns without notifying until the total reaches the threshold; reaching it exactly
            // counts as crossing.
            if (progress < nextProgressThreshold) {
                return;
            }

            // The threshold advances one interval per call however far the total jumped: with
            // interval 100, going from 0 to 350 fires once with 350 and sets 200, so the next
            // update of any size fires again and sets 300.
            nextProgressThreshold += interval;
            for (TrafficCounter counter : sharing)
                counter.listener.onSent(inbound, progress);
        }

        public void updateBytes(long bytes) {
            this.bytes += bytes;

            if (this.bytes < nextBytesThreshold) {
                return;
            }

            // Same stepping rule as updateProgress, but reports through onRecorded instead of
            // onSent.
            nextBytesThreshold += interval;
            for (TrafficCounter counter : sharing)
                counter.listener.onRecorded(inbound, this.bytes);
        }
    }

    /** The <code>null</code> default listener dropping all information it receives. */
    static class NullListener implements TransportStatsListener {

        public NullListener() {
        }

        @Override
        public void onSent(boolean inbound, long bytes) {
            // empty implementation
        }

        @Override
        public void onRecorded(boolean inbound, long bytes) {
            // empty implementation
        }

    }

    /**
     * Inner class, so instances are created from a counter, as in counter.new
     * ReadCountingInputStream(in), and feed that counter's progress total.
     */
    public final class ReadCountingInputStream extends InputStream {

        private final InputStream stream;

        public ReadCountingInputStream(InputStream stream) {
            this.stream = stream;
        }

        @Override
        public int available() throws IOException {
            return this.stream.available();
        }

        @Override
        public void close() throws IOException {
            this.stream.close();
        }

        @Override
        public int read() throws IOException {
            // Progress is added only after the wrapped call returns, so a call that throws counts
            // nothing.
            final int read = this.stream.read();
            addReadProgress(1);
            return read;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            final int read = this.stream.read(b, off, len);
            addReadProgress(read);
            return read;
        }

        @Override
        public long skip(long n) throws IOException {
            final long skip = this.stream.skip(n);
            addReadProgress(skip);
            return skip;
        }

    }

    public final class WriteCountingOutputStream extends OutputStream {

        private final OutputStream stream;

        public WriteCountingOutputStream(OutputStream stream) {
            this.stream = stream;
        }

        @Override
        public void close() throws IOException {
            this.stream.close();
        }

        @Override
        public void flush() throws IOException {
            this.stream.flush();
        }

        @Override
        public void write(int b) throws IOException {
            this.stream.write(b);
            addWriteProgress(1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Counts len, the requested length, once the wrapped write returns without an
            // exception.
            this.stream.write(b, off, len);
            addWriteProgress(len);
        }

    }

    /**
     * Also feeds the bulk total, so getReadBytes and getReadCount both grow with reads made
     * through it.
     */
    public final class DualCountingInputStream extends InputStream {

        private final InputStream stream;

        public DualCountingInputStream(InputStream stream) {
            this.stream = stream;
        }

        @Override
        public int available() throws IOException {
            return this.stream.available();
        }

        @Override
        public void close() throws IOException {
            this.stream.close();
        }

        @Override
        public int read() throws IOException {
            final int read = this.stream.read();
            addRead(1);
            addReadProgress(1);
            return read;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            final int read = this.stream.read(b, off, len);
            // Bulk is updated before progress, so for one read the group's onRecorded events come
            // before any onSent events.
            addRead(read);
            addReadProgress(read);
            return read;
        }

        @Override
        public long skip(long n) throws IOException {
            final long skip = this.stream.skip(n);
            addRead(skip);
            addReadProgress(skip);
            return skip;
        }

    }

    public final class DualCountingOutputStream extends OutputStream {

        private final OutputStream stream;

        public DualCountingOutputStream(OutputStream stream) {
            this.stream = stream;
        }

        @Override
        public void close() throws IOException {
            this.stream.close();
        }

        @Override
        public void flush() throws IOException {
            this.stream.flush();
        }

        @Override
        public void write(int b) throws IOException {
            this.stream.write(b);
            addWritten(1);
            addWriteProgress(1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            this.stream.write(b, off, len);
            addWritten(len);
            addWriteProgress(len);
        }

    }

}
