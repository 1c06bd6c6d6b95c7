package com.dorviria.listener;

/**
 * Told when a view's surface texture comes and goes.
 */
public interface ISurfaceListener {
    void onSurfaceTextureAvailable();

    void onSurfaceTextureDestroyed();
}
