/*
 * Holds an app identifier string and account-type codes; 2 lies unassigned between them.
 */
package com.norverex.core.constants;

public class ProductConstants {

    public static final String NORVEREX_APP_IDENTIFIER = "00000";
    
    // our different account types
    public static final int PREMIUM_GROUP   = 1;
    
    public static final int PREMIUM_ACCOUNT = 3;
    
}
