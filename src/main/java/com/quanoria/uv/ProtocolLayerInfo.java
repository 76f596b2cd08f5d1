/*
 * Holds one immutable snapshot of a connection's read and written byte and packet counters, plus
 * transport-level byte counters, stamped with the wall-clock time it was built.
 */
package com.quanoria.uv;

/**
 * Counters of the protocol layers of a connection, taken at {@link #timestamp} (ms).
 */
public final class ProtocolLayerInfo
{
  public final long timestamp;
  public final long readBytes;
  public final long writtenBytes;
  public final long readPackets;
  public final long writtenPackets;
  public final long transportReadBytes;
  public final long transportWrittenBytes;

  public ProtocolLayerInfo(final long readBytes, final long writtenBytes, final long readPackets, final long writtenPackets)
  {
    // The transport counters default to 0 when only the four protocol counters are given.
    this(readBytes, writtenBytes, readPackets, writtenPackets, 0L, 0L);
  }

  public ProtocolLayerInfo(final long readBytes, final long writtenBytes, final long readPackets, final long writtenPackets,
                           final long transportReadBytes, final long transportWrittenBytes)
  {
    // Taken at construction, so it records when the counters were captured rather than when they
    // last changed.
    this.timestamp = System.currentTimeMillis();
    this.readBytes = readBytes;
    this.writtenBytes = writtenBytes;
    this.readPackets = readPackets;
    this.writtenPackets = writtenPackets;
    this.transportReadBytes = transportReadBytes;
    this.transportWrittenBytes = transportWrittenBytes;
  }
}
