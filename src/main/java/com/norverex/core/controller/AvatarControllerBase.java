package com.norverex.core.controller;

import com.norverex.core.Log;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.HashtableEntry;
import com.norverex.core.model.avatar.AvatarCollection;
import com.norverex.core.model.avatar.AvatarData;
import com.norverex.core.model.bridge.Bridge;
import com.norverex.core.model.contact.ContactData;

import java.util.Vector;

/**
 * Resolves avatars for Norverex users, groups and bridged contacts. It checks the quick cache,
 * queues fetches on a background thread, and notifies observers registered under a (hash, size)
 * key.
 */
public class AvatarControllerBase extends NorverexController {
	private final static String TAG = "AvatarController";

	/**
	 * Throttle for server requests: at most this many avatars per TIME_LENGTH window.
	 */
	private static final int AVATARS_PER_TIME = 100;
	private static final int TIME_LENGTH = 60000;

	/**
	 * Reused by generateHashCode, which clears it before building each key string.
	 */
	private StringBuffer mHashStringBuffer = new StringBuffer(50);

	private BridgeControllerBase mBridgeController;
	private MyAccountControllerBase mMyAccountController;

	private AvatarQuickCacheHandler mQuickCacheHandler;
	private AvatarFetcher mAvatarFetcher;
	private AvatarCollection mAvatarCollection;

	private final ObserversManager mAvatarObservers = new ObserversManager();

	/**
	 * The fetcher starts at minimum priority and pauses itself whenever its queue is empty.
	 */
	protected AvatarControllerBase() {
		this.mAvatarFetcher = new AvatarFetcher("Avatar fetcher");
		this.mAvatarFetcher.setPriority(Thread.MIN_PRIORITY);
		this.mAvatarFetcher.start();
	}

	public void setAvatarCollection(AvatarCollection aCollection) {
		this.mAvatarCollection = aCollection;
	}

	public void setPersonalAvatar(byte[] newAvatarAsJpeg) {
		this.jswitch.sendUpdateAvatar(newAvatarAsJpeg, -1);
	}

	/**
	 * Only the listed sizes are served; any other size is logged and ignored. Nothing happens
	 * until an avatar collection is set.
	 */
	public void getAvatar(Contactable aContact, int aAvatarSize, AvatarListener aObserver) {
		if(this.mAvatarCollection != null) {
			switch(aAvatarSize) {
				case 32:
				case 45:
				case 50:
				case 52:
				case 75:
				case 100:
				case 104:
				case 144:
				case 150:
				case 214:
					long aHashCode = this.generateHashCode(aContact);

					// All bridged contact avatar requests will have no icon size.
					if(aContact.isBridgedContact()) {
						// Bridged requests are keyed with size -1, the same size
						// performBridgeCacheHit notifies under.
						aAvatarSize = -1;
					}

					// A Norverex contact with icon id -1 gets no observer and no request.
					if(aContact.getIconId() != -1 || aContact.isBridgedContact()) {
						HashtableEntry hte = new HashtableEntry(aHashCode, aAvatarSize);

						// The observer must be registered before the cache check, because a cache
						// hit notifies the observers under this key straight away.
						this.mAvatarObservers.addObserver(hte, aObserver);

						// hasCache goes to the fetcher so it does not push the stored entry to
						// observers a second time.
						boolean hasCache = false;
						if(this.mQuickCacheHandler != null) {
							// Check the quick cache.
							Object avatar = this.mQuickCacheHandler.queryQuickCache(aHashCode);

							if(avatar != null) {
								// Norverex user.
								if(!aContact.isBridgedContact()) {
									this.performCacheHit(avatar, aContact.getId(), aHashCode, aContact.getIconId(), aAvatarSize,
											aContact.isGroup());
								}
								else {
									ContactData cd = (ContactData)aContact;
									this.performBridgeCacheHit(cd.getUsername(), (int)cd.getBridgeId(), null, avatar);
								}

								hasCache = true;
							}
						}

						// Non-bridge.
						if(!aContact.isBridgedContact()) {
							// Add the request to the fetcher.
							this.mAvatarFetcher.addRequest(aHashCode, aContact.getId(), aContact.getIconId(), aAvatarSize,
									hasCache, aContact.isGroup());
						}
						else {
							// If the entity isn't stored locally, and requesting an avatar, then send request to server to try and fetch
							// it.
							if(!aContact.isGroup()) {
								// Bridged non-group contacts are fetched by username and bridge
								// id, not by contact id.
								ContactData cd = (ContactData)aContact;
								this.mAvatarFetcher.addRequest(aHashCode, cd.getUsername(), (int)cd.getBridgeId());
							}
							// Else, groups do not have avatars in their collection.
							else if(!aContact.isBridgedContact()) {
								// If the avatar isn't set, and we receive a callback, set it as null.
								updateAvatar(null, aContact.getId(), aHashCode, aContact.getIconId(), aAvatarSize, false, aContact
										.isBridgedContact());
							}
							else if(!aContact.isGroup()) {
								ContactData cd = (ContactData)aContact;
								updateBridgeAvatar(cd.getUsername(), (int)cd.getBridgeId(), null, null, false);
							}
						}
					}
					break;
				default:
					Log.e(TAG, "You need to request an avatar of cached size - defined in AvatarData.");
			}
		}
	}

	public void setQuickCacheHandler(AvatarQuickCacheHandler aCacheHandler) {
		this.mQuickCacheHandler = aCacheHandler;
	}

	/**
	 * Stores the avatar only when aSetAvatar is true, but always notifies observers, passing the
	 * avatar even when it is null.
	 */
	public void updateBridgeAvatar(final String aUsername, final int aBridgeId, String aIconId, final byte[] aAvatar,
			boolean aSetAvatar) {
		if(this.mAvatarCollection != null) {
			final long hashcode = this.generateHashCode(aUsername, aBridgeId, false);

			final AvatarData avatar = new AvatarData(hashcode, aIconId, aAvatar, -1, aBridgeId);

			if(aSetAvatar) {
				Log.d(TAG, "Storing avatar of '" + aUsername + "' on bridge " + aBridgeId + ".");
				this.mAvatarCollection.updateAvatar(avatar);
			}

			ObserversManager.ObserverAction oa = new ObserversManager.ObserverAction() {
				@Override
				public boolean performAction(Object aListener) {
					((AvatarListener)aListener).onAvatarUpdate(aAvatar, -1, aUsername, aBridgeId, false);
					return true;
				}
			};

			HashtableEntry hte = new HashtableEntry(hashcode, avatar.getAvatarImageSize());
			this.mAvatarObservers.performObserverAction(hte, oa);
		}
	}

	/**
	 * Bridged contacts are keyed by username and bridge id. Norverex contacts are keyed by their
	 * id as a string with bridge id -1.
	 */
	private long generateHashCode(Contactable aContact) {
		String username;
		long bridgeid;

		// Get the bridge details so that a unique hash is generated.
		if(aContact.isBridgedContact()) {
			ContactData cd = (ContactData)aContact;

			username = cd.getUsername();
			bridgeid = cd.getBridgeId();
		}
		// Non-bridge (ie norverex user), just generated a hash with the username being the Norverex user id, and the bridge id being -1,
		// which
		// will never be passed on the bridge as a bridge id (id range is 0->inf).
		else {
			username = String.valueOf(aContact.getId());
			bridgeid = -1;
		}

		return generateHashCode(username, bridgeid, aContact.isGroup());
	}

	/**
	 * Key string, e.g. id 42 as a group gives "42palringogroup". A bridged key adds the bridge's
	 * username (or display name), domain and type id.
	 */
	private synchronized long generateHashCode(String aUsername, long aBridgeId, boolean aIsGroup) {
		mHashStringBuffer.setLength(0);

		mHashStringBuffer.append(aUsername);

		// If it isn't from the bridge.
		if(aBridgeId == -1) {
			mHashStringBuffer.append("norverex");

			if(aIsGroup) {
				mHashStringBuffer.append("group");
			}
		}
		else {
			// setControllers must have been called before any bridged hash is generated. If the
			// bridge is unknown, only the username goes into the key.
			Bridge b = this.mBridgeController.getBridge(aBridgeId);

			if(b != null) {
				// Some bridges specify a username (such as msn), while others don't (like fb).
				if(b.getUsername() != null) {
					mHashStringBuffer.append(b.getUsername());
				}
				else {
					mHashStringBuffer.append(b.getDisplayName());
				}

				mHashStringBuffer.append(b.getDomain());
				mHashStringBuffer.append(b.getBridgeTypeId());
			}
			else {
				Log.e(TAG, "Cant set avatar for bridge " + aBridgeId + ". Bridge from controller is null!!!");
			}
		}

		// Computed in long arithmetic, with h the string hash: result = 17 * (31 + h) + bridgeId.
		// For bridge -1 that is 526 + 17h, so the same string on different bridges gives different
		// keys.
		long result = 1;

		result = 31 * result + mHashStringBuffer.toString().hashCode();
		result = 17 * result + aBridgeId;

		return result;
	}

	/**
	 * The observer is removed whatever the contact. The fetcher request is cancelled only for
	 * non-groups, and those must be ContactData because of the cast.
	 */
	public void cancelAvatarRequest(Contactable aContact, AvatarListener aObserver) {
		Log.d(TAG, "Cancelling request on " + aContact.getId() + " (" + aContact.getDisplayName() + ")");
		this.mAvatarObservers.removeObserver(aObserver);

		if(this.mAvatarCollection != null) {
			// Non-group contact.
			if(!aContact.isGroup()) {
				ContactData cd = (ContactData)aContact;

				long hashCode = this.generateHashCode(cd);
				this.mAvatarFetcher.cancelRequest(hashCode);
			}
		}
	}

	// Stores a Norverex user's or group's avatar if asked to and notifies the observers.
	private void updateAvatar(final byte[] aAvatar, final long norverexContactId, long aHashCode, final int aIconId,
			final int aAvatarSize, boolean aSetAvatar, final boolean aIsGroup) {
		if(this.mAvatarCollection != null) {
			// The icon id is stored as a string. The fetcher later parses it back with
			// Integer.parseInt when comparing.
			final AvatarData avatar = new AvatarData(aHashCode, String.valueOf(aIconId), aAvatar, aAvatarSize, -1);

			// A null avatar is never stored, but observers are still notified with null.
			if(aAvatar != null && aSetAvatar) {
				Log.d(TAG, "Updating '" + norverexContactId + "'s avatar in collection. Size: " + aAvatarSize + ". Group: "
						+ aIsGroup + ".");

				this.mAvatarCollection.updateAvatar(avatar);
			}

			ObserversManager.ObserverAction oa = new ObserversManager.ObserverAction() {
				@Override
				public boolean performAction(Object aListener) {
					((AvatarListener)aListener).onAvatarUpdate(aAvatar, norverexContactId, null, -1L, aIsGroup);

					return true;
				}
			};

			HashtableEntry hte = new HashtableEntry(aHashCode, aAvatarSize);
			this.mAvatarObservers.performObserverAction(hte, oa);
		}
	}

	/**
	 * Cache hits go to onAvatarCacheHit rather than onAvatarUpdate, so listeners can tell them
	 * apart.
	 */
	private void performCacheHit(final Object aAvatar, final long norverexContactId, long aHashCode, final int aIconId, final int aAvatarSize,
			final boolean aIsGroup) {
		if(this.mAvatarCollection != null) {
			final ObserversManager.ObserverAction oa = new ObserversManager.ObserverAction() {
				@Override
				public boolean performAction(Object aListener) {
					((AvatarListener)aListener).onAvatarCacheHit(aAvatar, norverexContactId, null, -1L, aIsGroup);

					return true;
				}
			};

			HashtableEntry hte = new HashtableEntry(aHashCode, aAvatarSize);
			this.mAvatarObservers.performObserverAction(hte, oa);
		}
	}

	private void performBridgeCacheHit(final String aUsername, final int aBridgeId, String aIconId, final Object aAvatar) {
		if(this.mAvatarCollection != null) {
			final ObserversManager.ObserverAction oa = new ObserversManager.ObserverAction() {
				@Override
				public boolean performAction(Object aListener) {
					((AvatarListener)aListener).onAvatarCacheHit(aAvatar, -1, aUsername, aBridgeId, false);
					return true;
				}
			};

			long hashcode = this.generateHashCode(aUsername, aBridgeId, false);

			// Size -1 matches the key that getAvatar registers bridged observers under.
			HashtableEntry hte = new HashtableEntry(hashcode, -1L);
			this.mAvatarObservers.performObserverAction(hte, oa);
		}
	}

	@Override
	void signedOut(boolean aSessionAlive) {
	}

	@Override
	void handleOutOfMemory() {
	}

	/**
	 * Clears the run flag and wakes the thread, so its loop exits after the request in progress.
	 */
	public void destroy() {
		if(this.mAvatarFetcher.isAlive()) {
			this.mAvatarFetcher.stopThread();
		}

		this.mAvatarFetcher = null;
	}

	public void setControllers(MyAccountControllerBase aMyAccountController, BridgeControllerBase aBridgeController) {
		this.mMyAccountController = aMyAccountController;
		this.mBridgeController = aBridgeController;
	}

	/**
	 * A single thread takes queued requests in FIFO order, skips duplicate hashes and throttles
	 * server requests.
	 */
	private class AvatarFetcher extends Thread {
		private final static String TAG = "AvatarFetcher";

		private boolean bRunning;
		private final Object mBlock = new Object();
		private final Vector mRequestsQueue;
		private int mNumAvatarsPerThisTime = 0;
		private long mThisTime = -1;

		public AvatarFetcher(String aThreadName) {
			super(aThreadName);

			this.bRunning = true;
			this.mRequestsQueue = new Vector();
		}

		public void addRequest(long aHashCode, long aContactId, int aIconId, int aIconSize, boolean aHasCache, boolean aIsGroup) {
			AvatarRequest adr = new AvatarRequest(aHashCode, aContactId, aIconId, aIconSize, aHasCache, aIsGroup);
			this.addRequest(adr);
		}

		public void addRequest(long aHashCode, String aUsername, long aBridgeId) {
			AvatarRequest adr = new AvatarRequest(aHashCode, aUsername, (int)aBridgeId);
			this.addRequest(adr);
		}

		/**
		 * Requests are dropped while offline. A request whose hash is already queued raises the
		 * queued entry's count instead of adding a second entry.
		 */
		private void addRequest(AvatarRequest aRequest) {
			if(mMyAccountController.isOnline()) {
				// Check if it is in the queue already.
				synchronized(this.mRequestsQueue) {
					for(int x = 0; x < this.mRequestsQueue.size(); x++) {
						if(((AvatarRequest)this.mRequestsQueue.elementAt(x)).getHashcode() == aRequest.getHashcode()) {
							((AvatarRequest)this.mRequestsQueue.elementAt(x)).incrementRequests();
							return;
						}
					}

					this.mRequestsQueue.addElement(aRequest);
				}

				// Check if the thread is resumeable.
				this.resumeFetcher();
			}
		}

		/**
		 * Each cancel lowers the count. The count starts at 1 and goes up by one per duplicate,
		 * and the entry is removed once a decrement leaves it at 0 or below.
		 */
		public void cancelRequest(long aHashCode) {
			synchronized(this.mRequestsQueue) {
				for(int x = 0; x < this.mRequestsQueue.size(); x++) {
					AvatarRequest ar = (AvatarRequest)this.mRequestsQueue.elementAt(x);
					if(ar.mHashCode == aHashCode) {
						ar.decrementRequests();
						
						if(ar.getNumberOfRequests() <= 0) {
							this.mRequestsQueue.removeElementAt(x);
						}

						break;
					}
				}
			}
		}

		/**
		 * Unless a request is queued or the thread is stopping, blocks until resumeFetcher
		 * notifies mBlock. An interrupt is only logged, and the loop
		 * goes on.
		 */
		private void pauseFetcher() {
			try {
				synchronized(this.mBlock) {
					if(this.bRunning && this.mRequestsQueue.isEmpty()) {
						this.mBlock.wait();
					}
				}
			}
			catch(InterruptedException e) {
				Log.e(TAG, "pauseFetcher()", e);
			}
		}

		public void resumeFetcher() {
			if(!this.isAlive()) {
				Log.w(TAG, "Thread will not resume becuase it is not alive!");
			}

			
			synchronized(this.mBlock) {
				this.mBlock.notify();
			}
		}

		/**
		 * The flag is cleared before waking the thread, so the woken loop sees it and stops.
		 */
		public void stopThread() {
			this.bRunning = false;
			this.resumeFetcher();
		}

		public void run() {
			try {
				while(this.bRunning) {
					AvatarRequest aRequest = null;
					
					synchronized(this.mRequestsQueue) {
						if(this.mRequestsQueue.size() != 0) {
							aRequest = (AvatarRequest)this.mRequestsQueue.firstElement();
							this.mRequestsQueue.removeElementAt(0);
							this.mRequestsQueue.notify();
						}
					}

					if(aRequest == null) {
						synchronized(this.mRequestsQueue) {
							this.mRequestsQueue.removeAllElements();
						}
					}
					// Skipped if the mms is offline (may have gone offline since a
					// request was submitted)
					else if(mMyAccountController.isOnline()) {
						// Requests are checked against the stored collection first, which may
						// already hold a usable avatar.
						AvatarData avatar = mAvatarCollection.getAvatar(aRequest.getHashcode());

						boolean updateAvatar = false;

						if(avatar == null) {
							updateAvatar = true;
						}
						else {
							// Norverex avatars are refetched when the icon id changed or the
							// stored image is smaller than the size asked for. Once a bridged
							// avatar is stored, it is never refetched.
							if(aRequest.getBridgeId() == -1) {
								if(aRequest.getIconId() != Integer.parseInt(avatar.getIconChecksum())
										|| avatar.getAvatarImageSize() < aRequest.getAvatarSize()) {
									updateAvatar = true;
								}
							}
						}

						if(avatar == null || updateAvatar) {
							// Only Norverex avatars are requested from the server here.
							if(aRequest.getBridgeId() == -1) {
								try {
									// Check if we need to apply a throttle for requesting of avatars.
									long timeDifference = System.currentTimeMillis() - mThisTime;

									// The first request finds mThisTime at -1, so a window starts.
									// If 100 requests fall within 60000 ms and 45000 ms have
									// passed, the next one waits 15000 ms.
									if(timeDifference > TIME_LENGTH) {
										this.mThisTime = System.currentTimeMillis();
										this.mNumAvatarsPerThisTime = 0;
									}
									else if(this.mNumAvatarsPerThisTime >= AVATARS_PER_TIME) {
										long time = (TIME_LENGTH - timeDifference);
										Log.w(TAG, "Reached avatar limit (" + AVATARS_PER_TIME + "), waiting for " + time + "ms.");
										synchronized(this) {
											this.wait(time);
										}
									}
								
									// Every server request is also spaced by 200 ms, so 100
									// requests take at least 20 s.
									synchronized(this) {
										this.wait(200);
									}

									this.mNumAvatarsPerThisTime++;

									// Request the avatar from the server.
									byte[] newAvatar = jswitch.sendAvatarRequest(aRequest.mContactId, aRequest
															.isGroup(), aRequest.getAvatarSize());

									// A null reply stores nothing and notifies no one. It is only
									// logged.
									if(newAvatar != null) {
										// If the request was successful.
										updateAvatar(newAvatar, aRequest.getContactId(), aRequest.getHashcode(), aRequest.mIconId, aRequest
												.getAvatarSize(), true, aRequest.isGroup());

										if(mQuickCacheHandler != null) {
											AvatarData ad = new AvatarData(aRequest.getHashcode(), String.valueOf(aRequest.getIconId()),
															newAvatar, aRequest.getAvatarSize(), -1);

											if(ad != null) {
												mQuickCacheHandler.addToQuickCache(ad);
											}
										}
									}
									else {
										// TODO set is as null for this user in collection to prevent re-requests every data set change.
										Log.w(TAG, "Server didn't have any avatar data for us.");
									}
								}
								catch(Exception aEx) {
									Log.e(TAG, "IO exception.", aEx);
								}
							}
						}
						else {
							// If a cache hit has not already been notified, then
							// push the cached entry to the observers.
							if(!aRequest.hasCache()) {
								if(mQuickCacheHandler != null && avatar != null) {
									mQuickCacheHandler.addToQuickCache(avatar);
								}

								// Norverex user, not bridged.
								if(aRequest.getBridgeId() == -1) {
									updateAvatar(avatar.getAvatarImage(), aRequest.getContactId(), aRequest.getHashcode(), aRequest.mIconId,
													aRequest.getAvatarSize(), false, aRequest.isGroup());
								}
								else {
									updateBridgeAvatar(aRequest.getUsername(), (int)aRequest.getBridgeId(), null, avatar.getAvatarImage(),
													false);
								}
							}
						}
					}

					// The thread pauses only when the queue is empty once the request has been
					// handled.
					int size;
					
					synchronized(this.mRequestsQueue) {
						size = this.mRequestsQueue.size();
						this.mRequestsQueue.notify();
					}
					
					if(size == 0) {
						this.pauseFetcher();
					}
				}
			}
			catch(Exception e) {
				Log.e(TAG, "run()", e);
			}
			finally {
				Log.d(TAG, "Avatar fetcher thread ended.");
			}
		}
	}

	/**
	 * Norverex requests carry bridge id -1. Bridged requests carry contact id, icon id and size
	 * -1, with hasCache false.
	 */
	private final class AvatarRequest {
		private final long mHashCode;
		private final long mContactId;
		private final int mIconId;
		private final int mIconSize;
		private final boolean mHasCache;
		private final boolean mIsGroup;
		private final String mUsername;
		private final int mBridgeId;

		private int mNumOfRequests = 1;

		AvatarRequest(long aHashCode, long aContactId, int aIconId, int aIconSize, boolean aHasCache, boolean aIsGroup) {
			this.mHashCode = aHashCode;
			this.mContactId = aContactId;
			this.mUsername = null;
			this.mBridgeId = -1;
			this.mIconId = aIconId;
			this.mIconSize = aIconSize;
			this.mHasCache = aHasCache;
			this.mIsGroup = aIsGroup;
		}

		AvatarRequest(long aHashCode, String aUsername, int aBridgeId) {
			this.mHashCode = aHashCode;
			this.mContactId = -1;
			this.mUsername = aUsername;
			this.mBridgeId = aBridgeId;
			this.mIconId = -1;
			this.mIconSize = -1;
			this.mHasCache = false;
			this.mIsGroup = false;
		}

		public boolean isGroup() {
			return this.mIsGroup;
		}

		public boolean hasCache() {
			return this.mHasCache;
		}

		public long getHashcode() {
			return this.mHashCode;
		}

		public int getAvatarSize() {
			return this.mIconSize;
		}

		public void incrementRequests() {
			this.mNumOfRequests++;
		}

		public void decrementRequests() {
			this.mNumOfRequests--;
		}
		
		public int getNumberOfRequests() {
			return this.mNumOfRequests;
		}

		public String getUsername() {
			return this.mUsername;
		}

		public int getIconId() {
			return this.mIconId;
		}

		public long getContactId() {
			return this.mContactId;
		}

		public int getBridgeId() {
			return this.mBridgeId;
		}
	}
}
