package com.akamai.media.hls;

/**
 * Pairs a segment key with its IV; the IV may be replaced after construction.
 */
public class KeyInfo {
    private byte [] mKeyData;               // the AES key for the segment
    private byte [] mInitVector;            // initialization vector for AES-128

    public KeyInfo (byte [] keyData, byte [] initVector) {
        super ();

        mKeyData = keyData;
        mInitVector = initVector;
    }

    byte [] getKeyData () {
        return mKeyData;
    }

    byte [] getIV () {
        return mInitVector;
    }
    
    /**
     * Lets the IV be filled in later for segments that share a key.
     */
    void setIV (byte [] iv) {
        mInitVector = iv;
    }
}
