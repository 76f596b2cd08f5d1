package com.akamai.media;

import android.util.Log;

import com.akamai.media.hls.HlsClient;
import com.akamai.media.hls.VariantItem;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * BitrateSelector
 * <p/>
 * Class that handles bitrate switching
 */
class BitrateSelector {

  private final String TAG = "Android SDK Hardware Advanced - BitrateSelector";
  private int mStartingBitrate;
  private int mMaxBitrate = 8000000;
  private ArrayList<BitrateInfo> mBitrateInfos = new ArrayList<BitrateInfo>();
  private int mCurrentBitrateIndex = -1;
  private int mBitrateToSwitchIndex = -1;
  private HlsClient mHlsClient;
  private boolean mManualBitrateSwitching = true;

  private enum ManualBitrateSwitch {
    None,
    SwitchUp,
    SwitchDown,
  }

  private ManualBitrateSwitch mManualBitrateSwitch = ManualBitrateSwitch.None;

  /**
   * C'tor
   * Creates the list of bitrates and detects initial bitrate
   * based starting bitrate specified in mode params
   *
   * @param hlsClient                client used to restart playback on a bitrate switch
   * @param variants                 available variants of the stream
   * @param maxBitrate               highest bitrate that may be selected
   * @param bitrateSelectionCriteria 0 selects the starting bitrate from startingBitrate
   * @param startingBitrate          upper bound for the starting bitrate
   */
  public BitrateSelector(HlsClient hlsClient, VariantItem[] variants, int maxBitrate, int bitrateSelectionCriteria, int startingBitrate) {

    mHlsClient = hlsClient;
    mMaxBitrate = maxBitrate;

    // Taken before sorting, so this is the playlist's first-listed variant. It stays the start
    // unless selection criteria 0 finds a better match below.
    int initialBitrate = variants[0].getBitrate();

    // Sort VariantItems in the list of variants from low bitrate to high bitrate.
    Arrays.sort(variants);

    // After the ascending sort, this picks the highest variant with a video codec whose bitrate is
    // strictly below startingBitrate. Variants with an empty video codec are skipped, and the loop
    // stops at the first video variant at or above the limit. For example, with 500k/1M/2M and
    // startingBitrate 1.5M, it picks 1M.
    if (bitrateSelectionCriteria == 0) {
      for (int i = 0; i < variants.length; i++) {
        int bitrate = variants[i].getBitrate();
        if (!variants[i].getVideoCodec().equalsIgnoreCase("")) {
          if (bitrate < startingBitrate) {
            initialBitrate = bitrate;
          } else {
            break;
          }
        }
      }
    }

    for (int i = 0; i < variants.length; i++) {

      // Without any codec information the variant is not treated as audio only
      if (variants[i].getVideoCodec().equalsIgnoreCase("") && variants[i].getAudioCodec().equalsIgnoreCase("")) {
        mBitrateInfos.add(new BitrateInfo(variants[i].getBitrate(), false));

      } else {
        //Build audio only streams flag
         mBitrateInfos.add(new BitrateInfo(variants[i].getBitrate(), variants[i].getVideoCodec().equalsIgnoreCase("")));
      }

      // Set current bitrate index
      if (mCurrentBitrateIndex == -1 && (variants[i].getBitrate() == initialBitrate)) {
        mCurrentBitrateIndex = i;
      }
    }

    //reduce bitrate to fit within mMaxBitrate if it is exceeding
    while ((mCurrentBitrateIndex >= 0) && (mBitrateInfos.get(mCurrentBitrateIndex).getBitrate() > mMaxBitrate)) {
      mCurrentBitrateIndex--;
    }

    if (mCurrentBitrateIndex >= 0) {
      mStartingBitrate = mBitrateInfos.get(mCurrentBitrateIndex).getBitrate();
    } else {
      mStartingBitrate = -1;
    }

    Log.d(TAG, "Starting bitrate " + mStartingBitrate);
  }

  public int getStartingBitrate() {
    return mStartingBitrate;
  }

  public int getMaxBitrate() {
    return mMaxBitrate;
  }

  public void setMaxBitrate(int bitrate) {
    mMaxBitrate = bitrate;
  }

  /**
   * Returns the position in the sorted list, not a bitrate value.
   */
  public int getCurrentBitrate() {
    return mCurrentBitrateIndex;
  }

  /**
   * isBitrateSwitchNeeded function is called to check if conditions to trigger a bitrate switch are satisfied or not.
   * If a switch is needed, it is triggered using doSwitchBitrate()
   * returns true if bitrate switching is needed, false otherwise.
   *
   * @param segmentIdentifier segment the reported bitrate belongs to
   * @param reportedBitrate   measured bitrate
   * @return True if bitrate Switching is needed
   */
  public boolean isBitrateSwitchNeeded( String segmentIdentifier, int reportedBitrate ) {

    boolean switchDecision = false;
    int mostSuitableIndex;
    BitrateInfo mostSuitableBitrate = null;
    boolean skipBitrate;
    // Requires mCurrentBitrateIndex >= 0, so the constructor must have found a variant within
    // mMaxBitrate.
    int currentBitrate = mBitrateInfos.get(mCurrentBitrateIndex).getBitrate();
    Log.d(TAG, "isBitrateSwitchNeeded: " + segmentIdentifier + " Current bitrate: " + currentBitrate + " . Reported bitrate:" + reportedBitrate);

    // In manual mode only a pending SwitchUp/SwitchDown triggers a switch. Measured bitrate is
    // ignored.
    if (mManualBitrateSwitching) {
      if (mManualBitrateSwitch == ManualBitrateSwitch.SwitchDown || mManualBitrateSwitch == ManualBitrateSwitch.SwitchUp) {
        switchDecision = true;
      }
    } else {
      // Switches down when the measurement has under 10% headroom over the current variant. For
      // example, at a current 1,000,000 any report below 1,100,000 steps down one variant.
      if (reportedBitrate < currentBitrate * 1.1) {
        // bitrate switching is needed (switch down)
        switchDecision = true;
        if (mCurrentBitrateIndex != 0) {
          skipBitrate = mBitrateInfos.get(mCurrentBitrateIndex - 1).isAudioOnly();
          // The player stays on the current variant rather than dropping to an audio-only one.
          // This early return also skips the reset of mManualBitrateSwitch below.
          if (skipBitrate) return false;
          mostSuitableIndex = mCurrentBitrateIndex - 1;

          BitrateInfo currentBitrateInfo = mBitrateInfos.get(mCurrentBitrateIndex);
          currentBitrateInfo.increaseReliability();
          mBitrateToSwitchIndex = mostSuitableIndex;
        } else {
          // already at the lowest bitrate
          switchDecision = false;
        }
      } else {

        BitrateInfo bitrateInfo = null;
        mostSuitableIndex = mCurrentBitrateIndex;

        int i;
        for (i = mCurrentBitrateIndex + 1; i < mBitrateInfos.size(); i++) {
          bitrateInfo = mBitrateInfos.get(i);

          // A higher variant qualifies only with 10% headroom. For example, a report of 2,200,000
          // qualifies a 2,000,000 variant. The scan stops at the first qualifying variant above
          // mMaxBitrate.
          if (reportedBitrate >= bitrateInfo.getBitrate() * 1.1) {
            if (bitrateInfo.getBitrate() > mMaxBitrate) {
              break;
            }
            mostSuitableIndex = i;
            mostSuitableBitrate = mBitrateInfos.get(mostSuitableIndex);
          }
        }

        // bitrate switching is needed (switch up)
        if ((bitrateInfo != null) && (bitrateInfo.getBitrate() != currentBitrate) && mostSuitableIndex > mCurrentBitrateIndex && mostSuitableBitrate.switchRequested()) {
          switchDecision = true;
          mBitrateToSwitchIndex = mostSuitableIndex;
        }
      }
    }
    // A manual request is consumed by one call, whether or not it led to a switch.
    mManualBitrateSwitch = ManualBitrateSwitch.None;
    return switchDecision;
  }

  /**
   * Cancel requested bitrate switch
   */
  public void cancelBitrateSwitch() {
    mBitrateToSwitchIndex = -1;
  }

  /**
   * Switches current video bitrate up without affecting reliability score
   */
  public void switchBitrateUp() {
    if (mCurrentBitrateIndex < mBitrateInfos.size() - 1 && mBitrateInfos.get(mCurrentBitrateIndex + 1).getBitrate() <= mMaxBitrate) {
      mBitrateToSwitchIndex = mCurrentBitrateIndex + 1;
      mManualBitrateSwitch = ManualBitrateSwitch.SwitchUp;
      Log.d(TAG, "Bitrate is switched up manually");
    }
  }

  /**
   * Any index from 0 up is accepted. The direction is judged against the pending target index, not
   * the current one.
   */
  public void setBitrateToPlay(int bitrateIndex) {
    if (bitrateIndex >= 0) {
      if (bitrateIndex < mBitrateToSwitchIndex) {
        mManualBitrateSwitch = ManualBitrateSwitch.SwitchDown;
      } else {
        mManualBitrateSwitch = ManualBitrateSwitch.SwitchUp;
      }
      mBitrateToSwitchIndex = bitrateIndex;
      Log.d(TAG, "Bitrate is switched  manually");
    }
  }

  /**
   * Switches current video bitrate down without affecting reliability score
   */
  public void switchBitrateDown() {
    if (mCurrentBitrateIndex > 0) {
      mBitrateToSwitchIndex = mCurrentBitrateIndex - 1;
      mManualBitrateSwitch = ManualBitrateSwitch.SwitchDown;
      Log.d(TAG, "Bitrate is switched down manually");
    }
  }

  /**
   * Switches to the next bitrate. This will only execute if
   * a switch has been requested
   */
  public void doSwitchBitrate(String segmentQualifier, int timeOffset) {
    // Applies only a pending target. If the target equals the current index, it stays pending.
    if (mBitrateToSwitchIndex != -1) {
      if (mCurrentBitrateIndex != mBitrateToSwitchIndex) {
        mCurrentBitrateIndex = mBitrateToSwitchIndex;
        Log.d(TAG, "Bitrate is switched to " + mBitrateInfos.get(mCurrentBitrateIndex).getBitrate() + " for " + segmentQualifier);
        //Get media sequence from the segment qualifier
        int currentMediaSeqIndex = mHlsClient.getMediaSequenceForSegment(segmentQualifier);
        Log.d(TAG, "currentMediaSequenceIndex = " + currentMediaSeqIndex);
        //Stop the HlsClient. This will clean the state
        boolean isPlayingPrimary = mHlsClient.isPlayingPrimary();
        mHlsClient.stop(false);
        //Set the current segment index, offset and primary
        mHlsClient.start(mBitrateInfos.get(mCurrentBitrateIndex).getBitrate(), currentMediaSeqIndex, -1, timeOffset, isPlayingPrimary);
        mBitrateToSwitchIndex = -1;
      }
    }
  }

  public void setManualBitrateSwitching(boolean bitrateSwitchingManual) {
    mManualBitrateSwitching = bitrateSwitchingManual;
  }
}
