package com.norverex.android.gui.factory;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.norverex.core.controller.MyAccountController;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.model.contact.ContactData;

/**
 * Factory to get correct user icon 
 */
public class UserIconFactory {
    /**
     * Return the status icon for a contact or group.
     * @param resources
     * @param contactable
     * @return
     */
    public static Drawable getOnlineImage(Resources resources, Contactable contactable) {
        BitmapDrawable drawable = null;
        // Groups always get the group icon. Any other Contactable must be a ContactData, or the
        // cast below throws.
        if (contactable.isGroup()) {
            drawable = ImageFactory.getGroupImage(resources);
        } else {
            ContactData mContact = (ContactData)contactable;

            int state = mContact.getState();
            // bit 0: awaiting acceptance
            if ((state & 1) != 0) {
                // Awaiting acceptance takes precedence over the bridge, blocked and online checks.
                drawable = ImageFactory.getAwaitingAcceptanceImage(resources);
            } else {
                MyAccountController controller = MyAccountController.getInstance();
                // With no account controller, the user counts as offline.
                boolean isNorverexOnline = (controller != null) ? controller.isOnline() : false;
                
                if(mContact.isBridgedContact()) {
                    Bridge bridge = (mContact.isBridgedContact()) ? mContact.getBridge() : null;
                    // A bridged contact shows its live bridge icon only when the account is online
                    // and its bridge is not marked offline. Otherwise it shows the icon for its
                    // bridge type, or the offline icon when it has no bridge.
                    if(isNorverexOnline && (bridge == null || !bridge.isOffline())) {
                        drawable = ImageFactory.getBridgeImage(mContact, resources, false);
                    } else if (bridge == null) {
                        drawable = ImageFactory.getOfflineImage(resources);
                    } else {   
                        drawable = ImageFactory.getBridgeImage(resources, bridge.getBridgeTypeId());                        
                    }
                } else if (mContact.isBlocked()) {
                    // Blocking is checked only for contacts that are not bridged.
                    drawable = ImageFactory.getBlockedImage(resources);
                } else if (!isNorverexOnline || !mContact.isOnline()) {
                    // If either the account or the contact is offline, the offline icon is shown.
                    drawable = ImageFactory.getOfflineImage(resources);
                } else {                                
                    drawable = getDeviceTypeImage(resources, mContact);
                }
            }
        }   
        
        return drawable;
    }

    /**
     * Return device type dependent image icon 
     * @param resources
     * @param mContact
     * @return
     */
    public static BitmapDrawable getDeviceTypeImage(Resources resources, ContactData mContact) {
        BitmapDrawable drawable = null;
        // Unknown device types, including 0, fall back to the PC icon, the same as type 2.
        switch (mContact.getDeviceType()) {
        case 1:
            drawable = ImageFactory.getBotImage(resources);
            break;
        case 2:
            drawable = ImageFactory.getOnlinePCImage(resources);
            break;
        case 3:
            drawable = ImageFactory.getOnlineMobileImage(resources);
            break;
        case 4:
            drawable = ImageFactory.getOnlineMacImage(resources);
            break;
        case 5:
            drawable = ImageFactory.getOnlineIphoneImage(resources);
            break;                        
        default:
            drawable = ImageFactory.getOnlinePCImage(resources);
            break;
            
        }
        return drawable;
    }

}
