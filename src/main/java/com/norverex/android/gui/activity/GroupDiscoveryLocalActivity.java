/*
 * Declares an activity that only adds the fixed access flag value to ActivityBase.
 */
package com.norverex.android.gui.activity;

public class GroupDiscoveryLocalActivity extends ActivityBase {
    @Override
    public int getNorverexActivityAccessFlags() {
        return 4;
    }
}
