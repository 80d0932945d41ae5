package com.selsaria.viewerplus.viewer;

/**
 * Width and height of a page, in PDF points or in pixels. Float, so that scale ratios keep their
 * fraction.
 */
public class Size {
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
