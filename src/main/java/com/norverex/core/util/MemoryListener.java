package com.norverex.core.util;

/**
 * Interface for handling what happens when memory is limited.
 * 
 *
 */
public interface MemoryListener {

    /** Device in low memory mode. */
    void onLowMemoryMode();
}
