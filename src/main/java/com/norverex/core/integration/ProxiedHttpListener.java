package com.norverex.core.integration;

/**
 * a class implementing this interface can listen the proxies
 * Http connection
 * 
 *
 */
public interface ProxiedHttpListener {
    /**
     * a listener must implement this method and this method will be called on each 
     * incoming data
     * @param data the received bytes
     */
    public void dataReceived(byte data[]);
}
