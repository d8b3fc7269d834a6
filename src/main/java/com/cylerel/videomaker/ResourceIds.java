/*
 * Holds six public static int arrays of literal values. Because they are constants rather than
 * references to generated R fields, they do not follow resource changes on their own, and nothing
 * in this class computes or changes them.
 */
package com.cylerel.videomaker;

// Attribute id arrays for the app's styleable views
public final class ResourceIds {
    public static final int imageAttrIds[] = {2130903327, 2130903328, 2130903329, 2130903330, 2130903331, 2130903332,
            2130903333, 2130903334};
    public static final int textAttrIds[] = {2130903189, 2130903190, 2130903191, 2130903192, 2130903193, 2130903194,
            2130903195, 2130903196, 2130903197, 2130903198};
    public static final int shapeAttrIds[] = {2130903393, 2130903394, 2130903395, 2130903396, 2130903397, 2130903398,
            2130903399, 2130903400};
    public static final int toolbarAttrIds[] = {2130903040, 2130903041};
    public static final int drawerAttrIds[] = {2130903492};
    public static final int themeAttrIds[] = {2130903374, 2130903441, 2130903449, 2130903746, 2130903755, 2130903758,
            2130903759, 2130903845};
}
