package com.mivorio.dev245803.app668938;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, as MaxTextureSizeLinearLayout
 * records it on its first draw (0 until then).
 */
public class MaxTextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
