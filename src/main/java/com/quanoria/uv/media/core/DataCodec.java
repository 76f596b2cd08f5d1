/*
 * Integer codec identifiers for data tracks, with no instances allowed.
 */
package com.quanoria.uv.media.core;

public final class DataCodec {

    public static final int UNKNOWN = -1;

    public static final int AMF     = 0x2000001;

    private DataCodec() {
    }

}
