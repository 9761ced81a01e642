/*
 * Fixed gallery size presets, each with a name, a "WxH" string and its width and height as
 * strings, which can be looked up by dimensions string or by constant name.
 */
package de.drarovio.confluence.plugins.util;

public enum GallerySize {

    SMALL("small", "600x300", "600", "300"), MEDIUM("medium", "900x600", "900", "600"), LARGE("large", "1200x900", "1200", "900");
	
	private String size;
	private String dimensions;
	private String width;
	private String height;
	
	private GallerySize(String size, String dimensions, String width, String height){
		this.size = size;
		this.dimensions = dimensions;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Needs an exact, case-sensitive match such as "900x600"; no match or null gives null.
	 */
	public static final GallerySize getSizeByDimensions(String dimensions){
		for(GallerySize currentSize : values()){
			if(currentSize.getDimensions().equals(dimensions)){
				return currentSize;
			}
		}
		return null;
	}
	
	/**
	 * Compares against the constant's name, ignoring case, so "Medium" finds MEDIUM; null or
	 * unknown names give null.
	 */
	public static final GallerySize getSizeByName(String name){
		for(GallerySize currentSize : values()){
			if(currentSize.name().equalsIgnoreCase(name)){
				return currentSize;
			}
		}
		return null;
	}

	/**
	 * @return the size
	 */
	public String getSize() {
		return size;
	}

	/**
	 * @return the dimensions
	 */
	public String getDimensions() {
		return dimensions;
	}

	/**
	 * @return the width
	 */
	public String getWidth() {
		return width;
	}

	/**
	 * @return the height
	 */
	public String getHeight() {
		return height;
	}
	
	
}
