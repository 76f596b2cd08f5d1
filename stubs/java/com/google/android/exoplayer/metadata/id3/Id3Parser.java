// Stand-in for ExoPlayer r1's Id3Parser: ID3v2.3/2.4 tags, TXXX, PRIV and GEOB frames decoded,
// other frames named by id only.
package com.google.android.exoplayer.metadata.id3;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads the frames of the ID3v2 tag at the start of a piece of media. */
public final class Id3Parser {

  private static final Charset[] CHARSETS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
      StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

  /** Returns the tag's frames; none when data does not start with an ID3v2 tag. */
  public List<Id3Frame> parse(byte[] data, int size) {
    List<Id3Frame> frames = new ArrayList<>();
    // Data that does not start with an ID3 header gives an empty list here. ExoPlayer r1's parser
    // throws a ParserException in that case.
    if (size < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
      return frames;
    }
    int version = data[3];
    int end = Math.min(size, 10 + syncSafe(data, 6));
    int pos = 10;
    if ((data[5] & 0x40) != 0) { // extended header
      pos += version == 4 ? syncSafe(data, pos) : 4 + readInt(data, pos);
    }
    while (pos + 10 <= end && data[pos] != 0) {
      String id = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
      int frameSize = version == 4 ? syncSafe(data, pos + 4) : readInt(data, pos + 4);
      int start = pos + 10;
      pos = start + frameSize;
      if (frameSize < 0 || pos > end) {
        break;
      }
      if (id.equals("TXXX") && frameSize > 0) {
        Charset charset = CHARSETS[data[start] & 3];
        int descriptionEnd = terminator(data, start + 1, pos, charset);
        frames.add(new TxxxFrame(text(data, start + 1, descriptionEnd, charset),
            text(data, skip(descriptionEnd, pos, charset), pos, charset)));
      } else if (id.equals("PRIV")) {
        Charset latin1 = StandardCharsets.ISO_8859_1;
        frames.add(new PrivFrame(text(data, start, terminator(data, start, pos, latin1), latin1)));
      } else if (id.equals("GEOB") && frameSize > 0) {
        Charset charset = CHARSETS[data[start] & 3];
        Charset latin1 = StandardCharsets.ISO_8859_1;
        int mimeEnd = terminator(data, start + 1, pos, latin1);
        int filenameStart = skip(mimeEnd, pos, latin1);
        int filenameEnd = terminator(data, filenameStart, pos, charset);
        int descriptionStart = skip(filenameEnd, pos, charset);
        frames.add(new GeobFrame(text(data, start + 1, mimeEnd, latin1),
            text(data, filenameStart, filenameEnd, charset),
            text(data, descriptionStart, terminator(data, descriptionStart, pos, charset), charset)));
      } else {
        frames.add(new Id3Frame(id) {});
      }
    }
    return frames;
  }

  private static int syncSafe(byte[] data, int pos) {
    return (data[pos] & 0x7f) << 21 | (data[pos + 1] & 0x7f) << 14 | (data[pos + 2] & 0x7f) << 7
        | (data[pos + 3] & 0x7f);
  }

  private static int readInt(byte[] data, int pos) {
    return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8
        | (data[pos + 3] & 0xff);
  }

  private static int width(Charset charset) {
    return charset == StandardCharsets.UTF_16 || charset == StandardCharsets.UTF_16BE ? 2 : 1;
  }

  /** Index of the string terminator at or after from, or end when there is none. */
  private static int terminator(byte[] data, int from, int end, Charset charset) {
    int width = width(charset);
    for (int i = from; i + width <= end; i += width) {
      if (data[i] == 0 && data[i + width - 1] == 0) {
        return i;
      }
    }
    return end;
  }

  private static int skip(int terminator, int end, Charset charset) {
    return Math.min(end, terminator + width(charset));
  }

  private static String text(byte[] data, int from, int to, Charset charset) {
    return new String(data, from, Math.max(0, to - from), charset);
  }
}
