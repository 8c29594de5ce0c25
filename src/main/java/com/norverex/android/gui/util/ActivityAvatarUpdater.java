package com.norverex.android.gui.util;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.norverex.core.controller.AvatarController;
import com.norverex.core.controller.AvatarListener;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.avatar.AvatarData;
import com.norverex.core.model.contact.ContactData;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Binds list row views to contactables and asks the AvatarController for their avatars. A quick
 * cache hit or a downloaded avatar is handed to the ViewSetter, on the UI thread, for every view
 * still bound to that contactable. cleanUp() ends all requests; the updater is not used after it.
 */
public class ActivityAvatarUpdater {

	/**
	 * Puts an avatar into a bound row view.
	 */
	public interface ViewSetter {
		void setViewCacheHit(View aView, Drawable aDrawable);

		void setViewAvatarUpdate(View aView, Drawable aDrawable);
	}

	private static final int AVATAR_SIZE = AvatarData.CACHED_SIZE_50;

	private final Activity mActivity;
	private final ViewSetter mViewSetter;

	/** A recycled view is bound to the contactable it was last given. */
	private final HashMap<View, Contactable> mViewContactables = new HashMap<View, Contactable>();

	private boolean mCleanedUp = false;

	private final AvatarListener mAvatarListener = new AvatarListener() {

		@Override
		public void onAvatarUpdate(final byte[] aAvatar, final long aContactId, final String aUsername, final long aBridgeId,
				final boolean aIsGroup) {
			// No avatar, nothing to show.
			if (aAvatar != null && aAvatar.length != 0) {
				final Drawable drawable = new BitmapDrawable(mActivity.getResources(), new ByteArrayInputStream(aAvatar));
				deliver(drawable, false, aContactId, aUsername, aBridgeId, aIsGroup);
			}
		}

		@Override
		public void onAvatarCacheHit(final Object aCachedAvatar, final long aContactId, final String aUsername, final long aBridgeId,
				final boolean aIsGroup) {
			if (aCachedAvatar instanceof Drawable) {
				deliver((Drawable) aCachedAvatar, true, aContactId, aUsername, aBridgeId, aIsGroup);
			}
		}
	};

	public ActivityAvatarUpdater(final Activity aActivity, final ViewSetter aViewSetter) {
		mActivity = aActivity;
		mViewSetter = aViewSetter;
	}

	/**
	 * Binds the row to the contactable and requests its avatar. A cache hit may be delivered
	 * before this returns.
	 */
	public void addContactViewPair(final View aView, final Contactable aContactable) {
		synchronized (mViewContactables) {
			if (mCleanedUp) {
				return;
			}
			mViewContactables.put(aView, aContactable);
		}
		AvatarController.getInstance().getAvatar(aContactable, AVATAR_SIZE, mAvatarListener);
	}

	/**
	 * Cancels the requests of every bound contactable and forgets all views.
	 */
	public void cleanUp() {
		final HashSet<Contactable> contactables;
		synchronized (mViewContactables) {
			mCleanedUp = true;
			contactables = new HashSet<Contactable>(mViewContactables.values());
			mViewContactables.clear();
		}
		for (Contactable contactable : contactables) {
			AvatarController.getInstance().cancelAvatarRequest(contactable, mAvatarListener);
		}
	}

	private void deliver(final Drawable aDrawable, final boolean aCacheHit, final long aContactId, final String aUsername,
			final long aBridgeId, final boolean aIsGroup) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<View> views = new ArrayList<View>();
				synchronized (mViewContactables) {
					for (Map.Entry<View, Contactable> entry : mViewContactables.entrySet()) {
						if (matches(entry.getValue(), aContactId, aUsername, aBridgeId, aIsGroup)) {
							views.add(entry.getKey());
						}
					}
				}
				for (View view : views) {
					if (aCacheHit) {
						mViewSetter.setViewCacheHit(view, aDrawable);
					} else {
						mViewSetter.setViewAvatarUpdate(view, aDrawable);
					}
				}
			}
		});
	}

	/**
	 * Norverex contacts and groups are told apart by id and kind; bridged contacts by username and
	 * bridge id.
	 */
	private static boolean matches(final Contactable aContactable, final long aContactId, final String aUsername, final long aBridgeId,
			final boolean aIsGroup) {
		if (aContactable.isBridgedContact()) {
			return aUsername != null && aContactable instanceof ContactData
					&& aUsername.equals(((ContactData) aContactable).getUsername()) && aContactable.getBridgeId() == aBridgeId;
		}
		return aContactable.getId() == aContactId && aContactable.isGroup() == aIsGroup;
	}
}
