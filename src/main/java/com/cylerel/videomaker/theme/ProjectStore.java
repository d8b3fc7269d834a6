package com.cylerel.videomaker.theme;

/**
 * The transition themes, in the order the theme list shows them.
 */
public enum ProjectStore {
    SHUFFLE, FADE, CIRCLE_IN_OUT, DRAWER, PUSH, FENCE, SLICE
}
