/*
 * Rewrites the timestamps of incoming audio, video and aggregated FLV messages onto one running
 * timeline per track, counts them in a MediaStreamInfo and forwards them to a receiver. Directly
 * delivered audio and video messages move audioTimestamp and videoTimestamp and record
 * lastTagType, lastRtime and sawNonZeroRtime. onFlvData splits an aggregate payload into tags, and
 * the process methods use that recorded state to fix a per-track offset on the first tag after a
 * reset, then map each tag timestamp through it. resetMediaStream, also triggered by an empty
 * audio message, restores the constructor state. The file-path constructors record into an
 * FlvRecorder wrapped by createDispatcherMediaStreamAcceptor.
 */
package com.quanoria.uv.client.rtmp.video;

import rtmp.DataCodec;
import rtmp.ExecutorUtils;
import rtmp.CommandMessage;
import rtmp.DispatchingAcceptor;
import rtmp.FlvRecorder;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;
import com.quanoria.uv.stream.MediaStreamInfo;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.util.concurrent.ExecutorService;

public class FlvVideo extends AbstractVideo {

    /**
     * Current audio position on the output timeline; each dispatched audio message sets it to that
     * message's timestamp.
     */
    private long                 audioTimestamp;

    private long                 videoTimestamp;

    /**
     * Subtracted together with audioTimestamp from aggregate audio tag timestamps; -1 means not
     * yet fixed, and processAudioTag computes it from the first aggregate audio tag seen while it
     * is still below zero.
     */
    private long                 audioOffset;

    private long                 videoOffset;

    private final IMediaStreamAcceptor mediaDataReceiver;

    /**
     * Running per-track counters (duration, frames, bytes) updated on each dispatch and cleared by
     * resetMediaStream.
     */
    private final MediaStreamInfo streamInfo;

    public FlvVideo(final IMediaStreamAcceptor mediaDataReceiver) {
        this(mediaDataReceiver, new MediaStreamInfo());
    }

    /**
     * Starts from the same field values that resetMediaStream sets, but does not reset the given
     * streamInfo.
     */
    public FlvVideo(final IMediaStreamAcceptor mediaDataReceiver, final MediaStreamInfo streamInfo) {
        this.audioTimestamp = 0;
        this.videoTimestamp = 0;
        this.audioOffset    =  -1;
        this.videoOffset    =  -1;

				sawNonZeroRtime = false;
				lastTagType = -1;
				lastRtime = -1;

        this.mediaDataReceiver = mediaDataReceiver;
        this.streamInfo        = streamInfo;
    }

    public FlvVideo(final String flvFile) throws Exception {
        this(flvFile, true);      // sync mode
    }

    public FlvVideo(final String flvFile, final boolean sync) throws Exception {
        this(flvFile, -1, sync);
    }

    public FlvVideo(final String flvFile, final int bufferSize) throws Exception {
        this(flvFile, bufferSize, true);
    }

    /**
     * In sync mode no executor is passed and priority is false; otherwise the "video-flv" executor
     * is used with priority true. The shorter constructors pass -1 as bufferSize.
     */
    public FlvVideo(final String flvFile, final int bufferSize, final boolean sync) throws Exception {
        this(createDispatcherMediaStreamAcceptor(
            new FlvRecorder(flvFile, false, bufferSize), sync ? null : ExecutorUtils.getExecutor("video-flv"), !sync));
    }

		/**
		 * Set once a directly delivered, absolutely stamped message carries a non-zero rtime; it
		 * decides whether lastRtime feeds the first aggregate tag's offset.
		 */
		private boolean sawNonZeroRtime;

		/**
		 * Type of the last directly delivered message; onFlvData sets it to 22, which equals
		 * neither TYPE_AUDIO (8) nor TYPE_VIDEO (9).
		 */
		private int lastTagType;

		/**
		 * The rtime of the last absolutely stamped message, captured before onAudioData or
		 * onVideoData turns it into a delta.
		 */
		private int lastRtime;

		/**
		 * Maps one aggregate audio tag onto the audio timeline and dispatches it. Example for an
		 * absolutely stamped aggregate: firstTagTimestamp 5000 with tag.rtime 2000 gives
		 * audioOffset 3000. A later tag stamped 5040, while audioTimestamp is 2000, then yields a
		 * delta of 5040 - (3000 + 2000) = 40 and a new position of 2040.
		 */
		private void processAudioTag(final long tagTimestamp, final ByteArray body, final MediaData tag, final long firstTagTimestamp) {
				// first tag of an absolutely stamped message: its own timestamp is used directly
				boolean hackTest = audioOffset < 0 && tag.hasAbsoluteTimestamp() && tagTimestamp == firstTagTimestamp;
				if (audioOffset < 0) {
						if (tag.hasAbsoluteTimestamp()) {
								audioOffset = firstTagTimestamp - tag.rtime;
						} else if (firstTagTimestamp == tagTimestamp) {
								if (sawNonZeroRtime) {
										long audioRtime;
										if (lastTagType != Flv.Tag.TYPE_AUDIO) {
												audioRtime = tag.rtime + lastRtime;
												// The sum with lastRtime may still not pass the
												// current position, so the position is added on top:
												// lastRtime 100, rtime 20 and audioTimestamp 500
												// give 120, then 620.
												if (audioRtime <= this.audioTimestamp) {
														audioRtime += this.audioTimestamp;
												}
										} else {
												audioRtime = this.audioTimestamp + tag.rtime;
										}
										audioOffset = tagTimestamp - audioRtime;
								} else {
										// If no non-zero rtime has been seen and the preceding
										// message was not audio, the tag is placed one average
										// audio step after the current position, and videoOffset
										// is fixed at the same time from this tag's rtime.
										if (lastTagType != Flv.Tag.TYPE_AUDIO) {
												final int delta = streamInfo.audio.getAvgRtime();

												audioOffset = tagTimestamp - (this.audioTimestamp + delta);
												videoOffset = tagTimestamp - (this.videoTimestamp + tag.rtime);
										} else {
												audioOffset = tagTimestamp - (this.audioTimestamp + tag.rtime);
										}
								}
						} else {
								if (lastTagType != Flv.Tag.TYPE_AUDIO) {
										// derived from the video offset: the same source time on both tracks
										audioOffset = videoOffset;
								} else {
										audioOffset = firstTagTimestamp - tag.rtime - this.audioTimestamp;
								}
						}
				}

        // The value named size is the time delta from the current audio position; it is added to
        // audioTimestamp and passed along with the new timestamp to MediaDataByteArray.
        final int size = (int) (hackTest ? tag.timestamp - audioTimestamp : tagTimestamp - (audioOffset + audioTimestamp));

        audioTimestamp += size;

        dispatchAudio(new MediaDataByteArray(size, audioTimestamp, body));
    }

    /**
     * Each metadata, cue point or data frame command counts as one data frame before it is
     * forwarded.
     */
    private void dispatchNotify(final CommandMessage command) {
        streamInfo.data.frames += 1;

        mediaDataReceiver.onNotify(command);
    }

    /**
     * Duration is the latest timestamp, not a sum, so it follows any reset of audioTimestamp.
     */
    private void dispatchAudio(final MediaData audio) {
        audioTimestamp = audio.timestamp;
        streamInfo.audio.duration = audioTimestamp;
        streamInfo.audio.frames  += 1;
        streamInfo.audio.size     += audio.size();

        mediaDataReceiver.onAudioData(audio);
    }


		private void processVideoTag(final long tagTimestamp, final ByteArray body, final MediaData tag, final long firstTagTimestamp) {
				// first tag of an absolutely stamped message: its own timestamp is used directly
				boolean hackTest = videoOffset < 0 && tag.hasAbsoluteTimestamp() && tagTimestamp == firstTagTimestamp;
				if (videoOffset < 0) {
						if (tag.hasAbsoluteTimestamp()) {
								videoOffset = firstTagTimestamp - tag.rtime;
						} else if (firstTagTimestamp == tagTimestamp) {
								long videoRtime;
								if (sawNonZeroRtime) {
										// A preceding audio message gives no video rtime to build
										// on, so the tag is placed rtime after the current video
										// position. Otherwise lastRtime is used, with the position
										// added on top if the sum does not pass it.
										if (lastTagType == Flv.Tag.TYPE_AUDIO) {
												videoRtime = this.videoTimestamp + tag.rtime;
										} else {
												videoRtime = tag.rtime + lastRtime;
												if(videoRtime <= this.videoTimestamp){
														videoRtime += this.videoTimestamp;
												}
										}
      
										videoOffset = tagTimestamp - videoRtime;
								} else {
										// When the preceding message was not video, audioOffset is
										// also fixed here, one average video step plus this tag's
										// rtime past the current audio position.
										if (lastTagType != Flv.Tag.TYPE_VIDEO) {
												final int delta = streamInfo.video.getAvgRtime();

												videoOffset = tagTimestamp - (this.videoTimestamp + delta);	
												audioOffset = tagTimestamp - (this.audioTimestamp + tag.rtime + delta);
										} else {
												videoOffset = tagTimestamp - tag.rtime;
										}
								}
						} else {
								if (lastTagType != Flv.Tag.TYPE_VIDEO) {
										// derived from the audio offset
										videoOffset = audioOffset + this.videoTimestamp;
								} else {
										videoOffset = firstTagTimestamp - tag.rtime - this.videoTimestamp;
								}
						}
				}

				final int size = (int) (hackTest ? tag.timestamp - videoTimestamp
																: tagTimestamp - (videoOffset + videoTimestamp));

        videoTimestamp += size;

        dispatchVideo(new MediaDataByteArray(size, videoTimestamp, body));
    }



    private void dispatchVideo(final MediaData video) {
        videoTimestamp = video.timestamp;
        streamInfo.video.duration = videoTimestamp;
        streamInfo.video.frames  += 1;
        streamInfo.video.size     += video.size();

        mediaDataReceiver.onVideoData(video);
    }

    public static IMediaStreamAcceptor createDispatcherMediaStreamAcceptor(final IMediaStreamAcceptor mediaDataAcceptor,
    		                                                                final ExecutorService    dispatcher      , 
    		                                                                final boolean            priority      ) {
        return new DispatchingAcceptor(mediaDataAcceptor, dispatcher, priority);
    }

    /**
     * An empty audio payload acts as a reset marker: all timing state and streamInfo are cleared,
     * the message's timestamp becomes the audio position, and nothing is dispatched.
     */
    @Override
    public void onAudioData(final MediaData audio) {
        if (audio.size() == 0) {
            resetMediaStream();
            audioTimestamp = audio.timestamp; 
            return;
        }
				// Convert time stamps to relative timestamps.
				if (audio.hasAbsoluteTimestamp()) {
						lastRtime = audio.rtime;
						if (audio.rtime != 0) {
								sawNonZeroRtime = true;
						}
						// The absolute rtime becomes a delta from the current position, e.g. rtime
						// 3000 with audioTimestamp 2960 becomes 40; the timestamp itself is kept.
						audio.rtime = (int) (audio.rtime - audioTimestamp); 
				} else {
						// rtime is the time since the previous audio message
						audio.timestamp = audioTimestamp + audio.rtime;
				}

        dispatchAudio(audio);

				// Recorded after dispatch so the process methods can see which track was delivered
				// last.
				lastTagType = Flv.Tag.TYPE_AUDIO;
    }

    @Override
    public void onCuePoint(final Object cuePoint) {
        dispatchNotify(new CommandMessage("onCuePoint", cuePoint));
    }

    /**
     * Walks the tags packed in one aggregate payload and dispatches audio and video tags in order.
     * The aggregate message itself is passed as tag, so its rtime and timestamp kind steer the
     * offsets.
     */
    @Override
    public void onFlvData(final MediaData data) {
        final ByteArray array  = MediaDataFactory.getMediaDataPayload(data);
        int             offset = array.offset;
        int             len    = array.length;
			  long		firstTagTimestamp = -1;

        int             dataSize;
        while (len > 0) {
            // Fewer than 11 bytes cannot hold a tag header, so trailing bytes are dropped.
            if (len < 11) {
                break;
            }

            final int  tagType   =      array.array[offset + 0] & 0xff;

            dataSize             = DataCodec.getUint24Be(array.array, offset + 1);
            // A body that would run past the remaining bytes stops the walk; tags already
            // dispatched stay dispatched.
            if (dataSize < 0 || dataSize > len - 11) {
                break;
            }

            // lower 24 bits of the timestamp plus the extended upper byte
            final long tagTimestamp = DataCodec.getUint24Be(array.array, offset + 4)
                    +((long) (array.array[offset + 7] & 0xff) << 24);

            final ByteArray body      = new ByteArray(array.array, offset + 11, dataSize);
						// The first tag's timestamp is the reference for every tag in this
						// payload.
						if (firstTagTimestamp < 0) {
								firstTagTimestamp = tagTimestamp;
						}

            // Data tags and unknown types are not dispatched but are still stepped over.
            switch (tagType) {
                case Flv.Tag.TYPE_AUDIO:
										processAudioTag(tagTimestamp, body, data, firstTagTimestamp);
                    break;
                case Flv.Tag.TYPE_VIDEO:
										processVideoTag(tagTimestamp, body, data, firstTagTimestamp);
							
										break;
                case Flv.Tag.TYPE_DATA:
                    break;
            }

            dataSize += 15;           // +15 = 1 for type, 3 for data_size, 4 for timestamp, 3 for stream, 4 for
                                      // previous_tag_size

            offset   += dataSize;
            len      -= dataSize;
        }
				// Marks the last input as an aggregate, so the next aggregate takes the branches
				// for a preceding message from the other track.
				lastTagType = 22;
    }

    @Override
    public void onMetaData(final Object metaData) {
        dispatchNotify(new CommandMessage("onMetaData", metaData));
    }

    @Override
    public void onSetDataFrame(final String name, Object dataFrame) {
        dispatchNotify(new CommandMessage(name, dataFrame));
    }

    @Override
    public void onVideoData(final MediaData video) {
        // very small packets get a zero rtime and a timestamp of -1
        if (video.size() <= 5) {
            video.rtime = 0;
            video.timestamp = -1L;
        }
				// Convert time stamps to relative timestamps.
				if (video.hasAbsoluteTimestamp()) {
						lastRtime = video.rtime;
						if (video.rtime != 0) {
								sawNonZeroRtime = true;
						}
						// Same conversion as for audio: the absolute rtime becomes a delta from
						// videoTimestamp.
						video.rtime = (int) (video.rtime - videoTimestamp);
				} else {
						// rtime is the time since the previous video message
						video.timestamp = videoTimestamp + video.rtime;
				}
        // For a small message without an absolute timestamp, the -1 timestamp was already replaced
        // by the current video position, so this dispatch does not move it.
        dispatchVideo(video);

				lastTagType = Flv.Tag.TYPE_VIDEO;
    }

    public void release() {
        mediaDataReceiver.release();
    }

    /**
     * Returns whatever streamInfo.reset() returns.
     */
    public MediaStreamInfo resetMediaStream() {
        audioTimestamp = 0;
        videoTimestamp = 0;
        audioOffset    =  -1;
        videoOffset    =  -1;

				sawNonZeroRtime = false;
				lastTagType = -1;
				lastRtime = -1;

        return streamInfo.reset();
    }

}
