/*
 * Each constant's ordinal follows declaration order, so reordering the constants changes their
 * ordinals.
 */
package com.cylerel.videomaker.theme;

/**
 * The transition themes, in the order the theme list shows them.
 */
public enum TransitionTheme {
    SHUFFLE, FADE, CIRCLE_IN_OUT, DRAWER, PUSH, FENCE, SLICE
}
