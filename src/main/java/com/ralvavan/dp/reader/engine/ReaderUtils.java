/*
 * Defines SnapDirection, the set of sides from which a screen switch enters or leaves.
 */
package com.ralvavan.dp.reader.engine;

public class ReaderUtils
{
    /**
     * The side a screen enters from or leaves to: LEFT/RIGHT horizontally, TOP/BOTTOM vertically,
     * NONE before the first switch.
     */
    public enum SnapDirection
    {
        NONE, LEFT, RIGHT, TOP, BOTTOM
    }
}
