package com.galvera.Galvera;

/** FaceCam modes, as the int codes that the engine and the host exchange. */
public final class FaceCamMode {
    /**
     * These int values are exchanged with the engine, so they must keep their numbers.
     */
    public static final int BASIC = 0;
    public static final int FULL = 1;
    public static final int OFF = 2;

    private FaceCamMode() {
    }
}
