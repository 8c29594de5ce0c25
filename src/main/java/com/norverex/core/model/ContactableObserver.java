/*
 * Callback interface through which a changed Contactable is handed to interested code.
 */
package com.norverex.core.model;

public interface ContactableObserver {
    void contactableUpdate(Contactable updatedContactable);
}
