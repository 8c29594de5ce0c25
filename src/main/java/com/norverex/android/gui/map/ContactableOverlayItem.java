/*
 * Wraps one contact or group as a map item, with its point derived from the contact's location.
 * Its title and snippet come from the contact's display name and its status, or its description
 * for groups. Equality and hashing delegate to the wrapped contact, which is how the overlay finds
 * duplicates. The balloon thumbnail starts as a stock drawable and is replaced when the avatar
 * controller calls back through the AvatarListener methods. Each callback then notifies the base
 * class's thumbnail listener. Instances are made only through create(), which yields null for
 * contacts without coordinates.
 */
package com.norverex.android.gui.map;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.norverex.android.NorverexApplication;
import com.norverex.android.gui.activity.ContactProfileActivity;
import com.norverex.android.gui.factory.ImageFactory;
import com.norverex.core.controller.AvatarController;
import com.norverex.core.controller.AvatarListener;
import com.norverex.core.controller.MyAccountController;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.contact.Location;
import com.norverex.core.model.group.GroupData;
import com.readystatesoftware.mapviewballoons.OverlayItemBase;

import java.io.ByteArrayInputStream;

import junit.framework.Assert;

public class ContactableOverlayItem extends OverlayItemBase implements AvatarListener {
    private static final String TAG = null;
    private Contactable mContactable;
    private GeoPoint mGeoPoint;
    private Drawable mAvatarDrawable;

    private ContactableOverlayItem(GeoPoint point, Contactable contactable) {
        super(point, contactable.getDisplayName(), contactable.isGroup() == true ? ((GroupData) contactable).getDescription() : contactable.getStatusString());
        setContactable(contactable);
    }

    /**
     * Recomputes the point from the contact's location, so replacing the contact also moves the
     * item. A location without geographic coordinates makes getGeoPoint return null, and the JUnit
     * assertion then throws.
     */
    public synchronized void setContactable(Contactable contactable) {
        mContactable = contactable;
        mGeoPoint = MapUtils.getGeoPoint(mContactable.getLocation());
        Assert.assertNotNull(mGeoPoint);
    }

    public Contactable getContactable() {
        return mContactable;
    }

    @Override
    public GeoPoint getPoint() {
        return mGeoPoint;
    }

    @Override
    public String getSnippet() {
        // Groups are cast to GroupData to get their description; other contactables show their
        // status string instead.
        return mContactable.isGroup() == true ? ((GroupData)mContactable).getDescription() : mContactable.getStatusString();
    }

    @Override
    public String getTitle() {
        return mContactable.getDisplayName();
    }

    @Override
    public Drawable getMarker(int stateBitset) {
        return super.getMarker(stateBitset);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ContactableOverlayItem) {
            ContactableOverlayItem c = (ContactableOverlayItem)o;
            // Two items are equal when their contacts are equal, whatever their points, so a moved
            // contact still matches its old item.
            return mContactable.equals(c.mContactable);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mContactable.hashCode();
    }

    @Override
    public String toString() {
        return mContactable.getDisplayName();
    }

    public static ContactableOverlayItem create(Contactable contactable) {
        ContactableOverlayItem item = null;
        Location loc = contactable.getLocation();
        if (loc != null && loc.hasGeographicCoordinates()) {
            // Degrees are scaled to microdegrees and truncated, e.g. 52.5200001 becomes
            // 52,520,000.
            GeoPoint point = new GeoPoint((int)(loc.getLat() * 1E6), (int)(loc.getLon() * 1E6));
            item = new ContactableOverlayItem(point, contactable);
        }
        return item;
    }

    @Override
    public boolean onItemSelected(Context context) {
        // Returning true reports the selection as handled after the profile screen is started.
        ContactProfileActivity.startActivity(context, mContactable);
        return true;
    }

    @Override
    public Drawable getThumbnail(Context context) {
        // Loaded lazily once. Later calls return the cached drawable, which avatar callbacks may
        // already have replaced.
        if (mAvatarDrawable == null) {
            mAvatarDrawable = context.getResources().getDrawable(ImageFactory.getContactableDrawableId(mContactable));
            // The comparison is by reference: the user's own account data fetches an avatar even
            // where avatars are otherwise unsupported. The number 150 is passed as the requested
            // avatar size.
            if (NorverexApplication.getInstance(context).isAvatarSupported() || mContactable == MyAccountController.getInstance().getContactData()) {
                AvatarController.getInstance().getAvatar(mContactable, 150, this);
            }
        }
        return mAvatarDrawable;
    }

    @Override
    public void onAvatarUpdate(byte[] avatarData, long contactId, String bridgeUsername, long bridgeId, boolean isGroup) {
        Log.d(TAG, "onAvatarUpdate");
        // Null or empty avatar data keeps the current thumbnail and sends no notification.
        if (avatarData != null && avatarData.length != 0) {
            ByteArrayInputStream bais = new ByteArrayInputStream(avatarData);
            Drawable d = new BitmapDrawable(bais);
            mAvatarDrawable = d;
            mThumbnailListener.onThumbnailUpdated(d);
        }
    }

    @Override
    public void onAvatarCacheHit(Object avatar, long contactId, String bridgeUsername, long bridgeId, boolean isGroup) {
        Log.d(TAG, "onAvatarCacheHit");
        // The cached avatar arrives as an Object and is assumed to be a Drawable.
        mAvatarDrawable = (Drawable)avatar;
        mThumbnailListener.onThumbnailUpdated((Drawable)avatar);
    }
}
