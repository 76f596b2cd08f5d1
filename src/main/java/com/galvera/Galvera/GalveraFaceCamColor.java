package com.galvera.Galvera;

/** An RGBA colour with components from 0 to 1, such as the FaceCam preview's border. */
public final class GalveraFaceCamColor {
    /**
     * The fields are public and mutable, and nothing keeps them within 0 to 1.
     */
    public float r;
    public float g;
    public float b;
    public float a;

    public GalveraFaceCamColor(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
