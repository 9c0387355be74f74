/*
 * Exposes a public static array of two int values, filled once when the class loads.
 */
package com.pelnerix.footpath;

public final class AttrIds {
    public static final int[] attrIds;

    static {
        attrIds = new int[]{2130903806, 2130903807};
    }
}
