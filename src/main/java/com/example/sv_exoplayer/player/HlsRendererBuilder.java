/*
 * Plays an HLS stream on the base builder's loader thread. load fetches the playlist, swaps a
 * master playlist for its first variant, parses it and hands over one Renderer. It then loads
 * segments in sequence order, sleeping each one's duration, and reloads a live playlist once
 * caught up. ID3 frames and load errors go to the player through post, so nothing arrives after a
 * cancel.
 */
package com.example.sv_exoplayer.player;

import android.content.Context;

import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.Id3Parser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays an HLS playlist: follows a master playlist's first variant, then loads the segments in
 * order, each taking its #EXTINF duration. Ready once the first segment has loaded; ended after
 * the last one of an #EXT-X-ENDLIST playlist; a live playlist is loaded again for new segments.
 * The ID3 tag that a segment starts with goes to the metadata listener.
 */
public class HlsRendererBuilder extends UriRendererBuilder {

  /** A media playlist: its segments from its first media sequence number on. */
  private static class Playlist {
    /**
     * Parallel lists: durations.get(i) belongs to segments.get(i), whose sequence number is
     * mediaSequence + i.
     */
    final List<String> segments = new ArrayList<>();
    final List<Double> durations = new ArrayList<>();
    long mediaSequence;
    double targetDuration;
    boolean endList;
  }

  private final Id3Parser id3Parser = new Id3Parser();

  public HlsRendererBuilder(Context context, String userAgent, String url) {
    super(userAgent, url);
  }

  @Override
  protected void load() throws IOException, InterruptedException {
    String playlistUrl = url;
    String text = fetchPlaylist(playlistUrl);
    if (text.contains("#EXT-X-STREAM-INF")) {
      boolean variantNext = false;
      for (String line : text.split("\r?\n")) {
        line = line.trim();
        if (line.startsWith("#EXT-X-STREAM-INF")) {
          variantNext = true;
        } else if (variantNext && !line.isEmpty() && !line.startsWith("#")) {
          playlistUrl = resolve(url, line);
          break;
        }
      }
      text = fetchPlaylist(playlistUrl);
    }
    Playlist playlist = parse(playlistUrl, text);
    Renderer renderer = new Renderer(!playlist.segments.isEmpty());
    handOver(renderer);
    // next is the sequence number of the next segment to load, and it carries progress across
    // reloads. For example, mediaSequence 100 with 3 segments leaves next at 103, and a reload at
    // 101 with 4 segments starts the loop at i = 2.
    long next = playlist.mediaSequence;
    boolean ready = false;
    while (!canceled()) {
      for (int i = (int) Math.max(0, next - playlist.mediaSequence); i < playlist.segments.size(); i++) {
        loadSegment(playlist.segments.get(i));
        // Set after the first attempt even if its fetch failed, since loadSegment reports errors
        // rather than throwing.
        if (!ready && !canceled()) {
          ready = true;
          renderer.setLoaded(true, false);
        }
        next = playlist.mediaSequence + i + 1;
        // An interrupt from cancel ends the sleep with InterruptedException.
        Thread.sleep((long) (playlist.durations.get(i) * 1000));
      }
      if (playlist.endList) {
        renderer.setLoaded(ready, true);
        return;
      }
      // Caught up: wait half the target duration, at least 100 ms; a 6 s target waits 3000 ms.
      if (next >= playlist.mediaSequence + playlist.segments.size()) {
        Thread.sleep(Math.max(100, (long) (playlist.targetDuration * 500)));
      }
      try {
        playlist = parse(playlistUrl, fetchPlaylist(playlistUrl));
      } catch (IOException e) {
        reportLoadError(e);
      }
    }
  }

  private void loadSegment(String segmentUrl) {
    try {
      byte[] data = fetch(segmentUrl);
      final List<Id3Frame> frames = id3Parser.parse(data, data.length);
      post(new Runnable() {
        @Override
        public void run() {
          player.onId3Metadata(frames);
        }
      });
    } catch (IOException e) {
      reportLoadError(e);
    }
  }

  private void reportLoadError(final IOException e) {
    post(new Runnable() {
      @Override
      public void run() {
        player.onLoadError(SOURCE_ID, e);
      }
    });
  }

  private String fetchPlaylist(String playlistUrl) throws IOException {
    String text = new String(fetch(playlistUrl), StandardCharsets.UTF_8);
    // From the first fetch this IOException ends the build through onRenderersError.
    if (!text.startsWith("#EXTM3U")) {
      throw new IOException("Not an HLS playlist: " + playlistUrl);
    }
    return text;
  }

  private static Playlist parse(String playlistUrl, String text) {
    Playlist playlist = new Playlist();
    double duration = 0;
    for (String line : text.split("\r?\n")) {
      line = line.trim();
      if (line.startsWith("#EXTINF:")) {
        // #EXTINF:9.5,title gives 9.5. This duration goes to the next URI line, and a URI without
        // #EXTINF takes the previous one, or 0.
        duration = Double.parseDouble(line.substring(8).split(",")[0].trim());
      } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
        playlist.mediaSequence = Long.parseLong(line.substring(22).trim());
      } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
        playlist.targetDuration = Double.parseDouble(line.substring(22).trim());
      } else if (line.equals("#EXT-X-ENDLIST")) {
        playlist.endList = true;
      } else if (!line.isEmpty() && !line.startsWith("#")) {
        playlist.segments.add(resolve(playlistUrl, line));
        playlist.durations.add(duration);
      }
    }
    return playlist;
  }

  private static String resolve(String base, String uri) {
    return URI.create(base).resolve(uri).toString();
  }

}
