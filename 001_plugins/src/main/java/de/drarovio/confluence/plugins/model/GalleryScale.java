package de.drarovio.confluence.plugins.model;

/**
 * The width and height that a gallery's pictures are scaled for.
 */
public class GalleryScale {
    private final int width;
    private final int height;

    public GalleryScale(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
