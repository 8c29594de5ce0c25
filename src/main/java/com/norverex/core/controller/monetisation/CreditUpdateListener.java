package com.norverex.core.controller.monetisation;

/**
 * Told of every credit balance update.
 */
public interface CreditUpdateListener {

    public void balanceUpdate(int aNewBalance);
}
