/*
 * Runs group and user discovery searches against a provisioning service and keeps their results in
 * memory, so later page requests can be answered without another request. Each public search
 * method first checks a static cache keyed by its own inputs: a word, a category, the safe-search
 * flag or a point. On a hit it calls the listener at once on the caller's thread. On a miss it
 * starts a new thread that builds a text query, sends it through searchForGroups or
 * searchForUsers, parses the JSON reply into GroupData or ContactData, appends the page to the
 * cache and calls the listener from that thread. The caches and their bookkeeping are static and
 * shared by every instance, while the connection and the query builders belong to each instance,
 * so setJswitch must be called before any search misses the cache.
 */
package com.melmelia.norverex.controller;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.debug.Debug;
import com.melmelia.norverex.integration.CustomResponseListener;
import com.melmelia.norverex.integration.jswitch.JSwitchConnection;
import com.melmelia.norverex.location.GeoLocation;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.contact.Location;
import com.melmelia.norverex.model.group.GroupData;
import com.melmelia.norverex.util.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Keeps no cached results per instance; every cache lives in static fields, so two instances read
 * and overwrite the same caches.
 */
public class DiscoveryControllerBase {

	private static final String TAG = "DiscoveryController";

	/**
	 * Popular, name and category group caches count as fresh for 120000 ms after their last stored
	 * reply; the nearby caches have no age check at all.
	 */
	private static final int GROUP_AGE_EXPIRY = 1000 * 120;

	/**
	 * Same two-minute window, used only by the user name cache in searchUsers.
	 */
	private static final int USER_AGE_EXPIRY = 1000 * 120;

	/**
	 * Initial capacity only; the vectors grow past 50 as pages are appended.
	 */
	private static final int GROUP_CACHE_START_SIZE = 50;

	/**
	 * Static, so setIncludeExDirectory on any instance changes what every instance's group
	 * searches return; while false, searchForGroups adds the attr_3 clause unless its caller asks
	 * for all directories.
	 */
	private static boolean mIncludeExDirectory = false;
    
    public void setIncludeExDirectory(boolean b) {
    	mIncludeExDirectory = b;
    }

	/**
	 * Called by every search; it runs on the caller's thread for a cache hit and on a background
	 * thread otherwise, so implementations cannot assume which thread they are on.
	 */
	public interface DiscoveryListener {
		/**
		 * 
		 * @param matches
		 * @param totalGroupResults
		 *            The total number of results the search returned, this may
		 *            be more than in the vector depending on what was requested.
		 */
		public void onDiscoveryResults(Vector matches, int totalGroupResults);
	}

	// ///////////////////
	// GROUP SEARCHING //
	// ///////////////////

	private static Vector mGroupPopularSearchCache = new Vector(
			GROUP_CACHE_START_SIZE);

	/**
	 * Holds pages from searchName; mGroupNameCache holds the lowercased word they belong to, and
	 * this Vector is also the lock that searchName uses for the whole name cache.
	 */
	private static Vector mGroupNameSearchCache = new Vector(
			GROUP_CACHE_START_SIZE);

	private static Vector mGroupCategorySearchCache = new Vector(
			GROUP_CACHE_START_SIZE);

	/**
	 * Server total for the cached query, -1 when nothing is cached; a cache whose size equals its
	 * total holds every match and can serve any page.
	 */
	private static int mGroupPopularCacheTotalMatches = -1;

	private static int mGroupNameCacheTotalMatches = -1;

	private static int mGroupCategoryCacheTotalMatches = -1;

	/**
	 * Time in ms of the last stored reply; with -1 the current time minus the age is far above the
	 * expiry, so a cleared cache never counts as fresh.
	 */
	private static long mGroupPopularCacheAge = -1;

	private static long mGroupNameCacheAge = -1;

	private static long mGroupCategoryCacheAge = -1;

	private static String mGroupNameCache = null;

	/**
	 * Category the category cache belongs to, -1 when empty; searchCategory rejects negative
	 * categories, so -1 never matches a request.
	 */
	private static int mGroupCategoryCache = -1;

	/**
	 * Safe-search flag the category cache was filled with; a request with the other flag is a
	 * miss.
	 */
	private static boolean mGroupCategoryCacheSafe = false;

	private static boolean mGroupPopularCacheSafe = false;

	private static boolean mGroupNameCacheSafe = false;

	/**
	 * 
	 * @return the cached group searches.
	 */
	public Vector getCachedSearchGroups() {
		// Returns the cache Vector itself, so its contents change when later name searches or
		// clearSearchCache run.
		return mGroupNameSearchCache;
	}

	private static Vector mGroupNearbyCache = new Vector();

	/**
	 * Point the nearby group cache was filled for; null until the first nearby search, so that
	 * first call always misses.
	 */
	private static GeoLocation mGroupNearbyCachePoint;
	

	private static int mGroupNearbyCacheTotalMatches = -1;

	/**
	 * 
	 * @return the cached nearby group searches.
	 */
	public Vector getCachedNearbyGroups() {
		return mGroupNearbyCache;
	}

	private static Vector mUserNearbyCache = new Vector();

	private static GeoLocation mUserNearbyCachePoint;

	private static int mUserNearbyCacheTotalMatches = -1;

	/**
	 * 
	 * @return the cached nearby user searches.
	 */
	public Vector getCachedNearbyUsers() {
		return mUserNearbyCache;
	}

	// ////////////////////
	// USER SEARCHING //
	// ////////////////////
	private static Vector mUserNameSearchCache = new Vector();

	/**
	 * Word the user name cache belongs to; searchUsers compares it case-sensitively.
	 */
	private static String mUserNameSearchWord = null;

	private static int mUserNameCacheTotalMatches = -1;

	private static long mUserNameCacheAge = -1;

	/**
	 * 
	 * @return the cached user name searches.
	 */
	public Vector getCachedSearchUsers() {
		return mUserNameSearchCache;
	}

	/**
	 * Static; -1 means no language filter, and any other value makes addLanguageFilter add an
	 * attr_5 clause to category, local and popular searches.
	 */
	private static int mLangId = -1;

	/**
	 * Connection used by searchForGroups and searchForUsers; it must be set with setJswitch before
	 * any search misses the cache.
	 */
	private JSwitchConnection mJswitch;

	/**
	 * 
	 * @param languageId
	 *            set language to -1 for no specific language.
	 */
	public void setLanguageId(int languageId) {
		mLangId = languageId;
	}

	public void setJswitch(JSwitchConnection jswitch) {
		mJswitch = jswitch;
	}

	/**
	 * Resets every cache, total, age and key, so the next request of any kind goes to the server.
	 * The safe-search flags are left as they are, because the reset keys and ages already force a
	 * miss. A search already running on a background thread can still write its page into a cache
	 * after this returns.
	 */
	public void clearSearchCache() {
		Log.d(TAG, "Clearing out search cache.");

		mGroupPopularSearchCache.removeAllElements();

		mGroupNameSearchCache.removeAllElements();

		mGroupCategorySearchCache.removeAllElements();

		mGroupPopularCacheTotalMatches = -1;

		mGroupPopularCacheAge = -1;

		mGroupNameCacheTotalMatches = -1;

		mGroupNameCacheAge = -1;

		mGroupNameCache = null;

		mGroupCategoryCache = -1;

		mGroupCategoryCacheTotalMatches = -1;

		mGroupCategoryCacheAge = -1;

		mGroupNearbyCache.removeAllElements();
		
		mGroupNearbyCachePoint = null;
		
		mGroupNearbyCacheTotalMatches = -1;

		// //

		mUserNameSearchWord = null;

		mUserNameSearchCache.removeAllElements();

		mUserNameCacheAge = -1;

		mUserNameCacheTotalMatches = -1;

		mUserNearbyCache.removeAllElements();
		
		mUserNearbyCachePoint = null;
		
		mUserNearbyCacheTotalMatches = -1;
	}

	/**
	 * Scans the nearby user cache and then the user name cache, and returns the first ContactData
	 * with that id, or null if neither holds it.
	 */
	public ContactData getCachedUser(long id) {
		for (int index = 0; index < mUserNearbyCache.size(); index++) {
			ContactData cd = (ContactData) mUserNearbyCache.elementAt(index);
			if (id == cd.getId()) {
				return cd;
			}
		}

		for (int index = 0; index < mUserNameSearchCache.size(); index++) {
			ContactData cd = (ContactData) mUserNameSearchCache.elementAt(index);
			if (id == cd.getId()) {
				return cd;
			}
		}
		return null;
	}

	/**
	 * Checks the popular, name, category and nearby group caches in that order and returns the
	 * first match, or null; results of searchLocal and searchGroup are never cached, so they are
	 * not found here.
	 */
	public GroupData getCachedGroup(long id) {
		for (int index = 0; index < mGroupPopularSearchCache.size(); index++) {
			GroupData gd = (GroupData) mGroupPopularSearchCache.elementAt(index);
			if (id == gd.getId()) {
				return gd;
			}
		}

		for (int index = 0; index < mGroupNameSearchCache.size(); index++) {
			GroupData gd = (GroupData) mGroupNameSearchCache.elementAt(index);
			if (id == gd.getId()) {
				return gd;
			}
		}

		for (int index = 0; index < mGroupCategorySearchCache.size(); index++) {
			GroupData gd = (GroupData) mGroupCategorySearchCache.elementAt(index);
			if (id == gd.getId()) {
				return gd;
			}
		}

		for (int index = 0; index < mGroupNearbyCache.size(); index++) {
			GroupData gd = (GroupData) mGroupNearbyCache.elementAt(index);
			if (id == gd.getId()) {
				return gd;
			}
		}

		return null;
	}

	/**
	 * 
	 * @param category
	 * @param start
	 * @param resultCount
	 */
	public void searchCategory(final int category, final int start, final int resultCount,
			final boolean safeSearch, final DiscoveryListener listener) {
		// Exclusive end of the requested page, e.g. start 20 and resultCount 10 give 30.
		final int newEndCount = start + resultCount;

		if (category >= 0) {
			boolean categoryMatch = false;
			boolean cacheLiving = false;
			boolean cacheReady = false;

			// A hit needs the same category and the same safe-search flag as the cached entries.
			if (category == mGroupCategoryCache && safeSearch == mGroupCategoryCacheSafe) {
				categoryMatch = true;
			}
			// cacheLiving is true when the cache is older than GROUP_AGE_EXPIRY, so the hit test
			// below requires it to be false.
			if ((System.currentTimeMillis() - mGroupCategoryCacheAge) > GROUP_AGE_EXPIRY) {
				cacheLiving = true;
			}
			// Ready when the cache reaches the page end or already holds every match, e.g. a size
			// of 25 with a total of 25 can serve start 20 even though the page would end at 30.
			if (mGroupCategorySearchCache.size() >= newEndCount
					|| mGroupCategoryCacheTotalMatches == mGroupCategorySearchCache.size()) {
				cacheReady = true;
			}

			if (categoryMatch && !cacheLiving && cacheReady) {
				// Clipping to the total keeps the loop inside the cache: with start 20, end 30 and
				// total 25 it copies elements 20 to 24 and the listener gets 5 results.
				int tempEnd = newEndCount;
				if (tempEnd > mGroupCategoryCacheTotalMatches) {
					tempEnd = mGroupCategoryCacheTotalMatches;
				}
				Vector requestedResultsVector = new Vector(resultCount);
				for (int i = start; i < tempEnd; i++) {
					requestedResultsVector.addElement(mGroupCategorySearchCache.elementAt(i));
				}
				listener.onDiscoveryResults(requestedResultsVector,
						mGroupCategoryCacheTotalMatches);
			} else {
				// On a miss the request runs on its own thread, and the listener is called from
				// that thread.
				new Thread() {
					public void run() {
						// The category is matched against each of attr_20 to attr_24, the five
						// fields parseJsonGroup reads as categories, with one clause per line.
						StringBuffer query = new StringBuffer();
						query.append("?attr_");
						query.append(20);
						query.append(":\"");
						query.append(category);
						query.append("\"\n");
						query.append("?attr_");
						query.append(21);
						query.append(":\"");
						query.append(category);
						query.append("\"\n");
						query.append("?attr_");
						query.append(22);
						query.append(":\"");
						query.append(category);
						query.append("\"\n");
						query.append("?attr_");
						query.append(23);
						query.append(":\"");
						query.append(category);
						query.append("\"\n");						
						query.append("?attr_");
						query.append(24);
						query.append(":\"");
						query.append(category);
						query.append("\"");
						// Passes true so the safe-search clauses start on a new line after the
						// last category clause.
						if (safeSearch) {
							addSafeSearchFilter(query, true);
						}
						addLanguageFilter(query);
						Vector search = new Vector();
						// Fills search with the parsed groups and returns the server's total match
						// count, which is -1 when the reply carried none.
						int result = searchForGroups(start, resultCount, query,
								search);
						if (search != null) {
							// A different category or safe-search setting, or a first page, discards
							// the old cache before anything is appended.
							if (category != mGroupCategoryCache || safeSearch != mGroupCategoryCacheSafe || start == 0) {
								mGroupCategoryCache = category;
								mGroupCategoryCacheSafe = safeSearch;
								mGroupCategorySearchCache.removeAllElements();
							}
							// The page is appended only if it begins exactly where the cache ends,
							// e.g. a cache of 20 with start 20 grows to 30; a page at start 40
							// still goes to the listener but is not cached.
							if (start == mGroupCategorySearchCache.size()) {
								for (int i = 0; i < search.size(); i++) {
									mGroupCategorySearchCache.addElement(search.elementAt(i));
								}
							}
							// The total and the age are updated even when the page was not
							// appended.
							mGroupCategoryCacheTotalMatches = result;
							mGroupCategoryCacheAge = System.currentTimeMillis();
						}

						listener.onDiscoveryResults(search, result);
					}
				}.start();
			}
		} else {
			// A negative category is only logged; the listener is never called.
			Log.e(TAG, "Category given  is < 0. Value: " + category);
		}
	}

	/**
	 * 
	 * @param loc
	 *            The user's latitude and longditude position. This can be a
	 *            physical location from a GPS or an address with no data.
	 * @param start
	 * @param end
	 * @param safeSearch
	 * @param listener
	 */
	public void searchLocal(final Location loc, final int start,
			final int end, final boolean safeSearch,
			final DiscoveryListener listener) {
		// Without coordinates nothing is sent and the listener is never called.
		if (loc.hasGeographicCoordinates()) {
			new Thread() {
				public void run() {
					StringBuffer query = new StringBuffer();
					// The query holds just the point and the optional filters; results are passed
					// on but never cached.
					query.append("#geo_location:");
					query.append(loc.getLat());
					query.append(",");
					query.append(loc.getLon());

					if (safeSearch) {
						addSafeSearchFilter(query, true);
					}
					addLanguageFilter(query);

					Vector search = new Vector();
					// The end argument is sent unchanged as the Number-Matches count, the same
					// header that other searches fill with a page size.
					int result = searchForGroups(start, end, query, search);
					listener.onDiscoveryResults(search, result);
				}
			}.start();
		} else {
			Log.e(TAG,
					"Location given does not have latitude longditude values.");
		}
	}

	/**
	 * 
	 * @param point
	 *            Searching near a point.
	 * @param maxDistance
	 *            the max distance you want to search from given point.
	 * @param start
	 * @param resultCount
	 */
	public void searchNearbyGroups(GeoLocation point, float maxDistance, int start,
			int resultCount, DiscoveryListener listener) {
		Log.d(TAG, "searchNearbyGroups - " + point + ", start:" + start + ", resultCount:" + resultCount);
		
		// Same page arithmetic as searchCategory; a nearby hit depends only on the point and the
		// cache size, with no age or safe-search check.
		int newEndCount = (start + resultCount);
		
		// GeoLocation.equals decides whether the cached point matches; a null cached point never
		// does.
		if (point.equals(mGroupNearbyCachePoint)
				&& ((mGroupNearbyCache.size() >= newEndCount) || (mGroupNearbyCacheTotalMatches == mGroupNearbyCache
						.size()))) {
			int tempEnd = newEndCount;
			if (tempEnd > mGroupNearbyCacheTotalMatches) {
				tempEnd = mGroupNearbyCacheTotalMatches;
			}
			Vector requestedResultsVector = new Vector(resultCount);
			for (int i = start; i < tempEnd; i++) {
				requestedResultsVector.addElement(mGroupNearbyCache
						.elementAt(i));
			}
			listener.onDiscoveryResults(requestedResultsVector, mGroupNearbyCacheTotalMatches);			
		} else {
			new Thread() {
				public void run() {
					StringBuffer sb = new StringBuffer();
					// A positive maxDistance is appended as a third comma-separated value; zero or
					// a negative value searches without a radius.
					if (maxDistance > 0) {
						sb.append("#geo_location:" + point.getLatitude()
								+ "," + point.getLongitude() + ", " + maxDistance);
					} else {
						sb.append("#geo_location:" + point.getLatitude()
								+ "," + point.getLongitude());
					}

					Vector search = new Vector();
					int result = searchForGroups(start, resultCount, sb, search);
					// A new point discards the old list before appending; this query carries no
					// safe-search or language filter.
					if (!point.equals(mGroupNearbyCachePoint)) {
						mGroupNearbyCache.removeAllElements();
					}
					if (search != null && start == mGroupNearbyCache.size()) {
						for (int i = 0; i < search.size(); i++) {
							mGroupNearbyCache.addElement(search.elementAt(i));
						}
					}
					
					// The point and the total are recorded even if the page could not be appended,
					// so a later hit for the same point still compares the cache size against this
					// total.
					mGroupNearbyCacheTotalMatches = result;
					mGroupNearbyCachePoint = point;
					
					listener.onDiscoveryResults(search, result);
				}
			}.start();
		}
	}

	/**
	 * 
	 * @param point
	 *            Searching near a point.
	 * @param maxDistance
	 *            the max distance you want to search from given point.
	 * @param start
	 * @param resultCount
	 */
	public void searchNearbyUsers(GeoLocation point, float maxDistance, int start,
			int resultCount, DiscoveryListener listener) {
		Log.d(TAG, "searchNearbyUsers - " + point + ", start:" + start + ", resultCount:" + resultCount);
		
		
		int newEndCount = (start + resultCount);
		
		if (point.equals(mUserNearbyCachePoint)
				&& ((mUserNearbyCache.size() >= newEndCount) || (mUserNearbyCacheTotalMatches == mUserNearbyCache
						.size()))) {
			int tempEnd = newEndCount;
			if (tempEnd > mUserNearbyCacheTotalMatches) {
				tempEnd = mUserNearbyCacheTotalMatches;
			}
			Vector requestedResultsVector = new Vector(resultCount);
			for (int i = start; i < tempEnd; i++) {
				requestedResultsVector.addElement(mUserNearbyCache
						.elementAt(i));
			}
			listener.onDiscoveryResults(requestedResultsVector, mUserNearbyCacheTotalMatches);			
		} else {
			new Thread() {
				public void run() {
					StringBuffer sb = new StringBuffer();
					// User queries start with a newline and target the location nested in the
					// profile's user_data, unlike the top-level geo_location of groups.
					if (maxDistance > 0) {
						sb.append("\n#user_data.loc.geo_location:" + point.getLatitude()
								+ "," + point.getLongitude() + ", " + maxDistance);
					} else {
						sb.append("\n#user_data.loc.geo_location:" + point.getLatitude()
								+ "," + point.getLongitude());
					}

					Vector search = new Vector();
					int result = searchForUsers(start, resultCount, sb, search);
					// Same replace-then-append rule as nearby groups, applied to the user cache.
					if (!point.equals(mUserNearbyCachePoint)) {
						mUserNearbyCache.removeAllElements();
					}
					if (search != null && start == mUserNearbyCache.size()) {
						for (int i = 0; i < search.size(); i++) {
							mUserNearbyCache.addElement(search.elementAt(i));
						}
					}
					
					mUserNearbyCacheTotalMatches = result;
					mUserNearbyCachePoint = point;
					
					listener.onDiscoveryResults(search, result);
				}
			}.start();
		}
	}

	/**
	 * Searches users with the user query builder; nothing is searched if no
	 * builder has been set.
	 */
	public void searchUsers(final String searchWord, final int start,
			final int resultCount, final DiscoveryListener listener) {
		int newEndCount = start + resultCount;

		// A hit needs the exact, case-sensitive word, an age within USER_AGE_EXPIRY, and either
		// enough cached entries or a complete cache.
		if (searchWord.equals(mUserNameSearchWord)
				&& (System.currentTimeMillis() - mUserNameCacheAge) <= USER_AGE_EXPIRY
				&& (mUserNameSearchCache.size() >= newEndCount || mUserNameCacheTotalMatches == mUserNameSearchCache
						.size())) {
			// Clips the end to the total, so start 10 with 10 requested and a total of 14 copies
			// four entries.
			if (newEndCount > mUserNameCacheTotalMatches) {
				newEndCount = mUserNameCacheTotalMatches;
			}
			Vector requestedResultsVector = new Vector(resultCount);
			for (int i = start; i < newEndCount; i++) {
				requestedResultsVector.addElement(mUserNameSearchCache
						.elementAt(i));
			}
			listener.onDiscoveryResults(requestedResultsVector,
					mUserNameCacheTotalMatches);
		} else {
			new Thread() {
				public void run() {
					Vector search = new Vector();
					StringBuffer sb = new StringBuffer();

					// Without a user query builder only a warning is logged, and the listener is
					// never called.
					if (mUserSearchQueryBuilder != null) {
						mUserSearchQueryBuilder.buildQuery(sb, searchWord);
						int result = searchForUsers(start, resultCount, sb, search);
						if (search != null) {
							// A new word or a first page discards the cached list before the page is
							// appended.
							if (!searchWord.equals(mUserNameSearchWord) || start == 0) {
								mUserNameSearchWord = searchWord;
								mUserNameSearchCache.removeAllElements();
							}
							// As in searchCategory, the page is cached only when it continues the
							// cached list exactly.
							if (start == mUserNameSearchCache.size()) {
								for (int i = 0; i < search.size(); i++) {
									mUserNameSearchCache.addElement(search
											.elementAt(i));
								}
							}
							mUserNameCacheTotalMatches = result;
							mUserNameCacheAge = System.currentTimeMillis();
						}

						listener.onDiscoveryResults(search, result);
					} else {
						Log.w(TAG, "This operation needs the query builder");
					}
				}
			}.start();
		}
	}

	/**
	 * Looks up a group by its exact name, including ex-directory groups.
	 */
	public void searchGroup(String groupName, final DiscoveryListener listener) {
		// The name is lowercased before it goes into the exact-match query.
		final String searchWord = groupName.toLowerCase();

		new Thread() {
			public void run() {
				StringBuffer query = new StringBuffer();
				query.append("name:\"");
				query.append(searchWord);
				query.append("\"");

				Vector search = new Vector();
				// Asks for one result from the first match; allDir true drops the ex-directory
				// clause even while mIncludeExDirectory is false, and the result is not cached.
				int result = searchForGroups(0, 1, query, search, true);
				listener.onDiscoveryResults(search, result);
			}
		}.start();
	}

	/**
	 * 
	 * @param groupName
	 *            the word that will be used in the query. Without a group
	 *            query builder a word "word" creates a query like
	 *            "name:/^word/".
	 * @param safeSearch
	 * @param listener
	 */
	public void searchName(final String groupName, final int start,
			final int resultCount, final boolean safeSearch,
			final DiscoveryListener listener) {
		// Lowercased so the cache key and the default prefix query ignore case.
		final String searchWord = groupName.toLowerCase();
		int newEndCount = start + resultCount;

		// The lock on the cache Vector covers the whole hit test and copy, and the worker thread
		// takes the same lock before it updates, so an update and a lookup never interleave.
		synchronized (mGroupNameSearchCache) {
		if (searchWord.equalsIgnoreCase(mGroupNameCache)
				&& safeSearch == mGroupNameCacheSafe
				&& (System.currentTimeMillis() - mGroupNameCacheAge) <= GROUP_AGE_EXPIRY
				&& (mGroupNameSearchCache.size() >= newEndCount || mGroupNameCacheTotalMatches == mGroupNameSearchCache
						.size())) {
			if (newEndCount > mGroupNameCacheTotalMatches) {
				newEndCount = mGroupNameCacheTotalMatches;
			}
			Vector requestedResultsVector = new Vector(resultCount);
			for (int i = start; i < newEndCount; i++) {
				requestedResultsVector.addElement(mGroupNameSearchCache
						.elementAt(i));
			}
			listener.onDiscoveryResults(requestedResultsVector,
					mGroupNameCacheTotalMatches);
		} else {
			new Thread() {
				public void run() {
					StringBuffer query = new StringBuffer();
                    
                    // A group builder writes the whole base query; otherwise a prefix match is
                    // used, e.g. "ab" becomes name:/^ab/.
                    if (mGroupSearchQueryBuilder != null) {
                        mGroupSearchQueryBuilder.buildQuery(query, searchWord);
                    }
                    else {
                    query.append("name:/^");
                    query.append(searchWord);
                    query.append("/");
                    }
                    
					// Only the safe-search filter is added here; this query gets no language
					// clause.
					if (safeSearch) {
						addSafeSearchFilter(query, true);
					}
				
					Vector search = new Vector();
					int result = searchForGroups(start, resultCount, query,
							search);
					synchronized (mGroupNameSearchCache) {
					if (search != null) {
						if (!searchWord.equalsIgnoreCase(mGroupNameCache) || safeSearch != mGroupNameCacheSafe || start == 0) {
							mGroupNameCache = searchWord;
							mGroupNameCacheSafe = safeSearch;
							mGroupNameSearchCache.removeAllElements();
						}
						if (start == mGroupNameSearchCache.size()) {
							for (int i = 0; i < search.size(); i++) {
								mGroupNameSearchCache.addElement(search
										.elementAt(i));
							}
						}
						mGroupNameCacheTotalMatches = result;
						mGroupNameCacheAge = System.currentTimeMillis();
					}
					}

					listener.onDiscoveryResults(search, result);
				}
			}.start();
		}
		}
	}

    /**
     * Sets the builder searchName uses; null brings back the default prefix query.
     */
    public void setGroupSearchQueryBuilder(ProvisioningQueryBuilder group) {
        mGroupSearchQueryBuilder = group;
        
    }
    
    /**
     * Sets the builder searchUsers needs; while it is null, a user search that misses the cache
     * does nothing.
     */
    public void setUserSearchQueryBuilder(ProvisioningQueryBuilder group) {
        mUserSearchQueryBuilder = group;
        
    }    
    
    /**
     * Writes the base query for a search term into the given buffer; callers then append the
     * filter and sort clauses after it.
     */
    public interface ProvisioningQueryBuilder {
        
        
        public void buildQuery(StringBuffer query, String searchTerm);
        
    }
    
    private ProvisioningQueryBuilder mUserSearchQueryBuilder = null;
    
    private ProvisioningQueryBuilder mGroupSearchQueryBuilder = null;
    
    /**
     * Appends two attr_13 exclusion clauses, one for the value "1" and one for "3"; newLine is
     * false only when the buffer is still empty, so the query does not start with a blank line.
     */
    private void addSafeSearchFilter(StringBuffer query, boolean newLine) {
        if (newLine) {
            query.append("\n");
        }
        
        query.append("attr_");
        
        query.append(13);
        query.append(":NEQ(\"1\")");                              
        
        query.append("\nattr_");
        
        query.append(13);
        query.append(":NEQ(\"3\")");
    }
    
    /**
     * When a language is set, adds a line such as attr_5:"7"; -1 or any lower value adds nothing.
     */
    private void addLanguageFilter(StringBuffer searchCriteria) {
		if (mLangId > -1) {
			searchCriteria.append("\nattr_");
			searchCriteria.append(5);
			searchCriteria.append(":\"");
			searchCriteria.append(mLangId);
			searchCriteria.append("\"");
		}
    }
    
    /**
     * Builds a contact from one result object; _id is required, and any failure reading it returns
     * null, which searchForUsers skips.
     */
    private ContactData parseJsonContact(JSONObject data) {
        try {
            ContactData contact = new ContactData(data.getLong("_id"));
            if (data.has("nickname")) {
                contact.setNickName(data.getString("nickname"));
            }
            
            if (data.has("status")) {
                contact.setStatusMessage(data.getString("status"));
            }

            if (data.has("status")) {
                contact.setStatusMessage(data.getString("status"));
            }
            
            // The location is optional: a missing user_data, loc or geo_location object, or a
            // non-numeric lat or lon, is printed and the contact is returned without a location.
            try {
                
                JSONObject userData = data.getJSONObject("user_data");
                
                JSONObject loc = userData.getJSONObject("loc");
                
                JSONObject geoLocation = loc.getJSONObject("geo_location");
            
                String name = loc.optString("name");
                
                String area = loc.optString("area");
                
                // optInt gives 0 when accuracy is missing, and the int is widened to a double.
                double accuracy = loc.optInt("accuracy");
                
                String src = loc.optString("src");
                
                String localName = loc.optString("localname");
                
                String country = loc.optString("country");
                
                // Both coordinates arrive as strings and are parsed; Location takes lon before
                // lat.
                double lon = Double.parseDouble(geoLocation.getString("lon"));
                
                double lat = Double.parseDouble(geoLocation.getString("lat"));
                
                Location location = new Location(src, lon, lat, name, accuracy, localName, area, country, 0);
                
                contact.setLocation(location);
            }
            catch (JSONException je) {
                je.printStackTrace();
            }
            catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            
            
            return contact;
        } catch (JSONException jse) {
            jse.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a group from one result; _id and name are required, and any failure on them or on a
     * later getter is logged and returns null, which searchForGroups skips.
     */
    private GroupData parseJsonGroup(JSONObject data) {
        try {
            GroupData groupData = new GroupData(data.getLong("_id"), data
                    .getString("name"));

            if (data.has("description")) {
                groupData.setDescription(data.getString("description"));
            }
            
            if (data.has("num_subscribers")) {
                groupData.setMemberCount(data.getInt("num_subscribers"));
            }

            if (data.has("owner")) {
                groupData.setOwnerId(data.getInt("owner"));
            }
            
            if (data.has("attr_1")) {
                groupData.setLongDescription(data.getString("attr_1"));
            }      
            
            // The numeric attributes arrive as strings that may not be
            // numbers, so they are parsed with parseIntSheild.

            if (data.has("attr_5")) {
                String attrValue = data.getString("attr_5");
                groupData.setLanguageId(parseIntSheild(attrValue));
            }

            if (data.has("attr_8")) {
                String attrValue = data.getString("attr_8");
                groupData.setIconId(parseIntSheild(attrValue));
            }            

            if (data.has("attr_11")) {
                String attrValue = data.getString("attr_11");
                int flag = parseIntSheild(attrValue);
                // Only the value 1 marks a group premium; any other number, including 0 from
                // unparseable text, clears it.
                if (flag == 1) {
                    groupData.setIsPremium(new Boolean(true));
                }
                else {
                    groupData.setIsPremium(new Boolean(false));
                }
            }            
            
            if (data.has("attr_13")) {
                String attrValue = data.getString("attr_13");
                int flag = parseIntSheild(attrValue);
                
                // bit 0x1 marks adult, bit 0x2 marks mature; both may be set.
                
                if ((flag & 0x1) != 0) {
                    groupData.setIsAdult(new Boolean(true));
                }
                else {
                    groupData.setIsAdult(new Boolean(false));
                }

                if ((flag & 0x2) != 0) {
                    groupData.setIsMature(new Boolean(true));
                }
                else {
                    groupData.setIsMature(new Boolean(false));
                } 
                
            }
            
            // Tags
            if (data.has("attr_15")) {
                String attrValue = data.getString("attr_15");
                groupData.setTag1(attrValue);
            }
            if (data.has("attr_16")) {
                String attrValue = data.getString("attr_16");
                groupData.setTag2(attrValue);
            }
            if (data.has("attr_17")) {
                String attrValue = data.getString("attr_17");
                groupData.setTag3(attrValue);
            }
            if (data.has("attr_18")) {
                String attrValue = data.getString("attr_18");
                groupData.setTag4(attrValue);
            }            
            if (data.has("attr_19")) {
                String attrValue = data.getString("attr_19");
                groupData.setTag5(attrValue);
            }

            //categories
            if (data.has("attr_20")) {
                String attrValue = data.getString("attr_20");
                int value = parseIntSheild(attrValue);
                groupData.setCategory1(new Integer(value));
            }
            if (data.has("attr_21")) {
                String attrValue = data.getString("attr_21");
                int value = parseIntSheild(attrValue);
                groupData.setCategory2(new Integer(value));
            }
            if (data.has("attr_22")) {
                String attrValue = data.getString("attr_22");
                int value = parseIntSheild(attrValue);
                groupData.setCategory3(new Integer(value));
            }
            if (data.has("attr_23")) {
                String attrValue = data.getString("attr_23");
                int value = parseIntSheild(attrValue);
                groupData.setCategory4(new Integer(value));
            }
            if (data.has("attr_24")) {
                String attrValue = data.getString("attr_24");
                int value = parseIntSheild(attrValue);
                groupData.setCategory5(new Integer(value));
            }
            
            // A missing geo_location only logs a warning; the group is still returned without a
            // location, and the other Location fields are null or 0.
            try {
                JSONObject geoLocation = data.getJSONObject("geo_location");

                double lon = Double.parseDouble(geoLocation.getString("lon"));

                double lat = Double.parseDouble(geoLocation.getString("lat"));

                Location loc = new Location(null, lon, lat, null, 0, null, null, null, 0);

                groupData.setLocation(loc);
            }
            catch (JSONException je) {
                Log.w(TAG, je.getMessage());
            }
            

            return groupData;
        } catch (JSONException jse) {

            Log.e(TAG, "Couldn't parse basic JSON group data.", jse);

        } catch (Exception e) {

            Log.e(TAG, "Couldn't parse group data.", e);

        }

        return null;
    }

	/**
	 * Has no search term: the query holds only the optional safe-search and language filters, plus
	 * the sort and directory clauses that searchForGroups adds.
	 */
	public void searchPopular(final int start, final int resultCount, final boolean safeSearch, final DiscoveryListener listener) {
		int newEndCount = start + resultCount;

		// A hit needs an age within GROUP_AGE_EXPIRY, the same safe-search setting and enough cached entries. A cache that
		// already holds every match does not count, so a request past the cached end always goes
		// to the server.
		if (System.currentTimeMillis() - mGroupPopularCacheAge <= GROUP_AGE_EXPIRY
				&& safeSearch == mGroupPopularCacheSafe
				&& mGroupPopularSearchCache.size() >= newEndCount) {
			
			Vector requestedResultsVector = new Vector(resultCount);
			// Copies exactly resultCount entries without clipping, since the hit test required the
			// cache to reach newEndCount.
			for (int i = start; i < newEndCount; i++) {
				requestedResultsVector.addElement(mGroupPopularSearchCache.elementAt(i));
			}
			listener.onDiscoveryResults(requestedResultsVector, mGroupPopularCacheTotalMatches);
		} else {
			new Thread() {
				public void run() {
					StringBuffer query = new StringBuffer();
					if (safeSearch) {
						addSafeSearchFilter(query, false);
					}
					addLanguageFilter(query);
					
					Vector search = new Vector();
					int result = searchForGroups(start, resultCount, query, search);

					if (search != null) {

						// A first page or a change of safe-search setting discards the cache
						// before the page is appended.
						if (start == 0 || safeSearch != mGroupPopularCacheSafe) {
							mGroupPopularCacheSafe = safeSearch;
							mGroupPopularSearchCache.removeAllElements();
						}
						if (start == mGroupPopularSearchCache.size()) {
							for (int i = 0; i < search.size(); i++) {
								mGroupPopularSearchCache.addElement(search.elementAt(i));
							}
						}
						mGroupPopularCacheTotalMatches = result;
						mGroupPopularCacheAge = System.currentTimeMillis();
					}

					listener.onDiscoveryResults(search, result);
				}
			}.start();
		}
    }

    /**
     * Returns the parsed int, or logs a warning and returns 0 when the text is not a number, e.g.
     * "12a" gives 0.
     */
    private int parseIntSheild(String string) {
        int value = 0;

        try {
            value = Integer.parseInt(string);
            
        }
        catch (NumberFormatException e) {
            Log.w(TAG, "Server gave us invaild numeric value '" + string + "'. Length of " + string.length() + ".");
        }
        
        return value;
    }
    
    /**
     * Keeps the ex-directory clause unless mIncludeExDirectory is set.
     */
    private int searchForGroups(int from, int limit, StringBuffer query, Vector searchResults) {
        return searchForGroups(from, limit, query, searchResults, false);
    }
    
    /**
     * 
     * @param query
     *            the query the be posted to the server.
     * @param searchResults
     *            Vector in with all search results will be added to. {@link GroupData}
     * @return the total number of matches will be returned not the count of searchResults vector.
     */
	private int searchForGroups(final int from, final int limit,
			final StringBuffer query, final Vector searchResults, boolean allDir) {

		// Every group query ends with sort clauses: attr_14 descending, then id_ ascending.
		query.append("\n*attr_14:desc");
		// The directory clause goes between the two sort lines.
		if (!mIncludeExDirectory && !allDir) {
		    query.append("\nattr_3:\"1\"");
		}
		query.append("\n*id_:asc");
		
		Log.v(TAG, "query:" + query.toString());
		
		// A new lock object for each request; dataReceived notifies on it whether or not the reply
		// parsed.
		GroupsResponseListener listener = new GroupsResponseListener(from, limit, new Object());

		// Paging travels in headers, not in the query: First-Match carries the start offset and
		// Number-Matches the page size.
		String headers[][] = new String[2][2];

		headers[0][0] = "First-Match";
		headers[0][1] = String.valueOf(from);

		headers[1][0] = "Number-Matches";
		headers[1][1] = String.valueOf(limit);
		
		byte[] data = null;
		
		// Sends UTF-8 bytes, falling back to the platform default encoding.
		try {
			data = query.toString().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException uee) {
			data = query.toString().getBytes();
		}

		mJswitch.sendProvisioningInterfaceRequest("GROUP_SEARCH", null,
				headers, data, listener);

		// Results and total are read from the listener as soon as the send call returns; with no
		// parsed reply the results are null, nothing is added and the total stays -1.
		Vector results = listener.getResults();

		int totalMatches = listener.getTotalMatches();
		
		// Each raw JSON object is parsed, and objects that fail are dropped, so searchResults can
		// hold fewer entries than the server sent.
		if (results != null) {
			for (int i = 0; i < results.size(); i++) {
				JSONObject groupJson = (JSONObject) results.elementAt(i);
				GroupData gd = parseJsonGroup(groupJson);

				if (gd != null) {
					searchResults.addElement(gd);
				}
			}
        }

		return totalMatches;
    }

    /**
     * Same request flow as searchForGroups but with the PROFILE_SEARCH command, a last_online
     * descending sort and an extra Spell-Check header; no directory clause is added.
     */
    private int searchForUsers(final int from, final int limit, StringBuffer query, Vector searchResults) {

		query.append("\n*last_online:desc");
				
		GroupsResponseListener listener = new GroupsResponseListener(from, limit, new Object());

		String headers[][] = new String[3][2];

		headers[0][0] = "First-Match";
		headers[0][1] = String.valueOf(from);

		headers[1][0] = "Spell-Check";
		headers[1][1] = "true";

		headers[2][0] = "Number-Matches";
		headers[2][1] = String.valueOf(limit);

		Log.v(TAG, "query:" + query.toString());
		
		byte[] data = null;
		
		try {
			data = query.toString().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException uee) {
			data = query.toString().getBytes();
		}
		
		mJswitch.sendProvisioningInterfaceRequest("PROFILE_SEARCH", null,
				headers, data, listener);

		Vector results = listener.getResults();

		int totalMatches = listener.getTotalMatches();

		if (results != null) {
			for (int i = 0; i < results.size(); i++) {
				JSONObject contactJson = (JSONObject) results.elementAt(i);
				ContactData cd = parseJsonContact(contactJson);

				if (cd != null) {
					searchResults.addElement(cd);
				}
			}
		}

		return totalMatches;
    }

	/**
	 * Collects one JSON reply as raw objects, which is why both group and user searches use it.
	 */
	private class GroupsResponseListener extends CustomResponseListener {

		public GroupsResponseListener(int from, int limit, Object lock) {
			super(lock);
			mStart = from;
			// mEnd receives the limit, a page size, and only sets the initial capacity of the
			// results Vector.
			mEnd = limit;
		}

		Vector mResults = null;

		/**
		 * Stays -1 unless a reply includes TOTAL-NUMBER-MATCHES.
		 */
		int mTotalMatches = -1;

		final int mStart;

		final int mEnd;

		@Override
		public void dataReceived(byte[] data) {
			Log.d(TAG, "dataReceived(): " + mStart + ", " + mEnd + " got data.");
			
			if (data == null) {
				Log.e(TAG, "dataReceived(): Data is null!!!");
			} else {
				if (Debug.printDataPackets) {
				    String s = null;
				    
				    try {
				        s = new String(data, "UTF-8");
				        
				    }
				    catch (UnsupportedEncodingException uee) {
				        s = new String(data);
				    }
				    
					Log.v(TAG, "received:" + s);
				}
				
				JSONObject json = JSONUtil.JSONFromBytes(data);
				if (json != null) {
					Vector results = new Vector(mEnd);
					// If the results array is missing, the error is logged and mResults still
					// receives whatever entries were gathered, possibly none.
					try {
						JSONArray jsonArray = json
								.getJSONArray("results");

						for (int i = 0; i < jsonArray.length(); i++) {
							results.addElement(jsonArray.get(i));
						}

						if (json
								.has("TOTAL-NUMBER-MATCHES")) {
							mTotalMatches = Integer.parseInt(json
									.getString("TOTAL-NUMBER-MATCHES"));
						}
					} catch (JSONException e) {
						Log.e(TAG, "Error parsing group results.", e);
					}

					mResults = results;
				}
			}

			// Notifies on every path, including null data or unparseable JSON, so a thread waiting
			// on mLock is woken even when no results were stored.
			synchronized (mLock) {
				Log.d(TAG, "dataReceived(): Unlock");
				mLock.notify();
			}
		}

		public Vector getResults() {
			return mResults;
		}

		public int getTotalMatches() {
			return mTotalMatches;
		}

	};
    
}
