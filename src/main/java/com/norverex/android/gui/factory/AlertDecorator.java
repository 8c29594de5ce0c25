/*
 * Abstract base with two empty action hooks; subclasses override only those they need.
 */
package com.norverex.android.gui.factory;

public abstract class AlertDecorator {

    public void positiveAction() {};

    public void negativeAction() {};

}
