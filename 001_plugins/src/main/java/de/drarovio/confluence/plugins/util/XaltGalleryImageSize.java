/*
 * Defines the fixed target boxes for gallery images: landscape and portrait variants at full, half
 * and quarter scale, each with a double-size 2X partner, plus two thumbnail boxes. Each constant
 * carries a name used in scaled attachment titles, a pixel width and height, and a "WxH" scale
 * name. Lookups match that scale name as a string, so it must stay in step with the dimensions.
 * The size field is 0 for every constant.
 */
package de.drarovio.confluence.plugins.util;

public enum XaltGalleryImageSize
{
    FULL(0, "full-size", 1200, 900, "1200x900"), 
    FULL_2X(0, "full-2x-size", 2 * 1200, 2 * 900, "2400x1800"), 
    HALF(0, "half-size", 900, 600, "900x600"), 
    HALF_2X(0, "half-2x-size", 2 * 900, 2 * 600, "1800x1200"), 
    QUARTER(0, "quarter-size", 600, 300, "600x300"), 
    QUARTER_2X(0, "quarter-2x-size", 600 * 2, 300 * 2, "1200x600"),

    FULL_PORTRAIT(0, "full-portrait-size", 900, 1200, "900x1200"), 
    FULL_PORTRAIT_2X(0, "full-2x-portrait-size", 2 * 900, 2 * 1200, "1800x2400"), 
    HALF_PORTRAIT(0, "half-portrait-size", 600, 900, "600x900"), 
    HALF_PORTRAIT_2X(0, "half-2x-portrait-size", 2 * 600, 2 * 900, "1200x1800"), 
    QUARTER_PORTRAIT(0, "quarter-portrait-size", 300, 600, "300x600"), 
    QUARTER_PORTRAIT_2X(0, "quarter-2x-portrait-size", 2 * 300, 2 * 600, "600x1200"),

    THUMBNAIL(0, "thumbnail", 320, 240, "320x240"), 
    THUMBNAIL_PORTRAIT(0, "thumbnail-portrait", 240, 320, "240x320");

    private final int    size;
    private final int    width;
    private final int    height;
    private final String name;
    private final String scaleName;

    XaltGalleryImageSize(int size, String name, int width, int height, String scaleName)
    {
        this.width = width;
        this.height = height;
        this.size = size;
        this.name = name;
        this.scaleName = scaleName;
    }

    /**
     * Doubles the dimensions and matches the result against five 2X scale names; for example, HALF
     * 900x600 gives "1800x1200", which is HALF_2X. Anything unmatched falls back to QUARTER_2X.
     * That includes QUARTER itself, the thumbnails and every 2X constant.
     */
    XaltGalleryImageSize get2X()
    {
        int newWidth = width * 2;
        int newHeight = height * 2;
        if (HALF_2X.scaleName.equals(newWidth + "x" + newHeight))
        {
            return HALF_2X;
        }
        else if (FULL_2X.scaleName.equals(newWidth + "x" + newHeight))
        {
            return FULL_2X;
        }
        else if (QUARTER_PORTRAIT_2X.scaleName.equals(newWidth + "x" + newHeight))
        {
            return QUARTER_PORTRAIT_2X;
        }
        else if (HALF_PORTRAIT_2X.scaleName.equals(newWidth + "x" + newHeight))
        {
            return HALF_PORTRAIT_2X;
        }
        else if (FULL_PORTRAIT_2X.scaleName.equals(newWidth + "x" + newHeight))
        {
            return FULL_PORTRAIT_2X;
        }
        else return QUARTER_2X;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getSize()
    {
        return size;
    }

    public String getName()
    {
        return name;
    }

    public String getScaleName()
    {
        return scaleName;
    }
}
