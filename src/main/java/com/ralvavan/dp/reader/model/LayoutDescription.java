/*
 * Holds a layout's id, orientation and design size. While parsing, layouts find it by id through
 * the document.
 */
package com.ralvavan.dp.reader.model;

/**
 * A layout of the document: an orientation and the design size its pages are drawn at.
 */
public class LayoutDescription {

    public static final int LAYOUT_ORIENTATION_HORIZONTAL = 0;
    public static final int LAYOUT_ORIENTATION_VERTICAL = 1;
    public static final int LAYOUT_ORIENTATION_UNDEFINED = 2;

    private String _id;
    /**
     * Stays UNDEFINED when the element has no orientation attribute. The attribute is parsed as a
     * plain int, so only 0, 1 and 2 match these constants.
     */
    private int _orientation = LAYOUT_ORIENTATION_UNDEFINED;
    private double _width;
    private double _height;

    public String getId() {
        return _id;
    }

    public int getOrientation() {
        return _orientation;
    }

    public double getWidth() {
        return _width;
    }

    public double getHeight() {
        return _height;
    }
}
