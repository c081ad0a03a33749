/*
 * Stand-in for the AdMob SDK (not available here): the banner size the app asks for.
 */
package com.google.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    /**
     * Package-private, where the SDK's AdSize offers getWidth and getHeight.
     */
    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
