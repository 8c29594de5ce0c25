package com.norverex.core.util;

import com.norverex.core.Log;

import java.util.Stack;

/**
 * Utility class to monitor application memory.
 *
 */
public class MemoryMonitor {
    
    /** Logging tag */
    private static final String TAG = "MemoryMonitor";
    
    /** Minimum threshold how much free memory is needed */
    private static final int MIN_FREE_MEMORY = 20480; // 20KB
    
    /** Reference to itself */
    private static MemoryMonitor mInstance;
    
    /** Use this to record state of the device */
    private boolean bLimitedMemory = false;
    
    /** Store listeners that need to know when memory is limited */
    private Stack mMemoryListeners = new Stack();
    
    /** To get the instance to MemoryMonitor */
    public static final MemoryMonitor getInstance() {
        if (mInstance == null) {
            // Created lazily on the first call.
            mInstance = new MemoryMonitor();
        }
        return mInstance;
    }
    
    /** Add listeners that need to know when memory is limited. */
    public void addMemoryListener(MemoryListener listener) {
        // Listeners are notified in reverse order of registration.
        mMemoryListeners.push(listener);
    }
    
    /** Remove memory listener. */
    public void removeMemoryListener(MemoryListener listener) {
        mMemoryListeners.removeElement(listener);
    }
    
    /** To check if device in limited memory mode. */
    public boolean isMemoryLimited() {
        return bLimitedMemory;
    }
    
    /**
     * To check if the device has available memory. Notify all listeners if memory is running low.
     * @return true if device has available memory
     */
    public boolean isAvailableMemory() {
        boolean isAvailable = true;
        final Runtime runtime = Runtime.getRuntime();
        final long availableMemory = runtime.freeMemory();
        if (availableMemory < MIN_FREE_MEMORY) {
            // Collects garbage and checks again, so only memory still short after collection
            // counts as low.
            runtime.gc();
            if (runtime.freeMemory() < MIN_FREE_MEMORY) {
                Log.w(TAG, "Device is low on memory - notifiying necessary listeners.");
                notifyListenersLimitedMemory();
                // Set only after the listeners run, so a listener calling isMemoryLimited still
                // sees false; nothing here clears it.
                bLimitedMemory = true;
                isAvailable = false; 
            }
        }
        return isAvailable;
    }
    
    /**
     * To notify the respective elements in the application that there memory
     * has limited. See documentation in MemoryListener interface for 
     * suggestions.
     */
    private void notifyListenersLimitedMemory() {
        // Listeners are popped as they are notified, so each hears once and must register again
        // for later warnings.
        while (!mMemoryListeners.empty()) {
            ((MemoryListener)mMemoryListeners.pop()).onLowMemoryMode();
        }
    }
}
