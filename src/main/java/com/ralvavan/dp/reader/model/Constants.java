/*
 * Groups the small geometry and source-type values used across the model. Rect is built from a
 * Point and a Size, and it is what AVEActionsParser.convert produces for "x,y,width,height"
 * attributes.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * Value types shared by the document model. Everything here is Serializable, because descriptions
 * travel through intent extras.
 */
public class Constants {

    public enum FileSourceType {
        File, Folder, URL
    }

    @SuppressWarnings("serial")
    public static class Point implements Serializable {
        public double x;
        public double y;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    @SuppressWarnings("serial")
    public static class Size implements Serializable {
        public double width;
        public double height;

        public Size(double width, double height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Written "x,y,width,height" in the document.
     */
    @SuppressWarnings("serial")
    public static class Rect implements Serializable {
        public Point origin;
        public Size size;

        public Rect(double x, double y, double width, double height) {
            origin = new Point(x, y);
            size = new Size(width, height);
        }

        /**
         * Empty when either side is zero or negative, whatever the origin, e.g. a rect 100 wide
         * and 0 high.
         */
        public boolean isEmpty() {
            return size.width <= 0 || size.height <= 0;
        }

        /**
         * Multiplies the origin and the size alike and returns a new Rect, leaving this one
         * unchanged: (10,20,100,50) scaled by 2 gives (20,40,200,100).
         */
        public Rect scaled(double scale) {
            return new Rect(origin.x * scale, origin.y * scale, size.width * scale, size.height * scale);
        }
    }
}
