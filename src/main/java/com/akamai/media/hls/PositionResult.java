package com.akamai.media.hls;

import java.util.Date;

/** 
 * Class to be used to pass position of player in DVR to user.<br>
 * Can be used to pass position as Date or as duration from stream start.
 */

public class PositionResult {
  private int mPositionInDVR = 0;
  private Date mPositionAsDate = null;
    
  /** 
   * Get player position in DVR.
   * 
   * @return <b>Int</b> duration of playback from stream start.
   */
  public int getPositionInDVR() {
    return mPositionInDVR;
  }
  
  /**
   * Stores the playback duration from stream start that getPositionInDVR returns.
   */
  public void setPositionInDVR(int positionInDVR) {
    mPositionInDVR = positionInDVR;
  }
  
  /** 
   * Get player position in DVR.
   * @return <b>Date</b> player position as date and time.
   */
  public Date getPositionAsDate() {
    return mPositionAsDate;
  }
  
  /**
   * Stores the date and time that getPositionAsDate returns.
   */
  public void setPositionAsDate(Date positionAsDate) {
    mPositionAsDate = positionAsDate;
  }
}
